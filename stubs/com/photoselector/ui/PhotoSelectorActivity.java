// Stand-in for com.photoselector.ui.PhotoSelectorActivity (AizazZaidee/PhotoSelector): shows the device's images
// (MediaStore) in a grid, lets the user tick up to the "maxAllow" extra of them (default 9; with 1, a tap replaces the
// choice) and, on "完成", returns RESULT_OK with extra "photos" = ArrayList<PhotoModel> (Serializable) in tick order.
// Back, or "完成" with nothing ticked, returns RESULT_CANCELED.
package com.photoselector.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.ExifInterface;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.photoselector.model.PhotoModel;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class PhotoSelectorActivity extends Activity {

	private static final String KEY_MAX = "maxAllow";
	private static final String KEY_PHOTOS = "photos";
	private static final int DEFAULT_MAX = 9;

	private final List<String> imagePaths = new ArrayList<>();
	private final List<String> selected = new ArrayList<>();
	private int maxAllow;
	private TextView countView;
	private GridView gridView;
	private PhotoAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		maxAllow = Math.max(1, getIntent().getIntExtra(KEY_MAX, DEFAULT_MAX));
		int pad = dp(8);

		LinearLayout root = new LinearLayout(this);
		root.setOrientation(LinearLayout.VERTICAL);
		root.setBackgroundColor(Color.BLACK);

		LinearLayout bar = new LinearLayout(this);
		bar.setOrientation(LinearLayout.HORIZONTAL);
		bar.setGravity(Gravity.CENTER_VERTICAL);
		bar.setPadding(pad, pad, pad, pad);
		TextView title = new TextView(this);
		title.setText("选择图片");
		title.setTextColor(Color.WHITE);
		title.setTextSize(18);
		bar.addView(title, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
		countView = new TextView(this);
		countView.setTextColor(Color.WHITE);
		countView.setPadding(pad, 0, pad, 0);
		bar.addView(countView);
		Button done = new Button(this);
		done.setText("完成");
		done.setOnClickListener(v -> finishWithSelection());
		bar.addView(done);
		root.addView(bar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));

		gridView = new GridView(this);
		gridView.setNumColumns(3);
		gridView.setHorizontalSpacing(dp(2));
		gridView.setVerticalSpacing(dp(2));
		adapter = new PhotoAdapter();
		gridView.setAdapter(adapter);
		gridView.setOnItemClickListener((parent, view, position, id) -> toggle(imagePaths.get(position)));
		root.addView(gridView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));

		setContentView(root);
		loadImages();
		updateCount();
	}

	private int dp(int value) {
		return Math.round(value * getResources().getDisplayMetrics().density);
	}

	/** Reads the paths of the device's images, newest first. */
	private void loadImages() {
		imagePaths.clear();
		String[] projection = {MediaStore.Images.Media.DATA};
		Cursor cursor = null;
		try {
			cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, null, null,
					MediaStore.Images.Media.DATE_ADDED + " DESC");
			if (cursor != null) {
				int column = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
				while (cursor.moveToNext()) {
					String path = cursor.getString(column);
					if (!TextUtils.isEmpty(path) && !imagePaths.contains(path)) {
						imagePaths.add(path);
					}
				}
			}
		} catch (RuntimeException e) {
			// no media provider or no permission: nothing to show
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		adapter.notifyDataSetChanged();
	}

	private void toggle(String path) {
		boolean wasTicked = selected.remove(path);
		if (!wasTicked && maxAllow == 1) {
			selected.clear();
			selected.add(path);
		} else if (!wasTicked && selected.size() < maxAllow) {
			selected.add(path);
		}
		updateCount();
		adapter.notifyDataSetChanged();
	}

	private void updateCount() {
		countView.setText(selected.size() + "/" + maxAllow);
	}

	private void finishWithSelection() {
		if (selected.isEmpty()) {
			setResult(RESULT_CANCELED);
			finish();
			return;
		}
		ArrayList<PhotoModel> photos = new ArrayList<>();
		for (String path : selected) {
			photos.add(new PhotoModel(path, readRotation(path)));
		}
		Bundle extras = new Bundle();
		extras.putSerializable(KEY_PHOTOS, photos);
		Intent data = new Intent();
		data.putExtras(extras);
		setResult(RESULT_OK, data);
		finish();
	}

	private static int readRotation(String path) {
		try {
			int orientation = new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION,
					ExifInterface.ORIENTATION_NORMAL);
			switch (orientation) {
				case ExifInterface.ORIENTATION_ROTATE_90:
					return 90;
				case ExifInterface.ORIENTATION_ROTATE_180:
					return 180;
				case ExifInterface.ORIENTATION_ROTATE_270:
					return 270;
				default:
					return 0;
			}
		} catch (IOException e) {
			return 0;
		}
	}

	private class PhotoAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return imagePaths.size();
		}

		@Override
		public Object getItem(int position) {
			return imagePaths.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			SquareCell cell = convertView instanceof SquareCell ? (SquareCell) convertView : new SquareCell(parent.getContext());
			String path = imagePaths.get(position);
			Glide.with(PhotoSelectorActivity.this).load(new File(path)).centerCrop().into(cell.image);
			int order = selected.indexOf(path);
			cell.setForeground(order >= 0 ? new ColorDrawable(0x5533B5E5) : null);
			cell.mark.setVisibility(order >= 0 ? View.VISIBLE : View.GONE);
			cell.mark.setText(String.valueOf(order + 1));
			return cell;
		}
	}

	/** A grid cell as high as it is wide: the image and, when ticked, its place in the selection. */
	private static class SquareCell extends FrameLayout {

		final ImageView image;
		final TextView mark;

		SquareCell(Context context) {
			super(context);
			image = new ImageView(context);
			image.setScaleType(ImageView.ScaleType.CENTER_CROP);
			addView(image, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
			mark = new TextView(context);
			mark.setTextColor(Color.WHITE);
			mark.setBackgroundColor(0xFF33B5E5);
			mark.setGravity(Gravity.CENTER);
			int size = Math.round(24 * context.getResources().getDisplayMetrics().density);
			addView(mark, new LayoutParams(size, size, Gravity.TOP | Gravity.RIGHT));
		}

		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			super.onMeasure(widthMeasureSpec, widthMeasureSpec);
		}
	}
}
