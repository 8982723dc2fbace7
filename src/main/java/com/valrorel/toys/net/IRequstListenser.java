/*
 * Callbacks a Request delivers: parsed data, an error, no network, and a final finish.
 */
package com.valrorel.toys.net;

public interface IRequstListenser extends IAsyncListenser {

	void handleData(Request req, Object result, boolean isCache);

	void error(Request req);

	void notNetConnection(Request req);

	void finish(Request req);

}
