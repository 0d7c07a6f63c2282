/*
 * Plain holder for one purchase's details, read by Pay when it builds the payment URL; the
 * constants are the query parameter names used there.
 */
package com.yy.gamesdk.payment;

public class PayInfo {

	/**
	 * Pay always adds TOKEN and GAMEID; it adds the rest only when their field is set.
	 */
	public static final String TOKEN = "token";
	public static final String GAMEID = "gameId";
	public static final String SERVERID = "serverId";
	public static final String ROLEID = "roleId";
	public static final String NICKNAME = "nickname";
	public static final String ITEMID = "itemId";
	public static final String ITEMNAME = "itemName";
	public static final String ITEMNUM = "itemNum";
	public static final String AMOUNT = "amount";
	public static final String CPARAM = "cparam";
	public static final String PRICE = "price";

	/**
	 * Pay omits null strings and zero numbers, so leaving a field unset keeps its parameter out of
	 * the URL.
	 */
	public String mServerId;
	public String mRoleId;
	public String mRoleName;
	public String mProductId;
	public String mProductName;
	public int mProductCount;
	public float mAmount;
	public String mCparam;
	public float mPrice;

	public void setPrice(float price) {
		mPrice = price;
	}

	public float getPrice() {
		return mPrice;
	}

	public String getCparam() {
		return mCparam;
	}

	public void setCparam(String mCparam) {
		this.mCparam = mCparam;
	}

	public float getAmount() {
		return mAmount;
	}

	/**
	 * Takes a boxed Float, so passing null throws NullPointerException when it is unboxed into
	 * mAmount.
	 */
	public void setAmount(Float mAmount) {
		this.mAmount = mAmount;
	}

	public String getServerId() {
		return mServerId;
	}

	public void setServerId(String mServerId) {
		this.mServerId = mServerId;
	}

	public String getRoleId() {
		return mRoleId;
	}

	public void setRoleId(String mRoleId) {
		this.mRoleId = mRoleId;
	}

	public String getRoleName() {
		return mRoleName;
	}

	public void setRoleName(String mRoleName) {
		this.mRoleName = mRoleName;
	}

	public String getProductId() {
		return mProductId;
	}

	public void setProductId(String mProductId) {
		this.mProductId = mProductId;
	}

	public String getProductName() {
		return mProductName;
	}

	public void setProductName(String mProductName) {
		this.mProductName = mProductName;
	}

	public int getProductCount() {
		return mProductCount;
	}

	public void setProductCount(int mCount) {
		this.mProductCount = mCount;
	}
}
