/*
 * Shared static settings: the funid parameter name, the request host and the default cache path.
 */
package com.valrorel.toys.net;

public class ProtocolConfiguration {
	public static final String CODE_FUNID = "funid";
	
	public static String host = "http://203.0.113.10:8088/Cha211/searchServlet";
	public static String CachePath = "";
}
