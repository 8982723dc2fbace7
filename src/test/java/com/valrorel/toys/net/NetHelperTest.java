package com.valrorel.toys.net;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class NetHelperTest {

	private final Context context = RuntimeEnvironment.getApplication();
	private final ConnectivityManager manager = (ConnectivityManager) context
			.getSystemService(Context.CONNECTIVITY_SERVICE);

	private void connect(int type) {
		shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				type, 0, true, NetworkInfo.State.CONNECTED));
	}

	@Test
	public void tellsEachKindOfNetwork() {
		connect(ConnectivityManager.TYPE_WIFI);
		assertEquals(NetHelper.Connenction_wifi, NetHelper.getNetworkType(context));

		connect(ConnectivityManager.TYPE_MOBILE);
		assertEquals(NetHelper.Connenction_cmnet, NetHelper.getNetworkType(context));
		System.setProperty("http.proxyHost", "proxy.invalid");
		try {
			assertEquals(NetHelper.Connenction_cmwap, NetHelper.getNetworkType(context));
		} finally {
			System.clearProperty("http.proxyHost");
		}

		shadowOf(manager).setActiveNetworkInfo(null);
		assertEquals(NetHelper.Connenction_null, NetHelper.getNetworkType(context));
	}
}
