/*
 * Backs a drag-to-reorder photo list built on DragItemAdapter, where position 0 is always an
 * upload button and later positions are photos. Binding goes through bindHolder, which runs the
 * base class's binding first and then draws either the upload icon or the photo. Stable ids from
 * getItemId, with the reverse lookup in getPositionForItemId, map ids to positions for the drag
 * library. changeItemPosition moves the photo in the caller's list, and clicks on a row or its
 * delete button go to one OnItemClickListener.
 */
package cn.solviza.inn.adapter;

import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;

import cn.solviza.inn.R;
import cn.solviza.inn.model.QuanquanPhoto;

import com.bumptech.glide.Glide;
import com.woxthebox.draglistview.DragItemAdapter;

import java.util.List;

public class PhotoDragAdapter extends DragItemAdapter {
    private final String logTag = PhotoDragAdapter.class.getSimpleName();

    private AdapterView.OnItemClickListener itemClickListener = null;
    private int itemLayoutId;
    /**
     * Shared with the caller and reordered in place. Element 0 is counted in getItemCount but
     * never drawn, since position 0 shows the upload button.
     */
    private List<QuanquanPhoto> photos;
    private int gripId;

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindHolder((PhotoDragHolder) holder, position);
    }

    @Override
    public void onBindViewHolder(DragItemAdapter.ViewHolder holder, int position) {
        bindHolder((PhotoDragHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        return createHolder(viewGroup, viewType);
    }

    public PhotoDragAdapter(List<QuanquanPhoto> dataSet, int layoutId, int grip, boolean dragOnLongPress) {
        super(dragOnLongPress);

        photos = dataSet;
        itemLayoutId = layoutId;
        gripId = grip;

        // Stable ids are turned on here, so getItemId must give the same id for a photo wherever
        // it moves.
        setHasStableIds(true);
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        this.itemClickListener = listener;
    }

    @Override
    public int getItemCount() {
        return photos != null ? photos.size() : 0;
    }

    public void bindHolder(PhotoDragHolder holder, int i) {
        super.onBindViewHolder(holder, i);

        // Position 0 always gets the upload icon with no delete button, whatever photos[0] holds.
        if (i == 0) {
            Drawable icon = holder.itemView.getContext().getResources().getDrawable(R.drawable.upload_image);
            holder.thumbView.setImageDrawable(icon);
            holder.deleteView.setVisibility(View.GONE);
        } else {
            holder.bind(photos.get(i));
        }
    }

    @Override
    public long getItemId(int position) {
        // The upload button reports -1, and photos report their own id.
        if (position == 0)
            return -1L;
        return photos.get(position).id;
    }

    /**
     * Callback method for onCreateViewHolder() from RecyclerView.Adapter
     */
    public PhotoDragHolder createHolder(ViewGroup parent, int viewType) {
        final View v = LayoutInflater.from(parent.getContext()).inflate(itemLayoutId, parent, false);
        return new PhotoDragHolder(v, itemClickListener);
    }

    // Position of the photo with the given id, or -1; the upload button at 0 is never matched
    @Override
    public int getPositionForItemId(long id) {
        // An id of 0 returns -1 straight away. The search starts at index 1, so the upload button
        // is never matched, and an unknown id also gives -1.
        if (id == 0)
            return -1;

        for (int i = 1; i < photos.size(); i++) {
            if (id == photos.get(i).id) {
                return i;
            }
        }
        return -1;
    }

    // Moves a dragged photo from one position to another
    @Override
    public void changeItemPosition(int fromPosition, int toPosition) {
        Log.d(logTag, "fromPos|toPos " + fromPosition + "|" + toPosition);

        // A move that touches position 0 changes nothing in the list; refreshing all rows puts the
        // dragged view back.
        if (fromPosition == 0 || toPosition == 0) // avoid to move the create button
            notifyDataSetChanged();
        else {
            // For example, dragging from 3 to 1 removes the photo at index 3 and inserts it at 1,
            // shifting the old 1 and 2 down to 2 and 3.
            final QuanquanPhoto removed = photos.remove(fromPosition);
            photos.add(toPosition, removed);
            notifyDataSetChanged();
        }

    }

    /**
     * ViewHolder for PhotoDragAdapter
     */
    class PhotoDragHolder extends DragItemAdapter.ViewHolder implements View.OnClickListener {

        public ImageView thumbView;
        public ImageView deleteView;

        private AdapterView.OnItemClickListener clickListener;

        public PhotoDragHolder(View v, AdapterView.OnItemClickListener itemClickListener) {
            // The grip view id comes from the outer adapter, so gripId is set in the adapter
            // constructor before any holder exists.
            super(v, gripId);

            thumbView = (ImageView) v.findViewById(R.id.thumb_image);
            deleteView = (ImageView) v.findViewById(R.id.delete);
            clickListener = itemClickListener;
            v.setOnClickListener(this);
            deleteView.setOnClickListener(this);
        }

        public void bind(QuanquanPhoto photo) {
            // Checks run in this order. An upload in progress shows the loading image, and a photo
            // with id 0 and no thumbnail URL shows the upload icon. Anything else is loaded from
            // its thumbnail URL, with the delete button visible.
            if (photo.uploadState == 1) { //loading...
                thumbView.setImageResource(R.drawable.loading);
                deleteView.setVisibility(View.GONE);

            } else if (photo.id == 0 && TextUtils.isEmpty(photo.thumbnailUrl)) {
                Drawable icon = itemView.getContext().getResources().getDrawable(R.drawable.upload_image);
                thumbView.setImageDrawable(icon);
                deleteView.setVisibility(View.GONE);

            } else {
                Glide.with(itemView.getContext())
                        .load(photo.thumbnailUrl)
                        .centerCrop()
                        .placeholder(R.drawable.loading)
                        .error(R.drawable.no_image)
                        .crossFade()
                        .into(thumbView);
                deleteView.setVisibility(View.VISIBLE);
            }
        }

        /**
         * Forwards clicks on the item and on its delete button to the click listener
         */
        @Override
        public void onClick(View v) {
            if (clickListener != null) {
                // The parent argument is null. The listener tells item clicks from delete clicks
                // by the view passed, and gets the current adapter position and the stable id.
                clickListener.onItemClick(null, v, getAdapterPosition(), getItemId());
            }
        }
    }

}
