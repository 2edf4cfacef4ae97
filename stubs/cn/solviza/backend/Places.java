/*
 * Part of the replacement backend server (see ReplacementServer): songs and their files, the inns and their locations, and the web pages the app's web views load, kept in memory.
 */
package cn.solviza.backend;

import cn.solviza.backend.ReplacementServer.Failure;
import cn.solviza.backend.ReplacementServer.Request;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

public class Places {

    /** The name under which the external music catalogue answers (data.songs.apiName). */
    public static final String MUSIC_API = "baidu";

    final ReplacementServer server;
    /** The server's own songs (music.getRecommendSongs, music.searchSong's localSongs), with a file each. */
    final List<JSONObject> songs = new CopyOnWriteArrayList<JSONObject>();
    /** The external catalogue: songId -> {songid, songname, artistname, albumname}, and their audio. */
    final Map<String, JSONObject> external = new HashMap<String, JSONObject>();
    final Map<String, byte[]> externalFiles = new HashMap<String, byte[]>();
    /** The merchants whose inn profiles are listed nearby. */
    final List<Accounts.Account> inns = new CopyOnWriteArrayList<Accounts.Account>();
    private long nextSongId = 1;

    public Places(ReplacementServer server) {
        this.server = server;
        server.command("music.getRecommendSongs", r -> new JSONObject().put("base_url", server.filesUrl())
                .put("localSongs", new JSONArray(songs)));
        server.command("music.searchSong", this::searchSong);
        server.command("music.searchSongSuggest", this::suggest);
        server.command("music.getSong", this::getSong);
        server.command("ylq.getNearbyInns", this::nearbyInns);
    }

    /** Adds a song the server holds, with its audio file; answers its record. */
    public synchronized JSONObject addSong(String name, String artist, String album, byte[] audio) {
        long id = nextSongId++;
        String file = "song_" + id + ".mp3";
        String link = server.putFile(file, audio);
        try {
            JSONObject song = new JSONObject().put("id", id).put("type", "local").put("songId", "local" + id)
                    .put("songName", name).put("artistName", artist).put("albumName", album)
                    .put("songPicSmall", "").put("songPicBig", "").put("songPicRadio", "").put("songLink", file)
                    .put("showLink", link).put("format", "mp3").put("rate", "128")
                    .put("size", String.valueOf(audio.length)).put("time", "2015-06-01 12:00:00");
            songs.add(song);
            return song;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Adds a song of the external catalogue, which the server fetches (music.getSong) only when asked for it. */
    public synchronized void addExternalSong(String songId, String name, String artist, String album, byte[] audio) {
        try {
            external.put(songId, new JSONObject().put("songid", songId).put("songname", name)
                    .put("artistname", artist).put("albumname", album));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        externalFiles.put(songId, audio);
    }

    /** Makes a merchant with an inn at that place, listed by ylq.getNearbyInns; answers its account. */
    public Accounts.Account addInn(String phone, String name, String address, double latitude, double longitude) {
        Accounts.Account account = server.accounts.create(phone, "secret1", name);
        account.shopStatus = 1;
        try {
            account.inn.put("innname", name).put("innadr", address).put("lat", latitude).put("lon", longitude);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        inns.add(account);
        return account;
    }

    private static boolean matches(String text, String keyword) {
        return text != null && text.toLowerCase().contains(keyword.toLowerCase());
    }

    private JSONObject localSong(String songId) {
        for (JSONObject song : songs) {
            if (songId.equals(song.optString("songId"))) {
                return song;
            }
        }
        return null;
    }

    private synchronized JSONObject searchSong(Request r) throws Exception {
        String name = r.get("name").trim();
        if (name.isEmpty()) {
            throw new Failure(400, null, "请输入歌名");
        }
        JSONArray local = new JSONArray();
        for (JSONObject song : songs) {
            if (matches(song.optString("songName"), name) || matches(song.optString("artistName"), name)) {
                local.put(song);
            }
        }
        JSONArray found = new JSONArray();
        for (JSONObject song : external.values()) {
            boolean hit = matches(song.optString("songname"), name) || matches(song.optString("artistname"), name);
            if (hit && localSong(song.optString("songid")) == null) {
                found.put(song);
            }
        }
        return new JSONObject().put("base_url", server.filesUrl()).put("localSongs", local)
                .put("songs", new JSONObject().put("apiName", MUSIC_API).put("songs", found));
    }

    /** The song names and artists that contain the keyword, each once (data is the array itself). */
    private synchronized JSONArray suggest(Request r) {
        String keyword = r.get("keyword").trim();
        Set<String> names = new LinkedHashSet<String>();
        if (!keyword.isEmpty()) {
            for (JSONObject song : songs) {
                for (String text : new String[] {song.optString("songName"), song.optString("artistName")}) {
                    if (matches(text, keyword)) {
                        names.add(text);
                    }
                }
            }
            for (JSONObject song : external.values()) {
                for (String text : new String[] {song.optString("songname"), song.optString("artistname")}) {
                    if (matches(text, keyword)) {
                        names.add(text);
                    }
                }
            }
        }
        return new JSONArray(names);
    }

    /** Fetches an external song into the server's songs (once) and answers its full record. */
    private synchronized JSONObject getSong(Request r) throws Exception {
        if (!MUSIC_API.equals(r.get("apiName"))) {
            throw new Failure(400, null, "未知的音乐来源 " + r.get("apiName"));
        }
        String songId = r.get("songId");
        JSONObject song = localSong(songId);
        if (song == null) {
            JSONObject found = external.get(songId);
            if (found == null) {
                throw new Failure(400, null, "没有找到这首歌");
            }
            song = addSong(found.optString("songname"), found.optString("artistname"), found.optString("albumname"),
                    externalFiles.get(songId));
            song.put("type", MUSIC_API).put("songId", songId);
        }
        return new JSONObject().put("base_url", server.filesUrl()).put("song", new JSONObject().put("song", song));
    }

    /** Metres between two points (haversine). */
    static double distance(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat1))
                * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    /** The inns with a place, nearest first, at most `offset` of them (all when absent). */
    List<JSONObject> innsNear(double latitude, double longitude, int limit) {
        List<JSONObject> list = new ArrayList<JSONObject>();
        for (Accounts.Account account : inns) {
            JSONObject inn = account.inn;
            if (account.shopStatus == 1 && (inn.optDouble("lat", 0) != 0 || inn.optDouble("lon", 0) != 0)) {
                try {
                    list.add(new JSONObject().put("innadr", inn.optString("innadr")).put("lon", inn.optDouble("lon"))
                            .put("inn_id", String.valueOf(account.uid)).put("innphone", inn.optString("innphone"))
                            .put("photo_json", "[]").put("avalibleRoomCount", "0").put("maxPrice", 0)
                            .put("innname", inn.optString("innname")).put("photo", "").put("lat", inn.optDouble("lat"))
                            .put("minPrice", 0).put("distance",
                                    Math.round(distance(latitude, longitude, inn.optDouble("lat"), inn.optDouble("lon")))));
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        list.sort(Comparator.comparingLong(o -> o.optLong("distance")));
        return list.subList(0, Math.min(limit, list.size()));
    }

    private JSONObject nearbyInns(Request r) throws Exception {
        double latitude;
        double longitude;
        try {
            latitude = Double.parseDouble(r.get("latitude"));
            longitude = Double.parseDouble(r.get("longitude"));
        } catch (NumberFormatException e) {
            throw new Failure(400, null, "缺少位置");
        }
        int limit = ReplacementServer.parseInt(r.get("offset"), Integer.MAX_VALUE);
        return new JSONObject().put("inns", new JSONArray(innsNear(latitude, longitude, limit)));
    }

    /** GET index?_c=front.index&_f=ylq|near|maopao...: the HTML page, or 404 for a page that does not exist. */
    void page(HttpExchange exchange) throws IOException {
        Map<String, String> q = new HashMap<String, String>();
        String query = exchange.getRequestURI().getRawQuery();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                q.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        String html = "front.index".equals(q.get("_c")) ? pageHtml(q) : null;
        byte[] body = html == null ? new byte[0] : html.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
        exchange.sendResponseHeaders(html == null ? 404 : 200, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static String html(String title, StringBuilder items) {
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + escape(title) + "</title></head><body><h1>"
                + escape(title) + "</h1><ul>" + items + "</ul></body></html>";
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private String pageHtml(Map<String, String> q) {
        StringBuilder items = new StringBuilder();
        switch (String.valueOf(q.get("_f"))) {
            case "ylq": {
                String place = q.containsKey("city") ? q.get("city") + q.getOrDefault("district", "") : "全部";
                return html("游乐圈 · " + place, items);
            }
            case "near": {
                if (!q.containsKey("latitude") || !q.containsKey("longitude")) {
                    return html("附近 · 未知位置", items);
                }
                double latitude = Double.parseDouble(q.get("latitude"));
                double longitude = Double.parseDouble(q.get("longitude"));
                int limit = ReplacementServer.parseInt(q.getOrDefault("offset", ""), Integer.MAX_VALUE);
                for (JSONObject inn : innsNear(latitude, longitude, limit)) {
                    items.append("<li>").append(escape(inn.optString("innname"))).append(" ")
                            .append(inn.optLong("distance")).append("米</li>");
                }
                return html("附近的客栈", items);
            }
            case "maopao": {
                JSONObject post = server.circle.post(ReplacementServer.parseInt(q.getOrDefault("id", ""), 0));
                if (post == null) {
                    return null;
                }
                items.append("<li>").append(escape(post.optString("content"))).append("</li>");
                return html(post.optString("title"), items);
            }
            default:
                return null;
        }
    }
}
