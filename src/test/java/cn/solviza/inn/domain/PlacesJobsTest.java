/*
 * Drives the app's music, map and inn pickers and its travel web pages end to end under
 * Robolectric, against the server from AppTestBase. Each test seeds that server with songs, inns,
 * posts or failing commands, signs in, clicks through from the main activity, and then checks
 * result codes and extras, toasts, shadowed media player and web view state, and bytes fetched
 * back over HTTP. A simulated device location is set before every test and cleared after it, so a
 * test that needs no fix clears it first. Private helpers find visible fragments, lay out recycler
 * rows, and read loaded URLs and sent share requests.
 */
package cn.solviza.inn.domain;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;

import cn.solviza.backend.Accounts;
import cn.solviza.backend.ReplacementServer;
import cn.solviza.inn.AppTestBase;
import cn.solviza.inn.R;
import cn.solviza.inn.YLQApp;
import cn.solviza.inn.common.CommonUtils;
import cn.solviza.inn.common.WebViewFragment;
import cn.solviza.inn.model.SongInfo;

import com.amap.api.location.LocationManagerProxy;
import com.amap.api.maps2d.MapView;
import com.amap.api.maps2d.model.LatLng;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

public class PlacesJobsTest extends AppTestBase {

    /**
     * The two payloads differ only in their last three bytes, so comparing a fetched file with
     * them shows which song the server stored under that file name.
     */
    private static final byte[] SONG = {'I', 'D', '3', 1, 2, 3};
    private static final byte[] OTHER_SONG = {'I', 'D', '3', 4, 5, 6};

    /**
     * Set by signIn; fragment and openPost read it, so they only work after signIn has run.
     */
    private MainFragmentActivity main;

    @Before
    public void atWestLake() {
        // The circle and nearby tests expect these exact coordinates in the loaded URLs, such as
        // latitude=30.2741 and longitude=120.1551.
        LocationManagerProxy.setSimulatedLocation(30.2741, 120.1551);
    }

    @After
    public void forgetLocation() {
        // Runs after every test so a simulated fix can't carry over into the next one.
        LocationManagerProxy.clearSimulatedLocation();
    }

    private void signIn() {
        // The circle test later looks this phone number up in server.accounts to compare tokens.
        main = startLoggedIn("13800000001", 1);
        drainStarted(main);
    }

    private <T extends Fragment> T fragment(Class<T> type) {
        // Returns the first fragment of the type that still has a view, skipping ones whose view
        // is gone, or null when none matches. Callers dereference the result straight away, so a
        // screen that isn't shown fails the test.
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f) && f.getView() != null) {
                return type.cast(f);
            }
        }
        return null;
    }

    /** The post screen, opened from the square's "add" button. */
    private QuanquanActivity openPost() {
        signIn();
        // The square's add button is rightBtn inside its view, and follow picks up the activity
        // that click started.
        fragment(SquareFragment.class).getView().findViewById(R.id.rightBtn).performClick();
        return follow(main, QuanquanActivity.class).get();
    }

    private static byte[] fetch(String url) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // Checks for status 200 before reading, so a file the server lacks fails here rather than
        // yielding an error body; try-with-resources closes the stream even when reading fails.
        assertEquals(200, connection.getResponseCode());
        try (InputStream in = connection.getInputStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            return out.toByteArray();
        }
    }

    private static void mediaAt(String url) {
        // Registers a 30000 ms duration with no preparation delay for this source, so the shadow
        // player can prepare and play it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(30000, 0));
    }

    private View row(RecyclerView list, int position) {
        // RecyclerView only creates view holders after measure and layout, so an exact 480x800
        // pass is forced first. A position with no laid-out row gives a null holder, and reading
        // itemView from it would throw.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String playing(ChooseMusic music) {
        // Reads the data source given to the picker's inner player, which is how tests tell which
        // song is playing.
        return shadowOf(music.player.player).getDataSource().toString();
    }

    @Test
    public void theMusicPickerListsTheRecommendedSongsPlaysOneFromItsFileAndReturnsTheRow() throws Exception {
        // Added first, this song is served as files/song_1.mp3 and gets recordId 1, as the final
        // assertions check.
        server.places.addSong("晴天", "周杰伦", "叶惠美", SONG);
        String remote = "https://music.example.com/daoxiang.mp3";
        // With a full songLink set, the picker plays this row from that remote URL instead of the
        // server's files path.
        server.places.addSong("稻香", "周杰伦", "魔杰座", OTHER_SONG).put("songLink", remote);
        String file = server.url() + "files/song_1.mp3";
        mediaAt(file);
        mediaAt(remote);
        QuanquanActivity post = openPost();
        post.findViewById(R.id.choose_background_music).performClick();
        ChooseMusic music = follow(post, ChooseMusic.class).get();
        // The recommendations load asynchronously; waiting for both rows keeps row(list, 1) valid
        // below.
        waitFor(() -> music.songs.size() == 2);
        RecyclerView list = (RecyclerView) music.findViewById(R.id.listview);

        row(list, 0).findViewById(R.id.play).performClick();
        assertEquals(View.VISIBLE, music.findViewById(R.id.play_music_container).getVisibility());
        assertEquals("晴天", ((TextView) music.findViewById(R.id.music_name)).getText().toString());
        assertEquals(DataSource.toDataSource(file).toString(), playing(music));
        assertArrayEquals(SONG, fetch(file));
        // Advancing the main looper by three simulated seconds lets the shadow player finish
        // preparing and start.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(music.player.player.isPlaying());
        SeekBar progress = (SeekBar) music.findViewById(R.id.music_progress);
        waitFor(() -> progress.getProgress() > 0);

        Thread.sleep(1100);
        // Clicking the bottom play button while playing stops playback. The test then waits for
        // the picker to drop its player and checks that moving the seek bar with no player leaves
        // the song not playing.
        music.findViewById(R.id.play_btn).performClick();
        Thread.sleep(100);
        waitFor(() -> music.player.player == null);
        progress.setProgress(10);
        assertFalse(music.songs.get(0).playing);
        // A second click plays the same song again from its file.
        music.findViewById(R.id.play_btn).performClick();
        assertEquals(DataSource.toDataSource(file).toString(), playing(music));

        // Playing the other row switches the source to that row's remote link.
        row(list, 1).findViewById(R.id.play).performClick();
        assertEquals(DataSource.toDataSource(remote).toString(), playing(music));

        // Tapping a row's body rather than its play button returns that song with result code 216,
        // its songLink cut down to the file name, and finishes the picker.
        row(list, 0).performClick();
        assertEquals(216, shadowOf(music).getResultCode());
        SongInfo chosen = (SongInfo) shadowOf(music).getResultIntent().getSerializableExtra("music");
        assertEquals(1, chosen.recordId);
        assertEquals("song_1.mp3", chosen.songLink);
        assertTrue(music.isFinishing());
    }

    @Test
    public void typingSuggestsNamesASuggestionSearchesAndAnExternalSongIsFetchedBeforeItPlays() throws Exception {
        server.places.addSong("晴天", "周杰伦", "叶惠美", SONG);
        // The external song is only reachable by search. Its detail must be fetched before it can
        // play, after which the server serves it as files/song_2.mp3 with recordId 2.
        server.places.addExternalSong("877578", "晴天娃娃", "马天佑", "", OTHER_SONG);
        mediaAt(server.url() + "files/song_1.mp3");
        mediaAt(server.url() + "files/song_2.mp3");
        QuanquanActivity post = openPost();
        post.findViewById(R.id.choose_background_music).performClick();
        ChooseMusic music = follow(post, ChooseMusic.class).get();
        waitFor(() -> music.songs.size() == 1);
        RecyclerView list = (RecyclerView) music.findViewById(R.id.listview);
        // Starting the recommended song first means the search below replaces a list whose song is
        // playing.
        row(list, 0).findViewById(R.id.play).performClick();

        EditText input = (EditText) music.findViewById(R.id.searchEdit);
        input.requestFocus();
        input.setText("晴天");
        // Typing starts suggestion lookups; three simulated seconds let delayed work on the main
        // looper run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        waitFor(() -> music.suggestions.size() == 2);
        // Two suggestions come back, the recommended name first and the external name at index 1.
        assertEquals("晴天娃娃", music.suggestions.get(1));
        shadowOf(music).setCurrentFocus(input);
        // While suggestions show, row 1 of this list is the second suggestion. Clicking it copies
        // the text into the box and triggers music.searchSong.
        row(list, 1).performClick();
        waitFor(() -> server.received.contains("music.searchSong") && music.songs.size() == 1);
        assertEquals("晴天娃娃", input.getText().toString());
        // The search result has recordId 0 until its detail is fetched.
        assertEquals(0, music.songs.get(0).recordId);
        music.findViewById(R.id.play_btn).performClick();
        assertFalse(music.songs.get(0).playing);

        // Playing the external row fetches its detail first, announced by the toast, and only then
        // plays it from files/song_2.mp3 with recordId 2.
        row(list, 0).findViewById(R.id.play).performClick();
        waitFor(() -> music.currentSong != null && music.currentSong.recordId == 2);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.get_music_detail_done),
                ShadowToast.getTextOfLatestToast());
        assertEquals(DataSource.toDataSource(server.url() + "files/song_2.mp3").toString(), playing(music));
        assertArrayEquals(OTHER_SONG, fetch(server.url() + "files/song_2.mp3"));

        row(list, 0).performClick();
        assertEquals(216, shadowOf(music).getResultCode());
        // The returned intent names where the song came from under apiName.
        assertEquals("baidu", shadowOf(music).getResultIntent().getStringExtra("apiName"));
    }

    @Test
    public void aFailedOrEmptyRecommendationReloadEmptiesTheListAndSearchingNeedsNoFocusedView() throws Exception {
        server.places.addSong("晴天", "周杰伦", "叶惠美", SONG);
        QuanquanActivity post = openPost();
        post.findViewById(R.id.choose_background_music).performClick();
        ChooseMusic music = follow(post, ChooseMusic.class).get();
        waitFor(() -> music.songs.size() == 1);
        RecyclerView list = (RecyclerView) music.findViewById(R.id.listview);
        // From here on every recommendation request fails with HTTP 503.
        server.command("music.getRecommendSongs", r -> {
            throw new ReplacementServer.Failure(503, null, "服务繁忙");
        });
        // Clearing the keyword reloads the recommendations, and the failure must empty the list
        // rather than keep the old row.
        music.findViewById(R.id.deleteKeyword).performClick();
        // Lays the list out so the view holder check below reflects a real layout pass.
        row(list, 0);
        waitFor(() -> music.songs.isEmpty());
        assertNull(list.findViewHolderForAdapterPosition(0));

        ((EditText) music.findViewById(R.id.searchEdit)).setText("晴天");
        // Searching with the right button works even though no view was given focus.
        music.findViewById(R.id.rightBtn).performClick();
        waitFor(() -> music.songs.size() == 1);
        // A successful reply carrying only base_url and no songs must also empty the list.
        server.command("music.getRecommendSongs", r -> new JSONObject().put("base_url", server.filesUrl()));
        music.findViewById(R.id.deleteKeyword).performClick();
        waitFor(() -> music.songs.isEmpty());
    }

    @Test
    public void theMapPickerChecksThePointAndKeywordSearchesAndReturnsTheLongPressedPointWithItsAddress() {
        // With the fix cleared, the map picker starts with no chosen point.
        LocationManagerProxy.clearSimulatedLocation();
        QuanquanActivity post = openPost();
        post.findViewById(R.id.choose_location).performClick();
        ChooseLocation chooser = follow(post, ChooseLocation.class).get();
        View ok = chooser.findViewById(R.id.rightBtn);
        int toasts = ShadowToast.shownToastCount();
        // Confirming before choosing a point shows exactly one toast asking for a long press.
        ok.performClick();
        assertEquals(toasts + 1, ShadowToast.shownToastCount());
        assertEquals(chooser.getString(R.string.long_press_to_choose_location), ShadowToast.getTextOfLatestToast());
        chooser.findViewById(R.id.searchBtn).performClick();
        assertEquals("请输入搜索关键字", ShadowToast.getTextOfLatestToast());

        AutoCompleteTextView input = (AutoCompleteTextView) chooser.findViewById(R.id.searchLocation);
        input.setText("杭州");
        // The autocomplete adapter fills asynchronously once the text is set.
        waitFor(() -> input.getAdapter() != null && input.getAdapter().getCount() > 0);
        chooser.findViewById(R.id.searchBtn).performClick();
        MapView map = (MapView) chooser.findViewById(R.id.map);
        // A keyword search places markers on the map once its results arrive.
        waitFor(() -> !map.getMap().getMapScreenMarkers().isEmpty());

        LatLng point = new LatLng(30.2590, 120.1300);
        map.getMap().simulateMapLongClick(point);
        // A long press picks the point and looks up its address. The toast carrying it ends with
        // "附近", and that same text is what comes back as the address extra.
        waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).endsWith("附近"));
        String address = ShadowToast.getTextOfLatestToast();
        ok.performClick();
        // The result carries code 201, the pressed point under "latlng" and the toasted address
        // under "address".
        assertEquals(201, shadowOf(chooser).getResultCode());
        Intent result = shadowOf(chooser).getResultIntent();
        assertEquals(point, result.getParcelableExtra("latlng"));
        assertEquals(address, result.getStringExtra("address"));
        assertTrue(chooser.isFinishing());
    }

    @Test
    public void theNearbyInnListShowsTheInnsAroundTheDeviceNearestFirstAndReturnsTheChosenInnsPlace() {
        // One inn is far from the simulated location and the other near it.
        server.places.addInn("13900000002", "北京四合院", "北京市东城区南锣鼓巷8号", 39.9370, 116.4030);
        server.places.addInn("13900000003", "西湖客栈", "杭州市西湖区北山路1号", 30.2600, 120.1400);
        QuanquanActivity post = openPost();
        // A long click on the location button opens the inn list instead of the map picker.
        post.findViewById(R.id.choose_location).performLongClick();
        ChooseLocationList chooser = follow(post, ChooseLocationList.class).get();
        ListView list = (ListView) chooser.findViewById(R.id.listview);
        // Five rows are expected. Row 0 is the option to show no place, and the nearer inn's
        // address comes before the farther one's.
        waitFor(() -> list.getAdapter().getCount() == 5);
        assertEquals("不显示位置", ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.title)).getText());
        assertEquals("杭州市西湖区北山路1号",
                ((TextView) list.getAdapter().getView(3, null, list).findViewById(R.id.title)).getText());
        assertEquals("北京市东城区南锣鼓巷8号",
                ((TextView) list.getAdapter().getView(4, null, list).findViewById(R.id.title)).getText());

        // Selecting the far inn's row and confirming returns its address and coordinates with code
        // 201.
        list.performItemClick(null, 4, 0);
        chooser.findViewById(R.id.rightBtn).performClick();
        assertEquals(201, shadowOf(chooser).getResultCode());
        Intent result = shadowOf(chooser).getResultIntent();
        assertEquals("北京市东城区南锣鼓巷8号", result.getStringExtra("address"));
        assertEquals(new LatLng(39.9370, 116.4030), result.getParcelableExtra("latlng"));
        assertTrue(chooser.isFinishing());
    }

    private WebViewFragment openTravelPage(int button, Class<? extends WebViewFragment> type) {
        // Clicks a travel menu button, takes the fragment of that type that now has a view, and
        // waits until its web view has loaded a URL.
        fragment(TravelMenuFragment.class).getView().findViewById(button).performClick();
        WebViewFragment page = fragment(type);
        waitFor(() -> lastUrl(page) != null);
        return page;
    }

    private static android.webkit.WebView systemWebView(WebViewFragment page) {
        // The fragment's webView wraps the platform WebView returned by getView, and the shadow
        // checks run on that.
        return (android.webkit.WebView) page.webView.getView();
    }

    private static String lastUrl(WebViewFragment page) {
        return shadowOf(systemWebView(page)).getLastLoadedUrl();
    }

    private static java.util.List<SendMessageToWX.Req> shares() {
        // Keeps only message sends from the requests the SDK factory recorded, in the order they
        // were sent.
        java.util.List<SendMessageToWX.Req> shares = new java.util.ArrayList<SendMessageToWX.Req>();
        for (BaseReq req : WXAPIFactory.getSentRequests()) {
            if (req instanceof SendMessageToWX.Req) {
                shares.add((SendMessageToWX.Req) req);
            }
        }
        return shares;
    }

    @Test
    public void theCirclePageLoadsForTheDevicesPlaceWithAFreshTokenAndSharesToWechatOrReloads() throws Exception {
        // Clears requests recorded by earlier tests so shares() starts out empty.
        WXAPIFactory.clearSentRequests();
        signIn();
        Accounts.Account account = server.accounts.find("13800000001");
        // Setting the expire time to 1000 makes opening the page go through user.refreshToken,
        // which the next assertion checks.
        YLQApp.getInstance().userToken.setExpireTime(1000);
        WebViewFragment circle = openTravelPage(R.id.circle, CircleFragment.class);
        assertTrue(server.received.contains("user.refreshToken"));
        String url = lastUrl(circle);
        assertTrue(url, url.startsWith(server.url() + "index?"));
        // The URL carries the source marker, the simulated latitude and the account's current
        // token.
        assertTrue(url, url.contains("_f=ylq") && url.contains("latitude=30.2741") && url.contains("token=" + account.token));
        assertTrue(new String(fetch(url), "UTF-8").contains("游乐圈 · 杭州市"));

        // Signals that the page finished loading before the navigation menu is opened.
        circle.webView.getWebViewClient().onPageFinished(circle.webView, url);
        circle.navigationBar.getRightBtn().performClick();
        PopupWindow menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(menu.isShowing());
        menu.getContentView().findViewById(R.id.share_to_circle).performClick();
        // Without the WeChat package installed, choosing a share sends nothing.
        assertTrue(shares().isEmpty());

        PackageInfo wechat = new PackageInfo();
        wechat.packageName = "com.tencent.mm";
        // Installing a package under that name lets the next share go through the SDK.
        shadowOf(context.getPackageManager()).installPackage(wechat);
        circle.navigationBar.getRightBtn().performClick();
        menu.getContentView().findViewById(R.id.share_to_friends).performClick();
        waitFor(() -> !shares().isEmpty());
        SendMessageToWX.Req sent = shares().get(0);
        // The friends share is sent with scene 0 and the page URL with its token removed.
        assertEquals(0, sent.scene);
        String shared = ((WXWebpageObject) sent.message.mediaObject).webpageUrl;
        assertTrue(shared, shared.contains("_f=ylq") && !shared.contains("token"));
        String index = server.url() + "index";
        // For example, index?token=T&_f=ylq becomes index?_f=ylq, which drops the parameter
        // together with its ampersand.
        assertEquals(index + "?_f=ylq", CommonUtils.removeToken(index + "?token=" + account.token + "&_f=ylq"));

        circle.navigationBar.getRightBtn().performClick();
        menu.getContentView().findViewById(R.id.refresh).performClick();
        // Refresh reloads the page exactly once and dismisses the popup menu.
        assertEquals(1, shadowOf(systemWebView(circle)).getReloadInvocations());
        assertFalse(menu.isShowing());
    }

    @Test
    public void theNearbyPageListsTheInnsAroundAndTheCirclePageLoadsEvenWithoutAFix() throws Exception {
        server.places.addInn("13900000003", "西湖客栈", "杭州市西湖区北山路1号", 30.2600, 120.1400);
        signIn();
        View menu = fragment(TravelMenuFragment.class).getView();
        menu.findViewById(R.id.nearby).performClick();
        WebViewFragment leftNearby = fragment(NearbyFragment.class);
        menu.findViewById(R.id.circle).performClick();
        WebViewFragment leftCircle = fragment(CircleFragment.class);
        // The third click is posted and idled so the switch runs as a main-looper message. After
        // it, both pages left behind show about:blank.
        new Handler(Looper.getMainLooper()).post(() -> menu.findViewById(R.id.nearby).performClick());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("about:blank", lastUrl(leftNearby));
        assertEquals("about:blank", lastUrl(leftCircle));

        WebViewFragment nearby = openTravelPage(R.id.nearby, NearbyFragment.class);
        String url = lastUrl(nearby);
        // The nearby page asks for offset=10 around the simulated longitude.
        assertTrue(url, url.contains("_f=near") && url.contains("offset=10") && url.contains("longitude=120.1551"));
        String page = new String(fetch(url), "UTF-8");
        assertTrue(page, page.contains("附近的客栈") && page.contains("西湖客栈"));

        // Without a fix the circle page still loads, only with no latitude in its URL.
        LocationManagerProxy.clearSimulatedLocation();
        WebViewFragment circle = openTravelPage(R.id.circle, CircleFragment.class);
        assertTrue(lastUrl(circle).contains("_f=ylq"));
        assertFalse(lastUrl(circle).contains("latitude"));
    }

    @Test
    public void aPostOfTheSquareOpensItsPageAndBackGoesBackInThePageHistoryThenCloses() throws Exception {
        long id = server.circle.addPost(1, "西湖晨跑", 1);
        signIn();
        SquareFragment square = fragment(SquareFragment.class);
        // Keeps clicking position 3 until the posts have loaded and the click starts an activity.
        waitFor(() -> {
            square.onItemClick(null, null, 3, 0);
            return shadowOf(main).peekNextStartedActivity() != null;
        });
        WebViewActivity viewer = follow(main, WebViewActivity.class).get();
        android.webkit.WebView web = systemWebView(viewer.webViewFragment);
        String url = shadowOf(web).getLastLoadedUrl();
        assertTrue(url, url.contains("_f=maopao") && url.contains("id=" + id));
        assertTrue(new String(fetch(url), "UTF-8").contains("<title>西湖晨跑</title>"));
        // A link to another host isn't loaded in this web view: the URL stays, and an activity is
        // started with the link as its data.
        viewer.webViewFragment.webView.getWebViewClient().shouldOverrideUrlLoading(viewer.webViewFragment.webView,
                "http://ads.example.com/");
        assertEquals(url, shadowOf(web).getLastLoadedUrl());
        assertEquals("http://ads.example.com/", shadowOf(viewer).getNextStartedActivity().getDataString());
        // A viewer built directly for an outside URL gets no YLQWebInterface bridge, while the
        // viewer for the server's page has one.
        WebViewActivity ad = Robolectric.buildActivity(WebViewActivity.class, new Intent(context, WebViewActivity.class)
                .putExtra("loadUrl", "http://ads.example.com/")).setup().get();
        assertNull(shadowOf(systemWebView(ad.webViewFragment)).getJavascriptInterface("YLQWebInterface"));
        assertTrue(shadowOf(web).getJavascriptInterface("YLQWebInterface") != null);

        // Two history entries let the first back press go back inside the page without finishing.
        // The second press, with nothing left to go back to, finishes the viewer.
        shadowOf(web).pushEntryToHistory(url);
        shadowOf(web).pushEntryToHistory(server.url() + "index?_c=front.index&_f=near");
        viewer.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertFalse(viewer.isFinishing());
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        viewer.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(viewer.isFinishing());
    }
}
