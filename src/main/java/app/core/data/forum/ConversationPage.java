/*
 * Starts with an empty list so getConversationPage can add rows without a null check.
 */
package app.core.data.forum;

import java.util.ArrayList;

/** One page of the signed-in user's conversations, newest first. */
public class ConversationPage {
    public ArrayList<Conversation> conversations = new ArrayList<Conversation>();
}
