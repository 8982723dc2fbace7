/*
 * Request whose URL is always the configured host, with no query string.
 */
package com.valrorel.toys.net;

/**
 * Json 格式请求
 **/
public class JsonRequest extends Request {

	@Override
	protected String getUrl() {
		return ProtocolConfiguration.host;
	}

	
}
