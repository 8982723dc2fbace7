/*
 * Response bean for query replies that adds a wifi_list of WifiInfo entries to the inherited
 * result, filled by fastjson.
 */
package com.valrorel.toys.data;

import com.valrorel.toys.wifi.bean.WifiInfo;

import java.util.ArrayList;

public class DPQueryResult extends DPBase{
	
	ArrayList<WifiInfo> wifi_list;

	public ArrayList<WifiInfo> getWifi_list() {
		return wifi_list;
	}

	public void setWifi_list(ArrayList<WifiInfo> wifi_list) {
		this.wifi_list = wifi_list;
	}
	
	
}
