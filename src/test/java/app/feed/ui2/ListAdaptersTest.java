/*
 * Robolectric tests that put each list adapter in turn into MainActivity's home_list RecyclerView.
 * They check bound rows, drawn colours, search filtering and the change events the adapters post.
 * show installs an adapter with an observer that logs removals and changes into events. holder
 * idles the main looper before each lookup, so every check sees the latest layout. Home rows are
 * built from the app database's modules and feeds. Media tests serve thumbnails from a FeedServer
 * that is stopped after the test. File tests write sized files into the cache directory.
 */
package app.feed.ui2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.appyet.activity.FeedServer;
import com.appyet.activity.Idle;
import com.appyet.activity.MainActivity;
import com.appyet.context.ApplicationContext;
import com.appyet.data.Feed;
import com.appyet.data.Module;
import com.appyet.entity.mediastore.MediaStoreItem;
import com.appyet.view.ClearableEditText;
import com.computer.science.information.technology.programming.languages.technical.books.R;
import com.facebook.drawee.view.SimpleDraweeView;

import app.core.util.DateFormatter;
import app.feed.ui.HomePresenter;
import app.feed.ui.HomePresenter.HomeItem;
import app.util.FileUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** The home, explore, media and file adapters in the home list's RecyclerView of MainActivity. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h1000dp")
public class ListAdaptersTest {
    private MainActivity activity;
    private ApplicationContext app;
    private RecyclerView list;
    /**
     * Log kept by every observer that show registers, as "removed start+count" or "changed start".
     * Entries from all adapters shown in one test pile up in order, so checks read the tail or a
     * fixed slice.
     */
    private final List<String> events = new ArrayList<String>();
    /**
     * Set only by the media test; the other tests leave it null.
     */
    private FeedServer server;

    @Before
    public void start() {
        // setup drives the activity through create, start and resume, so home_list exists and is
        // laid out.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        app = (ApplicationContext) activity.getApplication();
        list = activity.findViewById(R.id.home_list);
    }

    @After
    public void stop() {
        if (server != null) server.stop();
    }

    @Test
    public void homeListAdapterShowsSearchesAndSelects() {
        HomePresenter presenter = new HomePresenter(app, homeItems(), R.layout.home_list_item, true);
        HomeListAdapter adapter = presenter.adapter;
        show(adapter);
        // With the last constructor argument true the header row is 56 pixels tall; compare the
        // 4-pixel header built with false in viewTypesFollowTheRowType.
        assertEquals(56, holder(0).itemView.getHeight());
        assertEquals("Modules", ((HomeListAdapter.GroupViewHolder) holder(2)).titleView.getText().toString());
        HomeListAdapter.ItemViewHolder row = (HomeListAdapter.ItemViewHolder) holder(3);
        assertEquals("Programming News", row.titleView.getText().toString());
        assertEquals(app.getColor(R.color.theme_light_title), row.titleView.getCurrentTextColor());
        // An unselected row with no badge text draws its badge without the accent colour; the same
        // check after selection, or with badge text, finds it.
        assertFalse(colours((View) row.badge).contains(app.themeManager.getAccentColor()));
        // Waits until the thumbnail has loaded into the drawee hierarchy.
        Idle.until(() -> shown(row.thumbView));

        HomeItem news = adapter.getItem(3);
        news.selected = true;
        adapter.updateItem(news);
        // updateItem posts a change for the item's own position, 3.
        assertEquals("changed 3", events.get(events.size() - 1));
        HomeListAdapter.ItemViewHolder selected = (HomeListAdapter.ItemViewHolder) holder(3);
        // The rebinding replaces the holder, so the row is fetched again.
        assertEquals(app.getColor(R.color.home_item_background_selected), ((ColorDrawable) selected.rootLayout.getBackground()).getColor());
        assertTrue(colours((View) selected.badge).contains(app.themeManager.getAccentColor()));

        ClearableEditText box = ((HomeListAdapter.SearchViewHolder) holder(1)).searchEditText;
        InputMethodManager keyboard = (InputMethodManager) app.getSystemService(Context.INPUT_METHOD_SERVICE);
        keyboard.showSoftInput(box, 0);
        box.setText("forum ");
        box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // The search action hides the soft keyboard that showSoftInput raised.
        assertFalse(shadowOf(keyboard).isSoftInputVisible());
        // The query "forum " with a trailing space still matches the title "Developer Forum". The
        // header and search rows, whose titles are null, always stay.
        assertEquals(Arrays.asList(null, null, "Developer Forum"), titles(adapter.items));
        // events[0] is the "changed 3" from above. The filter first removes every row after
        // position 5 in one range, then rows 2 to 4. That leaves header, search and the old sixth
        // row.
        assertEquals(Arrays.asList("removed 6+" + (presenter.items.size() - 6), "removed 2+3"), events.subList(1, 3));
        // An ACTION_UP four pixels inside the box's right edge lands on the clear button. It
        // empties the text and restores the whole list.
        box.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, box.getWidth() - 4, box.getHeight() / 2f, 0));
        assertEquals("", box.getText().toString());
        assertEquals(presenter.items, adapter.items);
    }

    @Test
    public void exploreAdaptersShowReplaceAndRefreshRows() {
        List<HomeItem> items = homeItems();
        // The list is copied, so replaceItems below cannot change the items list that later parts
        // of the test reuse.
        ExploreHomeAdapter explore = new ExploreHomeAdapter(app, null, new ArrayList<HomeItem>(items), R.layout.home_list_item);
        show(explore);
        assertTrue(holder(0) instanceof ExploreHomeAdapter.HeaderViewHolder);
        View tag = holder(2).itemView.findViewById(R.id.group_title_tag);
        assertEquals(app.themeManager.getPrimaryColor(), ((ColorDrawable) tag.getBackground()).getColor());
        ClearableEditText box = ((ExploreHomeAdapter.SearchViewHolder) holder(1)).searchView;
        InputMethodManager keyboard = (InputMethodManager) app.getSystemService(Context.INPUT_METHOD_SERVICE);
        keyboard.showSoftInput(box, 0);
        // Searching with an empty box only hides the keyboard; row 4 is still the first of the
        // unfiltered module rows.
        box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertFalse(shadowOf(keyboard).isSoftInputVisible());
        assertEquals("Developer Podcasts", ((ExploreHomeAdapter.ItemViewHolder) holder(4)).titleView.getText().toString());
        explore.replaceItems(new ArrayList<HomeItem>(items.subList(0, 4)));
        assertEquals(4, explore.getItems().size());
        // Cutting the list to its first four rows removes every row from position 4 on in one
        // range.
        assertTrue(events.contains("removed 4+" + (items.size() - 4)));
        explore.getItem(3).selected = true;
        explore.updateItem(explore.getItem(3));
        assertEquals("changed 3", events.get(events.size() - 1));
        // After the selected item is rebound, its badge draws the accent colour, as in the home
        // adapter.
        assertTrue(colours((View) ((ExploreHomeAdapter.ItemViewHolder) holder(3)).badge).contains(app.themeManager.getAccentColor()));

        List<HomeItem> rows = new ArrayList<HomeItem>(items);
        // Drops the search row; this adapter shows no search box. Every later row therefore sits
        // one position earlier: the group at 1 and "Developer Forum" at 4.
        rows.remove(1);
        ExploreHomeAdapter2 explore2 = new ExploreHomeAdapter2(app, rows, R.layout.home_list_item);
        show(explore2);
        assertTrue(holder(0) instanceof ExploreHomeAdapter2.HeaderHolder);
        assertEquals("Modules", ((ExploreHomeAdapter2.GroupHolder) holder(1)).title.getText().toString());
        assertEquals("Developer Forum", ((ExploreHomeAdapter2.ItemHolder) holder(4)).title.getText().toString());
        // Keeps only the group and the first module row, which are now positions 0 and 1.
        explore2.replaceItems(new ArrayList<HomeItem>(items.subList(2, 4)));
        assertEquals(titles(items.subList(2, 4)), titles(explore2.getItems()));
        explore2.refreshItem(explore2.getItem(1));
        assertEquals("changed 1", events.get(events.size() - 1));
    }

    @Test
    public void aModuleRowShowsItsCountAndSubtitleAndDropsAnImageItNoLongerHas() {
        // counted gives the first module row badge text and a subtitle before the adapter binds
        // it.
        HomeListAdapter home = new HomePresenter(app, counted(homeItems()), R.layout.home_list_item, true).adapter;
        show(home);
        HomeListAdapter.ItemViewHolder row = (HomeListAdapter.ItemViewHolder) holder(3);
        assertEquals(View.VISIBLE, row.subtitleView.getVisibility());
        // Badge text alone brings the accent colour, with no selection.
        assertTrue(colours((View) row.badge).contains(app.themeManager.getAccentColor()));
        dropImages(home.getItem(3), 3, () -> home.updateItem(home.getItem(3)));

        ExploreHomeAdapter explore = new ExploreHomeAdapter(app, null, counted(homeItems()), R.layout.home_list_item);
        show(explore);
        assertTrue(colours((View) ((ExploreHomeAdapter.ItemViewHolder) holder(3)).badge).contains(app.themeManager.getAccentColor()));
        dropImages(explore.getItem(3), 3, () -> explore.updateItem(explore.getItem(3)));

        List<HomeItem> rows = homeItems();
        rows.remove(1);
        ExploreHomeAdapter2 explore2 = new ExploreHomeAdapter2(app, rows, R.layout.home_list_item);
        show(explore2);
        // With the search row gone, the first module row is at position 2 here.
        dropImages(explore2.getItem(2), 2, () -> explore2.refreshItem(explore2.getItem(2)));
    }

    /** The first module row with an unread count and a subtitle. */
    private static List<HomeItem> counted(List<HomeItem> items) {
        // Position 3 is the first module row after header, search and group.
        items.get(3).badgeText = "6";
        items.get(3).subtitle = "Java and Android";
        return items;
    }

    /** Waits for the row's image, then takes its item's images away and rebinds it: the row hides its image. */
    private void dropImages(HomeItem item, int position, Runnable rebind) {
        // Waiting for the image first makes the GONE check below prove that rebinding hid an image
        // that was shown.
        Idle.until(() -> shown(holder(position).itemView.findViewById(R.id.home_item_thumb)));
        item.thumbnailUrls = null;
        rebind.run();
        assertEquals(View.GONE, holder(position).itemView.findViewById(R.id.home_item_thumb).getVisibility());
    }

    @Test
    public void mediaAdaptersShowRowsAndFallBackToThumbnailUrls() throws Exception {
        server = new FeedServer(app);
        // Serves an image only under /thumbnails/ for each of the three audio rows. The audio
        // items point at an art/ URL that the server does not have.
        for (String tag : new String[]{"1", "2", "3"}) server.files.put("/thumbnails/Talk" + tag, asset("icons/podcast.png"));
        List<String> requests = server.requests;
        String base = server.url;

        // Each adapter gets its own tag, so its files and requests do not mix with the others.
        showMedia(new MediaListAdapter(app, media("1", base), R.layout.media_list_item), "1", requests);
        assertEquals("Intro", text(1, R.id.media_file_name));
        // The video's duration of 75 is shown as 1 minute 15.
        assertEquals("1:15", text(1, R.id.media_folder_duration));

        showMedia(new MediaStoreListAdapter(app, media("2", base), R.layout.media_list_item), "2", requests);
        // This adapter hides the file name and puts the duration into media_info_text.
        assertEquals(View.GONE, holder(1).itemView.findViewById(R.id.media_file_name).getVisibility());
        assertEquals("1:15", text(1, R.id.media_info_text));
        assertEquals(View.VISIBLE, holder(1).itemView.findViewById(R.id.media_info).getVisibility());
        // The audio row never had a duration set, so its info block is hidden.
        assertEquals(View.GONE, holder(2).itemView.findViewById(R.id.media_info).getVisibility());

        showMedia(new MediaFolderListAdapter(app, media("3", base), R.layout.media_list_item), "3", requests);
        assertEquals("Intro", text(1, R.id.media_file_name));
        // The folder adapter shows the item's count of 12.
        assertEquals("12", text(1, R.id.media_folder_count));
        SimpleDraweeView image = holder(1).itemView.findViewById(R.id.media_file_image);
        // The folder adapter rounds its image corners with a radius of 10.
        assertEquals(10f, image.getHierarchy().getRoundingParams().getCornersRadii()[0], 0f);
    }

    @Test
    public void fileListAdapterShowsFilesAndReportsMenuPositions() throws Exception {
        File dir = new File(app.getCacheDir(), "files");
        dir.mkdirs();
        // song.mp3 is 2048 bytes and data.xyz is 500 bytes of zeros. photo.png gets real PNG bytes
        // below, so its icon can decode and show the picture.
        List<File> files = new ArrayList<File>(Arrays.asList(sized(dir, "song.mp3", 2048), sized(dir, "data.xyz", 500),
                new File(dir, "photo.png")));
        try (OutputStream out = new FileOutputStream(files.get(2))) {
            out.write(asset("icons/java.png"));
        }
        FileListAdapter adapter = new FileListAdapter(app, files, R.layout.file_list_item);
        List<Integer> clicked = new ArrayList<Integer>();
        // Records the position that each context-button click reports.
        adapter.setOnItemClickListener((position, view) -> clicked.add(position));
        show(adapter);
        FileListAdapter.FileViewHolder song = (FileListAdapter.FileViewHolder) holder(0);
        assertEquals("song.mp3", song.titleView.getText().toString());
        // 2048 bytes is exactly 2 KB, so no decimal is shown.
        assertEquals("2 KB", song.sizeView.getText().toString());
        assertEquals(DateFormatter.formatDate(app, new Date(files.get(0).lastModified()), null), song.modifiedView.getText().toString());
        assertTrue(colours(song.iconView).contains(0xFFFB8C00));
        // The file with an unknown extension gets a tinted icon; the song's icon has no tint.
        assertNotNull(((FileListAdapter.FileViewHolder) holder(1)).iconView.getColorFilter());
        assertNull(song.iconView.getColorFilter());
        SimpleDraweeView photo = ((FileListAdapter.FileViewHolder) holder(2)).iconView;
        Idle.until(() -> shown(photo));
        // a holder that showed the plain file, bound again for the song, drops the plain file's tint
        FileListAdapter.FileViewHolder recycled = (FileListAdapter.FileViewHolder) adapter.createViewHolder(list, 0);
        adapter.bindViewHolder(recycled, 1);
        adapter.bindViewHolder(recycled, 0);
        assertNull(recycled.iconView.getColorFilter());

        holder(2).itemView.findViewById(R.id.context).performClick();
        adapter.removeItem(files.get(0));
        // Removing the first file posts its removal and then a change starting at 0.
        assertEquals(Arrays.asList("removed 0+1", "changed 0"), events.subList(events.size() - 2, events.size()));
        holder(1).itemView.findViewById(R.id.context).performClick();
        // After the removal the photo row sits at 1, and its click reports its new position, not
        // the 2 it reported before.
        assertEquals(Arrays.asList(2, 1), clicked);
    }

    @Test
    public void viewTypesFollowTheRowType() {
        List<HomeItem> rows = new ArrayList<HomeItem>();
        // One row of each header, group and search type, plus a plain "Feed" row and a row with a
        // null type.
        for (String type : new String[]{"_HEADER", "_GROUP", "_SEARCH", "Feed", null}) {
            rows.add(homeItem(type, null));
        }
        HomeListAdapter home = new HomePresenter(app, rows, R.layout.home_list_item, false).adapter;
        ExploreHomeAdapter explore = new ExploreHomeAdapter(app, null, rows, R.layout.home_list_item);
        ExploreHomeAdapter2 explore2 = new ExploreHomeAdapter2(app, rows, R.layout.home_list_item);
        // Header 0, item 1, group 2, search 3. Plain and null types both fall back to 1.
        // ExploreHomeAdapter2 has no search type, so "_SEARCH" also gives 1.
        int[] homeTypes = {0, 2, 3, 1, 1};
        int[] explore2Types = {0, 2, 1, 1, 1};
        for (int i = 0; i < rows.size(); i++) {
            assertEquals(homeTypes[i], home.getItemViewType(i));
            assertEquals(homeTypes[i], explore.getItemViewType(i));
            assertEquals(explore2Types[i], explore2.getItemViewType(i));
        }
        // without a tab bar the header is the thin one
        assertEquals(4, home.createViewHolder(list, 0).itemView.getLayoutParams().height);

        // In the media store adapter, itemType 0 gets a header holder and itemType 2 gets an item
        // holder.
        List<MediaStoreItem> media = Arrays.asList(mediaItem(0, "Videos", null), mediaItem(2, "Clip", "/none.png"));
        MediaStoreListAdapter store = new MediaStoreListAdapter(app, media, R.layout.media_list_item);
        assertTrue(store.createViewHolder(list, store.getItemViewType(0)) instanceof MediaStoreListAdapter.LocalHeaderHolder);
        assertTrue(store.createViewHolder(list, store.getItemViewType(1)) instanceof MediaStoreListAdapter.LocalItemHolder);
    }

    @Test
    public void searchKeepsRowsWhoseTitleHoldsTheQuery() {
        List<HomeItem> items = homeItems();
        // A row with a null title, which no non-empty query keeps.
        items.add(homeItem("Feed", null));
        HomePresenter presenter = new HomePresenter(app, items, R.layout.home_list_item, true);
        List<HomeItem> shown = presenter.adapter.items;
        // Matching ignores case. The group "Modules" and the null-title row go. The header and
        // search rows stay.
        presenter.search("DEVELOPER");
        assertEquals(Arrays.asList(null, null, "Developer Podcasts", "Developer Forum", "Developer Tweets"), titles(shown));
        presenter.search("");
        // An empty query or a null query restores every row, in the original order.
        assertEquals(items, shown);
        presenter.search("nothing like it");
        // When nothing matches, only the header and search rows remain.
        assertEquals(2, shown.size());
        presenter.search(null);
        assertEquals(items, shown);
    }

    @Test
    public void sizeTextRoundsToOneDecimal() throws Exception {
        File dir = new File(app.getCacheDir(), "sizes");
        dir.mkdirs();
        // Exactly 1024 bytes stays in bytes and exactly 1048576 stays in KB, so each unit begins
        // only above its threshold. 1536 / 1024 = 1.5 KB, and 1572864 / 1048576 = 1.5 MB. 1100000
        // / 1048576 ≈ 1.05 rounds to 1.0, and the zero decimal is dropped, giving "1 MB".
        long[] sizes = {1024, 1536, 1048576, 1572864, 1100000};
        String[] texts = {"1024 bytes", "1.5 KB", "1024 KB", "1.5 MB", "1 MB"};
        List<File> files = new ArrayList<File>();
        for (long size : sizes) {
            files.add(sized(dir, size + ".bin", size));
        }
        FileListAdapter adapter = new FileListAdapter(app, files, R.layout.file_list_item);
        for (int i = 0; i < sizes.length; i++) {
            // Each size is bound into a fresh holder, outside the RecyclerView, so no layout is
            // needed.
            FileListAdapter.FileViewHolder holder = (FileListAdapter.FileViewHolder) adapter.createViewHolder(list, 0);
            adapter.bindViewHolder(holder, i);
            assertEquals(texts[i], holder.sizeView.getText().toString());
        }
    }

    /** Header, search, a group and the data file's modules with their feeds' icons. */
    private List<HomeItem> homeItems() {
        List<HomeItem> items = new ArrayList<HomeItem>(Arrays.asList(homeItem("_HEADER", null), homeItem("_SEARCH", null),
                homeItem("_GROUP", "Modules")));
        for (Module module : app.database.getModules()) {
            HomeItem item = homeItem(module.getType(), module.getName());
            // Each module's thumbnails are the favicons of the feeds whose module id matches.
            item.thumbnailUrls = new ArrayList<String>();
            for (Feed feed : app.database.getFeeds()) {
                if (feed.getModuleId() == module.getModuleId()) item.thumbnailUrls.add(feed.getFavIcon());
            }
            items.add(item);
        }
        return items;
    }

    private static HomeItem homeItem(String type, String title) {
        HomeItem item = new HomeItem();
        item.type = type;
        item.title = title;
        return item;
    }

    /** A header, a local video file and an audio file with no local image. */
    private List<MediaStoreItem> media(String tag, String base) throws Exception {
        // Writes a real PNG under a per-tag name, so the video row has a local image that can
        // load.
        File png = new File(app.getCacheDir(), "clip" + tag + ".png");
        try (OutputStream out = new FileOutputStream(png)) {
            out.write(asset("icons/android.png"));
        }
        MediaStoreItem video = mediaItem(1, "Intro", png.getPath());
        video.mediaType = "Local.Video";
        // Duration and count are read by different adapters: the list and store adapters show the
        // duration, the folder adapter shows the count.
        video.duration = 75;
        video.count = 12;
        MediaStoreItem audio = mediaItem(1, "Talk" + tag, "/missing/talk.mp3");
        audio.mediaType = "Local.Audio";
        // The server URL is used with "art/" appended directly, so the request path comes out as
        // "/art/Talk" plus the tag.
        audio.thumbnailUrl = base + "art/Talk" + tag;
        return Arrays.asList(mediaItem(0, "Videos", null), video, audio);
    }

    private static MediaStoreItem mediaItem(int type, String name, String path) {
        MediaStoreItem item = new MediaStoreItem();
        item.itemType = type;
        item.name = name;
        item.path = path;
        return item;
    }

    /** Shows the media rows; the local file loads and is marked cached, the audio row tries its URL, then its name's. */
    private void showMedia(RecyclerView.Adapter<?> adapter, String tag, List<String> requests) {
        // Clears earlier requests, so the order check below sees only this adapter's.
        requests.clear();
        show(adapter);
        assertEquals("Videos", text(0, R.id.group_ba_title));
        Uri local = Uri.fromFile(new File(app.getCacheDir(), "clip" + tag + ".png"));
        // Waits for the audio row's fallback request, for the local image to be marked cached, and
        // for both row images to be shown.
        Idle.until(() -> requests.contains("/thumbnails/Talk" + tag) && FileUtils.isImageCached(local)
                && shown(holder(1).itemView.findViewById(R.id.media_file_image)) && shown(holder(2).itemView.findViewById(R.id.media_file_image)));
        // The audio row asks for its own URL first and only then for the thumbnail under its name.
        assertEquals(Arrays.asList("/art/Talk" + tag, "/thumbnails/Talk" + tag), requests);
    }

    private static boolean shown(SimpleDraweeView image) {
        // True once the drawee hierarchy holds a final image rather than a placeholder.
        return image.getHierarchy().hasImage();
    }

    private static File sized(File dir, String name, long size) throws Exception {
        File file = new File(dir, name);
        try (RandomAccessFile out = new RandomAccessFile(file, "rw")) {
            // setLength makes a file of exactly that many bytes without writing any content.
            out.setLength(size);
        }
        return file;
    }

    private byte[] asset(String name) throws java.io.IOException {
        try (InputStream in = app.getAssets().open(name)) {
            return in.readAllBytes();
        }
    }

    /** Puts the adapter into the home list, noting its change events, and lays the rows out. */
    private void show(RecyclerView.Adapter<?> adapter) {
        // Registered before setAdapter so that changes made by the binding itself are also logged.
        adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeRemoved(int start, int count) {
                events.add("removed " + start + "+" + count);
            }

            @Override
            public void onItemRangeChanged(int start, int count, Object payload) {
                events.add("changed " + start);
            }
        });
        list.setAdapter(adapter);
        // Runs the layout and posted work, so rows exist when the test looks them up.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private RecyclerView.ViewHolder holder(int position) {
        shadowOf(Looper.getMainLooper()).idle();
        // Null when the position is not laid out; the tall screen size set in the Config lets
        // every test row fit.
        return list.findViewHolderForAdapterPosition(position);
    }

    private String text(int position, int id) {
        return ((TextView) holder(position).itemView.findViewById(id)).getText().toString();
    }

    private static List<String> titles(List<HomeItem> items) {
        List<String> titles = new ArrayList<String>();
        for (HomeItem item : items) titles.add(item.title);
        return titles;
    }

    /** The colours the view draws. */
    private static Set<Integer> colours(View view) {
        // Draws the view at its laid-out size, which must not be zero. NATIVE graphics mode makes
        // the drawn pixels real, so the colour set reflects what is actually drawn.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        Set<Integer> colours = new HashSet<Integer>();
        for (int pixel : pixels) colours.add(pixel);
        return colours;
    }
}
