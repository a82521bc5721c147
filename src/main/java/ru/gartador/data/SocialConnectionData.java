package ru.gartador.data;

import android.net.Uri;

import java.io.Serializable;

import ru.gartador.social.SocialConnection;

/**
 * A social account linked to the user.
 */
public class SocialConnectionData implements Serializable {
    private static final long serialVersionUID = -709512472398531772L;

    private SocialConnection connection;
    private String login;
    private String avatarUrl;

    public SocialConnectionData() {
    }

    /**
     * Reads the account from the final page address of a connect flow: its "login" and "avatar"
     * query parameters.
     */
    public SocialConnectionData(final SocialConnection connection, final Uri uri) {
        this.connection = connection;
        this.login = uri.getQueryParameter("login");
        this.avatarUrl = uri.getQueryParameter("avatar");
    }

    public SocialConnection getConnection() {
        return connection;
    }

    public void setConnection(final SocialConnection connection) {
        this.connection = connection;
    }

    public String getLogin() {
        return login;
    }

    public void setLogin(final String login) {
        this.login = login;
    }

    public String getAvatarUrl() {
        return avatarUrl;
    }

    public void setAvatarUrl(final String avatarUrl) {
        this.avatarUrl = avatarUrl;
    }
}
