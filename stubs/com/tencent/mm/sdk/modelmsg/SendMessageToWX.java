// Stand-in for the WeChat SDK (libammsdk) class com.tencent.mm.sdk.modelmsg.SendMessageToWX: the share request.
package com.tencent.mm.sdk.modelmsg;

import com.tencent.mm.sdk.modelbase.BaseReq;

public final class SendMessageToWX {
	public static final int COMMAND_SENDMESSAGE_TO_WX = 2;

	private SendMessageToWX() {
	}

	public static class Req extends BaseReq {
		public static final int WXSceneSession = 0;
		public static final int WXSceneTimeline = 1;

		public WXMediaMessage message;
		public int scene;

		@Override
		public int getType() {
			return COMMAND_SENDMESSAGE_TO_WX;
		}

		@Override
		public boolean checkArgs() {
			return message != null && message.checkArgs()
					&& (scene == WXSceneSession || scene == WXSceneTimeline);
		}

		@Override
		public String toString() {
			return "SendMessageToWX.Req{scene=" + scene + ", message=" + message + ", transaction=" + transaction + "}";
		}
	}
}
