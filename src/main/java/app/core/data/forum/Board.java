/*
 * Filled by ForumApi.getBoards from each struct of the forums list.
 */
package app.core.data.forum;

/** One of a forum's boards. */
public class Board {
    public String name;
    public String description;
}
