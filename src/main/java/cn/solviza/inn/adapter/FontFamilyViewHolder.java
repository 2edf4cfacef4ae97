/*
 * Holds the views of one font-family row in a RecyclerView and fills them from a YLQFontFamily in
 * bind. The row shows the family's name, its sample text in the family's own typeface when the
 * sample file is on disk, a progress bar while a download is part way, and a radio mark for the
 * chosen family. A click on the row goes to the AdapterView.OnItemSelectedListener given at
 * construction, with the adapter position, so the code that creates the holder handles selection.
 */
package cn.solviza.inn.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.TextView;

import cn.solviza.inn.R;
import cn.solviza.inn.common.AppUtils;
import cn.solviza.inn.model.YLQFontFamily;

import java.io.File;

public class FontFamilyViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
    public TextView fontName;
    public TextView demoText;
    public ProgressBar downloadProgress;
    public RadioButton checkedMark;

    /**
     * May be null; onClick then does nothing.
     */
    private AdapterView.OnItemSelectedListener itemSelectedListener;

    public FontFamilyViewHolder(View itemView, AdapterView.OnItemSelectedListener listener) {
        super(itemView);
        fontName = (TextView) itemView.findViewById(R.id.fontName);
        demoText = (TextView) itemView.findViewById(R.id.demoText);
        downloadProgress = (ProgressBar) itemView.findViewById(R.id.downloadProgress);
        checkedMark = (RadioButton) itemView.findViewById(R.id.checkedMark);
        this.itemSelectedListener = listener;

        itemView.setOnClickListener(this);
    }

    public void bind(Context context, YLQFontFamily family) {
        fontName.setText(family.name);
        demoText.setText(family.demoText);

        // the sample is shown in its own font once the sample file is downloaded
        Typeface typeface = Typeface.DEFAULT;
        // Only families with a positive id look for a sample file; any other family keeps the
        // default typeface.
        if (family.id > 0) {
            File sampleFile = new File(AppUtils.getFontsDir(context), family.enName + "-sample.ttf.zip");
            if (sampleFile.exists()) {
                // Typeface.createFromFile throws a RuntimeException when the file cannot be read
                // as a font, so an unreadable file falls back to the default instead of crashing
                // the list.
                try {
                    typeface = Typeface.createFromFile(sampleFile);
                } catch (RuntimeException e) {
                    typeface = Typeface.DEFAULT;
                }
            }
        }
        demoText.setTypeface(typeface);

        // download progress of the font file (0..100)
        int progress = family.progress;
        // The bar shows only strictly between 0 and 100: 37 shows it, while 0 and 100 hide it.
        // Holders are recycled, so the else branch must hide a bar left visible by a previous
        // item.
        if (family.id > 0 && progress > 0 && progress < 100) {
            downloadProgress.setProgress(progress);
            downloadProgress.setVisibility(View.VISIBLE);
        } else {
            downloadProgress.setVisibility(View.GONE);
        }

        checkedMark.setChecked(family.checked);
    }

    @Override
    public void onClick(View v) {
        if (itemSelectedListener != null) {
            // The parent argument is null, so listeners must not rely on it. getAdapterPosition
            // returns RecyclerView.NO_POSITION if the item left the adapter before the click was
            // handled.
            itemSelectedListener.onItemSelected(null, v, getAdapterPosition(), getItemId());
        }
    }
}
