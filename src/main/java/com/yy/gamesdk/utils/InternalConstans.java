/*
 * String constants shared by SDK code: key names for stored or passed data, Android resource type
 * names ("layout", "id", "string", "drawable", "color"), keys under a com.duowan.mobile prefix,
 * and a nested group of broadcast action names.
 */
package com.yy.gamesdk.utils;

public class InternalConstans {
	
	public static final String GAME_DETAIL_URL = "http://games.example/client/gameDetail.do";
	
	public static final String SDK_PACKAGE_NAME = "com.yy.yygamesdkExt";
	
	public static final String LOGIN_RESPONSE = "LoginResponse";
	
	public static final String PHONE = "PhoneNo";
	
	public static final String USERNAME = "UserName";
	
	public static final String PASSWORD = "PassWord";
	
	public static final String GAME_SERVER = "GameServer";
	
	public static final String YY_TICKET = "YYTicket";
	
	public static final String YY_TICKET_USER = "YYTicketUser";
	
	public static final String ERROR_CODE = "ErrorCode";
	
	public static final String LAYOUT = "layout";
	
	public static final String ID = "id";
	
	public static final String STRING = "string";
	
	public static final String DRAWABLE = "drawable";
	
	public static final String COLOR = "color";
	
	/**
	 * These three keys use the com.duowan.mobile prefix rather than the short key names above, so
	 * they cannot collide with them.
	 */
	public static final String YYTICKET = "com.duowan.mobile.chunk_data";
	
	public static final String YYUNAME = "com.duowan.mobile.uname";
	
	public static final String YYRUNSOURCE = "com.duowan.mobile.run_source";

	
	/**
	 * One action per SDK event (init, login, server change, pay, update), all sharing one prefix,
	 * so a receiver can match exactly the event it needs.
	 */
	public static class Broadcast{
		
		public static final String InitResponse = "com.duowan.mobile.gamesdk.action.init.response";
		
		public static final String LoginResponse = "com.duowan.mobile.gamesdk.action.login.response";
		
		public static final String ServerChanged = "com.duowan.mobile.gamesdk.action.server.changed";
		
		public static final String PayResponse = "com.duowan.mobile.gamesdk.action.pay.response";
		
		public static final String UpdateResponse = "com.duowan.mobile.gamesdk.action.update.response";

	}
}
