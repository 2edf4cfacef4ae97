// Stand-in for com.loopj.android.image.SmartImageView (loopj/android-smart-image-view): an ImageView that shows an image
// from a URL; the loading is handed on to Glide.
package com.loopj.android.image;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.bumptech.glide.DrawableRequestBuilder;
import com.bumptech.glide.Glide;

public class SmartImageView extends ImageView {

	public SmartImageView(Context context) {
		super(context);
	}

	public SmartImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SmartImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/** Loads the image at url; shows loadingResource meanwhile and fallbackResource if it fails (either may be null). */
	public void setImageUrl(String url, Integer fallbackResource, Integer loadingResource) {
		DrawableRequestBuilder<String> request = Glide.with(getContext()).load(url);
		if (loadingResource != null) {
			request = request.placeholder(loadingResource);
		}
		if (fallbackResource != null) {
			request = request.error(fallbackResource);
		}
		request.into(this);
	}
}
