/*
 * Describes a newer game version offered by the server. It is a plain bean with no validation, and
 * every field stays at its default until set: null for the strings, false for force and 0 for
 * fileSize.
 */
package com.yy.gamesdk.update;

/**
 * A newer version of the game as the server describes it.
 */
public class UpdateInfo {
	private String apkUrl;
	private String codeVersion;
	private String version;
	private String date;
	private String gameId;
	/**
	 * This is true when the server marks the update as compulsory.
	 */
	private boolean force;
	/**
	 * The size of the package at apkUrl, kept as a long so large files don't overflow.
	 */
	private long fileSize;

	public String getApkUrl() {
		return apkUrl;
	}

	public void setApkUrl(String apkUrl) {
		this.apkUrl = apkUrl;
	}

	public String getCodeVersion() {
		return codeVersion;
	}

	public void setCodeVersion(String codeVersion) {
		this.codeVersion = codeVersion;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public String getDate() {
		return date;
	}

	public void setDate(String date) {
		this.date = date;
	}

	public String getGameId() {
		return gameId;
	}

	public void setGameId(String gameId) {
		this.gameId = gameId;
	}

	public boolean isForce() {
		return force;
	}

	public void setForce(boolean force) {
		this.force = force;
	}

	public long getFileSize() {
		return fileSize;
	}

	public void setFileSize(long fileSize) {
		this.fileSize = fileSize;
	}
}
