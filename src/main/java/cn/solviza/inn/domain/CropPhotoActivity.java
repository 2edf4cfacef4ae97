/*
 * Lets the user crop a photo and saves the result. onCreate reads the input Uri from the intent
 * data and the target Uri from extra "out". It decodes the photo downscaled and upright with
 * decodeBitmap and shows it in a CropView whose frame keeps the "wratio":"hratio" shape when both
 * are positive. Done calls saveCrop, which maps the frame to bitmap pixels, writes a JPEG, copies
 * the input's GPS tags and returns the target Uri with RESULT_OK. With either Uri or the bitmap
 * missing, the activity shows a failure toast and finishes at once.
 */
package cn.solviza.inn.domain;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.Toast;

import cn.solviza.inn.R;
import cn.solviza.inn.common.BaseActivity;
import cn.solviza.inn.common.NavigationBar;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Crops the photo given as data to a frame of wratio:hratio (any shape when no ratio is given)
 * and saves it as JPEG to the "out" Uri.
 */
public class CropPhotoActivity extends BaseActivity {
    private static final String TAG = CropPhotoActivity.class.getSimpleName();
    /**
     * Longest side, in pixels, a decoded photo may keep; larger photos are sampled down by powers
     * of two until both sides fit.
     */
    private static final int MAX_SIDE = 2048;
    /**
     * Only these location tags reach the saved crop; the date and time stamps listed are the GPS
     * ones, not the camera's capture time.
     */
    private static final String[] GPS_TAGS = {ExifInterface.TAG_GPS_LATITUDE, ExifInterface.TAG_GPS_LATITUDE_REF,
            ExifInterface.TAG_GPS_LONGITUDE, ExifInterface.TAG_GPS_LONGITUDE_REF, ExifInterface.TAG_GPS_ALTITUDE,
            ExifInterface.TAG_GPS_ALTITUDE_REF, ExifInterface.TAG_GPS_DATESTAMP, ExifInterface.TAG_GPS_TIMESTAMP};

    NavigationBar navigationBar;
    CropView cropView;
    /**
     * The decoded, upright photo. saveCrop cuts from this bitmap, so crop coordinates are in its
     * pixels, not the original file's.
     */
    Bitmap bitmap;
    Uri outputUri;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.crop_photo);
        outputUri = getIntent().getParcelableExtra("out");
        bitmap = decodeBitmap(getIntent().getData());
        // Returning right after finish keeps the view setup below from running on a failed load.
        if (bitmap == null || outputUri == null) {
            Toast.makeText(this, R.string.operation_failed, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        navigationBar = (NavigationBar) findViewById(R.id.navigation_bar);
        navigationBar.getTitleView().setText(R.string.crop_photo_title);
        navigationBar.getLeftBtn().setBackgroundResource(R.drawable.back);
        navigationBar.getLeftBtn().setVisibility(View.VISIBLE);
        navigationBar.getLeftBtn().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeActivity();
            }
        });
        navigationBar.setRightBtnText(R.string.done);
        navigationBar.getRightBtn().setVisibility(View.VISIBLE);
        navigationBar.getRightBtn().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveCrop();
            }
        });
        // Ratio extras default to 0, which makes the frame free-form.
        cropView = new CropView(this, bitmap, getIntent().getFloatExtra("wratio", 0),
                getIntent().getFloatExtra("hratio", 0));
        ((FrameLayout) findViewById(R.id.container)).addView(cropView,
                new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /**
     * Returns null for a null Uri or on an IOException. It decodes in two passes, the first
     * reading only the size.
     */
    Bitmap decodeBitmap(Uri uri) {
        if (uri == null) {
            return null;
        }
        try {
            BitmapFactory.Options opts = new BitmapFactory.Options();
            // With inJustDecodeBounds only outWidth and outHeight are filled and no pixels are
            // allocated.
            opts.inJustDecodeBounds = true;
            InputStream in = getContentResolver().openInputStream(uri);
            BitmapFactory.decodeStream(in, null, opts);
            in.close();
            opts.inSampleSize = 1;
            // Example: a 5000x3000 photo tries 1 (5000 too big), then 2 (2500 too big), then 4
            // (1250x750), and stops at 4.
            while (opts.outWidth / opts.inSampleSize > MAX_SIDE || opts.outHeight / opts.inSampleSize > MAX_SIDE) {
                opts.inSampleSize *= 2;
            }
            opts.inJustDecodeBounds = false;
            in = getContentResolver().openInputStream(uri);
            Bitmap decoded = BitmapFactory.decodeStream(in, null, opts);
            in.close();
            // EXIF orientation is read only for file Uris, because ExifInterface gets a path here;
            // other Uris come back as decoded, without rotation.
            if (decoded == null || !"file".equals(uri.getScheme())) {
                return decoded;
            }
            // Mirrored orientations and any other value leave degrees at 0, so no rotation is
            // applied.
            int degrees = 0;
            switch (new ExifInterface(uri.getPath()).getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL)) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    degrees = 90;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    degrees = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    degrees = 270;
                    break;
            }
            if (degrees == 0) {
                return decoded;
            }
            Matrix matrix = new Matrix();
            matrix.postRotate(degrees);
            // Filtering is on, and for 90 or 270 degrees the width and height swap.
            return Bitmap.createBitmap(decoded, 0, 0, decoded.getWidth(), decoded.getHeight(), matrix, true);
        } catch (IOException e) {
            Log.e(TAG, "cannot read " + uri, e);
            return null;
        }
    }

    /**
     * getCropRect keeps the rectangle inside the bitmap and non-empty, which Bitmap.createBitmap
     * requires.
     */
    void saveCrop() {
        Rect r = cropView.getCropRect();
        Bitmap cropped = Bitmap.createBitmap(bitmap, r.left, r.top, r.width(), r.height());
        try {
            OutputStream out = getContentResolver().openOutputStream(outputUri);
            // JPEG quality 90 of 100.
            cropped.compress(Bitmap.CompressFormat.JPEG, 90, out);
            out.close();
            // Runs only after the stream is closed, since ExifInterface reopens and rewrites the
            // finished file.
            try {
                copyGpsTags(getIntent().getData());
            } catch (IOException e) { // the crop is saved all the same, only without the place
                Log.e(TAG, "cannot copy the GPS tags to " + outputUri, e);
            }
        } catch (IOException e) {
            Log.e(TAG, "cannot write " + outputUri, e);
            Toast.makeText(this, R.string.operation_failed, Toast.LENGTH_SHORT).show();
            return;
        }
        // The caller gets back the same Uri it passed as "out".
        Intent result = new Intent();
        result.setData(outputUri);
        setResult(RESULT_OK, result);
        finish();
    }

    /** Carries the input's GPS tags over to the output, which Bitmap.compress wrote without any EXIF. */
    void copyGpsTags(Uri input) throws IOException {
        // The source is read through the content resolver, but the target is opened by
        // outputUri.getPath(), so the output has to be reachable as a file path.
        InputStream in = getContentResolver().openInputStream(input);
        ExifInterface source = new ExifInterface(in);
        in.close();
        ExifInterface target = new ExifInterface(outputUri.getPath());
        boolean found = false;
        for (String tag : GPS_TAGS) {
            String value = source.getAttribute(tag);
            if (value != null) {
                target.setAttribute(tag, value);
                found = true;
            }
        }
        // saveAttributes rewrites the file, so it is skipped when the input has none of the tags.
        if (found) {
            target.saveAttributes();
        }
    }

    /**
     * Shows the photo with a frame: dragging inside moves the frame, dragging its lower right corner resizes it.
     */
    static class CropView extends View {
        /**
         * Half the side, in view pixels, of the square around the frame's lower right corner where
         * a touch starts a resize instead of a move.
         */
        private static final float CORNER = 48f;
        /**
         * Floor for width and height in resize, applied before the ratio rule sets the other side.
         */
        private static final float MIN_SIZE = 32f;
        private final Bitmap bitmap;
        /**
         * For example, wratio 4 and hratio 3 give about 1.33.
         */
        private final float ratio; // width / height, 0 = free
        /**
         * Where the scaled bitmap is drawn, in view coordinates; set in onSizeChanged and empty
         * before the first layout.
         */
        private final RectF imageRect = new RectF();
        /**
         * The crop frame in view coordinates; getCropRect maps it to bitmap pixels.
         */
        private final RectF frame = new RectF();
        private final Paint framePaint = new Paint();
        private final Paint shadePaint = new Paint();
        private boolean resizing;
        /**
         * Updated on every touch event, so each ACTION_MOVE applies only the step since the
         * previous event.
         */
        private float lastX, lastY;

        CropView(Context context, Bitmap bitmap, float wratio, float hratio) {
            super(context);
            this.bitmap = bitmap;
            // Both extras must be positive for a fixed ratio; 16 and 9 give about 1.78.
            this.ratio = (wratio > 0 && hratio > 0) ? wratio / hratio : 0;
            framePaint.setColor(Color.WHITE);
            framePaint.setStyle(Paint.Style.STROKE);
            framePaint.setStrokeWidth(3);
            shadePaint.setColor(0x99000000);
        }

        @Override
        protected void onSizeChanged(int w, int h, int oldw, int oldh) {
            super.onSizeChanged(w, h, oldw, oldh);
            // The smaller factor makes the whole photo fit. For example, a 1000x500 view and a
            // 2000x2000 bitmap give min(0.5, 0.25) = 0.25, a 500x500 image centred at x 250 to
            // 750.
            float scale = Math.min((float) w / bitmap.getWidth(), (float) h / bitmap.getHeight());
            float iw = bitmap.getWidth() * scale, ih = bitmap.getHeight() * scale;
            imageRect.set((w - iw) / 2, (h - ih) / 2, (w + iw) / 2, (h + ih) / 2);
            // The first frame is the largest of the ratio that fits the image. A 500x500 image
            // with ratio 2 has iw/ih 1, not above 2, so fh = 500/2 = 250 and the frame is 500x250,
            // centred.
            float fw = iw, fh = ih;
            if (ratio > 0) {
                if (iw / ih > ratio) {
                    fw = ih * ratio;
                } else {
                    fh = iw / ratio;
                }
            }
            frame.set(imageRect.centerX() - fw / 2, imageRect.centerY() - fh / 2,
                    imageRect.centerX() + fw / 2, imageRect.centerY() + fh / 2);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            canvas.drawBitmap(bitmap, null, imageRect, null);
            // Four shade rectangles cover the image outside the frame: full-width bands above and
            // below it, and side pieces only as tall as the frame, so no area is darkened twice.
            canvas.drawRect(imageRect.left, imageRect.top, imageRect.right, frame.top, shadePaint);
            canvas.drawRect(imageRect.left, frame.bottom, imageRect.right, imageRect.bottom, shadePaint);
            canvas.drawRect(imageRect.left, frame.top, frame.left, frame.bottom, shadePaint);
            canvas.drawRect(frame.right, frame.top, imageRect.right, frame.bottom, shadePaint);
            canvas.drawRect(frame, framePaint);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            float x = event.getX(), y = event.getY();
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // ACTION_DOWN only picks the mode and moves nothing, but it still records
                    // lastX and lastY below, which the first move needs.
                    resizing = Math.abs(x - frame.right) < CORNER && Math.abs(y - frame.bottom) < CORNER;
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (resizing) {
                        resize(x - lastX, y - lastY);
                    } else {
                        move(x - lastX, y - lastY);
                    }
                    invalidate();
                    break;
            }
            lastX = x;
            lastY = y;
            // Returning true keeps this view receiving the rest of the gesture.
            return true;
        }

        private void move(float dx, float dy) {
            // Clamps the step to the image's edges: with the frame's left 10 px right of the
            // image's left, a dx of -30 becomes -10.
            dx = Math.max(imageRect.left - frame.left, Math.min(dx, imageRect.right - frame.right));
            dy = Math.max(imageRect.top - frame.top, Math.min(dy, imageRect.bottom - frame.bottom));
            frame.offset(dx, dy);
        }

        private void resize(float dx, float dy) {
            // Left and top stay fixed while the corner is dragged. Width is capped at the room up
            // to the image's right edge, then raised to at least MIN_SIZE.
            float w = Math.max(MIN_SIZE, Math.min(frame.width() + dx, imageRect.right - frame.left));
            float h = Math.max(MIN_SIZE, Math.min(frame.height() + dy, imageRect.bottom - frame.top));
            if (ratio > 0) {
                // With a fixed ratio the width leads and the height follows. If that height passes
                // the image's bottom, it is cut and the width recomputed: with ratio 2, w 300
                // gives h 150, but with only 100 px below frame.top, h becomes 100 and w 200.
                h = w / ratio;
                if (frame.top + h > imageRect.bottom) {
                    h = imageRect.bottom - frame.top;
                    w = h * ratio;
                }
            }
            frame.right = frame.left + w;
            frame.bottom = frame.top + h;
        }

        /** The frame in bitmap pixels. */
        Rect getCropRect() {
            // Before layout imageRect is empty, and the whole bitmap is returned.
            if (imageRect.isEmpty()) {
                return new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
            }
            // One factor serves both axes because imageRect keeps the bitmap's shape. A bitmap
            // 2000 wide shown 500 wide gives 4, so a frame edge 50 px from the image's left lands
            // at bitmap x 200.
            float scale = bitmap.getWidth() / imageRect.width();
            Rect r = new Rect(Math.round((frame.left - imageRect.left) * scale),
                    Math.round((frame.top - imageRect.top) * scale),
                    Math.round((frame.right - imageRect.left) * scale),
                    Math.round((frame.bottom - imageRect.top) * scale));
            // Rounding can push an edge a pixel outside the bitmap; intersect trims it, and an
            // empty result falls back to the whole bitmap.
            r.intersect(0, 0, bitmap.getWidth(), bitmap.getHeight());
            if (r.isEmpty()) {
                r.set(0, 0, bitmap.getWidth(), bitmap.getHeight());
            }
            return r;
        }
    }
}
