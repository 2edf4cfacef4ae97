/*
 * Part of the replacement backend server (see ReplacementServer): posts ("maopao") with their photos, tags, music and place, and the square's ads, kept in memory.
 */
package cn.solviza.backend;

import org.json.JSONObject;


public class Circle {

    final ReplacementServer server;

    public Circle(ReplacementServer server) {
        this.server = server;
    }

    /** The post's record (the JSON the app reads), or null. */
    public JSONObject post(long postId) {
        throw new UnsupportedOperationException("to be written");
    }

    /**
     * The photo's record, or null: every parameter that ylq.addMaopaoPhoto / ylq.updateMaopaoPhoto were sent (labels,
     * stickers, effect, place ...) is kept in it as sent, with its id, post id and url.
     */
    public JSONObject photo(long photoId) {
        throw new UnsupportedOperationException("to be written");
    }

    /** Adds a post for the account (status 0 draft, 1 published); answers its id. */
    public long addPost(long uid, String title, int status) {
        throw new UnsupportedOperationException("to be written");
    }
}
