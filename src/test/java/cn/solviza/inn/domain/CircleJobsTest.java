/*
 * Robolectric tests for the circle features. They cover the square feed with its ads, paging,
 * nearby and latest tabs and search, and the post editor with photo upload, reordering, deletion,
 * tags, place, preview and publishing. They also cover the list of one's own posts and the crop
 * path a single picked photo takes. Each test seeds the test server, starts the main screen logged
 * in, drives views directly and waits with waitFor for asynchronous loads to land. Helpers find
 * the square fragment and its inner list and read the row titles as one space-joined string, which
 * most feed assertions compare against.
 */
package cn.solviza.inn.domain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.EditText;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.solviza.backend.Accounts;
import cn.solviza.inn.AppTestBase;
import cn.solviza.inn.R;
import cn.solviza.inn.common.AppUtils;
import cn.solviza.inn.common.CommonUtils;
import cn.solviza.inn.model.Quanquan;
import cn.solviza.inn.model.QuanquanPhoto;

import com.amap.api.location.LocationManagerProxy;
import com.bumptech.glide.request.target.GlideDrawableImageViewTarget;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.handmark.pulltorefresh.library.PullToRefreshPinnedHeaderListView;
import com.photoselector.model.PhotoModel;
import com.photoselector.ui.PhotoSelectorActivity;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

public class CircleJobsTest extends AppTestBase {

    @After
    public void clearLocation() {
        // Runs after every test, failed ones included, so a simulated location set by one test
        // never carries into the next.
        LocationManagerProxy.clearSimulatedLocation();
    }

    /** Twelve published posts by another account, "西湖1" (oldest) .. "西湖12". */
    private long[] seedPosts() {
        // The posts belong to an account separate from the one startLoggedIn uses, so the
        // logged-in user sees them as another author's.
        Accounts.Account author = server.accounts.create("13800000009", "secret1", "阿光");
        // Thirteen slots so that ids[i] holds the post titled with i; index 0 stays unused and
        // zero.
        long[] ids = new long[13];
        for (int i = 1; i <= 12; i++) {
            // The last argument is the status: the my-posts test passes 0 for drafts and 1 for a
            // published post, and the editor test reads status 0 before publishing and 1 after.
            ids[i] = server.circle.addPost(author.uid, "西湖" + i, 1);
        }
        return ids;
    }

    private SquareFragment square(MainFragmentActivity main) {
        // The square is whatever fragment currently fills the container; the cast fails if another
        // tab is showing.
        return (SquareFragment) main.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    private ListView feedList(MainFragmentActivity main) {
        // getRefreshableView returns the inner ListView, whose adapter includes the leading rows
        // that titles skips.
        return ((PullToRefreshPinnedHeaderListView) square(main).getView().findViewById(R.id.square_list_view))
                .getRefreshableView();
    }

    /** The titles of the rows on the square (after the pull indicator, the ads and the tabs). */
    private String titles(ListView list) {
        StringBuilder text = new StringBuilder();
        // Reads adapter positions 3 to count-2, leaving out the last row as well as the first
        // three. Each row is built fresh with a null convertView, so no recycled view can affect
        // the text.
        for (int i = 3; i < list.getAdapter().getCount() - 1; i++) {
            View row = list.getAdapter().getView(i, null, list);
            text.append(((TextView) row.findViewById(R.id.title)).getText()).append(' ');
        }
        // trim drops the trailing space, so an empty feed gives an empty string rather than a
        // single space.
        return text.toString().trim();
    }

    @Test
    public void theSquareShowsAdsAndFeedsPagesOnPullAndOpensAdsAndPosts() throws Exception {
        // The position is about 130 m from post 3's place and several kilometres from post 7's,
        // which fixes the order the nearby tab shows.
        LocationManagerProxy.setSimulatedLocation(30.2741, 120.1551);
        long[] ids = seedPosts();
        // Only posts 3 and 7 get a place, so only they can appear under the nearby tab.
        server.circle.place(ids[3], 30.2750, 120.1560, "杭州市西湖区北山街附近");
        server.circle.place(ids[7], 30.3000, 120.2000, "杭州市上城区附近");
        // The ad's link carries an escaped ampersand; the check on the opened ad below expects a
        // plain one.
        server.circle.ads.add(new JSONObject().put("pic", server.url() + "files/app_bg.png")
                .put("url", "http://ads.example.com/?a=1&amp;b=2"));
        MainFragmentActivity main = startLoggedIn("13900000001", 4);
        drainStarted(main);
        ListView list = feedList(main);
        // Newest first: of 12 seeded posts a page of 10 runs from 西湖12 down to 西湖3.
        waitFor(() -> titles(list).startsWith("西湖12 西湖11"));
        assertEquals(10, titles(list).split(" ").length);

        PullToRefreshPinnedHeaderListView ptr = (PullToRefreshPinnedHeaderListView) square(main).getView()
                .findViewById(R.id.square_list_view);
        // A pull from the bottom (false) loads the next page, and the remaining 西湖2 and 西湖1 are
        // appended for 12 in all.
        assertTrue(ptr.performPull(false));
        waitFor(() -> titles(list).split(" ").length == 12);
        assertTrue(titles(list).endsWith("西湖2 西湖1"));
        // With every post loaded, a further bottom pull is refused and returns false.
        assertFalse(ptr.performPull(false));

        // A pull from the top (true) refreshes, and the list drops back to a single page of 10.
        assertTrue(ptr.performPull(true));
        waitFor(() -> !ptr.isRefreshing());
        assertEquals(10, titles(list).split(" ").length);

        // Position 2 is the row holding the tabs; its nearby button switches the feed to placed
        // posts ordered by distance, post 3 then post 7.
        list.getAdapter().getView(2, null, list).findViewById(R.id.nearby).performClick();
        waitFor(() -> titles(list).equals("西湖3 西湖7"));
        View row = list.getAdapter().getView(3, null, list);
        // The row shows the address that place gave post 3.
        assertEquals("杭州市西湖区北山街附近", ((TextView) row.findViewById(R.id.address)).getText().toString());

        drainStarted(main);
        // Tapping a post opens it in the web view with the post's id and title as extras.
        list.performItemClick(row, 3, 0);
        Intent post = shadowOf(main).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), post.getComponent().getClassName());
        assertEquals(ids[3], post.getLongExtra("id", 0));
        assertEquals("西湖3", post.getStringExtra("title"));

        // Back on latest, the newest-first first page returns.
        list.getAdapter().getView(2, null, list).findViewById(R.id.latest).performClick();
        waitFor(() -> titles(list).startsWith("西湖12") && titles(list).split(" ").length == 10);

        // The ad pager lives in the fragment's adHeader view rather than in a row fetched through
        // the adapter.
        ViewPager pager = (ViewPager) square(main).adHeader.findViewById(R.id.pager);
        waitFor(() -> pager.getAdapter().getCount() == 1);
        // Measured and laid out by hand at 480 by 200 so the pager creates its first page's child
        // view, which has the image to click.
        pager.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
        pager.layout(0, 0, 480, 200);
        pager.getChildAt(0).findViewById(R.id.iv).performClick();
        Intent ad = shadowOf(main).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), ad.getComponent().getClassName());
        // The &amp; entity of the seeded link has become a plain ampersand in the URL the web view
        // gets.
        assertEquals("http://ads.example.com/?a=1&b=2", ad.getStringExtra("loadUrl"));

        // The two dates lie exactly 7 * 86,400,000 ms apart, seven full days, so the relative form
        // carries 7.
        assertEquals("7天前", AppUtils.formatRelativeTime(new Date(0), new Date(7 * 86400000L)));
        Locale locale = Locale.getDefault();
        // German formatting writes decimals with a comma; expecting 1.5km shows the distance keeps
        // a dot whatever the default locale. The finally block restores the default so later tests
        // are unaffected.
        Locale.setDefault(Locale.GERMANY);
        try {
            assertEquals("1.5km", CommonUtils.formatDistance(1500));
        } finally {
            Locale.setDefault(locale);
        }

        View shown = pager.getChildAt(0);
        // Pausing and resuming the main screen must rebuild the ad page: the pager's last child
        // becomes a new view and exactly one child remains.
        mainScreen.pause().resume();
        waitFor(() -> pager.getChildAt(pager.getChildCount() - 1) != shown);
        assertEquals(1, pager.getChildCount());
    }

    @Test
    public void searchDropsDownTheHotTagsListsMatchesAndClearingReturnsToTheFeed() {
        seedPosts();
        // Two hot tags, which the search box's dropdown offers once loaded.
        server.circle.addTag("古镇");
        server.circle.addTag("湖景");
        MainFragmentActivity main = startLoggedIn("13900000001", 4);
        ListView list = feedList(main);
        waitFor(() -> titles(list).split(" ").length == 10);
        View view = square(main).getView();
        AutoCompleteTextView searchEdit = (AutoCompleteTextView) view.findViewById(R.id.searchEdit);
        waitFor(() -> searchEdit.getAdapter().getCount() == 2);
        // Focus alone, with nothing typed, opens the dropdown.
        searchEdit.requestFocus();
        assertTrue(searchEdit.isPopupShowing());
        // Tags are offered in the order they were added.
        assertEquals("古镇", searchEdit.getAdapter().getItem(0));

        // Searching with an empty box sends nothing: after idling the main looper the server has
        // seen no searchByKeyword request.
        view.findViewById(R.id.searchBtn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(server.received.contains("ylqa.searchByKeyword"));

        searchEdit.setText("西湖1");
        view.findViewById(R.id.searchBtn).performClick();
        // The keyword matches 西湖1, 西湖10, 西湖11 and 西湖12, listed newest first.
        waitFor(() -> titles(list).equals("西湖12 西湖11 西湖10 西湖1"));

        // The clear button empties the box, and the feed returns to the first page of all posts.
        view.findViewById(R.id.deleteKeyword).performClick();
        assertEquals("", searchEdit.getText().toString());
        waitFor(() -> titles(list).split(" ").length == 10 && titles(list).startsWith("西湖12 西湖11 西湖10 西湖9"));
    }

    /** A JPEG of that size in the app's cache, as the photo picker hands it over. */
    private PhotoModel picked(String name, int width, int height) throws Exception {
        // Only one pixel is coloured; the callers vary width and height, and 400 by 600 already
        // has the 2:3 shape the single-photo test asks the cropper for.
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        image.setRGB(0, 0, 0xff0000);
        File file = new File(context.getCacheDir(), name);
        // The file goes into the cache directory under the given name, so reusing a name
        // overwrites the earlier file.
        ImageIO.write(image, "jpg", file);
        return new PhotoModel(file.getAbsolutePath(), 0);
    }

    /** Picks two photos with the post editor's upload cell. */
    private void pickTwoPhotos(QuanquanActivity editor) throws Exception {
        // Child 0 of the grid is the upload cell; its chooser's first item leads to the photo
        // selector.
        photoGrid(editor).getChildAt(0).performClick();
        pickDialogItem(0);
        Intent pick = shadowOf(editor).getNextStartedActivity();
        ArrayList<PhotoModel> photos = new ArrayList<PhotoModel>();
        photos.add(picked("d.jpg", 400, 600));
        photos.add(picked("e.jpg", 400, 600));
        // The selector's result is handed back directly, with the photos under the "photos" extra.
        shadowOf(editor).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("photos", photos));
    }

    private String chips(QuanquanActivity editor) {
        // Runs of whitespace collapse to single spaces so the chips compare as space-separated tag
        // names.
        return ((TextView) editor.findViewById(R.id.tags)).getText().toString().replaceAll("\\s+", " ").trim();
    }

    @Test
    public void aPostGetsPhotosTagsAndPlaceAndOnceItHasAPhotoPreviewsAndPublishes() throws Exception {
        // The simulated location lets the editor fill in a nearby place as it opens.
        LocationManagerProxy.setSimulatedLocation(30.2741, 120.1551);
        server.circle.addTag("古镇");
        server.circle.addTag("美食");
        MainFragmentActivity main = startLoggedIn("13900000001", 4);
        drainStarted(main);
        square(main).getView().findViewById(R.id.rightBtn).performClick();
        // Peeked, not consumed, so follow can take the same intent; it is kept to hand the
        // editor's result back to the main screen at the end.
        Intent started = shadowOf(main).peekNextStartedActivity();
        QuanquanActivity editor = follow(main, QuanquanActivity.class).get();
        TextView place = (TextView) editor.findViewById(R.id.choose_location);
        // The place text gains its 附近 ending once the location has been resolved.
        waitFor(() -> place.getText().toString().endsWith("附近"));

        // With no photo yet, neither publish nor preview reaches the server: no updateMaopao
        // request is recorded.
        editor.findViewById(R.id.rightBtn).performClick();
        editor.findViewById(R.id.previewButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(server.received.contains("ylq.updateMaopao"));

        photoGrid(editor).getChildAt(0).performClick();
        pickDialogItem(0);
        Intent pick = shadowOf(editor).getNextStartedActivity();
        assertEquals(PhotoSelectorActivity.class.getName(), pick.getComponent().getClassName());
        ArrayList<PhotoModel> photos = new ArrayList<PhotoModel>();
        photos.add(picked("a.jpg", 400, 600));
        photos.add(picked("b.jpg", 900, 900));
        // the crop task hands its photos to the main thread (held here): the grid's list is not changed from its thread
        ExecutorService cropThread = Executors.newSingleThreadExecutor();
        // AsyncTask work now runs on this executor, so shutting it down and awaiting termination
        // waits for the crop task to finish.
        ShadowPausedAsyncTask.overrideExecutor(cropThread);
        shadowOf(editor).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("photos", photos));
        cropThread.shutdown();
        assertTrue(cropThread.awaitTermination(30, TimeUnit.SECONDS));
        // Restores the default executor so later tasks in this and other tests are unaffected.
        ShadowPausedAsyncTask.reset();
        // Only one entry is present before the main thread runs what the task handed over.
        assertEquals(1, editor.photos.size());
        // Adding photos creates a draft on the server (maopaoId above 0), and the grid grows to
        // three items.
        waitFor(() -> editor.maopaoId > 0 && photoGrid(editor).getAdapter().getItemCount() == 3);
        JSONArray uploaded = server.circle.post(editor.maopaoId).getJSONArray("photos");
        assertEquals(2, uploaded.length());
        assertTrue(uploaded.getJSONObject(0).getString("url").startsWith(server.url() + "files/"));
        // Status 0: the post is still a draft.
        assertEquals(0, server.circle.post(editor.maopaoId).getInt("status"));

        // the two uploads may finish in either order: the grid's order is the one the app sends
        waitFor(() -> editor.photos.get(1).id > 0 && editor.photos.get(2).id > 0);
        // Ids at grid positions 1 and 2, in whatever order the uploads ended.
        long first = editor.photos.get(1).id;
        long second = editor.photos.get(2).id;
        com.woxthebox.draglistview.DragItemAdapter adapter =
                (com.woxthebox.draglistview.DragItemAdapter) photoGrid(editor).getAdapter();
        // A move onto position 0 is refused: position 1 still holds the same photo.
        adapter.changeItemPosition(1, 0);
        assertEquals(first, editor.photos.get(1).id);
        // Swapping positions 2 and 1 and then reporting the drag end sends the new order, so the
        // server's first photo becomes the one that was second.
        adapter.changeItemPosition(2, 1);
        editor.onItemDragEnded(2, 1);
        waitFor(() -> {
            try {
                return server.circle.post(editor.maopaoId).getJSONArray("photos").getJSONObject(0).getLong("id") == second;
            } catch (Exception e) {
                // JSON lookups throw checked exceptions, which the waitFor lambda cannot, so they
                // are rethrown unchecked.
                throw new IllegalStateException(e);
            }
        });

        // Position 2 after the swap holds the photo that was first; deleting it needs the dialog's
        // positive button, then the server drops it and the grid shrinks to two items.
        photoGrid(editor).getChildAt(2).findViewById(R.id.delete).performClick();
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> server.circle.photo(first) == null && photoGrid(editor).getAdapter().getItemCount() == 2);

        editor.findViewById(R.id.add_tag).performClick();
        Intent chooseTags = shadowOf(editor).peekNextStartedActivity();
        ChooseTags chooser = follow(editor, ChooseTags.class).get();
        ListView tagList = ((PullToRefreshListView) chooser.findViewById(R.id.list)).getRefreshableView();
        // Four entries appear for the two seeded tags; positions 1 and 2 are tapped to select
        // both.
        waitFor(() -> tagList.getAdapter().getCount() == 4);
        tagList.performItemClick(null, 1, 1);
        tagList.performItemClick(null, 2, 2);
        ((EditText) chooser.findViewById(R.id.edit)).setText("湖景");
        // Confirming finishes the chooser with the two chosen tags and the typed one.
        chooser.findViewById(R.id.ok).performClick();
        assertTrue(chooser.isFinishing());
        // The chooser's result is passed to the editor by hand, as no real activity stack runs
        // here.
        shadowOf(editor).receiveResult(chooseTags, shadowOf(chooser).getResultCode(),
                shadowOf(chooser).getResultIntent());
        assertEquals("古镇 美食 湖景", chips(editor));
        TextView tagsView = (TextView) editor.findViewById(R.id.tags);
        // Each tag chip is a ClickableSpan; clicking the second one, 美食, removes it.
        ClickableSpan[] spans = ((Spanned) tagsView.getText()).getSpans(0, tagsView.length(), ClickableSpan.class);
        spans[1].onClick(tagsView);
        assertEquals("古镇 湖景", chips(editor));

        ((EditText) editor.findViewById(R.id.topic)).setText("西湖晨跑");
        // Toggling this option turns comments off: allow_comments is 0 on the published post.
        editor.findViewById(R.id.allow_leave_message).performClick();
        // With a photo present, preview opens the web view on the draft's id and leaves its status
        // at 0.
        editor.findViewById(R.id.previewButton).performClick();
        waitFor(() -> {
            Intent next = shadowOf(editor).peekNextStartedActivity();
            return next != null && WebViewActivity.class.getName().equals(next.getComponent().getClassName());
        });
        assertEquals(editor.maopaoId, shadowOf(editor).getNextStartedActivity().getLongExtra("id", 0));
        assertEquals(0, server.circle.post(editor.maopaoId).getInt("status"));
        // A drag that ends where it began still saves the order, as the toast shows, and starts no
        // activity.
        editor.onItemDragEnded(1, 1);
        waitFor(() -> "照片顺序已保存".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(editor).getNextStartedActivity());

        // Publishing finishes the editor with result 200 and sets status 1, title, place,
        // latitude, comment flag and the two remaining tags in chip order.
        editor.findViewById(R.id.rightBtn).performClick();
        waitFor(() -> editor.isFinishing());
        assertEquals(200, shadowOf(editor).getResultCode());
        JSONObject post = server.circle.post(editor.maopaoId);
        assertEquals(1, post.getInt("status"));
        assertEquals("西湖晨跑", post.getString("title"));
        assertTrue(post.getString("address").endsWith("附近"));
        assertEquals(30.2741, post.getDouble("latitude"), 1e-6);
        assertEquals(0, post.getInt("allow_comments"));
        assertEquals(2, post.getJSONArray("tags").length());
        assertEquals("古镇", post.getJSONArray("tags").getJSONObject(0).getString("tag"));
        assertEquals("湖景", post.getJSONArray("tags").getJSONObject(1).getString("tag"));

        // Result 200 given back to the main screen reloads the square, which holds only the new
        // post since no other posts were seeded.
        shadowOf(main).receiveResult(started, 200, null);
        ListView list = feedList(main);
        waitFor(() -> titles(list).equals("西湖晨跑"));
    }

    @Test
    public void myPostsPageByStatusOpenForEditingAndDeleteAfterThePrompt() throws Exception {
        MainFragmentActivity main = startLoggedIn("13900000001", 4);
        long uid = server.accounts.find("13900000001").uid;
        // Slot 0 stays unused so drafts[i] is the post titled with i; status 0 makes each a draft.
        long[] drafts = new long[12];
        for (int i = 1; i <= 11; i++) {
            drafts[i] = server.circle.addPost(uid, "草稿" + i, 0);
        }
        // One published post, with a place, listed under the other tab.
        long published = server.circle.addPost(uid, "已发布", 1);
        server.circle.place(published, 30.2741, 120.1551, "杭州市西湖区附近");
        drainStarted(main);
        main.findViewById(R.id.my_circle).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        MyCircleFragment mine = (MyCircleFragment) main.getSupportFragmentManager().findFragmentById(R.id.container);
        PullToRefreshListView ptr = (PullToRefreshListView) mine.getView().findViewById(R.id.pull_to_refresh_view);
        ListView list = ptr.getRefreshableView();
        // Count 12 is the first page of 10 drafts plus two other rows; the pull below brings in
        // the 11th for 13.
        waitFor(() -> list.getAdapter().getCount() == 12);
        QuanquanPhoto photo = new QuanquanPhoto();
        photo.url = server.url() + "files/app_bg.png";
        ((Quanquan) list.getAdapter().getItem(1)).photos.add(photo);
        // Row 1 gets a photo and its view is then reused for row 2, which has none; afterwards the
        // reused image view must hold no image request.
        View recycled = list.getAdapter().getView(1, null, list);
        list.getAdapter().getView(2, recycled, list);
        assertNull(new GlideDrawableImageViewTarget((ImageView) recycled.findViewById(R.id.img1)).getRequest());
        // With the server unreachable, the next-page pull fails but still stops refreshing; once
        // the address is restored the same pull succeeds.
        serverUrl("http://127.0.0.1:1/");
        assertTrue(ptr.performPull(false));
        waitFor(() -> !ptr.isRefreshing());
        serverUrl(server.url());
        assertTrue(ptr.performPull(false));
        waitFor(() -> list.getAdapter().getCount() == 13);
        // All 11 drafts are loaded, so another bottom pull is refused.
        assertFalse(ptr.performPull(false));

        // The right tab lists published posts: one post plus the two other rows gives 3.
        mine.getView().findViewById(R.id.nav_top_right).performClick();
        waitFor(() -> list.getAdapter().getCount() == 3);
        View row = list.getAdapter().getView(1, null, list);
        assertEquals("已发布", ((TextView) row.findViewById(R.id.topic)).getText().toString());
        list.performItemClick(row, 1, 0);
        QuanquanActivity editor = follow(main, QuanquanActivity.class).get();
        // Opening a published post edits that same id and loads it with getMaopao.
        assertEquals(published, editor.maopaoId);
        waitFor(() -> server.received.contains("ylq.getMaopao"));
        waitFor(() -> "已发布".equals(((EditText) editor.findViewById(R.id.topic)).getText().toString())
                && "杭州市西湖区附近".equals(((TextView) editor.findViewById(R.id.choose_location)).getText().toString()));
        // An upload while the server is unreachable shows the plain failure toast.
        serverUrl("http://127.0.0.1:1/");
        pickTwoPhotos(editor);
        waitFor(() -> "照片上传失败".equals(ShadowToast.getTextOfLatestToast()));
        serverUrl(server.url());
        // Deleting the post on the server makes the next upload fail with the toast saying the
        // post no longer exists.
        post("ylq.deleteMaopao", "id", String.valueOf(published));
        pickTwoPhotos(editor);
        waitFor(() -> "照片上传失败,冒泡不存在".equals(ShadowToast.getTextOfLatestToast()));

        // The left tab returns to the drafts' first page.
        mine.getView().findViewById(R.id.nav_top_left).performClick();
        waitFor(() -> list.getAdapter().getCount() == 12);
        // Long-pressing row 1, the newest draft 草稿11, and picking menu item 0 asks for
        // confirmation before deleting it.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(1), 1, 0);
        mine.onContextItemSelected(new RoboMenuItem(0));
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        // The server no longer has the draft and the list loses one row, leaving 草稿10 first.
        waitFor(() -> server.circle.post(drafts[11]) == null && list.getAdapter().getCount() == 11);
        View first = list.getAdapter().getView(1, null, list);
        assertEquals("草稿10", ((TextView) first.findViewById(R.id.topic)).getText().toString());
    }

    @Test
    public void aSinglePickedPhotoIsCroppedToTwoByThreeAndThenOpensThePhotoEditor() throws Exception {
        LocationManagerProxy.setSimulatedLocation(30.2741, 120.1551);
        MainFragmentActivity main = startLoggedIn("13900000001", 4);
        drainStarted(main);
        // The main screen's post_quanquan button opens the editor directly.
        main.findViewById(R.id.post_quanquan).performClick();
        QuanquanActivity editor = follow(main, QuanquanActivity.class).get();
        TextView place = (TextView) editor.findViewById(R.id.choose_location);
        waitFor(() -> place.getText().toString().endsWith("附近"));

        photoGrid(editor).getChildAt(0).performClick();
        pickDialogItem(0);
        Intent pick = shadowOf(editor).getNextStartedActivity();
        ArrayList<PhotoModel> photos = new ArrayList<PhotoModel>();
        photos.add(picked("c.jpg", 600, 600));
        // With one photo picked, the editor starts the crop screen asking for a 2:3 ratio instead
        // of uploading.
        shadowOf(editor).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("photos", photos));
        Intent crop = shadowOf(editor).getNextStartedActivity();
        assertEquals(CropPhotoActivity.class.getName(), crop.getComponent().getClassName());
        assertEquals(2.0f, crop.getFloatExtra("wratio", 0), 0);
        assertEquals(3.0f, crop.getFloatExtra("hratio", 0), 0);

        // The crop screen is built from the very intent the editor sent, so the output uri it
        // writes is the one checked below.
        CropPhotoActivity cropper = org.robolectric.Robolectric.buildActivity(CropPhotoActivity.class, crop).setup().get();
        cropper.findViewById(R.id.rightBtn).performClick();
        assertTrue(cropper.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(cropper).getResultCode());
        // Handing the crop result back makes the editor open the photo editor.
        shadowOf(editor).receiveResult(crop, shadowOf(cropper).getResultCode(), shadowOf(cropper).getResultIntent());

        Intent process = shadowOf(editor).getNextStartedActivity();
        assertEquals(ProcessPhotoActivity.class.getName(), process.getComponent().getClassName());
        android.net.Uri out = process.getParcelableExtra("uri");
        // The photo editor gets the crop's output uri, and that file's width to height ratio lies
        // within 0.02 of 2/3.
        assertEquals(crop.getParcelableExtra("out"), out);
        BufferedImage cropped = ImageIO.read(new File(out.getPath()));
        assertEquals(2.0 / 3.0, cropped.getWidth() / (double) cropped.getHeight(), 0.02);
        // The simulated location travels with the photo as the latlng extra.
        com.amap.api.maps2d.model.LatLng at = process.getParcelableExtra("latlng");
        assertEquals(30.2741, at.latitude, 1e-6);
        // Nothing has been uploaded at this stage.
        assertFalse(server.received.contains("ylq.addMaopaoPhoto"));
    }
}
