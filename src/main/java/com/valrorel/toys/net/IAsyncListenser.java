/*
 * Lets a listener report, through isRecycle, that callbacks should no longer reach it.
 */
package com.valrorel.toys.net;

public interface IAsyncListenser {

	boolean isRecycle();
}
