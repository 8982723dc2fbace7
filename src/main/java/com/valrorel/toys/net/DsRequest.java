/*
 * Builds a request whose query string comes from a key-value map that holds the funid, and reads
 * the whole response body as UTF-8 JSON. It is created either from a function id or from a URL
 * whose query parameters are copied in. Each time run calls getUrl, the URL is rebuilt on the
 * configured host. onHandleData picks the parser type from funid and delivers the result to the
 * listener.
 */
package com.valrorel.toys.net;

import com.valrorel.toys.protocal.ProtocalConstants;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class DsRequest extends Request {

	private Map<String, String> urlData;
	/**
	 * Set from the funid parameter; it stays 0 when that parameter is absent or not numeric, and
	 * it selects the parser type in onHandleData.
	 */
	private int funid = 0;

	public DsRequest(int _funid) {
		urlData = new HashMap<String, String>();
		// Only this constructor takes the cache path from ProtocolConfiguration.CachePath; the URL
		// constructor keeps the empty default.
		cachePath = ProtocolConfiguration.CachePath;
		funid = _funid;
		setUrlData( ProtocolConfiguration.CODE_FUNID, _funid);
	}

	public DsRequest(String _url) {
		urlData = new HashMap<String, String>();
		// Only the text after the first '?' (up to any second one) is read as parameters; the host
		// part is not kept, because buildUrl always prefixes ProtocolConfiguration.host.
		String[] urls = _url.split("\\?"); 
		if (urls.length > 1) {
			String[] params = urls[1].split("&");
			for (String str : params) {
				try {
					// "a=1" gives k "a" and v "1"; "a" alone gives v ""; "a=1=2" keeps only "1" as
					// the value.
					String[] kv = str.split("=");
					String k = "", v = "";
					if (kv.length > 0){
						k = kv[0];
					}
					if (kv.length > 1){
						v = kv[1];
					}
					if (k.equals(ProtocolConfiguration.CODE_FUNID)) {
						try {
							funid = Integer.parseInt(v);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					setUrlData(k, v);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	public void setUrlData(String key,String value){
		urlData.put(key, value);
	}
	
	public void setUrlData(String key,int value){
		urlData.put(key, Integer.toString(value));
	}
	
	@Override
	protected String getUrl() {
		return buildUrl();
	}
	
	public String buildUrl() {
		StringBuilder sb = new StringBuilder();
		sb.append(ProtocolConfiguration.host);
		sb.append("?");
		if (urlData.size() > 0) {
			Iterator<Map.Entry<String, String>> iter = urlData.entrySet().iterator();
			while (iter.hasNext()) {
				Map.Entry<String,String> entry = iter.next();
				String key = entry.getKey();
				String val = entry.getValue();
				// Pairs are joined with '&' in HashMap iteration order, so the order of the
				// parameters in the URL can differ from the order in which they were added.
				sb.append(key + "=" + val);
				if(iter.hasNext()){
					sb.append("&");
				}
			}
		}
		return sb.toString();
	}

	
	@Override
	protected void onHandleData(DataInputStream dis,boolean isCache) throws Exception {
		
		BufferedReader in = new BufferedReader(new InputStreamReader(dis
				, "UTF8"));
		String tmp;
		  StringBuilder inputLine = new StringBuilder();
			// readLine drops line breaks, so a body spread over several lines is joined into one
			// string before parsing.
			while ((tmp = in.readLine()) != null){
				inputLine.append(tmp);
			}
			
			String json = inputLine.toString();
			
			final Object obj = RequestManager.getInstance()
					.obtainParserFactory().Parser(json, ProtocalConstants.MatchType(funid));
			if (mRequestCallBack != null && mRequestCallBack.get() != null
					&& !mRequestCallBack.get().isRecycle()) {
				if (callBackInUIThread) {
					uiHandler.post(new Runnable() {
						@Override
						public void run() {
							if (mRequestCallBack != null
									&& mRequestCallBack.get() != null
									&& !mRequestCallBack.get().isRecycle()) {
								mRequestCallBack.get().handleData(
										DsRequest.this, obj, isCache);
							}
						}
					});
				} else
					if (mRequestCallBack != null
							&& mRequestCallBack.get() != null
							&& !mRequestCallBack.get().isRecycle()) {
						mRequestCallBack.get().handleData(this, obj,
								isCache);
					}

			}
		
		dis.close();
	}
	
	@Override
	protected byte[] performRequest(String url) {
		return super.performRequest(url);
	}
}
