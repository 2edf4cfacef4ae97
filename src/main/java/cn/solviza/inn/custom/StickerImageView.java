/*
 * ImageView that carries an ImageSticker through getSticker and setSticker; none of the view's own
 * code reads it.
 */
package cn.solviza.inn.custom;

import android.content.Context;
import android.widget.ImageView;

import cn.solviza.inn.model.ImageSticker;

public class StickerImageView extends ImageView {
	ImageSticker sticker;
	
	public StickerImageView(Context context) {
		super(context);
	}
	
	public ImageSticker getSticker() {
		return sticker;
	}
	
	public void setSticker(ImageSticker sticker) {
		this.sticker = sticker;
	}
	
}
