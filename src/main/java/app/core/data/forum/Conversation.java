/*
 * Filled by ForumApi.getConversationPage from one row of the get_conversations list.
 */
package app.core.data.forum;

import java.util.Date;
import java.util.HashMap;

/** One conversation of the signed-in user, as the forum's conversation list gives it. */
public class Conversation {
    /**
     * The id getMessages takes to load this conversation's messages.
     */
    public String conversationId;
    /** The user id of the last message's author: a key of extras. */
    public String author;
    /** The participants by user id, each a struct with "username" (base64, byte[]) and "icon_url". */
    public HashMap<String, Object> extras;
    /** When the last message was sent. */
    public Date date;
    public String title;
}
