/*
 * View holder for a row with an image and a name. A click anywhere on the row is reported to the
 * listener as an item selection carrying the adapter position and item id.
 */
package cn.solviza.inn.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import cn.solviza.inn.R;

public class ImageTextViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
    public ImageView imageView;
    public TextView nameView;
    private AdapterView.OnItemSelectedListener itemSelectedListener;

    public ImageTextViewHolder(View itemView, AdapterView.OnItemSelectedListener listener) {
        super(itemView);
        imageView = (ImageView) itemView.findViewById(R.id.imageView);
        nameView = (TextView) itemView.findViewById(R.id.nameView);
        this.itemSelectedListener = listener;
        itemView.setOnClickListener(this);
    }
    @Override
    public void onClick(View v) {
        if (itemSelectedListener != null) {
            // The AdapterView argument is null because a RecyclerView is not one.
            // getAdapterPosition may be NO_POSITION (-1) while the row is being removed, and is
            // passed on as is.
            itemSelectedListener.onItemSelected(null, v, getAdapterPosition(), getItemId());
        }
    }
}
