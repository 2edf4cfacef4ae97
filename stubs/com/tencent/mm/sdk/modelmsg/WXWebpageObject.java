// Stand-in for the WeChat SDK (libammsdk) class com.tencent.mm.sdk.modelmsg.WXWebpageObject: a web page link to share.
package com.tencent.mm.sdk.modelmsg;

public class WXWebpageObject implements WXMediaMessage.IMediaObject {
	private static final int URL_LENGTH_LIMIT = 10240;

	public String webpageUrl;

	@Override
	public boolean checkArgs() {
		return webpageUrl != null && webpageUrl.length() > 0 && webpageUrl.length() <= URL_LENGTH_LIMIT;
	}

	@Override
	public String toString() {
		return "WXWebpageObject{" + webpageUrl + "}";
	}
}
