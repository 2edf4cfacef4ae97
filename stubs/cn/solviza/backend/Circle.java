/*
 * Part of the replacement backend server (see ReplacementServer): posts ("maopao") with their photos, tags, music and place, and the square's ads, kept in memory.
 */
package cn.solviza.backend;

import cn.solviza.backend.ReplacementServer.Failure;
import cn.solviza.backend.ReplacementServer.Request;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;


public class Circle {

    final ReplacementServer server;

    /** Posts by id, oldest first: the post's own fields (photos and tags are kept apart, see below). */
    private final Map<Long, JSONObject> posts = new LinkedHashMap<Long, JSONObject>();
    /** post id -> its photo ids in their order. */
    private final Map<Long, List<Long>> postPhotos = new LinkedHashMap<Long, List<Long>>();
    /** post id -> its tag ids. */
    private final Map<Long, List<String>> postTags = new LinkedHashMap<Long, List<String>>();
    /** Photos by id: every parameter they were sent with, plus id, maopao_id, url, thumbnail_url, create_time. */
    private final Map<Long, JSONObject> photos = new LinkedHashMap<Long, JSONObject>();
    /** The tags posts are marked with: {tagId, tag}. */
    public final List<JSONObject> tags = new ArrayList<JSONObject>();
    /** The square's slide ads: {pic, url}. */
    public final List<JSONObject> ads = new ArrayList<JSONObject>();
    /** The accounts that wrote posts through a session (for the feeds' nick and avatar). */
    private final Map<Long, Accounts.Account> authors = new LinkedHashMap<Long, Accounts.Account>();
    private long nextPostId = 1;
    private long nextPhotoId = 1;
    private long nextTagId = 1;
    private int uploads;

    public Circle(ReplacementServer server) {
        this.server = server;
        server.command("ylq.getAreaSlideAds", r -> new JSONObject().put("list", new JSONArray(ads)));
        server.command("ylq.getTags", r -> tagList());
        server.command("ylq.getRecommendMaopaos", r -> feed(recommended(), r));
        server.command("ylq.getNewMaopaos", r -> feed(visible(), r));
        server.command("ylq.getNearbyMaopaos", this::nearby);
        server.command("ylqa.searchByKeyword", this::search);
        server.command("ylq.getMaopao", this::getMaopao);
        server.command("ylq.getMyMaopaos", this::myPosts);
        server.command("ylq.updateMaopao", this::updatePost);
        server.command("ylq.deleteMaopao", this::deletePost);
        server.command("ylq.addMaopaoPhoto", r -> savePhoto(r, false));
        server.command("ylq.updateMaopaoPhoto", r -> savePhoto(r, true));
        server.command("ylq.deleteMaopaoPhoto", this::deletePhoto);
    }

    /** The post's record (the JSON the app reads), or null. */
    public synchronized JSONObject post(long postId) {
        JSONObject post = posts.get(postId);
        if (post == null) {
            return null;
        }
        try {
            JSONObject full = new JSONObject(post.toString());
            JSONArray photoArray = new JSONArray();
            for (long id : postPhotos.get(postId)) {
                photoArray.put(new JSONObject(photos.get(id).toString()));
            }
            JSONArray tagArray = new JSONArray();
            for (String id : postTags.get(postId)) {
                JSONObject tag = tag(id);
                if (tag != null) {
                    tagArray.put(new JSONObject(tag.toString()));
                }
            }
            return full.put("photos", photoArray).put("tags", tagArray);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The photo's record, or null: every parameter that ylq.addMaopaoPhoto / ylq.updateMaopaoPhoto were sent (labels,
     * stickers, effect, place ...) is kept in it as sent, with its id, post id and url.
     */
    public synchronized JSONObject photo(long photoId) {
        JSONObject photo = photos.get(photoId);
        try {
            return photo == null ? null : new JSONObject(photo.toString());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Adds a post for the account (status 0 draft, 1 published); answers its id. */
    public synchronized long addPost(long uid, String title, int status) {
        long id = nextPostId++;
        Date now = new Date();
        try {
            posts.put(id, new JSONObject().put("id", id).put("uid", uid).put("title", title == null ? "" : title)
                    .put("content", "").put("address", "").put("latitude", 0).put("longitude", 0)
                    .put("music_id", 0).put("music_name", "").put("music_url", "").put("open_to_view", 1)
                    .put("allow_comments", 1).put("status", status)
                    .put("create_time", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(now))
                    .put("create_timestamp", now.getTime() / 1000).put("reply_count", 0).put("praise", 0)
                    .put("click", 0));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        postPhotos.put(id, new ArrayList<Long>());
        postTags.put(id, new ArrayList<String>());
        return id;
    }

    /** Sets the post's place. */
    public synchronized void place(long postId, double latitude, double longitude, String address) {
        try {
            posts.get(postId).put("latitude", latitude).put("longitude", longitude).put("address", address);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Adds a tag (or answers the one with that name); answers its record {tagId, tag}. */
    public synchronized JSONObject addTag(String name) {
        for (JSONObject tag : tags) {
            if (tag.optString("tag").equals(name)) {
                return tag;
            }
        }
        try {
            JSONObject tag = new JSONObject().put("tagId", String.valueOf(nextTagId++)).put("tag", name);
            tags.add(tag);
            return tag;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private JSONObject tag(String id) {
        for (JSONObject tag : tags) {
            if (tag.optString("tagId").equals(id)) {
                return tag;
            }
        }
        return null;
    }

    private synchronized JSONObject tagList() throws Exception {
        return new JSONObject().put("tags", new JSONArray(tags)).put("totalPages", 1);
    }

    /** The account's own post, or the refusal. */
    private JSONObject own(Accounts.Account account, long postId) throws Failure {
        JSONObject post = posts.get(postId);
        if (post == null || post.optLong("uid") != account.uid) {
            throw new Failure(400, null, "冒泡不存在");
        }
        return post;
    }

    private static long number(Request r, String name) {
        try {
            return Long.parseLong(r.get(name).trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static double decimal(String s) {
        return ReplacementServer.parseDouble(s, 0);
    }

    // ---- the feeds

    /** Published posts open to view, newest first. */
    private synchronized List<JSONObject> visible() {
        List<JSONObject> list = new ArrayList<JSONObject>();
        for (JSONObject post : posts.values()) {
            if (post.optInt("status") == 1 && post.optInt("open_to_view") == 1) {
                list.add(0, post);
            }
        }
        return list;
    }

    /** Visible posts with photos first, then by praise and clicks (newest first among equals). */
    private List<JSONObject> recommended() {
        List<JSONObject> list = visible();
        list.sort((a, b) -> {
            int photosA = postPhotos.get(a.optLong("id")).isEmpty() ? 0 : 1;
            int photosB = postPhotos.get(b.optLong("id")).isEmpty() ? 0 : 1;
            if (photosA != photosB) {
                return photosB - photosA;
            }
            return (b.optInt("praise") + b.optInt("click")) - (a.optInt("praise") + a.optInt("click"));
        });
        return list;
    }

    private JSONObject nearby(Request r) throws Exception {
        double lat = decimal(r.get("latitude"));
        double lng = decimal(r.get("longitude"));
        List<JSONObject> list = new ArrayList<JSONObject>();
        for (JSONObject post : visible()) {
            if (post.optDouble("latitude") != 0 || post.optDouble("longitude") != 0) {
                list.add(post);
            }
        }
        list.sort((a, b) -> Double.compare(distance(a, lat, lng), distance(b, lat, lng)));
        return feed(list, r, lat, lng);
    }

    private JSONObject search(Request r) throws Exception {
        String keyword = r.get("keyword").trim();
        List<JSONObject> list = new ArrayList<JSONObject>();
        for (JSONObject post : visible()) {
            boolean match = !keyword.isEmpty() && (post.optString("title").contains(keyword)
                    || post.optString("content").contains(keyword) || post.optString("address").contains(keyword));
            for (String id : postTags.get(post.optLong("id"))) {
                JSONObject tag = tag(id);
                match |= !keyword.isEmpty() && tag != null && tag.optString("tag").contains(keyword);
            }
            if (match) {
                list.add(post);
            }
        }
        return feed(list, r);
    }

    /** Metres between the post's place and the point (0 when either has none). */
    private static double distance(JSONObject post, double lat, double lng) {
        double plat = post.optDouble("latitude");
        double plng = post.optDouble("longitude");
        if ((plat == 0 && plng == 0) || (lat == 0 && lng == 0)) {
            return 0;
        }
        return Math.round(Places.distance(lat, lng, plat, plng));
    }

    private JSONObject feed(List<JSONObject> all, Request r) throws Exception {
        return feed(all, r, decimal(r.get("latitude")), decimal(r.get("longitude")));
    }

    /** A page of 10 feed rows: {totalPages, maopaos} with the flat fields the square's rows read. */
    private synchronized JSONObject feed(List<JSONObject> all, Request r, double lat, double lng) throws Exception {
        JSONArray items = ReplacementServer.pageItems(all, r, post -> {
            long id = post.optLong("id");
            List<Long> photoIds = postPhotos.get(id);
            Accounts.Account author = authors.get(post.optLong("uid"));
            return new JSONObject().put("id", id).put("title", post.optString("title"))
                    .put("content", post.optString("content")).put("address", post.optString("address"))
                    .put("thumbnail", photoIds.isEmpty() ? "" : photos.get(photoIds.get(0)).optString("thumbnail_url"))
                    .put("avatar", author == null ? "" : author.picMiddle)
                    .put("nick", author == null ? "" : author.nick)
                    .put("create_timestamp", post.optLong("create_timestamp"))
                    .put("distance", distance(post, lat, lng)).put("reply_count", post.optInt("reply_count"))
                    .put("praise", post.optInt("praise")).put("click", post.optInt("click"));
        });
        return new JSONObject().put("totalPages", (all.size() + 9) / 10).put("maopaos", items);
    }

    // ---- the account's posts

    private JSONObject getMaopao(Request r) throws Exception {
        Accounts.Account account = server.accounts.session(r);
        synchronized (this) {
            own(account, number(r, "id"));
            return new JSONObject().put("code", 1).put("maopao", post(number(r, "id")));
        }
    }

    private JSONObject myPosts(Request r) throws Exception {
        Accounts.Account account = server.accounts.session(r);
        int status = ReplacementServer.parseInt(r.get("status"), 0);
        synchronized (this) {
            List<Long> ids = new ArrayList<Long>();
            for (JSONObject post : posts.values()) {
                if (post.optLong("uid") == account.uid && post.optInt("status") == status) {
                    ids.add(0, post.optLong("id"));
                }
            }
            JSONArray items = ReplacementServer.pageItems(ids, r, this::post);
            return new JSONObject().put("totalPages", (ids.size() + 9) / 10).put("maopaos", items);
        }
    }

    private JSONObject updatePost(Request r) throws Exception {
        Accounts.Account account = server.accounts.session(r);
        synchronized (this) {
            long id = number(r, "id");
            JSONObject post = own(account, id);
            authors.put(account.uid, account);
            if (r.params.containsKey("photoIds")) {
                List<Long> order = postPhotos.get(id);
                List<Long> sorted = new ArrayList<Long>();
                for (String photoId : r.get("photoIds").split(",")) {
                    long pid = decimal(photoId) > 0 ? (long) decimal(photoId) : 0;
                    if (order.contains(pid) && !sorted.contains(pid)) {
                        sorted.add(pid);
                    }
                }
                for (long pid : order) {
                    if (!sorted.contains(pid)) {
                        sorted.add(pid);
                    }
                }
                order.clear();
                order.addAll(sorted);
                return Accounts.done("照片顺序已保存");
            }
            boolean located = !r.get("latitude").isEmpty() && !r.get("longitude").isEmpty();
            long musicId = number(r, "music_id");
            post.put("title", r.get("title")).put("content", r.get("content"))
                    .put("latitude", located ? decimal(r.get("latitude")) : 0)
                    .put("longitude", located ? decimal(r.get("longitude")) : 0)
                    .put("address", r.get("address"))
                    .put("music_id", musicId).put("music_name", musicId > 0 ? r.get("music_name") : "")
                    .put("music_url", musicId > 0 ? r.get("music_url") : "")
                    .put("open_to_view", "0".equals(r.get("open_to_view")) ? 0 : 1)
                    .put("allow_comments", "0".equals(r.get("allow_comments")) ? 0 : 1);
            List<String> tagIds = postTags.get(id);
            tagIds.clear();
            if (!r.get("tags").isEmpty()) {
                JSONObject sent = new JSONObject(r.get("tags"));
                for (Iterator<String> keys = sent.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    JSONObject tag = key.startsWith("N") || tag(key) == null ? addTag(sent.getString(key)) : tag(key);
                    if (!tagIds.contains(tag.getString("tagId"))) {
                        tagIds.add(tag.getString("tagId"));
                    }
                }
            }
            if ("1".equals(r.get("publish"))) {
                post.put("status", 1);
                return Accounts.done("发布成功");
            }
            return Accounts.done("保存成功");
        }
    }

    private JSONObject deletePost(Request r) throws Exception {
        Accounts.Account account = server.accounts.session(r);
        synchronized (this) {
            long id = number(r, "id");
            own(account, id);
            posts.remove(id);
            for (long photoId : postPhotos.remove(id)) {
                photos.remove(photoId);
            }
            postTags.remove(id);
            return Accounts.done("已删除");
        }
    }

    // ---- photos

    /** ylq.addMaopaoPhoto (a new photo; without maopao_id it makes a draft post) and ylq.updateMaopaoPhoto. */
    private JSONObject savePhoto(Request r, boolean update) throws Exception {
        Accounts.Account account = server.accounts.session(r);
        synchronized (this) {
            authors.put(account.uid, account);
            byte[] file = r.files.get("photo");
            String panoUrl = server.photoEditor.panoUrl(r.params.get("panoId"));
            JSONObject photo;
            if (update) {
                photo = photos.get(number(r, "id"));
                if (photo == null) {
                    throw new Failure(400, null, "照片不存在");
                }
                own(account, photo.optLong("maopao_id"));
                photo.put("address", "").put("latitude", 0).put("longitude", 0); // the place is as sent
            } else {
                if ((file == null || file.length == 0) && panoUrl == null) {
                    throw new Failure(400, null, "请选择照片");
                }
                long postId = number(r, "maopao_id");
                if (postId > 0) {
                    own(account, postId);
                } else {
                    postId = addPost(account.uid, "", 0);
                }
                photo = new JSONObject().put("id", nextPhotoId++).put("maopao_id", postId)
                        .put("title", "").put("address", "").put("latitude", 0).put("longitude", 0)
                        .put("take_time", "").put("comments", new JSONArray()).put("stickers", new JSONArray())
                        .put("effect", "").put("effect_config", "")
                        .put("create_time", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
                photos.put(photo.getLong("id"), photo);
                postPhotos.get(postId).add(photo.getLong("id"));
            }
            for (Map.Entry<String, String> param : r.params.entrySet()) {
                String name = param.getKey();
                if (name.equals("cmd") || name.equals("session_id") || name.equals("id") || name.equals("maopao_id")) {
                    continue;
                }
                String value = param.getValue();
                if (name.equals("latitude") || name.equals("longitude")) {
                    photo.put(name, decimal(value));
                } else if ((name.equals("comments") || name.equals("stickers"))) {
                    photo.put(name, value.trim().startsWith("[") ? new JSONArray(value) : new JSONArray());
                } else {
                    photo.put(name, value);
                }
            }
            if (file != null && file.length > 0) {
                String name = "maopao_photo_" + photo.getLong("id") + "_" + (++uploads) + ".jpg";
                String url = server.putFile(name, file);
                photo.put("url", url).put("thumbnail_url", url);
            } else if (panoUrl != null) {
                photo.put("url", panoUrl).put("thumbnail_url", panoUrl);
            }
            return new JSONObject().put("code", 1).put("msg", update ? "照片已保存" : "上传成功")
                    .put("photo", new JSONObject(photo.toString()));
        }
    }

    private JSONObject deletePhoto(Request r) throws Exception {
        Accounts.Account account = server.accounts.session(r);
        synchronized (this) {
            JSONObject photo = photos.get(number(r, "id"));
            if (photo == null) {
                throw new Failure(400, null, "照片不存在");
            }
            own(account, photo.optLong("maopao_id"));
            photos.remove(photo.getLong("id"));
            postPhotos.get(photo.getLong("maopao_id")).remove(Long.valueOf(photo.getLong("id")));
            return Accounts.done("照片已删除");
        }
    }
}
