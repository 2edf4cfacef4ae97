// Stand-in for the WeChat SDK (libammsdk) class com.tencent.mm.sdk.modelmsg.WXMediaMessage: the message shared to WeChat.
package com.tencent.mm.sdk.modelmsg;

public final class WXMediaMessage {
	private static final int THUMB_LENGTH_LIMIT = 32768;
	private static final int TITLE_LENGTH_LIMIT = 512;
	private static final int DESCRIPTION_LENGTH_LIMIT = 1024;

	public String title;
	public String description;
	public byte[] thumbData;
	public IMediaObject mediaObject;

	public WXMediaMessage() {
	}

	public WXMediaMessage(IMediaObject mediaObject) {
		this.mediaObject = mediaObject;
	}

	boolean checkArgs() {
		if (thumbData != null && thumbData.length > THUMB_LENGTH_LIMIT) {
			return false;
		}
		if (title != null && title.length() > TITLE_LENGTH_LIMIT) {
			return false;
		}
		if (description != null && description.length() > DESCRIPTION_LENGTH_LIMIT) {
			return false;
		}
		return mediaObject != null && mediaObject.checkArgs();
	}

	@Override
	public String toString() {
		return "WXMediaMessage{title=" + title + ", description=" + description + ", thumb="
				+ (thumbData == null ? 0 : thumbData.length) + " bytes, mediaObject=" + mediaObject + "}";
	}

	/**
	 * The SDK's IMediaObject also declares type, serialize and unserialize; this stub's declares
	 * only checkArgs.
	 */
	public interface IMediaObject {
		boolean checkArgs();
	}
}
