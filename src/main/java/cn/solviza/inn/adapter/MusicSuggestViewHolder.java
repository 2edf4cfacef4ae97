/*
 * View holder for a suggestion row; a click anywhere on the row is reported as an item click with
 * the adapter position and item id.
 */
package cn.solviza.inn.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import cn.solviza.inn.R;

public class MusicSuggestViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
    public TextView suggestionText;
    private AdapterView.OnItemClickListener itemClickListener;

    public MusicSuggestViewHolder(View itemView, AdapterView.OnItemClickListener itemListener) {
        super(itemView);
        // The text view is found under the songName id inside the suggestion row layout.
        suggestionText = (TextView)itemView.findViewById(R.id.songName);
        this.itemClickListener = itemListener;

        itemView.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (itemClickListener != null) {
            itemClickListener.onItemClick(null, v, getAdapterPosition(), getItemId());
        }
    }
}
