/*
 * Serializable record of one file in an update step: its name, a main and a backup download
 * address, a size, a progress value and a free-text info string. VersionCheck fills the name and
 * both addresses for each file it lists, and adds the size for a non-forced APK. Strings start
 * empty and numbers start at zero, so an unset field never reads as null.
 */
package com.prirotor.shenmo.update;

import java.io.Serializable;

/**
 * 一次更新步骤的信息，随广播传给 MainActivity
 */
public class SoftwareInfo implements Serializable {
	/**
	 * A fixed serial version keeps instances readable after being written, for as long as this
	 * value is not changed.
	 */
	private static final long serialVersionUID = 1L;
	private String info = "";
	private String index = "";
	private String name = "";
	private int progressSize;
	private String downloadUrl = "";
	private String downloadUrl_back = "";
	private long size;

	public String getInfo() {
		return info;
	}

	public void setInfo(String info) {
		this.info = info;
	}

	public String getIndex() {
		return index;
	}

	public void setIndex(String index) {
		this.index = index;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getProgressSize() {
		return progressSize;
	}

	public void setProgressSize(int progressSize) {
		this.progressSize = progressSize;
	}

	public String getDownloadUrl() {
		return downloadUrl;
	}

	public void setDownloadUrl(String downloadUrl) {
		this.downloadUrl = downloadUrl;
	}

	public String getDownloadUrl_back() {
		return downloadUrl_back;
	}

	public void setDownloadUrl_back(String downloadUrl_back) {
		this.downloadUrl_back = downloadUrl_back;
	}

	public long getSize() {
		return size;
	}

	public void setSize(long size) {
		this.size = size;
	}
}
