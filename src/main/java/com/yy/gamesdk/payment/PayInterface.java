/*
 * Empty base type for the objects exposed to pay pages as JavaScript bridges.
 */
package com.yy.gamesdk.payment;

public abstract class PayInterface {
	private static final String TAG = "PayInterface";
}
