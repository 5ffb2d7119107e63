/* Stand-in for the platform SDK's settings object: it only holds what the launcher sets. */
package com.baidu.gamesdk;

public class BDGameSDKSetting {
	public enum Domain { DEBUG, RELEASE }

	public enum Orientation { LANDSCAPE, PORTRAIT }

	private int appId;
	private String appKey;
	private Domain domain;
	private Orientation orientation;

	public void setAppID(int appId) {
		this.appId = appId;
	}

	public void setAppKey(String appKey) {
		this.appKey = appKey;
	}

	public void setDomain(Domain domain) {
		this.domain = domain;
	}

	public void setOrientation(Orientation orientation) {
		this.orientation = orientation;
	}
}
