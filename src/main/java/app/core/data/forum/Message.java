/*
 * Filled by ForumApi.getMessages from either the inbox (get_box) or one conversation's list.
 */
package app.core.data.forum;

import java.util.Date;

/** A private message, or a message of a conversation (which has no title of its own). */
public class Message {
    public String from;
    public String title;
    public String body;
    public Date date;
}
