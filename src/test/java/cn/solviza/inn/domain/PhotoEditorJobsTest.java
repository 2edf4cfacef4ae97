/*
 * Robolectric tests of the photo editing behind a new post. A photo is picked and cropped from the
 * post screen, then edited in ProcessPhotoActivity with filters, web effects, a place, text labels
 * and image stickers. It is saved to the test server and handed back to the post. The post field
 * holds the QuanquanActivity opened by openPostAndAddPhoto, which editNewPhoto and the later
 * result hand-offs reuse. Results between activities are passed by hand with receiveResult,
 * pairing each started intent with the child's result code and intent. Checks cover both the views
 * and the records in server.circle and server.photoEditor, including save failures forced by
 * breakCacheDir.
 */
package cn.solviza.inn.domain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.ExifInterface;
import android.app.AlertDialog;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import cn.solviza.inn.AppTestBase;
import cn.solviza.inn.R;
import com.amap.api.location.LocationManagerProxy;
import com.amap.api.maps2d.model.LatLng;
import com.photoselector.model.PhotoModel;
import cn.solviza.inn.custom.MarkersView;
import cn.solviza.inn.model.QuanquanPhoto;
import cn.solviza.inn.model.TextSticker;
import cn.solviza.service.DownloadService;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

public class PhotoEditorJobsTest extends AppTestBase {

    /**
     * Robolectric's spinner calls its listener on setSelection at once, even for a position its adapter doesn't have
     * (the label dialog's empty effect options); with its own switch it selects as a device does and reports the
     * selection when the spinner is laid out.
     */
    @Before
    public void selectLikeADevice() {
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
    }

    @After
    public void restoreSpinnerSelection() {
        // Cleared after each test so the switch does not stay set for later test classes in the
        // same JVM.
        System.clearProperty("robolectric.useRealSpinnerSelection");
    }

    /** A cropped photo as QuanquanActivity leaves it in the cache, with a GPS place in its EXIF. */
    private Uri croppedPhoto(boolean withPlace) throws Exception {
        // Each call rewrites the same cache file with a 120x80 JPEG of a single colour.
        File file = new File(context.getCacheDir(), "cropped.jpg");
        writeJpeg(file, 120, 80, Color.rgb(200, 120, 60));
        if (withPlace) {
            ExifInterface exif = new ExifInterface(file.getPath());
            // EXIF GPS values are degree, minute and second rationals. 25/1,36/1,2340/100 is 25°
            // 36' 23.40", which is 25 + 36/60 + 23.4/3600 = 25.6065 N. The longitude, 100° 16'
            // 3.36", is 100.2676 E. Saved records are later checked against these two numbers.
            exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE, "25/1,36/1,2340/100");
            exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF, "N");
            exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE, "100/1,16/1,336/100");
            exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF, "E");
            // saveAttributes writes the new tags into the file; until then they exist only in the
            // ExifInterface object.
            exif.saveAttributes();
        }
        return Uri.fromFile(file);
    }

    /** Puts a file where the cache directory was, so that saving a filtered photo there fails; or puts it back. */
    private void breakCacheDir(boolean broken) throws Exception {
        // The directory is renamed to a sibling named cache.moved, and a plain file is created at
        // its old path, so any write under the cache fails.
        File cache = context.getCacheDir(), moved = new File(cache.getParent(), "cache.moved");
        if (broken) {
            // Both steps are asserted, so the test stops at once if the file system refuses either
            // one.
            assertTrue(cache.renameTo(moved) && cache.createNewFile());
        } else {
            // The placeholder file has to be deleted before the directory can take its name back.
            assertTrue(cache.delete() && moved.renameTo(cache));
        }
    }

    /**
     * Set by openPostAndAddPhoto, and read by the helpers and tests that hand results back to the
     * post.
     */
    private QuanquanActivity post;

    /** Signs in (the phone in Kunming), opens a new post from the main screen and taps its "add photo" entry `which`. */
    private void openPostAndAddPhoto(int which) {
        LocationManagerProxy.setSimulatedLocation(25.0389, 102.7183);
        MainFragmentActivity main = startLoggedIn("13800000001", 4);
        drainStarted(main);
        main.findViewById(R.id.post_quanquan).performClick();
        post = follow(main, QuanquanActivity.class).get();
        // Child 0 of the post's photo grid is the add entry. In its dialog, the tests use item 0
        // for the photo selector and item 1 for the panorama chooser.
        photoGrid(post).getChildAt(0).performClick();
        pickDialogItem(which);
    }

    /** The post's single new photo, picked and cropped, opened in the editor. */
    private ProcessPhotoActivity editNewPhoto() throws Exception {
        openPostAndAddPhoto(0);
        // The selector is not run. Its result is supplied directly as a one-photo list under
        // "photos", the extra the post reads.
        Intent pick = shadowOf(post).getNextStartedActivity();
        java.util.ArrayList<PhotoModel> picked = new java.util.ArrayList<PhotoModel>();
        // croppedPhoto(true) gives the photo its EXIF place, so the editor shows a place in Dali
        // rather than the simulated Kunming location.
        picked.add(new PhotoModel(croppedPhoto(true).getPath(), 0));
        shadowOf(post).receiveResult(pick, android.app.Activity.RESULT_OK, new Intent().putExtra("photos", picked));
        Intent crop = shadowOf(post).getNextStartedActivity();
        // The crop activity is built from the intent the post started and confirmed with its right
        // button. Its result code and intent go back to the post, which then opens the editor.
        CropPhotoActivity cropper = Robolectric.buildActivity(CropPhotoActivity.class, crop).setup().get();
        cropper.findViewById(R.id.rightBtn).performClick();
        shadowOf(post).receiveResult(crop, shadowOf(cropper).getResultCode(), shadowOf(cropper).getResultIntent());
        ProcessPhotoActivity editor = follow(post, ProcessPhotoActivity.class).get();
        // Both effect lists are fetched when the editor opens; waiting for them lets the tests
        // count the lists straight away.
        waitFor(() -> server.received.contains("ylq.getEffects") && server.received.contains("ylq.getLabelEffects"));
        return editor;
    }

    @Test
    public void aPostsNewPhotoGetsAFilterAWebEffectAndAPlaceFromTheMapAndReturnsToThePost() throws Exception {
        ProcessPhotoActivity editor = editNewPhoto();
        RecyclerView grid = photoGrid(post);

        // The address comes from the EXIF place, in Dali, Yunnan, and ends in 附近 ("nearby") once
        // resolved.
        TextView address = (TextView) editor.findViewById(R.id.address);
        waitFor(() -> address.getText().toString().endsWith("附近"));
        assertTrue(address.getText().toString().startsWith("云南省大理白族自治州")); // the photo's EXIF place
        // Removing the place restores the R.string.location placeholder.
        editor.findViewById(R.id.remove_location).performClick();
        assertEquals(context.getString(R.string.location), address.getText().toString());
        editor.findViewById(R.id.location).performClick();
        Intent map = shadowOf(editor).getNextStartedActivity();
        assertEquals(ChooseLocation.class.getName(), map.getComponent().getClassName());
        // The map's result (code 201) carries the chosen LatLng and address, which replace the
        // EXIF place in the save below.
        shadowOf(editor).receiveResult(map, 201, new Intent().putExtra("latlng", new LatLng(25.69, 100.16))
                .putExtra("address", "大理古城"));

        RecyclerView list = (RecyclerView) editor.findViewById(R.id.recyclerView);
        editor.findViewById(R.id.filters).performClick();
        // 14 local filters, listed without any request.
        assertEquals(14, list.getAdapter().getItemCount());
        // Picks the third filter by calling the listener directly.
        editor.onItemSelected(null, null, 2, 2);
        waitFor(() -> true);
        editor.findViewById(R.id.web_effects).performClick();
        // The list switches to the server's web effects. Position 2 is what the record later shows
        // as effect "rain".
        waitFor(() -> list.getAdapter().getItemCount() == server.photoEditor.effects.size());
        editor.onItemSelected(null, null, 2, 2);

        // With a file in place of the cache directory, saving the filtered image fails: a 保存失败!
        // ("save failed!") toast appears and the editor stays open.
        breakCacheDir(true);
        editor.findViewById(R.id.rightBtn).performClick();
        waitFor(() -> "保存失败!".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(editor.isFinishing());
        breakCacheDir(false);
        // Once the cache is restored, the same button succeeds: the editor finishes with result
        // 217 and the saved photo under "maopao_photo".
        editor.findViewById(R.id.rightBtn).performClick();
        waitFor(editor::isFinishing);
        assertEquals(217, shadowOf(editor).getResultCode());
        QuanquanPhoto photo = shadowOf(editor).getResultIntent().getParcelableExtra("maopao_photo");
        JSONObject saved = server.circle.photo(photo.id);
        assertEquals("rain", saved.optString("effect"));
        // The map's latitude of 25.69 replaces the EXIF 25.6065, and the url points at the test
        // server, so the image was uploaded.
        assertEquals(25.69, saved.optDouble("latitude"), 1e-6);
        assertEquals("大理古城", saved.optString("address"));
        assertTrue(saved.optString("url").startsWith(server.url()));
        // The post's pending request is answered with the editor's result. The post takes the
        // photo's maopaoId, and its grid grows to 2 items.
        shadowOf(post).receiveResult(shadowOf(post).getNextStartedActivityForResult().intent, 217,
                shadowOf(editor).getResultIntent());
        assertEquals(photo.maopaoId, post.maopaoId);
        assertEquals(2, grid.getAdapter().getItemCount());

        // a crop saved to a content Uri (no file to carry the place over to) is still returned
        Uri gallery = Uri.parse("content://media/external/images/media/7");
        // registerOutputStream lets the shadow resolver accept the cropper's write to this content
        // Uri.
        shadowOf(context.getContentResolver()).registerOutputStream(gallery, new java.io.ByteArrayOutputStream());
        CropPhotoActivity cropper = Robolectric.buildActivity(CropPhotoActivity.class,
                new Intent().setData(croppedPhoto(true)).putExtra("out", gallery)).setup().get();
        cropper.findViewById(R.id.rightBtn).performClick();
        // The cropper still returns RESULT_OK when its output is not a file.
        assertEquals(android.app.Activity.RESULT_OK, shadowOf(cropper).getResultCode());
    }

    /** Types a label into the open label dialog and confirms it. */
    private AlertDialog confirmLabel(String text) {
        // Works on the most recently shown alert dialog. The two-argument form takes an explicit
        // dialog for when another dialog or activity came in between.
        return confirmLabel(ShadowAlertDialog.getLatestAlertDialog(), text);
    }

    private AlertDialog confirmLabel(AlertDialog dialog, String text) {
        // Fails early if the dialog is no longer showing.
        assertTrue(dialog.isShowing());
        ((EditText) dialog.findViewById(R.id.label_text)).setText(text);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> true);
        return dialog;
    }

    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Down time and event time are the same clock reading, and metaState is 0. Each call
        // dispatches a single event, so a gesture needs DOWN, MOVE and UP calls in that order.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    @Test
    public void labelsWithAnEffectAreDraggedSavedAsFractionsAndComeBackWhenThePhotoIsOpenedAgain() throws Exception {
        ProcessPhotoActivity editor = editNewPhoto();
        MarkersView markers = (MarkersView) editor.findViewById(R.id.containerView);
        // One more entry than the server's label effects.
        waitFor(() -> markers.effects.size() == server.photoEditor.labelEffects.size() + 1);

        editor.findViewById(R.id.marker).performClick();
        // Confirming an empty label adds no sticker.
        confirmLabel("");
        assertEquals(0, markers.textStickers.size());

        editor.findViewById(R.id.marker).performClick();
        waitFor(() -> true);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((Spinner) dialog.findViewById(R.id.effectType)).setSelection(1);
        // Effect type 1 loads two effect options. With the real spinner selection switched on, the
        // change is reported only after layout, hence the wait.
        waitFor(() -> markers.effectOptions.size() == 2);
        ((Spinner) dialog.findViewById(R.id.effectTextOrder)).setSelection(1);
        ((CheckBox) dialog.findViewById(R.id.textShadow)).setChecked(true);
        // With text order 1 and the shadow on, the label takes effectValue typewriter, effectType
        // desc and style 1.
        confirmLabel("日出");
        TextSticker label = markers.textStickers.get(0);
        assertEquals("typewriter", label.effectValue);
        assertEquals("desc", label.effectType);
        assertEquals(1, label.style);

        editor.findViewById(R.id.marker).performClick();
        waitFor(() -> true);
        ((Spinner) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.effectType)).setSelection(2);
        // Effect type 2 has no options. The label gets blink with an empty effectType and the
        // description 闪烁.
        waitFor(() -> markers.effectOptions.isEmpty());
        confirmLabel("闪");
        assertEquals("blink", markers.textStickers.get(1).effectValue);
        assertEquals("", markers.textStickers.get(1).effectType);
        assertEquals("闪烁", markers.textStickers.get(1).effectTypeDes);
        editor.findViewById(R.id.marker).performClick(); // the dialog opens again after an effect without options
        confirmLabel("");
        // Confirming an empty label in the reopened dialog leaves the second label's blink effect
        // unchanged.
        assertEquals("blink", markers.textStickers.get(1).effectValue);

        // Child 1 of MarkersView is the first label, 日出, and x, y is its centre; the reopened
        // editor below shows its label at child 1 too.
        View first = markers.getChildAt(1);
        float x = (first.getLeft() + first.getRight()) / 2f, y = (first.getTop() + first.getBottom()) / 2f;
        float before = label.relativeX;
        // Dragging 40 px right and 10 px down must increase the stored relativeX.
        touch(markers, MotionEvent.ACTION_DOWN, x, y);
        touch(markers, MotionEvent.ACTION_MOVE, x + 40, y + 10);
        touch(markers, MotionEvent.ACTION_UP, x + 40, y + 10);
        waitFor(() -> true);
        assertTrue(label.relativeX > before);
        // the selected label's rotate handle, just outside the label, though another label was added after it
        touch(markers, MotionEvent.ACTION_DOWN, first.getRight() + 3, first.getBottom() + 3);
        touch(markers, MotionEvent.ACTION_MOVE, first.getRight() + 30, first.getBottom() + 3);
        touch(markers, MotionEvent.ACTION_UP, first.getRight() + 30, first.getBottom() + 3);
        assertTrue(label.rotate != 0);

        // A long press at the label's new centre selects it, and item 1 of its menu deletes it.
        // The label left is 闪, as the saved record confirms.
        markers.onLongPress(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x + 40, y + 10, 0));
        markers.onItemClick(null, null, 1, 1);
        assertEquals(1, markers.textStickers.size());

        editor.findViewById(R.id.rightBtn).performClick();
        waitFor(editor::isFinishing);
        QuanquanPhoto saved = shadowOf(editor).getResultIntent().getParcelableExtra("maopao_photo");
        // The toJson and fromJson round trip keeps the one remaining sticker.
        assertEquals(1, QuanquanPhoto.fromJson(saved.toJson()).textStickers.size());
        JSONObject record = server.circle.photo(saved.id);
        JSONArray comments = record.getJSONArray("comments");
        assertEquals(1, comments.length());
        assertEquals("闪", comments.getJSONObject(0).getString("text"));
        // Positions are stored as fractions of the photo size, strictly between 0 and 1.
        double relativeX = comments.getJSONObject(0).getDouble("relativeX");
        assertTrue(relativeX > 0 && relativeX < 1);
        // The place is the EXIF one, 25.6065 and 100.2676 as worked out in croppedPhoto, because
        // this test never opened the map.
        assertEquals(25.6065, record.getDouble("latitude"), 1e-4);
        assertEquals(100.2676, record.getDouble("longitude"), 1e-4);

        shadowOf(post).receiveResult(shadowOf(post).getNextStartedActivityForResult().intent, 217,
                shadowOf(editor).getResultIntent());
        // Child 1 of the grid is the saved photo; tapping it starts the editor again with the
        // photo's id and its stored photo.
        photoGrid(post).getChildAt(1).performClick();
        Intent reopen = shadowOf(post).getNextStartedActivity();
        assertEquals(saved.id, reopen.getLongExtra("photo_id", 0));
        QuanquanPhoto stored = reopen.getParcelableExtra("maopao_photo");
        stored.textStickers.get(0).fontColor = "#fff"; // a colour stored in a form the app can't parse
        reopen.putExtra("maopao_photo", stored);
        // The editor is rebuilt from the changed intent, so the labels it restores come from the
        // edited "maopao_photo".
        ProcessPhotoActivity again = Robolectric.buildActivity(ProcessPhotoActivity.class, reopen).setup().get();
        MarkersView markersAgain = (MarkersView) again.findViewById(R.id.containerView);
        assertEquals("闪", ((TextView) markersAgain.getChildAt(1)).getText().toString());
        assertEquals(relativeX, markersAgain.textStickers.get(0).relativeX, 1e-3);
        // editingIndex 1 picks the restored label, and menu item 0 opens its edit dialog, which
        // shows "#fff" as Color.WHITE.
        markersAgain.editingIndex = 1;
        markersAgain.onItemClick(null, null, 0, 0); // edit the label
        assertEquals(Color.WHITE, markersAgain.fontColorView.getCurrentTextColor());
        // Closes the edit dialog without changes.
        clickDialogButton(AlertDialog.BUTTON_NEGATIVE);
        TextView place = (TextView) again.findViewById(R.id.address);
        waitFor(() -> place.getText().toString().startsWith("云南省大理白族自治州"));
        // The filters button is clicked only once it is enabled again after reopening.
        waitFor(() -> again.findViewById(R.id.filters).isEnabled());
        again.findViewById(R.id.filters).performClick();
        RecyclerView filters = (RecyclerView) again.findViewById(R.id.recyclerView);
        assertEquals(14, filters.getAdapter().getItemCount());
        again.onItemSelected(null, null, 2, 2);
        // Removing the place here makes the second save store latitude 0 and an empty address.
        again.findViewById(R.id.remove_location).performClick();

        again.findViewById(R.id.auto_marker).performClick();
        ChooseRandomText random = follow(again, ChooseRandomText.class).get();
        android.widget.ListView texts = (android.widget.ListView) random.findViewById(R.id.list);
        texts.setItemChecked(0, true);
        random.findViewById(R.id.rightBtn).performClick();
        // The random text screen returns 240 with the checked text, and the editor adds it as a
        // second label.
        shadowOf(again).receiveResult(shadowOf(again).getNextStartedActivityForResult().intent, 240,
                shadowOf(random).getResultIntent());
        assertEquals(2, markersAgain.textStickers.size());
        assertEquals(random.texts.get(0), markersAgain.textStickers.get(1).text);

        // saved again: the filtered image uploaded, no place
        String url = record.getString("url");
        again.findViewById(R.id.rightBtn).performClick();
        waitFor(again::isFinishing);
        record = server.circle.photo(saved.id);
        assertEquals(2, record.getJSONArray("comments").length());
        assertFalse(url.equals(record.getString("url")));
        assertEquals(0, record.getDouble("latitude"), 0);
        assertEquals("", record.getString("address"));
    }

    @Test
    public void theLabelDialogsFontDownloadsOffWifiAfterAskingAndItsColourKeepsItsOpacity() throws Exception {
        ProcessPhotoActivity editor = editNewPhoto();
        MarkersView markers = (MarkersView) editor.findViewById(R.id.containerView);
        editor.findViewById(R.id.marker).performClick();
        // The label dialog stays open while the font and colour pickers run, and is confirmed at
        // the end through confirmLabel(labelDialog, ...).
        AlertDialog labelDialog = ShadowAlertDialog.getLatestAlertDialog();

        // Font 1's demo sample points at a file the test server does not have, so its download
        // fails.
        server.photoEditor.fonts.get(1).put("demo_font_file", server.filesUrl() + "gone-sample.ttf.zip");
        labelDialog.findViewById(R.id.font_type).performClick();
        ChooseFontFamily fonts = follow(editor, ChooseFontFamily.class).get();
        // One more entry than the server's fonts.
        waitFor(() -> fonts.fontFamilies.size() == server.photoEditor.fonts.size() + 1);
        // The observer counts list refreshes over 1.5 seconds of real time. Fewer than 2 shows
        // that a failed sample is not fetched over and over.
        int[] refreshes = {0}; // a sample that fails to download isn't fetched again and again
        ((RecyclerView) fonts.findViewById(R.id.listview)).getAdapter().registerAdapterDataObserver(
                new RecyclerView.AdapterDataObserver() {
                    @Override
                    public void onChanged() {
                        refreshes[0]++;
                    }
                });
        long until = System.currentTimeMillis() + 1500;
        waitFor(() -> System.currentTimeMillis() > until);
        assertTrue(refreshes[0] < 2);
        // With Wi-Fi reported as disconnected, choosing a font first asks in wifiDialog; its
        // negative button is the one that starts the download.
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE))
                .setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                        NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, false,
                        NetworkInfo.State.DISCONNECTED));
        fonts.onItemSelected(null, null, 1, 1);
        assertTrue(fonts.wifiDialog.isShowing());
        fonts.wifiDialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        waitFor(() -> true);
        Intent download = shadowOf(fonts).getNextStartedService();
        // Other services may have been started first. The loop skips them until it reaches the
        // DownloadService intent, and assertNotNull fails if none comes.
        while (download != null && !DownloadService.class.getName().equals(download.getComponent().getClassName())) {
            download = shadowOf(fonts).getNextStartedService();
        }
        assertNotNull(download);
        // The output is the font archive fzkatong.ttf.zip, and the label later carries fontFamily
        // fzkatong.
        assertEquals("fzkatong.ttf.zip", download.getStringExtra("output"));
        fonts.findViewById(R.id.rightBtn).performClick();
        // Confirming while the download is unfinished only shows the please-wait toast, and the
        // screen stays open.
        assertEquals(context.getString(R.string.please_wait_for_download_finish), ShadowToast.getTextOfLatestToast());
        assertFalse(fonts.isFinishing());

        // Robolectric's ResultReceiver delivers on the sender's thread, where a device posts to the receiver's (main)
        // handler: the service's work runs on the main thread here.
        DownloadService service = Robolectric.buildService(DownloadService.class, download).create().get();
        // onHandleIntent is looked up on DownloadService, made accessible, and run on this thread
        // with the download intent.
        java.lang.reflect.Method handle = DownloadService.class.getDeclaredMethod("onHandleIntent", Intent.class);
        handle.setAccessible(true);
        handle.invoke(service, download);
        // Once font 1's progress reaches 100, the confirm can finish with 231.
        waitFor(() -> fonts.fontFamilies.get(1).progress == 100);
        fonts.findViewById(R.id.rightBtn).performClick();
        assertEquals(231, shadowOf(fonts).getResultCode());
        shadowOf(editor).receiveResult(shadowOf(editor).getNextStartedActivityForResult().intent, 231,
                shadowOf(fonts).getResultIntent());
        // The label dialog's font preview shows the downloaded font's sample text, 你好.
        assertEquals("你好", markers.fontTypeView.getText().toString());

        labelDialog.findViewById(R.id.font_color).performClick();
        ColorPickerActivity picker = follow(editor, ColorPickerActivity.class).get();
        ((com.larswerkman.holocolorpicker.ColorPicker) picker.findViewById(R.id.picker)).setColor(0x80FF0000);
        // 0x80FF0000 is ARGB red at alpha 0x80, and the picker's result keeps that alpha.
        picker.findViewById(R.id.rightBtn).performClick();
        int color = shadowOf(picker).getResultIntent().getIntExtra("color", 0);
        assertEquals(0x80, Color.alpha(color));
        shadowOf(editor).receiveResult(shadowOf(editor).getNextStartedActivityForResult().intent, android.app.Activity.RESULT_OK,
                shadowOf(picker).getResultIntent());

        confirmLabel(labelDialog, "客栈");
        TextSticker label = markers.textStickers.get(0);
        assertEquals("fzkatong", label.fontFamily);
        // The label's fontColor string parses back to the same ARGB int, alpha included.
        assertEquals(color, Color.parseColor(label.fontColor));
    }

    @Test
    public void aPickedImageGetsAFilterAndAnAnimationIsUploadedAsAStickerAndItsEditChangesTheAnimation() throws Exception {
        ProcessPhotoActivity editor = editNewPhoto();
        MarkersView markers = (MarkersView) editor.findViewById(R.id.containerView);
        editor.findViewById(R.id.sticker).performClick();
        Intent selector = shadowOf(editor).getNextStartedActivityForResult().intent;
        // The sticker selector allows a single image.
        assertEquals(1, selector.getIntExtra("maxAllow", 0));
        java.util.ArrayList<com.photoselector.model.PhotoModel> picked = new java.util.ArrayList<>();
        picked.add(new com.photoselector.model.PhotoModel(croppedPhoto(false).getPath(), 0));
        shadowOf(editor).receiveResult(selector, android.app.Activity.RESULT_OK, new Intent().putExtra("photos", picked));
        // CropPhotoActivity writes the cropped image to the editor's crop output
        Intent crop = shadowOf(editor).getNextStartedActivityForResult().intent;
        assertEquals(CropPhotoActivity.class.getName(), crop.getComponent().getClassName());
        // The cropper is not run. The test copies the image to the crop's "out" file itself and
        // returns RESULT_OK with no data.
        java.nio.file.Files.copy(new File(croppedPhoto(false).getPath()).toPath(),
                new File(((Uri) crop.getParcelableExtra("out")).getPath()).toPath(),
                java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        shadowOf(editor).receiveResult(crop, android.app.Activity.RESULT_OK, null);

        EditImageSticker sticker = follow(editor, EditImageSticker.class).get();
        // The filter at position 3 is applied to the sticker image.
        sticker.onItemSelected(null, null, 3, 3);
        waitFor(() -> true);
        sticker.findViewById(R.id.web_effects).performClick();
        RecyclerView animations = (RecyclerView) sticker.findViewById(R.id.recyclerView);
        waitFor(() -> animations.getAdapter().getItemCount() == server.photoEditor.animations.size());
        // Animation 1 is the one the sticker is saved with, shake below.
        sticker.onItemSelected(null, null, 1, 1);
        // The same broken-cache check as for the photo: the save fails with the toast, and the
        // screen stays open.
        breakCacheDir(true);
        sticker.findViewById(R.id.rightBtn).performClick();
        waitFor(() -> "保存失败!".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(sticker.isFinishing());
        breakCacheDir(false);
        sticker.findViewById(R.id.rightBtn).performClick();
        waitFor(sticker::isFinishing);
        // Success returns 219 and uploads exactly one image to the test server.
        assertEquals(219, shadowOf(sticker).getResultCode());
        assertEquals(1, server.photoEditor.images.size());
        shadowOf(editor).receiveResult(shadowOf(editor).getNextStartedActivityForResult().intent, 219,
                shadowOf(sticker).getResultIntent());
        assertEquals(1, markers.imageStickers.size());
        assertEquals("shake", markers.imageStickers.get(0).effectValue);

        // The last child is the sticker just added, and menu item 0 reopens it in
        // EditImageSticker.
        markers.editingIndex = markers.getChildCount() - 1;
        markers.onItemClick(null, null, 0, 0);
        EditImageSticker edit = follow(editor, EditImageSticker.class).get();
        edit.findViewById(R.id.web_effects).performClick();
        RecyclerView editAnimations = (RecyclerView) edit.findViewById(R.id.recyclerView);
        waitFor(() -> editAnimations.getAdapter().getItemCount() == server.photoEditor.animations.size());
        // Animation 2 replaces shake with zoom, and the result code is set as soon as the button
        // is clicked.
        edit.onItemSelected(null, null, 2, 2);
        edit.findViewById(R.id.rightBtn).performClick();
        assertEquals(219, shadowOf(edit).getResultCode());
        shadowOf(editor).receiveResult(shadowOf(editor).getNextStartedActivityForResult().intent, 219,
                shadowOf(edit).getResultIntent());
        assertEquals("zoom", markers.imageStickers.get(0).effectValue);

        editor.findViewById(R.id.rightBtn).performClick();
        waitFor(editor::isFinishing);
        QuanquanPhoto saved = shadowOf(editor).getResultIntent().getParcelableExtra("maopao_photo");
        // The stored sticker keeps zoom, and its picture is a key of the uploaded images.
        JSONObject stored = server.circle.photo(saved.id).getJSONArray("stickers").getJSONObject(0);
        assertEquals("zoom", stored.getString("effectValue"));
        assertTrue(server.photoEditor.images.containsKey(stored.getString("picture")));
    }

    @Test
    @org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE) // decodes as a device
    public void aStickerImageThatCannotBeDecodedClosesItsEditor() throws Exception {
        // With native graphics the bytes are really decoded. A text file under a .jpg name fails
        // to decode, and the editor finishes during setup.
        File notAnImage = new File(context.getCacheDir(), "not-an-image.jpg");
        java.nio.file.Files.write(notAnImage.toPath(), "文字".getBytes("UTF-8"));
        assertTrue(Robolectric.buildActivity(EditImageSticker.class, new Intent().putExtra("uri",
                Uri.fromFile(notAnImage))).setup().get().isFinishing());
    }

    @Test
    public void textOnAPhotoFromTheEditorsMarkerButtonIsSavedWithTheChosenWebEffect() throws Exception {
        ProcessPhotoActivity editor = editNewPhoto();
        editor.findViewById(R.id.web_effects).performClick();
        RecyclerView effects = (RecyclerView) editor.findViewById(R.id.recyclerView);
        waitFor(() -> effects.getAdapter().getItemCount() == server.photoEditor.effects.size());
        // Web effect 3 is the one the record later holds as heart.
        editor.onItemSelected(null, null, 3, 3);
        // A long click on marker opens AddTextActivity, which fetches the label effects a second
        // time.
        editor.findViewById(R.id.marker).performLongClick();
        AddTextActivity addText = follow(editor, AddTextActivity.class).get();
        waitFor(() -> server.received.stream().filter("ylq.getLabelEffects"::equals).count() == 2);
        MarkersView markers = (MarkersView) addText.findViewById(R.id.containerView);
        // A single tap at (5, 5) opens the label dialog that confirmLabel fills in.
        markers.onSingleTapConfirmed(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 5, 5, 0));
        waitFor(() -> true);
        confirmLabel("海风");
        addText.findViewById(R.id.rightBtn).performClick();
        waitFor(addText::isFinishing);
        assertEquals(217, shadowOf(addText).getResultCode());
        // When AddTextActivity returns 217 the editor finishes as well, passing on the saved
        // photo. Its record carries the effect chosen earlier, the post's maopao_id and the label
        // text.
        shadowOf(editor).receiveResult(shadowOf(editor).getNextStartedActivityForResult().intent, 217,
                shadowOf(addText).getResultIntent());
        assertTrue(editor.isFinishing());
        QuanquanPhoto saved = shadowOf(editor).getResultIntent().getParcelableExtra("maopao_photo");
        JSONObject record = server.circle.photo(saved.id);
        assertEquals("heart", record.getString("effect"));
        assertEquals(saved.maopaoId, record.getLong("maopao_id"));
        assertEquals("海风", record.getJSONArray("comments").getJSONObject(0).getString("text"));
    }

    @Test
    public void aChosenPanoramaIsPlacedFromItsIdAndSavedAsThePostsPhoto() throws Exception {
        // Item 1 of the add dialog opens the panorama chooser.
        openPostAndAddPhoto(1);
        ChoosePano choose = follow(post, ChoosePano.class).get();
        android.widget.ListView list = (android.widget.ListView) choose.findViewById(R.id.list);
        waitFor(() -> list.getAdapter().getCount() == 1);
        // Clicking the only row, with id 1001, opens the editor for that panorama.
        list.performItemClick(null, 0, 1001);
        ProcessPhotoActivity editor = follow(choose, ProcessPhotoActivity.class).get();
        // Filters are hidden for a panorama.
        assertEquals(View.GONE, editor.findViewById(R.id.filters).getVisibility());
        TextView address = (TextView) editor.findViewById(R.id.address);
        waitFor(() -> address.getText().toString().endsWith("附近"));
        editor.findViewById(R.id.rightBtn).performClick();
        waitFor(editor::isFinishing);
        assertEquals(217, shadowOf(editor).getResultCode());
        QuanquanPhoto photo = shadowOf(editor).getResultIntent().getParcelableExtra("maopao_photo");
        JSONObject saved = server.circle.photo(photo.id);
        // The record holds effect pano, the panorama's id, its thumb as url, and the resolved
        // address text.
        assertEquals("pano", saved.optString("effect"));
        assertEquals(1001, saved.optLong("panoId"));
        assertEquals(server.photoEditor.panos.get(0).getString("thumb"), saved.optString("url"));
        assertEquals(25.6065, saved.optDouble("latitude"), 1e-6);
        assertEquals(100.2676, saved.optDouble("longitude"), 1e-6);
        assertEquals(address.getText().toString(), saved.optString("address"));

        // The chooser finishes on the editor's 217 and passes its own result code and intent on to
        // the post.
        shadowOf(choose).receiveResult(shadowOf(choose).getNextStartedActivityForResult().intent, 217,
                shadowOf(editor).getResultIntent());
        assertTrue(choose.isFinishing());
        shadowOf(post).receiveResult(shadowOf(post).getNextStartedActivityForResult().intent,
                shadowOf(choose).getResultCode(), shadowOf(choose).getResultIntent());
        assertEquals(photo.maopaoId, post.maopaoId);
        assertEquals(2, photoGrid(post).getAdapter().getItemCount());
    }
}
