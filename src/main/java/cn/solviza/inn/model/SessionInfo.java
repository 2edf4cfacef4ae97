package cn.solviza.inn.model;

import java.io.Serializable;

/**
 * 会话(Session)基类
 */
public class SessionInfo implements Serializable {

    private long sessionId; // 会话编号
    private String token; // 安全令牌
    private String nickname; // 用户昵称
    private String avatarUrl; // 用户头像的路径
    private boolean loggedIn; // 是否已经登录


    public long getSessionId() {
        return sessionId;
    }

    public void setSessionId(long sessionId) {
        this.sessionId = sessionId;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    /**
     * @param avatarUrl the avatarUrl to set
     */
    public void setAvatarUrl(String avatarUrl) {
        this.avatarUrl = avatarUrl;
    }


    public boolean isLoggedIn() {
        return loggedIn;
    }

    public void setLoggedIn(boolean loggedIn) {
        this.loggedIn = loggedIn;
    }
}
