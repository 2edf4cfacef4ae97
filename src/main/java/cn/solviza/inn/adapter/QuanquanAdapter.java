/*
 * ListView adapter for Quanquan posts. Each row shows a title, a creation time and up to four
 * photos loaded through Glide. Views are reused by storing a holder in the row's tag, and each
 * bind clears all four image slots before loading new photos.
 */
package cn.solviza.inn.adapter;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.solviza.inn.R;
import cn.solviza.inn.model.Quanquan;

import com.bumptech.glide.Glide;

import java.util.List;

public class QuanquanAdapter extends BaseAdapter {
    private Context context;
    private List<Quanquan> items;
    private LayoutInflater inflater;

    public QuanquanAdapter(Context context, List<Quanquan> items) {
        this.context = context;
        this.items = items;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Row ids come from the model's id, not the position.
        return items.get(position).id;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        QuanquanViewHolder holder;

        if (convertView == null) {
            // The context is cast to Activity, so the adapter must be built with an Activity or
            // this throws ClassCastException.
            convertView = ((Activity)context).getLayoutInflater().inflate(R.layout.list_item_maopao, null);

            holder = new QuanquanViewHolder();
            holder.titleView = (TextView) convertView.findViewById(R.id.topic);

            holder.imageViews[0] = (ImageView) convertView.findViewById(R.id.img1);
            holder.imageViews[1] = (ImageView) convertView.findViewById(R.id.img2);
            holder.imageViews[2] = (ImageView) convertView.findViewById(R.id.img3);
            holder.imageViews[3] = (ImageView) convertView.findViewById(R.id.img4);

            holder.timestampView = (TextView) convertView.findViewById(R.id.timestamp);

            convertView.setTag(holder);
        } else {
            // A reused row already carries its holder in the tag, so the views are not looked up
            // again.
            holder = (QuanquanViewHolder) convertView.getTag();
        }
        holder.bindItem(context, (Quanquan) getItem(position));
        return convertView;
    }

    class QuanquanViewHolder  {
        TextView titleView;
        ImageView[] imageViews = new ImageView[4];
        TextView timestampView;

        public void bindItem(Context context, Quanquan quanquan) {
            titleView.setText(quanquan.title);
            timestampView.setText(quanquan.createTime);

            int numPhotos = quanquan.photos.size();

            // Each slot is cleared first; Glide.clear cancels a pending request on a reused view
            // so an earlier row's photo cannot land in this one.
            for (int i = 0; i < 4; i++) {
                Glide.clear(imageViews[i]);
                imageViews[i].setImageDrawable(null);
            }

            // load images
            for (int i = 0; i < numPhotos && i < 4; i++) {
                String photoUrl = quanquan.photos.get(i).url;

                if (!TextUtils.isEmpty(photoUrl)) {
                    Glide.with(QuanquanAdapter.this.context)
                            .load(photoUrl)
                            .centerCrop()
                            .placeholder(R.drawable.loading)
                            .error(R.drawable.no_image)
                            .crossFade()
                            .into(imageViews[i]);
                } else {
                    // An empty URL leaves the slot blank instead of showing the error image.
                    imageViews[i].setImageDrawable(null);
                }

            }

        }
    }
}
