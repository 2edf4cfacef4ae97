/*
 * Shows one thumbnail per image filter, each being the source image run through that filter, with
 * the filter names taken from a string array resource. Binding a row either shows a cached
 * thumbnail or starts a worker thread that renders it with ImageFilters and posts the result to
 * ThumbHandler. ThumbHandler stores the result in BitmapCache under thumbNames[position] and asks
 * the RecyclerView to rebind that row. The cache is keyed only by filter name, so the constructor
 * clears it before a new image is used.
 */
package cn.solviza.inn.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import cn.solviza.inn.R;
import cn.solviza.inn.filter.ImageFilters;
import cn.solviza.inn.util.BitmapCache;
import cn.solviza.inn.util.BitmapUtils;

import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.List;

public class FilterAdapter extends RecyclerView.Adapter {
    private Bitmap sourceBitmap;
    private Uri imageUri;
    private AdapterView.OnItemSelectedListener itemSelectedListener;
    private final String logTag = FilterAdapter.class.getSimpleName();
    /**
     * Cache keys, indexed by adapter position. The filter name array must not have more entries
     * than this one, since bindHolder and ThumbHandler index this array by position.
     */
    public static final String[] thumbNames = new String[]{
            "noeffectThumb",
            "lomoThumb",
            "grayscaleThumb",
            "ancientThumb",
            "gothicThumb",
            "sharpenThumb",
            "quietThumb",
            "wine_redThumb",
            "cleanThumb",
            "romanticThumb",
            "haloThumb",
            "bluesThumb",
            "dreamThumb",
            "nightThumb"
    };

    private List<String> filterNames;
    public int selectedPosition = 0;

    /**
     * The handler holds the adapter only through a WeakReference, so a pending message does not
     * keep the adapter alive.
     */
    private final ThumbHandler thumbHandler = new ThumbHandler(this);

    // Caches each finished thumbnail under its name and refreshes its item
    static class ThumbHandler extends Handler {
        WeakReference<FilterAdapter> adapterRef;
        ThumbHandler(FilterAdapter adapter) {
            this.adapterRef = new WeakReference<FilterAdapter>(adapter);
        }
        @Override
        public void handleMessage(Message msg) {
            final FilterAdapter adapter = adapterRef.get();
            switch (msg.what) {
                // Only what == 2 is acted on; the 1 and 3 sent before and after each render reach
                // no case here. In this message arg1 is the position and obj is the rendered
                // bitmap, and the bitmap is cached within this same call.
                case 2:
                    Bitmap bitmap = (Bitmap) msg.obj;
                    int position = msg.arg1;
                    adapter.notifyItemChanged(position);
                    BitmapCache.putBitmap(FilterAdapter.thumbNames[position], bitmap);
                    break;
            }
        }
    }

    public FilterAdapter(Context context, Uri intentUri) {
        BitmapCache.clear();

        filterNames = Arrays.asList(context.getResources().getStringArray(R.array.image_matrix_filter_name));

        if (null != intentUri) {
            imageUri = intentUri;

            // Without a URI no source bitmap is loaded, and rows show only their names until
            // setSourceBitmap provides one.
            sourceBitmap = BitmapUtils.loadScaledBitmap(imageUri);
        }
    }

    public void setSourceBitmap(Bitmap bitmap) {
        sourceBitmap = bitmap;
    }

    @Override
    public int getItemCount() {
        return filterNames.size();
    }


    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int i) {
        bindHolder((ImageTextViewHolder) holder, i);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        return createHolder(viewGroup, viewType);
    }

    public void bindHolder(ImageTextViewHolder holder, final int position) {
        if (position == selectedPosition) {
            holder.itemView.setSelected(true);
        }
        else {
            holder.itemView.setSelected(false);
        }
        holder.nameView.setText(filterNames.get(position));

        if (sourceBitmap != null) {
            // The unfiltered source is set first so each row shows something at once; position 0
            // is never filtered and keeps it.
            holder.imageView.setImageBitmap(sourceBitmap);

            if (position > 0) {
                if (BitmapCache.getBitmap(thumbNames[position]) != null) {
                    Bitmap bitmap = BitmapCache.getBitmap(thumbNames[position]);
                    holder.imageView.setImageBitmap(bitmap);

                } else {
                    // render the filtered thumbnail off the UI thread
                    new Thread() {
                        @Override
                        public void run() {
                            thumbHandler.sendEmptyMessage(1);
                            try {
                                // The row position is passed straight to applyFilter, so rows and
                                // filters line up only by index.
                                final Bitmap bitmap = ImageFilters.applyFilter(sourceBitmap, position);

                                final Message msg = new Message();
                                msg.obj = bitmap;
                                msg.arg1 = position;
                                msg.what = 2;
                                thumbHandler.sendMessage(msg);

                            } catch (OutOfMemoryError e) {
                                e.printStackTrace();
                            } finally {
                                thumbHandler.sendEmptyMessage(3);
                            }

                        }
                    }.start();
                }
            }
        }
    }

    public ImageTextViewHolder createHolder(ViewGroup parent, int viewType) {
        final View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.image_item, parent, false);
        return new ImageTextViewHolder(v, itemSelectedListener);
    }

    public void setOnItemSelectedListener(AdapterView.OnItemSelectedListener listener) {
        this.itemSelectedListener = listener;
    }
}
