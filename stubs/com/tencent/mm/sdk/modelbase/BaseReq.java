// Stand-in for the WeChat SDK (libammsdk) class com.tencent.mm.sdk.modelbase.BaseReq: the base of every request
// an app hands to WeChat through IWXAPI.sendReq.
package com.tencent.mm.sdk.modelbase;

public abstract class BaseReq {
	public String transaction;

	/** The request type (1 = auth, 2 = send message), as in the real SDK. */
	public abstract int getType();

	/** Whether the request carries what WeChat needs to act on it. */
	public abstract boolean checkArgs();
}
