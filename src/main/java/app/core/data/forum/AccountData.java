/*
 * Holds one forum module's state, which ForumApi creates once per module and updates in place;
 * every is…Enabled check reads config, so all are false before loadConfig or after clearCache.
 */
package app.core.data.forum;

import java.util.Map;

/** A forum module's state on its server: the forum's config, the session and the signed-in user. */
public class AccountData {
    public static class User {
        public String userName;
        public String userId;
        public String avatarUrl;
    }

    public final long moduleId;
    /** The forum's config flags (get_config); null until loaded. */
    public Map<String, Object> config;
    /** The server's session token; null while signed out. */
    public String session;
    /**
     * Set by loadUser and cleared by signOut; isSignedIn rests on it, not on session.
     */
    public User user;

    public AccountData(long moduleId) {
        this.moduleId = moduleId;
    }

    public boolean isSignedIn() {
        // Between a successful signIn and loadUser the session exists but this still returns
        // false.
        return user != null;
    }

    public boolean isPeopleEnabled() {
        return isEnabled("people");
    }

    public boolean isStatisticsEnabled() {
        return isEnabled("statistics");
    }

    public boolean isSignUpEnabled() {
        return isEnabled("sign_up");
    }

    public boolean isMessagesEnabled() {
        return isEnabled("messages");
    }

    public boolean isConversationsEnabled() {
        return isEnabled("conversations");
    }

    public boolean isGuestSearchAllowed() {
        return isEnabled("guest_search");
    }

    private boolean isEnabled(String flag) {
        // Only a Boolean true counts; a missing flag or a value of any other type reads as
        // disabled.
        return config != null && Boolean.TRUE.equals(config.get(flag));
    }
}
