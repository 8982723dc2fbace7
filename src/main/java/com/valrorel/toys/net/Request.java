/*
 * Abstract Runnable that performs one HTTP exchange with an optional file cache and reports to a
 * weakly held listener. For the cache-using types, run first hands a still-valid cache file to
 * onHandleData. Then, if a network is present, it fetches the URL with GET, or with a form POST
 * when post data exists. It writes a successful body to the cache and passes it to onHandleData.
 * Subclasses supply getUrl and may override onHandleData. Callbacks are posted to the main thread
 * unless callBackInUIThread is false, and run ends by calling onFinish.
 */
package com.valrorel.toys.net;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.android.volley.toolbox.ByteArrayPool;
import com.android.volley.toolbox.PoolingByteArrayOutputStream;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.URI;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.ProtocolException;
import org.apache.http.client.RedirectHandler;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.AbstractHttpMessage;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HttpContext;

/**
 * 封装请求
 * 
 **/
public abstract class Request implements Runnable {

	/**
	 * Sent as the Accept header on every request by addCommonHeader.
	 */
	private static final String _Accept = "application/octet-stream, application/vnd.wap.xhtml+xml, application/xml, text/vnd.wap.wml, text/html, application/xhtml+xml, image/jpeg;q=0.5, image/png;q=0.5, image/gif;q=0.5, image/*;q=0.6, video/*, audio/*, */*;q=0.6";
	private static final String _Accept_Encoding = "gbk, utf-8, utf-16, iso-8859-1;q=0.6, identity;q=0.1";
	private static final String _CONTENT_TYPE = "application/x-www-form-urlencoded";

	private static final String Accept = "Accept";
	private static final String Accept_Encoding = "Accept-Encoding";
	private static final String CONTENT_TYPE = "Content-Type";

	/**
	 * 缓存类型
	 */
	public static final int CACHE_TYPE_ONLY_NET = 1;
	/**
	 * Reads only the cache; run never fetches for this type, but it still reports notNetConnection
	 * when the device is offline.
	 */
	public static final int CACHE_TYPE_ONLY_CACHE = 2;
	/**
	 * Uses a valid cache file if one was handled successfully; otherwise it fetches the response
	 * and stores it.
	 */
	public static final int CACHE_TYPE_PRIORITY_CACHE = 3;
	/**
	 * Delivers any valid cache first and then always fetches, so handleData can arrive twice,
	 * first with isCache true and then with isCache false.
	 */
	public static final int CACHE_TYPE_DOUBLE_RESULT = 4;

	/**
	 * Passed as http.connection.timeout in performRequest; DEFAULT_TIMEOUT_MS below is passed as
	 * http.socket.timeout.
	 */
	public static final int DEFAULT_CONNECTION_TIMEOUT_MS = 5 * 1000;

	public static final int DEFAULT_TIMEOUT_MS = 6 * 1000;

	/**
	 * 默认的缓存过期时间 一个小时
	 */
	protected static final int DEFAULT_CACHE_MS = 60 * 60 * 1000;

	/**
	 * Separator between cachePath and cacheKey; for example, cachePath "/data/c" and key "k" give
	 * the file "/data/c/k".
	 */
	private static final String CACHEDIR = "/";

	/**
	 * When non-null, it replaces the path built from cachePath and cacheKey, both for reading in
	 * run and for writing in saveCache.
	 */
	private File cacheFile;
	/**
	 * Maximum cache age in milliseconds, compared with the file's last-modified time; one hour by
	 * default.
	 */
	private long cachetime = DEFAULT_CACHE_MS;
	/**
	 * When false, any existing cache file counts as valid whatever its age.
	 */
	private boolean canCacheExpire = true;

	/**
	 * Any entry here switches performRequest from GET to POST; the LinkedHashMap keeps form fields
	 * in insertion order.
	 */
	protected Map<String, String> postData = new LinkedHashMap<String, String>();
	protected String cacheKey = "";
	private int cacheType = CACHE_TYPE_ONLY_NET;
	
	public void setCanCacheExpire(boolean canCacheExpire) {
		this.canCacheExpire = canCacheExpire;
	}

	public File getCacheFile() {
		return cacheFile;
	}
	
	
	
	protected String cachePath = "";
	
	
	/**
	 * 是否在UI线程回调 默认在UI线程
	 */
	protected boolean callBackInUIThread = true;
	/**
	 * Holds a strong reference only when setRequestCallBack is called with isActual true, which
	 * keeps the weakly referenced listener reachable as long as this Request is.
	 */
	protected IRequstListenser mRequestCallBackIdel = null;
	/**
	 * Every callback goes through this weak reference, and each one checks that it is set, not
	 * cleared and not recycled.
	 */
	protected WeakReference<IRequstListenser> mRequestCallBack = null;
	/**
	 * Static handler on the main looper, used to post callbacks when callBackInUIThread is true.
	 */
	protected static Handler uiHandler = new Handler(Looper.getMainLooper());

	
	public void setIsCallBackInUiThread(boolean isUiThread) {
		callBackInUIThread = isUiThread;
	}

	
	public int getCacheType() {
		return cacheType;
	}

	public void setCacheType(int cacheType) {
		this.cacheType = cacheType;
	}

	public void setCachePath(String path) {
		cachePath = path;
	}
	
	public void setCachePath(File path) {
		cachePath = path.getPath();
	}

	public void setRequestCallBack(IRequstListenser requestCallBack) {
		setRequestCallBack(true, requestCallBack);
	}

	/**
	 * With isActual false only the weak reference is set, so the listener can be collected, and
	 * the callbacks then stop without notice.
	 */
	public void setRequestCallBack(boolean isActual,
			IRequstListenser requestCallBack) {
		mRequestCallBack = new WeakReference<IRequstListenser>(requestCallBack);
		if (isActual) {
			mRequestCallBackIdel = requestCallBack;
		}
	}

	public IRequstListenser getRequestCallBack() {
		return (mRequestCallBack != null && mRequestCallBack.get() != null) ? mRequestCallBack
				.get() : null;
	}

	/**
	 * 获取URL
	 */
	protected abstract String getUrl();

	/**
	 * Example: with cachetime at 3,600,000 ms, a file modified 30 minutes ago is valid and one
	 * modified 61 minutes ago is not, unless expiry is disabled.
	 */
	private boolean isValidate(File file) {
		return !canCacheExpire
				|| (System.currentTimeMillis() - file.lastModified()) < cachetime;
	}

	@Override
	public void run() {
		String url = getUrl();
		Log.i("sys_______________=======   ", url);
		boolean hasCache = false;
		
		if (cacheType == Request.CACHE_TYPE_ONLY_CACHE
				|| cacheType == Request.CACHE_TYPE_PRIORITY_CACHE
				|| cacheType == Request.CACHE_TYPE_DOUBLE_RESULT) {
			try {
				File dir;
				if (cacheFile != null) {
					dir = cacheFile.getParentFile();
				} else {
					dir = new File(cachePath + CACHEDIR);
				}
				// A missing directory is created and the read is skipped, since no cache file can
				// exist in it yet.
				if (!dir.exists()) {
					dir.mkdirs();
				} else {
					File file;
					if (cacheFile != null) {
						file = cacheFile;
					} else {
						file = new File(cachePath + CACHEDIR + cacheKey);
					}
					// If onHandleData throws, hasCache stays false, so PRIORITY_CACHE still goes
					// on to the network.
					if (file.exists() && file.isFile() && isValidate(file)) {
						FileInputStream fis = null;
						try {
							fis = new FileInputStream(file);
							DataInputStream dis = new DataInputStream(fis);
							onHandleData(dis, true);
							hasCache = true;
						} catch (Exception e) {
							e.printStackTrace();
						} finally {
							if (fis != null)
								fis.close();
						}
					}
				}
			}catch (OutOfMemoryError e) {
				// An OutOfMemoryError while reading the cache is dropped after a gc hint, and run
				// continues to the network step.
				System.gc();
			} catch (Exception e) {
				e.printStackTrace();
			} 
			
		}
		// The offline check runs after the cache read, so cached data may already have been
		// delivered before notNetConnection.
		if (NetHelper.getNetworkType(RequestManager.getInstance().getContext()) == NetHelper.Connenction_null) {
			// 没有网路
			onNotNetConnection();
		} else {
			// Empty branch: ONLY_CACHE, and PRIORITY_CACHE with a delivered cache, skip the
			// network entirely.
			if (cacheType == Request.CACHE_TYPE_ONLY_CACHE
					|| (cacheType == Request.CACHE_TYPE_PRIORITY_CACHE && hasCache)) {
			} else {
				try {
					byte[] mData = performRequest(url);
					// A null result means performRequest has already reported the failure through
					// onError.
					if (mData != null) {
						if (cacheType == Request.CACHE_TYPE_ONLY_CACHE
								|| cacheType == Request.CACHE_TYPE_PRIORITY_CACHE
								|| cacheType == Request.CACHE_TYPE_DOUBLE_RESULT) {
							// The raw bytes are cached before parsing, so a body that fails to
							// parse is still stored.
							saveCache(mData);
						}
						DataInputStream dis = new DataInputStream(
								new ByteArrayInputStream(mData));
						onHandleData(dis, false);
					}
				} catch (Exception e) {
					e.printStackTrace();
					// Exceptions thrown by onHandleData also land here, so error can follow a
					// fetch that itself succeeded.
					onError();
				}
			}
		}
		// Reached after the no-network, cache-only, success and error paths alike.
		onFinish();
	}

	/**
	 * 没有网络连接
	 */
	protected void onNotNetConnection() {
		// Shared dispatch pattern: on the main thread the listener is checked again inside the
		// posted Runnable, because it may be cleared or recycled before the Runnable runs;
		// otherwise it is called directly on the worker thread.
		if (callBackInUIThread) {
			uiHandler.post(new Runnable() {
				@Override
				public void run() {
					if (mRequestCallBack != null
							&& mRequestCallBack.get() != null
							&& !mRequestCallBack.get().isRecycle()) {
						mRequestCallBack.get().notNetConnection(Request.this);
					}
				}
			});
		} else {
			if (mRequestCallBack != null && mRequestCallBack.get() != null
					&& !mRequestCallBack.get().isRecycle()) {
				mRequestCallBack.get().notNetConnection(this);
			}
		}
	}

	/**
	 * 发生错误
	 */
	protected void onError() {
		if (callBackInUIThread) {
			uiHandler.post(new Runnable() {
				@Override
				public void run() {
					if (mRequestCallBack != null
							&& mRequestCallBack.get() != null
							&& !mRequestCallBack.get().isRecycle()) {
						mRequestCallBack.get().error(Request.this);
					}
				}
			});
		} else {
			if (mRequestCallBack != null && mRequestCallBack.get() != null
					&& !mRequestCallBack.get().isRecycle()) {
				mRequestCallBack.get().error(this);
			}
		}
	}

	/**
	 * Default parsing reads one modified-UTF-8 string with readUTF, which expects a two-byte
	 * length prefix, and always uses parser type 1; DsRequest overrides this to read plain text
	 * instead.
	 */
	protected void onHandleData(DataInputStream dis, boolean isCache)
			throws Exception {
		int lenght = 1;
		for (int i = 0; i < lenght; i++) {
			int type = 1;
			String json = dis.readUTF();
			final Object obj = RequestManager.getInstance()
					.obtainParserFactory().Parser(json, type);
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
										Request.this, obj, isCache);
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
		}
		// Closes the stream it was given, which in run wraps either the cache FileInputStream or
		// the fetched byte array.
		dis.close();
	}

	protected void onFinish() {
		if (callBackInUIThread) {
			uiHandler.post(new Runnable() {
				@Override
				public void run() {
					if (mRequestCallBack != null
							&& mRequestCallBack.get() != null
							&& !mRequestCallBack.get().isRecycle()) {
						mRequestCallBack.get().finish(Request.this);
					}
				}
			});
		} else {
			if (mRequestCallBack != null && mRequestCallBack.get() != null
					&& !mRequestCallBack.get().isRecycle()) {
				mRequestCallBack.get().finish(this);
			}
		}
	}

	public String getCacheKey() {
		return cacheKey;
	}

	public void setCacheKey(String cacheKey) {
		this.cacheKey = cacheKey;
	}

	public long getCachetime() {
		return cachetime;
	}

	public void setCachetime(long cachetime) {
		this.cachetime = cachetime;
	}

	public void postItSelf() {
		RequestManager.getInstance().PostRequest(this);
	}

	/**
	 * Writes the full response bytes, replacing any earlier file. I/O errors are only printed, so
	 * a failed save does not stop the response from being parsed.
	 */
	private void saveCache(byte[] mData) {
		File localDir;
		File file;
		if (cacheFile != null) {
			localDir = cacheFile.getParentFile();
		} else {
			localDir = new File(cachePath + CACHEDIR);
		}
		if (!localDir.exists()) {
			localDir.mkdirs();
		}
		if (cacheFile != null) {
			file = cacheFile;
		} else {
			file = new File(cachePath + CACHEDIR + cacheKey);
		}
		try (FileOutputStream fOut = new FileOutputStream(file)) {
			fOut.write(mData);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	protected byte[] performRequest(String url) {
		HttpResponse response;
		byte[] mData = null;
		DefaultHttpClient httpclient = null;
		try {
			Log.i("syc", url);
			httpclient = new DefaultHttpClient();
			// This handler never follows redirects, so a 3xx reply counts as a non-200 status and
			// goes to onError.
			httpclient.setRedirectHandler(new RedirectHandler() {
				public boolean isRedirectRequested(HttpResponse response,
						HttpContext context) {
					return false;
				}

				public URI getLocationURI(HttpResponse response,
						HttpContext context) throws ProtocolException {
					return null;
				}
			});
			HttpParams params = httpclient.getParams();
			// Disables Expect: 100-continue, so POST bodies are sent without waiting for an
			// interim reply.
			params.setBooleanParameter("http.protocol.expect-continue", false);
			params.setParameter("http.socket.timeout", DEFAULT_TIMEOUT_MS);
			params.setParameter("http.connection.timeout", DEFAULT_CONNECTION_TIMEOUT_MS);
			if (postData != null && postData.size() > 0) {
				HttpPost httppost = new HttpPost(url);
				addCommonHeader(httppost);
				httppost.setEntity(new UrlEncodedFormEntity(buildPostData()));
				response = httpclient.execute(httppost);
			} else {
				HttpGet httpget = new HttpGet(url);
				addCommonHeader(httpget);
				response = httpclient.execute(httpget);
			}
			// Only status 200 yields data; any other status, such as 204 or 404, calls onError,
			// and the method returns null.
			int code = response.getStatusLine().getStatusCode();
			if (code == HttpStatus.SC_OK) {
				mData = entityToBytes(response.getEntity());
			} else {
				onError();
			}
		} catch (Exception e) {
			e.printStackTrace();
			onError();
		} finally {
			if (httpclient != null) {
				// A new client is created on each call, so its connection manager is shut down
				// here to release that call's connections.
				httpclient.getConnectionManager().shutdown();
			}
		}
		return mData;
	}

	/**
	 * A repeated key overwrites the earlier value but keeps its original position in the form.
	 */
	public void setPostData(String key, String value) {
		postData.put(key, value);
	}

	public void setPostData(List<NameValuePair> datas) {
		for (NameValuePair nameValuePair : datas) {
			setPostData(nameValuePair.getName(), nameValuePair.getValue());
		}
	}

	/**
	 * Copies the entity through a pooled 1024-byte buffer into a PoolingByteArrayOutputStream
	 * sized from the content length, then returns the collected bytes as one array.
	 */
	private byte[] entityToBytes(HttpEntity entity) throws IllegalStateException,
			IOException {
		
		ByteArrayPool mPool = RequestManager.getInstance().getPool();
		PoolingByteArrayOutputStream bytes =
                new PoolingByteArrayOutputStream(mPool, (int) entity.getContentLength());
		byte[] buffer = null;
        try {
            InputStream in = entity.getContent();
           
            buffer = mPool.getBuf(1024);
            int count;
            while ((count = in.read(buffer)) != -1) {
                bytes.write(buffer, 0, count);
            }
            return bytes.toByteArray();
        } finally {
            // Runs even when reading fails, so the buffer always goes back to the pool and the
            // stream is closed.
            try {
                entity.consumeContent();
            } catch (IOException e) {
            	e.printStackTrace();
            }
            mPool.returnBuf(buffer);
            bytes.close();
        }
		
		
	}

	/**
	 * Turns post data into form pairs, in insertion order, for UrlEncodedFormEntity.
	 */
	private List<NameValuePair> buildPostData() {
		List<NameValuePair> mNameValuePairList = new ArrayList<NameValuePair>();
		Iterator<Map.Entry<String, String>> iter = postData.entrySet()
				.iterator();
		while (iter.hasNext()) {
			Map.Entry<String, String> entry = iter.next();
			String key = entry.getKey();
			String val = entry.getValue();
			mNameValuePairList.add(new BasicNameValuePair(key, val));
		}
		return mNameValuePairList;
	}

	/**
	 * Every request, GET included, carries the same Accept, Accept-Encoding and form Content-Type
	 * headers.
	 */
	private void addCommonHeader(AbstractHttpMessage request) {
		request.addHeader(Accept, _Accept);
		request.addHeader(Accept_Encoding, _Accept_Encoding);
		request.addHeader(CONTENT_TYPE, _CONTENT_TYPE);
	}
}
