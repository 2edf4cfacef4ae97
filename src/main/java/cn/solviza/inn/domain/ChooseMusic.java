/*
 * A song picker screen. On start it loads a recommended list from the gateway. Typing a keyword
 * and pausing swaps the list for server suggestions, and the search button runs a full search. The
 * mode field decides what a list tap means: in recommend mode the tapped song goes back to the
 * caller and the screen closes, and in suggest mode the tapped phrase becomes the search text. Row
 * selection previews songs through a shared MusicPlayer and a bottom play bar, with
 * playingPosition and currentSong tracking the playing row. Network callbacks refill the shared
 * songs and suggestions lists and set the baseUrl and apiName that playback and results read
 * later.
 */
package cn.solviza.inn.domain;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import cn.solviza.inn.R;
import cn.solviza.inn.adapter.ListDivider;
import cn.solviza.inn.adapter.MusicListAdapter;
import cn.solviza.inn.adapter.MusicSuggestAdapter;
import cn.solviza.inn.api.ServerApi;
import cn.solviza.inn.common.BaseActivity;
import cn.solviza.inn.http.JsonResponseHandler;
import cn.solviza.inn.custom.MusicPlayer;
import cn.solviza.inn.model.SongInfo;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The adapters call back into this activity's onItemClick and onItemSelected. The position they
 * pass indexes songs or suggestions, depending on which adapter is attached at the time.
 */
public class ChooseMusic extends BaseActivity implements View.OnClickListener,
        AdapterView.OnItemClickListener, AdapterView.OnItemSelectedListener {
    private static final String TAG = ChooseMusic.class.getSimpleName();

    EditText searchInput;
    RecyclerView songList;

    ImageButton leftButton, rightButton;
    RelativeLayout navBar;

    MusicListAdapter songAdapter;

    Context context;

    /**
     * Holds the trimmed text from searchWatcher, which fetchSuggestions sends; searchSongs
     * overwrites it with the untrimmed box text before searching.
     */
    String keyword;

    /**
     * Set from the "songs" block of a search reply. It is sent with music.getSong detail requests
     * and added to results for songs whose recordId is not positive.
     */
    String apiName;
    /**
     * The base_url from the latest reply; playCurrentSong prepends it to song links that have no
     * http or https scheme.
     */
    String baseUrl;

    /**
     * Used only to delay showSuggestions. Each keystroke removes the pending post, so only the
     * last edit in a burst triggers a request.
     */
    final Handler handler = new Handler();

    /**
     * Sets the same ServerApi secure flag that each request method sets before posting.
     */
    public void onPause() {
        super.onPause();
        ServerApi.setSecure(this, true);
    }

    /**
     * Stops any preview when the screen is destroyed and clears the field.
     */
    protected void onDestroy() {
        super.onDestroy();
        if (player != null) {
            player.stop();
            player = null;
        }
    }

    LinearLayout playBar;
    ImageView closePlayerButton;
    TextView artistText, titleText;
    SeekBar progressBar;
    Button playButton;
    public MusicPlayer player;

    public SongInfo currentSong;

    /**
     * Besides being the initial mode, a successful search reply also sets it, so taps on search
     * results return the song as well.
     */
    public final int modeRecommend = 1;// 默认推荐列表模式
    public int mode = modeRecommend;

    public final int modeSuggest = 2;// 下拉列表提示模式

    public final int modeSearch = 3;// 搜索列表模式

    MusicSuggestAdapter suggestAdapter;

    /**
     * Index in songs of the row being previewed, or -1 for none. searchSongs and recommendCallback
     * reset it because they replace the list it indexes.
     */
    private int playingPosition = -1;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.context = this;

        // Window features must be requested before setContentView, which initViews calls; Android
        // throws if content is already set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        initViews();
    }

    private void initViews() {
        setContentView(R.layout.choose_music);

        View mainView = findViewById(R.id.mainContent);

        setBackground(mainView);

        navBar = (RelativeLayout) findViewById(R.id.navigation_bar);
        leftButton = (ImageButton) findViewById(R.id.leftBtn);
        rightButton = (ImageButton) findViewById(R.id.rightBtn);

        searchInput = (EditText) findViewById(R.id.searchEdit);

        clearButton = (ImageView) findViewById(R.id.deleteKeyword);

        playBar = (LinearLayout) findViewById(R.id.play_music_container);
        closePlayerButton = (ImageView) findViewById(R.id.close_layer);
        artistText = (TextView) findViewById(R.id.artist_name);
        titleText = (TextView) findViewById(R.id.music_name);
        progressBar = (SeekBar) findViewById(R.id.music_progress);
        playButton = (Button) findViewById(R.id.play_btn);

        searchInput.addTextChangedListener(searchWatcher);

        leftButton.setOnClickListener(this);
        rightButton.setOnClickListener(this);
        clearButton.setOnClickListener(this);
        closePlayerButton.setOnClickListener(this);
        playButton.setOnClickListener(this);

        progressBar.setOnSeekBarChangeListener(new ProgressListener());

        player = new MusicPlayer(this, progressBar);

        // The clear button stays hidden until the box holds text; searchWatcher toggles it from
        // then on.
        clearButton.setVisibility(View.INVISIBLE);

        songList = (RecyclerView) mainView.findViewById(R.id.listview);
        songList.setLayoutManager(new LinearLayoutManager(this));
        songList.addItemDecoration(new ListDivider(this));
        songList.setItemAnimator(new DefaultItemAnimator());

        // Both adapters are built from the field lists that the callbacks later clear and refill,
        // and each refill is followed by a notify call.
        songAdapter = new MusicListAdapter(songs);
        songList.setAdapter(songAdapter);

        songAdapter.setItemClickListener(this);
        songAdapter.setItemSelectedListener(this);

        suggestAdapter = new MusicSuggestAdapter(suggestions);
        // Only a click listener is set here; taps on suggestions reach onItemClick while mode is
        // modeSuggest.
        suggestAdapter.setItemClickListener(this);

        fetchRecommendations();
    }

    /**
     * Clears the labels, zeroes progress and shows the play icon. It neither hides the bar nor
     * changes playback or row flags.
     */
    void resetPlayerViews() {
        artistText.setText("");
        titleText.setText("");
        progressBar.setProgress(0);
        playButton.setBackgroundResource(R.drawable.play_btn);
    }

    /**
     * HIDE_NOT_ALWAYS hides the keyboard unless it was shown in forced mode; the search box
     * supplies the window token.
     */
    void hideKeyboard() {
        InputMethodManager imm;

        imm = (InputMethodManager) getApplicationContext().getSystemService(
                Context.INPUT_METHOD_SERVICE);

        imm.hideSoftInputFromWindow(searchInput.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }

    /**
     * Clears the list and playing index and reattaches songAdapter before checking the keyword. An
     * empty box therefore still hides any suggestions and leaves an empty list, but sends no
     * request.
     */
    void searchSongs() {
        hideKeyboard();

        songs.clear();
        playingPosition = -1;
        songList.setAdapter(songAdapter);

        keyword = searchInput.getText().toString();

        if (!TextUtils.isEmpty(keyword)) {
            ServerApi.setSecure(this, true);

            RequestParams params = new RequestParams();

            params.put("cmd", "music.searchSong");
            params.put("name", keyword);

            ServerApi.postToGateway(this, params, searchCallback);
        }

    }

    /**
     * Replies go to suggestCallback, which fills suggestions while showSuggestions has the
     * suggestion adapter attached.
     */
    void fetchSuggestions() {
        ServerApi.setSecure(this, true);

        RequestParams params = new RequestParams();

        params.put("cmd", "music.searchSongSuggest");
        params.put("keyword", keyword);

        ServerApi.postToGateway(this, params, suggestCallback);
    }

    void fetchRecommendations() {
        ServerApi.setSecure(this, true);

        RequestParams params = new RequestParams();

        params.put("cmd", "music.getRecommendSongs");

        ServerApi.postToGateway(this, params, recommendCallback);
    }

    /**
     * Branches on mode, not on which adapter raised the tap.
     */
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Log.d(TAG, "position: " + position);
        switch(mode) {
            case modeRecommend: {// 推荐模式
                Intent intent = new Intent();
                SongInfo music = songs.get(position);
                intent.putExtra("music", music);
                // A non-positive recordId is the same test onItemSelected uses to decide that
                // details must be fetched with apiName, so the caller gets apiName for such songs.
                if (music.recordId <= 0) {
                    intent.putExtra("apiName", apiName);
                }

                Log.d(TAG, "music.id " + music.recordId);

                // The calling activity receives the result code 216 together with the "music"
                // extra.
                setResult(216, intent);

                closeActivity();
            }
            break;

            case modeSuggest: {// 建议模式
                // Mode switches before setText, so searchWatcher sees modeSearch with non-empty
                // text and schedules no new suggestion fetch.
                mode = modeSearch;

                String keyword = suggestions.get(position);

                searchInput.setText(keyword);

                searchSongs();
            }
            break;

            // Taps do nothing in this mode. It lasts from a search request until a successful
            // reply switches to recommend mode.
            case modeSearch: {// 搜索模式

            }
            break;

            default:
                break;
        }
    }

    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.rightBtn: {
                // Cancelling the delayed runnable stops a pending suggestion fetch from replacing
                // the search results once they arrive.
                mode = modeSearch;

                handler.removeCallbacks(showSuggestions);

                searchSongs();
            }
            break;

            case R.id.leftBtn: {
                closeActivity();
            }
            break;

            case R.id.deleteKeyword: {
                // setText("") fires searchWatcher, which hides the clear button and reattaches
                // songAdapter before the recommendations reload.
                mode = modeRecommend;

                searchInput.setText("");
                searchInput.clearFocus();

                fetchRecommendations();
            }
            break;

            case R.id.close_layer: {
                playBar.setVisibility(View.GONE);
                resetPlayerViews();

                // The player is stopped on a separate thread, not the UI thread; the views and row
                // flag are reset right away.
                new Thread(new Runnable() {
                    public void run() {
                        player.stop();
                    }
                }).start();

                // Only a tracked row has a flag to clear; after this no row counts as playing.
                if (playingPosition > -1) {
                    songs.get(playingPosition).playing = false;
                    songAdapter.notifyItemChanged(playingPosition);

                    playingPosition = -1;
                }
            }
            break;

            case R.id.play_btn: {
                // Uses the tracked row, or currentSong when no row is tracked; songDetailCallback
                // may have replaced currentSong with a new object. The song's playing flag picks
                // stop or play.
                SongInfo song = playingPosition > -1 ? songs.get(playingPosition) : currentSong;
                if (song.playing) {
                    song.playing = false;

                    resetPlayerViews();

                    songAdapter.notifyItemChanged(playingPosition);

                    new Thread(new Runnable() {
                        public void run() {
                            player.stop();
                        }
                    }).start();
                }
                else {
                    song.playing = true;

                    playButton.setBackgroundResource(R.drawable.pause_btn);
                    // Redraws every row, since the flag of whichever object changed may belong to
                    // any row.
                    songAdapter.notifyDataSetChanged();

                    playCurrentSong();
                }
            }
            break;
        }
    }

    /**
     * There are three cases. With nothing playing, the chosen row starts. Selecting the same row
     * again stops playback and hides the bar. Selecting another row switches to it. For example,
     * with row 2 playing and row 5 selected, row 2's flag becomes false, row 5's becomes true,
     * both rows redraw and playingPosition becomes 5.
     */
    public void onItemSelected(AdapterView<?> parent, View view, final int position, long rowId) {
        Log.d(TAG, String.format("onItemSelected:position:id %d %d", position, rowId));

        final SongInfo song = songs.get(position);

        if (playingPosition == -1) {
            currentSong = song;

            currentSong.playing = true;

            playingPosition = position;
        }
        else {
            if (playingPosition == position) {// 同一个
                new Thread(new Runnable() {
                    public void run() {
                        player.stop();
                    }
                }).start();

                playBar.setVisibility(View.GONE);
                playButton.setBackgroundResource(R.drawable.play_btn);

                songs.get(playingPosition).playing = false;
                songAdapter.notifyItemChanged(playingPosition);

                playingPosition = -1;

                currentSong = null;
            }
            else {
                // This branch stops the player on the calling thread, unlike the other stop calls.
                player.stop();

                // 将前一个恢复默认状态
                songs.get(playingPosition).playing = false;

                song.playing = true;

                songAdapter.notifyItemChanged(playingPosition);// reset previous item
                songAdapter.notifyItemChanged(position);

                currentSong = song;
                playingPosition = position;
            }
        }

        // Only the first and switch cases reach this block, because the same-row case left
        // playingPosition at -1 and currentSong null.
        if (playingPosition > -1 && currentSong != null) {
            if (currentSong.playing) {
                playBar.setVisibility(View.VISIBLE);

                // A song without a positive recordId is looked up by apiName and songId;
                // songDetailCallback then replaces currentSong and starts playback.
                if (currentSong.recordId > 0) {//本地音乐
                    playCurrentSong();
                }
                else {//需要根据songId 重新获取相关信息
                    RequestParams params = new RequestParams();

                    params.put("cmd", "music.getSong");
                    params.put("apiName", apiName);
                    params.put("songId", song.songId);

                    ServerApi.postToGateway(this, params, songDetailCallback);
                }
            }
        }
    }

    public void onNothingSelected(AdapterView<?> parent) {
    }

    void playCurrentSong() {
        if (currentSong != null) {
            if (!TextUtils.isEmpty(currentSong.songLink)) {
                // Only non-empty names overwrite the labels, so a missing name leaves the previous
                // label text showing.
                if (!TextUtils.isEmpty(currentSong.songName)) {
                    titleText.setText(currentSong.songName);
                }

                if (!TextUtils.isEmpty(currentSong.artistName)) {
                    artistText.setText(currentSong.artistName);
                }

                playButton.setBackgroundResource(R.drawable.pause_btn);

                String playUrl = currentSong.songLink;

                // relative links are resolved against the server's base url
                if (!currentSong.songLink.startsWith("http://") && !currentSong.songLink.startsWith("https://")) {
                    playUrl = baseUrl + playUrl;
                }

                Log.d(TAG, "playMusic : " + playUrl);

                player.play(playUrl);

                songAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Runs on every edit, including setText calls made by code. In search mode with text, it only
     * shows the song list and the clear button. Otherwise an empty box hides the clear button and
     * shows songs, while text schedules showSuggestions 3000 ms after the latest change. For
     * example, typing two letters quickly cancels the first post, so one fetch follows three
     * seconds after the second letter.
     */
    final TextWatcher searchWatcher = new TextWatcher() {
        public void afterTextChanged(Editable s) { }

        public void onTextChanged(CharSequence s, int start, int before, int count) {
            keyword = s.toString().trim();

            handler.removeCallbacks(showSuggestions);

            if (mode == modeSearch && !TextUtils.isEmpty(keyword)) {
                songList.setAdapter(songAdapter);
                clearButton.setVisibility(View.VISIBLE);
            }
            else {
                if (TextUtils.isEmpty(keyword)) {
                    clearButton.setVisibility(View.INVISIBLE);
                    songList.setAdapter(songAdapter);
                }
                else {
                    clearButton.setVisibility(View.VISIBLE);
                }

                if (!TextUtils.isEmpty(keyword)) {
                    handler.postDelayed(showSuggestions, 3000);
                }
            }
        }

        public void beforeTextChanged(CharSequence s, int start, int count,	int after) { }
    };

    /**
     * On ret 200 it rebuilds songs from localSongs via fromJson, then from the remote "songs"
     * array via fromSimpleJson. It also sets recommend mode so that taps return the chosen song.
     * Any other ret clears songs without notifying the adapter.
     */
    final JsonHttpResponseHandler searchCallback = new JsonResponseHandler() {
        public void onStart() {
            showLoading(getResources().getString(R.string.loading));
        }

        public void onFinish() {
            dismissLoading();
        }

        public void onSuccess(JSONObject response) {
            super.onSuccess(response);

            int ret = response.optInt("ret");

            if (ret == 200) {
                mode = modeRecommend;

                songs.clear();
                JSONObject data = response.optJSONObject("data");

                baseUrl = data.optString("base_url");

                JSONArray localSongs = data.optJSONArray("localSongs");

                if (localSongs != null) {
                    for (int i = 0, count = localSongs.length(); i < count; i++) {
                        JSONObject jsonObject = localSongs.optJSONObject(i);
                        SongInfo music = SongInfo.fromJson(jsonObject);

                        songs.add(music);
                    }
                }

                JSONObject songsObject = data.optJSONObject("songs");

                if (songsObject != null) {
                    apiName = songsObject.optString("apiName");

                    // This local array shadows the songs field, so the loop adds through
                    // ChooseMusic.this.songs.
                    JSONArray songs = songsObject.optJSONArray("songs");

                    if (songs != null) {
                        for (int i = 0, count = songs.length(); i < count; i++) {
                            JSONObject jsonObject = songs.optJSONObject(i);
                            SongInfo music = SongInfo.fromSimpleJson(jsonObject);

                            ChooseMusic.this.songs.add(music);
                        }
                    }
                }

                songList.setAdapter(songAdapter);
                songAdapter.notifyDataSetChanged();
            }
            else {
                songs.clear();
            }
        }
    };

    /**
     * On ret 200 it replaces suggestions with the string entries of the data array, keeping their
     * order.
     */
    final JsonHttpResponseHandler suggestCallback = new JsonResponseHandler() {
        public void onStart() {
            showLoading(getResources().getString(R.string.loading));
        }

        public void onFinish() {
            dismissLoading();
        }

        public void onSuccess(JSONObject response) {
            super.onSuccess(response);

            int ret = response.optInt("ret");

            if (ret == 200) {
                suggestions.clear();

                JSONArray data = response.optJSONArray("data");
                int len = data.length();
                for(int i = 0;i < len;i++) {
                    suggestions.add(data.optString(i));
                }

                suggestAdapter.notifyDataSetChanged();// drop down suggestions
            }
            else {
                suggestions.clear();
            }
        }
    };

    final JsonHttpResponseHandler recommendCallback = new JsonResponseHandler() {
        public void onStart() {
            showLoading(getResources().getString(R.string.loading));
        }

        public void onFinish() {
            dismissLoading();
        }

        public void onSuccess(JSONObject response) {
            super.onSuccess(response);

            int ret = response.optInt("ret");
            // Reset before reading the reply, because both branches replace the list the index
            // pointed into.
            playingPosition = -1;

            if (ret == 200) {
                songs.clear();
                JSONObject data = response.optJSONObject("data");

                baseUrl = data.optString("base_url");

                JSONArray localSongs = data.optJSONArray("localSongs");

                // A missing localSongs array gives a count of 0 and an empty list. Unlike a search
                // reply, only local songs are loaded and mode is left unchanged.
                int count = localSongs == null ? 0 : localSongs.length();
                for (int i = 0; i < count; i++) {
                    JSONObject jsonObject = localSongs.optJSONObject(i);
                    SongInfo music = SongInfo.fromJson(jsonObject);

                    songs.add(music);
                }

                songAdapter.notifyDataSetChanged();
            }
            else {
                songs.clear();
                songAdapter.notifyDataSetChanged();
            }
        }
    };

    /**
     * Attaches the suggestion adapter before fetching, so the previous suggestions show until
     * suggestCallback refills the list.
     */
    Runnable showSuggestions = new Runnable(){
        public void run() {
            mode = modeSuggest;

            songList.setAdapter(suggestAdapter);
            fetchSuggestions();
        }
    };

    /**
     * Shared by songAdapter, the click and selection handlers and the callbacks; positions from
     * the adapter index directly into it.
     */
    List<SongInfo> songs = new ArrayList<>();
    List<String> suggestions = new ArrayList<>();

    ImageView clearButton;

    /**
     * Progress and outcome are shown with toasts rather than the loading dialog, so onFinish has
     * nothing to dismiss.
     */
    final JsonHttpResponseHandler songDetailCallback = new JsonResponseHandler() {
        public void onStart() {
            String loading = getResources().getString(R.string.getting_music_detail);

            Toast.makeText(context, loading, Toast.LENGTH_SHORT).show();
        }

        public void onFinish() {
        }

        public void onSuccess(JSONObject response) {
            super.onSuccess(response);

            // ret is read as a string, unlike in the other callbacks; optString turns a numeric
            // 200 into "200", so both forms match.
            String ret = response.optString("ret");
            JSONObject data = response.optJSONObject("data");

            if ("200".equals(ret)) {
                JSONObject songJson = data.optJSONObject("song");
                boolean success = false;

                if (songJson != null) {
                    JSONObject songDetail = songJson.optJSONObject("song");

                    // baseUrl is refreshed before playback so that a relative link in the detail
                    // resolves against this reply.
                    baseUrl = data.optString("base_url");

                    // currentSong becomes a new object, while the row in songs keeps its own
                    // object and playing flag.
                    currentSong = SongInfo.fromJson(songDetail);

                    // Playback starts only when the parsed song has a positive recordId; otherwise
                    // the failure toast below is shown.
                    if (currentSong.recordId > 0) {
                        playCurrentSong();

                        String done = getResources().getString(R.string.get_music_detail_done);
                        Toast.makeText(context, done, Toast.LENGTH_SHORT).show();

                        success = true;
                    }
                }

                if (!success) {
                    String failed = getResources().getString(R.string.get_music_detail_failed);
                    Toast.makeText(context, failed, Toast.LENGTH_SHORT).show();
                }
            }
            else {
                // For a non-200 reply, the server's "value" text is shown as the toast message.
                String value = data.optString("value");

                Toast.makeText(context, value, Toast.LENGTH_SHORT).show();
            }
        }
    };

    /**
     * Maps seek bar progress to a millisecond position in the MusicPlayer's inner player, seeking
     * only when the finger lifts and only while playing.
     */
    class ProgressListener implements SeekBar.OnSeekBarChangeListener {
        int seekPosition;

        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if (player.player != null && player.player.isPlaying()) {
                // Scales duration by progress over max. For example, a 200000 ms track at progress
                // 50 of max 100 gives 100000. fromUser is not checked, so only the value stored at
                // release matters.
                seekPosition = player.player.getDuration() * progress / seekBar.getMax();
            }
        }

        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        public void onStopTrackingTouch(SeekBar seekBar) {
            if (player.player != null && player.player.isPlaying()) {
                player.player.seekTo(seekPosition);
            }
        }
    }
}
