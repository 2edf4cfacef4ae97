/*
 * View holder for a song row. It shows the song, the artist and an optional album preceded by a
 * dash, plus a play or pause icon taken from the item's playing flag. Clicks on the play button go
 * to playListener as a selection; clicks elsewhere on the row go to itemClickListener.
 */
package cn.solviza.inn.adapter;

import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import cn.solviza.inn.R;
import cn.solviza.inn.model.SongInfo;

public class MusicListViewHolder extends RecyclerView.ViewHolder implements  View.OnClickListener {
    public TextView songName;
    public TextView artistName;
    public TextView dash;
    public TextView albumName;
    public ImageView playButton;

    private AdapterView.OnItemClickListener itemClickListener;
    private AdapterView.OnItemSelectedListener playListener;

    public MusicListViewHolder(View itemView, AdapterView.OnItemClickListener itemListener,
                               AdapterView.OnItemSelectedListener playListener) {
        super(itemView);
        songName = (TextView)itemView.findViewById(R.id.songName);
        artistName = (TextView)itemView.findViewById(R.id.artistName);
        dash = (TextView)itemView.findViewById(R.id.dash);
        albumName = (TextView)itemView.findViewById(R.id.albumName);
        playButton = (ImageView)itemView.findViewById(R.id.play);

        this.itemClickListener = itemListener;
        this.playListener = playListener;

        itemView.setOnClickListener(this);
        // One handler serves both views; onClick tells them apart by view id.
        playButton.setOnClickListener(this);
    }

    public void bindMusicItem(SongInfo item) {
        songName.setText(item.songName);
        artistName.setText(item.artistName);
        // A null or empty album clears the dash too, so the row reads "Artist" rather than "Artist
        // - ".
        if (TextUtils.isEmpty(item.albumName)) {
            dash.setText("");
            albumName.setText("");
        } else {
            dash.setText(" - ");
            albumName.setText(item.albumName);
        }

        // A song that is playing shows the pause icon; any other song shows the play icon.
        int resId = item.playing ? R.drawable.pause_btn : R.drawable.play_btn;
        playButton.setImageResource(resId);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.play:
                if (playListener != null) {
                    playListener.onItemSelected(null, v, getAdapterPosition(), getItemId());
                }
                break;

            // Any view other than the play button, such as the row itself, counts as a row click.
            default:
                if (itemClickListener != null) {
                    itemClickListener.onItemClick(null, v, getAdapterPosition(), getItemId());
                }
        }
    }
}
