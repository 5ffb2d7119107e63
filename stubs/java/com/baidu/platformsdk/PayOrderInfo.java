/* Stand-in for the platform SDK's order object: it holds what the launcher sets. */
package com.baidu.platformsdk;

public class PayOrderInfo {
	private String cooperatorOrderSerial;
	private String productName;
	private long totalPriceCent;
	private int ratio;
	private String extInfo;
	private String cpUid;

	public void setCooperatorOrderSerial(String cooperatorOrderSerial) {
		this.cooperatorOrderSerial = cooperatorOrderSerial;
	}

	public void setProductName(String productName) {
		this.productName = productName;
	}

	public void setTotalPriceCent(long totalPriceCent) {
		this.totalPriceCent = totalPriceCent;
	}

	public void setRatio(int ratio) {
		this.ratio = ratio;
	}

	public void setExtInfo(String extInfo) {
		this.extInfo = extInfo;
	}

	public void setCpUid(String cpUid) {
		this.cpUid = cpUid;
	}

	@Override
	public String toString() {
		return cooperatorOrderSerial + " " + productName + " " + totalPriceCent + " cents for " + cpUid;
	}
}
