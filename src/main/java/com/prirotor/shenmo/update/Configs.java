/*
 * Process-wide channel settings: set stores each value by its element name, and the getters read
 * it back. Until set is called, the strings are empty and the numbers are 0.
 */
package com.prirotor.shenmo.update;

/**
 * 渠道配置，由 AndroidSaxXml.readXML 从 configs.xml 填入
 */
public class Configs {
	private static String channelid = "";
	private static String channelid_sub = "";
	private static int sdkid;
	private static int cpid;
	private static int gameid;
	private static int releaseVersion;
	private static String noticeurl = "";
	private static String updateURL = "";
	private static String updateURL2 = "";
	private static String logURL = "";

	/**
	 * 按 configs.xml 的元素名设置对应的值，其它元素不管
	 */
	public static void set(String name, String value) {
		// Names are matched exactly and case-sensitively, and a repeated name overwrites the
		// earlier value. Numeric fields go through Integer.parseInt, so a non-numeric or empty
		// value throws NumberFormatException to the caller and leaves that field unchanged.
		if ("channelid".equals(name)) {
			channelid = value;
		} else if ("channelid_sub".equals(name)) {
			channelid_sub = value;
		} else if ("sdkid".equals(name)) {
			sdkid = Integer.parseInt(value);
		} else if ("cpid".equals(name)) {
			cpid = Integer.parseInt(value);
		} else if ("gameid".equals(name)) {
			gameid = Integer.parseInt(value);
		} else if ("releaseversion".equals(name)) {
			releaseVersion = Integer.parseInt(value);
		} else if ("noticeurl".equals(name)) {
			noticeurl = value;
		} else if ("updateurl".equals(name)) {
			updateURL = value;
		} else if ("updateurl2".equals(name)) {
			updateURL2 = value;
		} else if ("logurl".equals(name)) {
			logURL = value;
		}
	}

	public static String getChannelid() {
		return channelid;
	}

	public static String getChannelid_sub() {
		return channelid_sub;
	}

	public static int getSdkid() {
		return sdkid;
	}

	public static int getCpid() {
		return cpid;
	}

	public static int getGameid() {
		return gameid;
	}

	public static int getReleaseVersion() {
		return releaseVersion;
	}

	/**
	 * The only way besides set to change a value, and it changes only the release version.
	 */
	public static void setReleaseVersion(int version) {
		releaseVersion = version;
	}

	public static String getNoticeurl() {
		return noticeurl;
	}

	public static String getUpdateURL() {
		return updateURL;
	}

	public static String getUpdateURL2() {
		return updateURL2;
	}

	public static String getLogURL() {
		return logURL;
	}
}
