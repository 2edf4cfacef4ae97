// Stand-in for the AMap location SDK (1.x) class com.amap.api.location.core.AMapLocException: why a fix failed
// (error code 0 = no error).
package com.amap.api.location.core;

public class AMapLocException extends Exception {
	public static final String ERROR_FAILURE_LOCATION = "定位失败";
	public static final int CODE_FAILURE_LOCATION = 33;

	private final int errorCode;
	private final String errorMessage;

	public AMapLocException() {
		this.errorCode = 0;
		this.errorMessage = "success";
	}

	public AMapLocException(String errorMessage) {
		super(errorMessage);
		this.errorMessage = errorMessage;
		this.errorCode = ERROR_FAILURE_LOCATION.equals(errorMessage) ? CODE_FAILURE_LOCATION : 31;
	}

	public int getErrorCode() {
		return errorCode;
	}

	public String getErrorMessage() {
		return errorMessage;
	}
}
