/*
 * Shows a list of suggestion strings in a RecyclerView, one text per row. The click listener is
 * handed to each holder when it is created, so it must be set before rows are created.
 */
package cn.solviza.inn.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import cn.solviza.inn.R;

import java.util.List;

public class MusicSuggestAdapter extends RecyclerView.Adapter {
    private static final String TAG = MusicSuggestAdapter.class.getSimpleName();

    private AdapterView.OnItemClickListener itemClickListener = null;
    private List<String> suggestions;

    public MusicSuggestAdapter(List<String> suggestions) {
        this.suggestions = suggestions;
    }

    public void setItemClickListener(AdapterView.OnItemClickListener listener) {
        this.itemClickListener = listener;
    }

    @Override
    public int getItemCount() {
        return suggestions.size();
    }

    public void bindSuggestion(MusicSuggestViewHolder holder, int position) {
        // The row shows the string at the same index; position must be valid for the list.
        holder.suggestionText.setText(suggestions.get(position));
    }

    public MusicSuggestViewHolder inflateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.music_suggest_list_item, parent, false);
        // Later calls to setItemClickListener do not reach holders created before them.
        return new MusicSuggestViewHolder(itemView, itemClickListener);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindSuggestion((MusicSuggestViewHolder)holder, position);
    }

}
