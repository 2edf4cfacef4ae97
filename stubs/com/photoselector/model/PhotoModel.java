// Stand-in for com.photoselector.model.PhotoModel (AizazZaidee/PhotoSelector, in the fork with crop data): one picked
// photo, with its file path, its EXIF rotation and the data for cropping it.
package com.photoselector.model;

import android.graphics.RectF;
import android.net.Uri;
import android.os.Bundle;

import java.io.File;
import java.io.Serializable;

public class PhotoModel implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String originalPath;
	private final int rotation;

	public PhotoModel(String originalPath, int rotation) {
		this.originalPath = originalPath;
		this.rotation = rotation;
	}

	public String getOriginalPath() {
		return originalPath;
	}

	/** Degrees (0, 90, 180, 270) the image must be turned to stand upright. */
	public int getRotation() {
		return rotation;
	}

	/** The area to keep, in the image's pixels: empty, as this selector has no crop step (the caller picks one). */
	public RectF getCropRect() {
		return new RectF();
	}

	/** Extras for cropping this photo: "data" = the Uri of the image file. */
	public Bundle getCropExtras() {
		Bundle extras = new Bundle();
		extras.putParcelable("data", Uri.fromFile(new File(originalPath)));
		return extras;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof PhotoModel && originalPath.equals(((PhotoModel) o).originalPath);
	}

	@Override
	public int hashCode() {
		return originalPath.hashCode();
	}
}
