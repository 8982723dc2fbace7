package com.valrorel.toys.protocal;

public class ProtocalConstants {
	/**
	 * 搜索wifi
	 */
	public static final int FUNID_QUERY = 1;

	/**
	 * 功能号对应的解析类型
	 */
	public static int MatchType(int funid) {
		switch (funid) {
		case FUNID_QUERY:
			return 1;
		default:
			return 0;
		}
	}
}
