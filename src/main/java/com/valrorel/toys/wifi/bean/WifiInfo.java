package com.valrorel.toys.wifi.bean;

public class WifiInfo {
	private String ssid;
	private String bssid;

	public String getSsid() {
		return ssid;
	}

	public void setSsid(String ssid) {
		this.ssid = ssid;
	}

	public String getBssid() {
		return bssid;
	}

	public void setBssid(String bssid) {
		this.bssid = bssid;
	}

	@Override
	public String toString() {
		return "WifiInfo [ssid=" + ssid + ", bssid=" + bssid + "]";
	}

}
