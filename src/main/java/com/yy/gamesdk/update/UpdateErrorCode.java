/*
 * Outcomes an update attempt reports to UpdateListener.onUpdateComplete.
 */
package com.yy.gamesdk.update;

public enum UpdateErrorCode {
	NoError, NoNewVersion, GetNewVersionError, Cancel
}
