// Stand-in for the AMap search SDK class com.amap.api.services.core.AMapException: a failed search request.
package com.amap.api.services.core;

public class AMapException extends Exception {
	public static final String ERROR_INVALID_PARAMETER = "无效的参数 - IllegalArgumentException";
	public static final int CODE_INVALID_PARAMETER = 24;

	private final String errorMessage;

	public AMapException(String errorMessage) {
		super(errorMessage);
		this.errorMessage = errorMessage;
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	public int getErrorCode() {
		return ERROR_INVALID_PARAMETER.equals(errorMessage) ? CODE_INVALID_PARAMETER : 31;
	}
}
