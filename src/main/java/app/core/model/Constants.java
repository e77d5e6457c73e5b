/*
 * Gathers the enums that lists, images and notifications switch on; each value is a bare label
 * with no data or behaviour.
 */
package app.core.model;

public class Constants {
    /** The size a feed image is shown at. */
    public enum ImageSize { Small }

    /** How list rows show an item's text: ClassicRich adds the snippet under the title. */
    public enum ListStyle { ClassicSimple, ClassicRich }

    /** What an item list shows. */
    public enum DisplayType { All, Module, Media, FeedGroup, FeedQuery, Search, Preview, Download }

    /** The app's screens, as notifications name them. */
    public enum ScreenType { FeedArticleView }
}
