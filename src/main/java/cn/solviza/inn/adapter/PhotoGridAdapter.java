/*
 * Shows a grid of photo thumbnails followed by one extra cell at the end for the upload button.
 * Each photo is a map whose first entry gives its id as the key and its path as the value.
 * getItemId parses the key, and the holder's bindPhoto chooses how to show the value. Views are
 * recycled through a holder in each view's tag, and the context must be an Activity because
 * getView uses its layout inflater.
 */
package cn.solviza.inn.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import cn.solviza.inn.R;
import cn.solviza.inn.YLQApp;

import com.bumptech.glide.Glide;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PhotoGridAdapter extends BaseAdapter {
    private final String logTag = PhotoGridAdapter.class.getSimpleName();

    private Context context;
    private List<HashMap<String, String>> photos;
    private LayoutInflater inflater;
    private int selectedIndex = 0;

    public PhotoGridAdapter(Context context, List<HashMap<String, String>> photos) {
        this.context = context;
        this.photos = photos;
        this.inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        // The count is one more than the number of photos. The last position, equal to
        // photos.size(), is the upload button, and getItem returns null for it.
        return photos.size() + 1; // for create button
    }

    @Override
    public Object getItem(int i) {
        if (i == photos.size())
            return null;
        else
            return photos.get(i);
    }

    @Override
    public long getItemId(int i) {
        long id = 0L;
        if (i != photos.size()) {
            HashMap<String, String> photo = (HashMap<String, String>) getItem(i);
            // Only the first entry is read, so each map is expected to hold one entry; with more,
            // the pick follows HashMap order. A key that is not a number, for example "abc", gives
            // id 0, as does the upload cell.
            for (Map.Entry<String, String> entry : photo.entrySet()) {
                try {
                    id = Long.valueOf(entry.getKey());
                } catch (NumberFormatException e) {
                    id = 0L;
                }
                break;
            }
        }
        return id;
    }

    class PhotoGridHolder
    {
        public ImageView thumbView;
        public ImageView deleteView;

        public void bindPhoto(Context context, HashMap<String, String> photo) {
            String url = "";
            for (Map.Entry<String, String> entry : photo.entrySet()) {
                url = entry.getValue();
                break;
            }
            Log.d(logTag, "url: " + url);

            if (TextUtils.isEmpty(url) || url.startsWith(PhotoGridAdapter.this.context.getCacheDir().getPath()) || url.startsWith("http://")) {
                if (TextUtils.isEmpty(url) || url.startsWith("http://")) {
                    Drawable icon = PhotoGridAdapter.this.context.getResources().getDrawable(R.drawable.no_image);
                    thumbView.setImageDrawable(icon);
                } else {
                    thumbView.setImageURI(Uri.fromFile(new File(url)));
                }

            } else {
                url = YLQApp.staticUrl + url;
                Log.d(logTag, "url: " + url);
                Glide.with(PhotoGridAdapter.this.context)
                        .load(url)
                        .centerCrop()
                        .placeholder(R.drawable.loading)
                        .error(R.drawable.no_image)
                        .crossFade()
                        .into(thumbView);
            }
        }

    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        PhotoGridHolder holder;
        if (convertView == null) {
            convertView = ((Activity) context).getLayoutInflater().inflate(R.layout.photo, null);
            holder = new PhotoGridHolder();
            holder.thumbView = (ImageView) convertView.findViewById(R.id.thumb_image);
            holder.deleteView = (ImageView) convertView.findViewById(R.id.delete);
            // The delete button is hidden once when the view is made and is never shown again in
            // this adapter.
            holder.deleteView.setVisibility(View.GONE);
            convertView.setTag(holder);
        } else {
            holder = (PhotoGridHolder)convertView.getTag();
        }

        // Cancels any Glide load still aimed at this recycled view, so a late image from an
        // earlier photo cannot replace the icon or file set below.
        Glide.clear(holder.thumbView);
        if (position == photos.size()) {
            Drawable icon = context.getResources().getDrawable(R.drawable.upload_image);
            holder.thumbView.setImageDrawable(icon);
        } else {
            holder.bindPhoto(context, (HashMap<String, String>)getItem(position));
        }

        return convertView;
    }
}
