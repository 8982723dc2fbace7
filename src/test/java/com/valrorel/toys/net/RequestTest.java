package com.valrorel.toys.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.valrorel.toys.data.DPBase;
import com.valrorel.toys.data.DPQueryResult;
import com.valrorel.toys.protocal.ProtocalConstants;
import com.valrorel.toys.wifi.bean.WifiInfo;

import java.io.File;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.SearchServer;

@RunWith(RobolectricTestRunner.class)
public class RequestTest {

	/** records each call as it comes, and whether it came on the main looper */
	static class Listener implements IRequstListenser {
		final List<String> calls = new ArrayList<String>();
		final List<Object> results = new ArrayList<Object>();
		boolean onMainLooper = true;
		boolean recycle;
		volatile int refusedOnMainLooper;

		private synchronized void call(String name) {
			calls.add(name);
			onMainLooper &= Looper.myLooper() == Looper.getMainLooper();
		}

		public void handleData(Request req, Object result, boolean isCache) {
			call(isCache ? "cache" : "data");
			results.add(result);
		}

		public void error(Request req) {
			call("error");
		}

		public void notNetConnection(Request req) {
			call("notNetConnection");
		}

		public void finish(Request req) {
			call("finish");
		}

		public boolean isRecycle() {
			if (recycle && Looper.myLooper() == Looper.getMainLooper()) {
				refusedOnMainLooper++;
			}
			return recycle;
		}

		synchronized boolean finished() {
			return calls.contains("finish");
		}
	}

	@Rule
	public TemporaryFolder cacheFolder = new TemporaryFolder();

	private SearchServer server;
	private String host;

	@Before
	public void setUp() throws Exception {
		RequestManager.getInstance().init(RuntimeEnvironment.getApplication());
		server = new SearchServer(0, "home,00:11:22:33:44:55", "cafe-1,66:77:88:99:aa:bb", "cafe-2,cc:dd:ee:ff:00:11");
		host = "http://127.0.0.1:" + server.getPort();
		ProtocolConfiguration.host = host + SearchServer.PATH;
	}

	@After
	public void tearDown() {
		server.stop();
	}

	private static void await(Callable<Boolean> done) throws Exception {
		long deadline = System.currentTimeMillis() + 20000;
		while (!done.call()) {
			assertTrue("no answer in time", System.currentTimeMillis() < deadline);
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static Listener post(Request request) throws Exception {
		Listener listener = new Listener();
		request.setRequestCallBack(listener);
		request.postItSelf();
		await(listener::finished);
		return listener;
	}

	private static List<String> ssids(Object result) {
		List<String> ssids = new ArrayList<String>();
		for (WifiInfo wifi : ((DPQueryResult) result).getWifi_list()) {
			ssids.add(wifi.getSsid());
		}
		return ssids;
	}

	private static DsRequest query(String keyword) {
		DsRequest request = new DsRequest(ProtocalConstants.FUNID_QUERY);
		request.setUrlData("ssid", keyword);
		return request;
	}

	@Test
	public void queryFindsTheMatchingNetworks() throws Exception {
		Listener listener = post(query("cafe"));
		assertEquals(List.of("data", "finish"), listener.calls);
		assertEquals(List.of("cafe-1", "cafe-2"), ssids(listener.results.get(0)));
		assertEquals("66:77:88:99:aa:bb", ((DPQueryResult) listener.results.get(0)).getWifi_list().get(0).getBssid());
		assertTrue(listener.onMainLooper);

		DsRequest request = query("home");
		request.setIsCallBackInUiThread(false);
		listener = post(request);
		assertEquals(List.of("data", "finish"), listener.calls);
		assertEquals(List.of("home"), ssids(listener.results.get(0)));
		assertFalse(listener.onMainLooper);

		listener = post(new DsRequest(2));
		DPBase base = (DPBase) listener.results.get(0);
		assertFalse(base instanceof DPQueryResult);
		assertEquals(1, base.getResult().getCode());
		assertEquals("unknown funid 2", base.getResult().getMsg());
	}

	@Test
	public void requestFromUrlTakesItsParameters() throws Exception {
		Listener listener = post(new DsRequest("http://elsewhere/search?funid=" + ProtocalConstants.FUNID_QUERY + "&ssid=cafe-2"));
		assertEquals(List.of("cafe-2"), ssids(listener.results.get(0)));

		listener = post(new DsRequest("http://elsewhere/search?funid=one&ssid=cafe"));
		DPBase base = (DPBase) listener.results.get(0);
		assertFalse(base instanceof DPQueryResult);
		assertEquals("unknown funid one", base.getResult().getMsg());
	}

	@Test
	public void formPostSendsTheKeywordInTheBody() throws Exception {
		DsRequest request = new DsRequest(ProtocalConstants.FUNID_QUERY);
		request.setPostData("ssid", "home");
		assertEquals(List.of("home"), ssids(post(request).results.get(0)));
	}

	@Test
	public void jsonRequestReadsOneWrittenString() throws Exception {
		JsonRequest request = new JsonRequest();
		request.setPostData("ssid", "cafe");
		Listener listener = post(request);
		assertEquals(List.of("data", "finish"), listener.calls);
		assertEquals(List.of("cafe-1", "cafe-2"), ssids(listener.results.get(0)));
	}

	@Test
	public void failuresGiveErrorThenFinish() throws Exception {
		ProtocolConfiguration.host = host + "/elsewhere";
		assertEquals(List.of("error", "finish"), post(query("cafe")).calls);

		int closedPort;
		try (ServerSocket socket = new ServerSocket(0)) {
			closedPort = socket.getLocalPort();
		}
		ProtocolConfiguration.host = "http://127.0.0.1:" + closedPort + SearchServer.PATH;
		assertEquals(List.of("error", "finish"), post(query("cafe")).calls);
	}

	@Test
	public void noNetworkSendsNothing() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		assertEquals(List.of("notNetConnection", "finish"), post(query("cafe")).calls);
		assertEquals(0, server.requests.get());
	}

	@Test
	public void recycledListenerGetsNoCall() throws Exception {
		Listener listener = new Listener();
		listener.recycle = true;
		DsRequest request = query("cafe");
		request.setRequestCallBack(listener);
		request.postItSelf();
		await(() -> listener.refusedOnMainLooper > 0);
		assertEquals(1, server.requests.get());
		assertTrue(listener.calls.isEmpty());
	}

	private DsRequest cached(int cacheType) {
		DsRequest request = query("cafe");
		request.setCacheType(cacheType);
		request.setCachePath(cacheFolder.getRoot());
		request.setCacheKey("cafe");
		return request;
	}

	@Test
	public void priorityCacheSkipsTheServer() throws Exception {
		assertEquals(List.of("data", "finish"), post(cached(Request.CACHE_TYPE_PRIORITY_CACHE)).calls);
		Listener listener = post(cached(Request.CACHE_TYPE_PRIORITY_CACHE));
		assertEquals(List.of("cache", "finish"), listener.calls);
		assertEquals(List.of("cafe-1", "cafe-2"), ssids(listener.results.get(0)));
		assertEquals(1, server.requests.get());
	}

	@Test
	public void expiredCacheIsNotUsedUnlessItCannotExpire() throws Exception {
		post(cached(Request.CACHE_TYPE_PRIORITY_CACHE));
		File file = new File(cacheFolder.getRoot(), "cafe");
		assertTrue(file.setLastModified(System.currentTimeMillis() - 2 * 60 * 60 * 1000));
		assertEquals(List.of("data", "finish"), post(cached(Request.CACHE_TYPE_PRIORITY_CACHE)).calls);
		assertEquals(2, server.requests.get());

		assertTrue(file.setLastModified(System.currentTimeMillis() - 2 * 60 * 60 * 1000));
		DsRequest request = cached(Request.CACHE_TYPE_PRIORITY_CACHE);
		request.setCanCacheExpire(false);
		assertEquals(List.of("cache", "finish"), post(request).calls);
		assertEquals(2, server.requests.get());
	}

	@Test
	public void doubleResultGivesCacheThenServer() throws Exception {
		post(cached(Request.CACHE_TYPE_DOUBLE_RESULT));
		Listener listener = post(cached(Request.CACHE_TYPE_DOUBLE_RESULT));
		assertEquals(List.of("cache", "data", "finish"), listener.calls);
		assertNotSame(listener.results.get(0), listener.results.get(1));
		assertEquals(ssids(listener.results.get(0)), ssids(listener.results.get(1)));
		assertEquals(2, server.requests.get());
	}
}
