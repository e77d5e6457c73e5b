/*
 * Filled by ForumApi.getStatistics from get_board_stat; check each figure for null before
 * unboxing.
 */
package app.core.data.forum;

/** The forum's figures as its server counts them; a figure the server leaves out stays null. */
public class ForumStatistics {
    public Integer totalThreads;
    public Integer totalPosts;
    public Integer totalMembers;
    public Integer activeMembers;
    public Integer totalOnline;
    public Integer guestOnline;
}
