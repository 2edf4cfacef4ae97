// Stand-in for the WeChat SDK (libammsdk) class com.tencent.mm.sdk.modelmsg.SendAuth: the sign-in (OAuth) request.
package com.tencent.mm.sdk.modelmsg;

import com.tencent.mm.sdk.modelbase.BaseReq;

public final class SendAuth {
	public static final int COMMAND_SENDAUTH = 1;

	private SendAuth() {
	}

	public static class Req extends BaseReq {
		public String scope;
		public String state;

		@Override
		public int getType() {
			return COMMAND_SENDAUTH;
		}

		@Override
		public boolean checkArgs() {
			return scope != null && scope.length() > 0 && scope.length() <= 1024
					&& (state == null || state.length() <= 1024);
		}

		@Override
		public String toString() {
			return "SendAuth.Req{scope=" + scope + ", state=" + state + ", transaction=" + transaction + "}";
		}
	}
}
