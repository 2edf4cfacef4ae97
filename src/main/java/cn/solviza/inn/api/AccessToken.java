package cn.solviza.inn.api;

import android.text.TextUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

import org.json.JSONObject;

/**
 * An access token with its refresh token and expiry time (milliseconds since the epoch).
 */
public class AccessToken {

	private String token;
	private String refreshToken;
	private long expireTime;

	public AccessToken() {
	}

	/** Reads `token`, `refresh_token` and `token_expire` of a server reply. */
	public AccessToken(JSONObject json) {
		this.token = json.optString("token");
		this.refreshToken = json.optString("refresh_token");
		setExpireFromString(json.optString("token_expire"));
	}

	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token;
	}

	public String getRefreshToken() {
		return refreshToken;
	}

	public void setRefreshToken(String refreshToken) {
		this.refreshToken = refreshToken;
	}

	public long getExpireTime() {
		return expireTime;
	}

	public void setExpireTime(long expireTime) {
		this.expireTime = expireTime;
	}

	/** @param seconds lifetime from now, in seconds */
	public void setExpireIn(long seconds) {
		this.expireTime = System.currentTimeMillis() + seconds * 1000;
	}

	/** @param expire Unix time in seconds, or a date "yyyy-MM-dd HH:mm:ss"; anything else counts as expired */
	public void setExpireFromString(String expire) {
		expireTime = 0;
		if (TextUtils.isEmpty(expire)) {
			return;
		}
		if (TextUtils.isDigitsOnly(expire)) {
			expireTime = Long.parseLong(expire) * 1000;
			return;
		}
		try {
			expireTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).parse(expire).getTime();
		} catch (ParseException e) {
			expireTime = 0;
		}
	}

	public boolean isValid() {
		return !TextUtils.isEmpty(token) && expireTime > System.currentTimeMillis();
	}
}
