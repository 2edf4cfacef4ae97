/*
 * Feeds a RecyclerView with web effects, each shown as a preview image loaded by Glide plus a
 * name, with the item at selectedPosition drawn as selected. RecyclerView calls onCreateViewHolder
 * and onBindViewHolder, which hand off to createHolder and bindHolder. The holders carry the
 * item-selected listener.
 */
package cn.solviza.inn.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import cn.solviza.inn.R;
import cn.solviza.inn.model.WebEffect;

import com.bumptech.glide.Glide;

import java.util.List;

public class EffectAdapter extends RecyclerView.Adapter {
    private AdapterView.OnItemSelectedListener itemSelectedListener;
    private Context context;
    private final String logTag = EffectAdapter.class.getSimpleName();
    /**
     * Index of the highlighted item. It is read only while binding, so after changing it the
     * caller has to notify the adapter for the rows to redraw.
     */
    public int selectedPosition = 0;
    private List<WebEffect> effects;

    public EffectAdapter(Context context, List<WebEffect> effects) {
        this.context = context;
        this.effects = effects;
    }

    public final int columns = 1;

    @Override
    public int getItemCount() {
        return effects.size();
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
        final WebEffect effect = effects.get(position);
        // Selection is set in both directions because holders are reused and would otherwise keep
        // the state of the item they showed before.
        if (position == selectedPosition) {
            holder.itemView.setSelected(true);
        } else {
            holder.itemView.setSelected(false);
        }
        // An OutOfMemoryError while starting the image load is printed and dropped, so the name
        // below is still set.
        try {
            Glide.with(this.context)
                    .load(effect.preview)
                    .centerCrop()
                    .placeholder(R.drawable.loading_square)
                    .error(R.drawable.no_image_square)
                    .crossFade()
                    .into(holder.imageView);
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
        }

        holder.nameView.setText(effect.name);

    }

    public ImageTextViewHolder createHolder(ViewGroup parent, int viewType) {
        // Each holder receives the listener that is set when the holder is created, so
        // setOnItemSelectedListener should be called before the list is first laid out.
        final View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.image_item, parent, false);
        return new ImageTextViewHolder(v, itemSelectedListener);
    }

    public void setOnItemSelectedListener(AdapterView.OnItemSelectedListener listener) {
        this.itemSelectedListener = listener;
    }
}
