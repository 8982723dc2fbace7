package com.valrorel.toys.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ParserFactoryTest {

	private final ParserFactory factory = new ParserFactory();

	@Test
	public void parsesEachTypeIntoItsBean() {
		DPBase base = (DPBase) factory.Parser("{\"result\":{\"code\":1,\"msg\":\"unknown\"}}", 0);
		assertEquals(1, base.getResult().getCode());
		assertEquals("unknown", base.getResult().getMsg());

		DPQueryResult query = (DPQueryResult) factory.Parser("{\"result\":{\"code\":0,\"msg\":\"ok\"},\"wifi_list\":["
				+ "{\"ssid\":\"home\",\"bssid\":\"00:11:22:33:44:55\"},{\"ssid\":\"cafe\",\"bssid\":\"66:77:88:99:aa:bb\"}]}", 1);
		assertEquals(0, query.getResult().getCode());
		assertEquals(2, query.getWifi_list().size());
		assertEquals("cafe", query.getWifi_list().get(1).getSsid());
		assertEquals("00:11:22:33:44:55", query.getWifi_list().get(0).getBssid());
	}

	@Test
	public void givesBackTheStringWhenItCannotParse() {
		String notJson = "<html>busy</html>";
		assertSame(notJson, factory.Parser(notJson, 1));
		String json = "{\"result\":{\"code\":0}}";
		assertSame(json, factory.Parser(json, 7));
		assertTrue(factory.Parser(json, 0) instanceof DPBase);
	}
}
