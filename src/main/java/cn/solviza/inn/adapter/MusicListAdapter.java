/*
 * Binds a list of SongInfo to RecyclerView rows and highlights the row at selectedPosition. It
 * hands two listeners to each holder it creates: one for row clicks and one for the play button,
 * which is reported as a selection.
 */
package cn.solviza.inn.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import cn.solviza.inn.R;
import cn.solviza.inn.model.SongInfo;

import java.util.List;

public class MusicListAdapter extends RecyclerView.Adapter {
    private static final String TAG = MusicListAdapter.class.getSimpleName();

    /**
     * -1 matches no position, so no row is highlighted until a caller sets this and notifies the
     * adapter.
     */
    public int selectedPosition = -1;
    private AdapterView.OnItemClickListener itemClickListener = null;
    private AdapterView.OnItemSelectedListener itemSelectedListener = null;

    private List<SongInfo> musicItems;

    public MusicListAdapter(List<SongInfo> musicItems) {
        this.musicItems = musicItems;
    }
    public void setItemClickListener(AdapterView.OnItemClickListener listener) {
        this.itemClickListener = listener;
    }
    public void setItemSelectedListener(AdapterView.OnItemSelectedListener listener) {
        this.itemSelectedListener = listener;
    }

    @Override
    public int getItemCount() {
        return musicItems.size();
    }

    public void bindMusic(MusicListViewHolder holder, int position) {
        SongInfo item = musicItems.get(position);
        // Both branches are needed because holders are recycled; a reused row must lose a stale
        // highlight.
        if (position == selectedPosition) {
            holder.itemView.setSelected(true);
        } else {
            holder.itemView.setSelected(false);
        }
        holder.bindMusicItem(item);
    }

    public MusicListViewHolder inflateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.music_list_item, parent, false);
        // Both listeners are captured at creation; setters called later do not reach holders that
        // already exist.
        return new MusicListViewHolder(itemView, itemClickListener, itemSelectedListener);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindMusic((MusicListViewHolder)holder, position);
    }

}
