// Stand-in for WeChat's OAuth web service (api.weixin.qq.com/sns/oauth2/refresh_token and /sns/userinfo), which the
// real SDK leaves to the app's HTTP client. It keeps its users and tokens in memory: a test signs a user in with
// authorize(...) and gets the token set that WeChat would hand out; refreshToken and userInfo answer as WeChat does
// (errcode/errmsg on failure).
package com.tencent.mm.sdk.openapi;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

public final class WXOAuth {
	static final long ACCESS_TOKEN_SECONDS = 7200L;
	static final long REFRESH_TOKEN_SECONDS = 30L * 24 * 3600;
	static final String SCOPE = "snsapi_userinfo";

	private static final SecureRandom random = new SecureRandom();
	private static final Map<String, User> users = new HashMap<String, User>();
	private static final Map<String, Grant> accessTokens = new HashMap<String, Grant>();
	private static final Map<String, Grant> refreshTokens = new HashMap<String, Grant>();

	private WXOAuth() {
	}

	private static final class User {
		final String openId;
		final String unionId;
		String nickname;
		String headImgUrl;

		User(String openId, String unionId) {
			this.openId = openId;
			this.unionId = unionId;
		}
	}

	private static final class Grant {
		final User user;
		final String refreshToken;
		final long refreshExpiresAt;
		String accessToken;
		long accessExpiresAt;

		Grant(User user, String refreshToken, long refreshExpiresAt) {
			this.user = user;
			this.refreshToken = refreshToken;
			this.refreshExpiresAt = refreshExpiresAt;
		}
	}

	/**
	 * For tests: the user (openId; null makes one from the nickname) grants the app access, as after a successful
	 * SendAuth. Answers the token set: access_token, expires_in, refresh_token, openid, scope, unionid.
	 */
	public static synchronized JSONObject authorize(String openId, String nickname, String headImgUrl) {
		String id = (openId == null || openId.length() == 0) ? "o" + digest("openid:" + nickname).substring(0, 27) : openId;
		User user = users.get(id);
		if (user == null) {
			user = new User(id, "u" + digest("unionid:" + id).substring(0, 27));
			users.put(id, user);
		}
		user.nickname = nickname == null ? "" : nickname;
		user.headImgUrl = headImgUrl == null ? "" : headImgUrl;
		long now = System.currentTimeMillis();
		Grant grant = new Grant(user, newToken(), now + REFRESH_TOKEN_SECONDS * 1000);
		refreshTokens.put(grant.refreshToken, grant);
		issueAccessToken(grant, now);
		return tokenSet(grant, now);
	}

	/** sns/oauth2/refresh_token: a new access token for a refresh token this service handed out. */
	public static synchronized JSONObject refreshToken(String refreshToken) {
		Grant grant = refreshToken == null ? null : refreshTokens.get(refreshToken);
		long now = System.currentTimeMillis();
		if (grant == null) {
			return error(40030, "invalid refresh_token");
		}
		if (now >= grant.refreshExpiresAt) {
			refreshTokens.remove(refreshToken);
			accessTokens.remove(grant.accessToken);
			return error(42002, "refresh_token expired");
		}
		accessTokens.remove(grant.accessToken);
		issueAccessToken(grant, now);
		return tokenSet(grant, now);
	}

	/** sns/userinfo: the profile of the user an access token belongs to. */
	public static synchronized JSONObject userInfo(String accessToken, String openId) {
		Grant grant = accessToken == null ? null : accessTokens.get(accessToken);
		if (grant == null) {
			return error(40001, "invalid credential, access_token is invalid or not latest");
		}
		if (System.currentTimeMillis() >= grant.accessExpiresAt) {
			return error(42001, "access_token expired");
		}
		if (openId == null || !openId.equals(grant.user.openId)) {
			return error(40003, "invalid openid");
		}
		User user = grant.user;
		JSONObject json = new JSONObject();
		try {
			json.put("openid", user.openId);
			json.put("nickname", user.nickname);
			json.put("sex", 0);
			json.put("language", "zh_CN");
			json.put("headimgurl", user.headImgUrl);
			json.put("privilege", new JSONArray());
			json.put("unionid", user.unionId);
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
		return json;
	}

	private static void issueAccessToken(Grant grant, long now) {
		grant.accessToken = newToken();
		grant.accessExpiresAt = now + ACCESS_TOKEN_SECONDS * 1000;
		accessTokens.put(grant.accessToken, grant);
	}

	private static JSONObject tokenSet(Grant grant, long now) {
		JSONObject json = new JSONObject();
		try {
			json.put("access_token", grant.accessToken);
			json.put("expires_in", (grant.accessExpiresAt - now) / 1000);
			json.put("refresh_token", grant.refreshToken);
			json.put("openid", grant.user.openId);
			json.put("scope", SCOPE);
			json.put("unionid", grant.user.unionId);
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
		return json;
	}

	private static JSONObject error(int code, String message) {
		JSONObject json = new JSONObject();
		try {
			json.put("errcode", code);
			json.put("errmsg", message);
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
		return json;
	}

	private static String newToken() {
		byte[] bytes = new byte[32];
		random.nextBytes(bytes);
		return toBase64Url(bytes);
	}

	private static String digest(String text) {
		try {
			MessageDigest md = MessageDigest.getInstance("SHA-256");
			return toBase64Url(md.digest(text.getBytes("UTF-8")));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private static String toBase64Url(byte[] bytes) {
		return java.util.Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
	}
}
