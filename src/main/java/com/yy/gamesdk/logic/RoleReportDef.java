/*
 * Constants for the role reports sent by Report: the endpoint, the encryption key and the app id
 * used by doRoleReport, the two POST field names, and the short names for the parameters that go
 * into the encrypted query string. RUN_SOURCE_FROM is also GameInfoManager's default run source.
 */
package com.yy.gamesdk.logic;

public class RoleReportDef {

    public static final String REPORT_URL = "http://stats.example/data.do"; // 角色数据上报地址	
    /**
     * The bytes of this string, from getBytes(), are the encryption key for every role report in
     * Report.doRoleReport.
     */
    public static final String DESC_KEY = "REPLACE_WITH_24BYTE_KEY!"; // 角色数据上报3des的key
    public static final String DESC_APPID = "YOUR_APP_ID"; // 角色数据上报的appid
    /**
     * Names of the two POST fields: the first carries DESC_APPID and the second the base64
     * encrypted parameters.
     */
    public static final String YA_APPID = "ya_appid";
    public static final String PARAMETER = "param";
    public static final String PRODUCT_NAME = "phgame_no";	
    public static final String FROM_OTHER = "from_other";	
    /**
     * Same text as Report.DEFAULT_RUN_SOURCE_FROM.
     */
    public static final String RUN_SOURCE_FROM = "FROM_PH_DESKLINK";	

    // 参数名定义	
    public static final String ACTION = "act";
    public static final String ATIME = "ati";
    public static final String DURATION = "dur";
    public static final String FLAG = "fla";
    public static final String MID = "mid";
    public static final String PRODUCT = "pro";	
    public static final String PASSPORT = "pas";
    public static final String GAMEID = "gam";
    public static final String SERVERID = "gse";	
    public static final String RUN_SOURCE = "rso";	
    public static final String REF = "ref";	
    public static final String HEART_BEAT = "heartbeat_list";	
    public static final String JSON_DATA = "json_data";	
    public static final String YYUID = "yyuid";	
    public static final String UDBID = "udbid";	
	
    // Action定义	
    public static final String ACTION_ROLE_CREATED = "/game_profile";
}
