/*
 * Told the outcome of an update attempt, with a description.
 */
package com.yy.gamesdk.update;

public interface UpdateListener {
	void onUpdateComplete(UpdateErrorCode error, String errorDesc);
}
