/*
 * Shows a forum's statistics (threads, posts, members, active members, online users and guests) as
 * a single list card, loading them off the main thread with LoadStatisticsTask. onCreate stores
 * the application context, onCreateView inflates a themed layout, and onActivityCreated finds the
 * card and empty views and starts the first load. Loads can also start from the refresh menu item
 * or from a result with request code 111. Each load shows the progress bar before work begins, and
 * onPostExecute either fills the StatisticsCard or shows the empty view before fading the bar out.
 */
package app.forum.account;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.appyet.context.ApplicationContext;
import com.computer.science.information.technology.programming.languages.technical.books.R;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.request.ImageRequestBuilder;

import it.gmariotti.cardslib.library.internal.Card;
import it.gmariotti.cardslib.library.internal.CardHeader;
import it.gmariotti.cardslib.library.prototypes.CardWithList;
import it.gmariotti.cardslib.library.prototypes.LinearListView;
import it.gmariotti.cardslib.library.view.CardViewNative;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import app.core.api.ForumApi.TaskResult;
import app.core.helper.BackgroundTask;
import app.core.helper.MenuIconTinter;
import app.core.model.ProfileRow;
import app.core.data.forum.AccountData;
import app.core.data.forum.ForumStatistics;
import app.core.util.ColorUtils;
import app.core.util.ErrorLogger;

public class ForumStatisticsFragment extends Fragment
{
    /**
     * Set in onCreate and read by onCreateView, onActivityCreated, the background task and the
     * card classes, so all of them depend on onCreate having run first.
     */
    public ApplicationContext application;
    public long moduleId;

    /**
     * The latest task started; the refresh handler checks its status so that two refreshes cannot
     * run at once.
     */
    public LoadStatisticsTask loadTask;
    /**
     * Read on the background thread to decide whether a connection must be opened before fetching.
     */
    public AccountData account;
    public CardViewNative statsCard;
    public TextView emptyView;

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        // The arguments must carry ARG_MODULE_ID; getArguments() returning null here would throw
        // before any view is set up.
        moduleId = getArguments().getLong("ARG_MODULE_ID");
        account = application.forumManager.getAccountData(moduleId);

        statsCard = (CardViewNative) getActivity().findViewById(R.id.card_statistics_stats);
        // Both views start hidden so neither the card nor the empty message shows until the first
        // load decides which one to show.
        statsCard.setVisibility(View.GONE);
        emptyView = (TextView) getActivity().findViewById(R.id.empty);
        emptyView.setVisibility(View.GONE);

        loadTask = new LoadStatisticsTask();
        loadTask.execute();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // This path starts a new task without checking whether one is still running, unlike the
        // refresh menu item.
        if (requestCode == 111)
        {
            loadTask = new LoadStatisticsTask();
            loadTask.execute();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        this.setHasOptionsMenu(true);

        // Fragment lifecycle order puts this before onCreateView and onActivityCreated, which both
        // read application.
        application = (ApplicationContext) getActivity().getApplicationContext();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.forum_statistics_option_menu, menu);
        // Tint menu icon to contrast with the action bar background
        try
        {
            MenuItem menuItem = menu.findItem(R.id.menu_refresh);
            // A white contrast colour gets a white icon. Any other value gets grey600.
            if (ColorUtils.getContrastColor(ColorUtils.parseColor(application.themeManager.getCurrentTheme().ActionBarBgColor)) == Color.WHITE)
            {
                menuItem.setIcon(R.drawable.refresh);
                MenuIconTinter.tint(application, menuItem, R.color.white);
            } else
            {
                // Both branches set the same drawable; only the tint colour differs.
                menuItem.setIcon(R.drawable.refresh);
                MenuIconTinter.tint(application, menuItem, R.color.grey600);
            }
        } catch (Exception ex)
        {
            // A theme colour that fails to parse only leaves the icon untinted; the menu itself is
            // already inflated.
            ErrorLogger.log(ex);
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // The theme picks between two layouts; both must contain the progress, card and empty
        // views that later code looks up by id.
        if (application.themeManager.isDarkTheme())
        {
            return inflater.inflate(R.layout.forum_statistics_dark, null);
        } else
        {
            return inflater.inflate(R.layout.forum_statistics_light, null);
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if (item.getItemId() == R.id.menu_refresh)
        {
            // A new load starts only when none has run yet or the last one is FINISHED; presses
            // during a running load are ignored.
            if (loadTask == null || loadTask.getStatus() == BackgroundTask.TaskStatus.FINISHED)
            {
                loadTask = new LoadStatisticsTask();
                loadTask.execute();
            }
        }

        // The item is not consumed here, so the superclass result is returned even for refresh.
        return super.onOptionsItemSelected(item);

    }

    @Override
    public void onResume()
    {
        super.onResume();
        setMenuVisibility(true);
    }

    // --------------------------------------------------------------------------------------------
    // Load Statistics Task
    // --------------------------------------------------------------------------------------------
    public class LoadStatisticsTask extends BackgroundTask<Void, Void, TaskResult<ForumStatistics>>
    {
        @Override
        public void onPreExecute()
        {
            showProgressBar();
        }

        @Override
        public TaskResult<ForumStatistics> doInBackground(Void... params)
        {
            try
            {
                // A missing session means the account is not connected yet, so it connects before
                // asking for statistics.
                if (account.session == null)
                {
                    application.forumManager.connect(moduleId);
                }

                return application.forumManager.getStatistics(moduleId);
            } catch (Exception ex)
            {
                ErrorLogger.log(ex);
                // Any exception becomes a null result, which onPostExecute treats as a failure
                // without a message and so shows the empty view but no toast.
                return null;
            }
        }

        @Override
        public void onProgressUpdate(Void... values)
        {

        }

        @Override
        public void onPostExecute(TaskResult<ForumStatistics> result)
        {
            // Check If Fragment is Still Added
            if (!isAdded())
            {
                return;
            }
            if (result != null && result.success && result.data != null)
            {
                // A DecimalFormat built this way uses the default locale's number pattern, so in
                // an English locale 1234567 shows as "1,234,567".
                DecimalFormat myFormatter = new DecimalFormat();

                List<ProfileRow> statsRows = new ArrayList<ProfileRow>();

                // Rows are added in a fixed order and any null count is skipped, so a forum that
                // reports only posts and online users yields a card with two rows.
                if (result.data.totalThreads != null)
                {
                    ProfileRow myRow = new ProfileRow();
                    myRow.label = getString(R.string.total_threads);
                    myRow.value = myFormatter.format(result.data.totalThreads);
                    statsRows.add(myRow);
                }

                if (result.data.totalPosts != null)
                {
                    ProfileRow myRow = new ProfileRow();
                    myRow.label = getString(R.string.total_posts);
                    myRow.value = myFormatter.format(result.data.totalPosts);
                    statsRows.add(myRow);
                }

                if (result.data.totalMembers != null)
                {
                    ProfileRow myRow = new ProfileRow();
                    myRow.label = getString(R.string.total_members);
                    myRow.value = myFormatter.format(result.data.totalMembers);
                    statsRows.add(myRow);
                }

                if (result.data.activeMembers != null)
                {
                    ProfileRow myRow = new ProfileRow();
                    myRow.label = getString(R.string.active_members);
                    myRow.value = myFormatter.format(result.data.activeMembers);
                    statsRows.add(myRow);
                }

                if (result.data.totalOnline != null)
                {
                    ProfileRow myRow = new ProfileRow();
                    myRow.label = getString(R.string.total_online);
                    myRow.value = myFormatter.format(result.data.totalOnline);
                    statsRows.add(myRow);
                }

                if (result.data.guestOnline != null)
                {
                    ProfileRow myRow = new ProfileRow();
                    myRow.label = getString(R.string.guest_online);
                    myRow.value = myFormatter.format(result.data.guestOnline);
                    statsRows.add(myRow);
                }

                // A successful result whose six counts are all null has no rows and is shown like
                // a failure, with the empty view.
                if (statsRows.size() > 0)
                {
                    // Populate Stats Card
                    StatisticsCard card = new StatisticsCard(application);
                    card.setItems(statsRows);
                    // setCard is used only while the view holds no card. Later loads pass the new
                    // card to replaceCard() instead.
                    if (statsCard.getCard() == null)
                    {
                        statsCard.setCard(card);
                    } else
                    {
                        statsCard.replaceCard(card);
                    }
                    statsCard.setVisibility(View.VISIBLE);
                    emptyView.setVisibility(View.GONE);
                } else
                {
                    statsCard.setVisibility(View.GONE);
                    emptyView.setVisibility(View.VISIBLE);
                }
            } else
            {
                statsCard.setVisibility(View.GONE);
                emptyView.setVisibility(View.VISIBLE);
                // A toast appears only for a non-empty server message; a null result or a blank
                // message gives the empty view alone.
                if (result != null && result.message != null && result.message.length() > 0)
                {
                    Toast.makeText(getActivity(), result.message, Toast.LENGTH_LONG).show();
                }
            }
            // Runs for success, empty data and failure alike, so the bar started in onPreExecute
            // is always faded once the fragment is still added.
            fadeOutProgressBar();
        }
    }

    /**
     * A CardWithList whose children are built from items; setItems must be called before the card
     * is shown because initChildren iterates items.
     */
    public class StatisticsCard extends CardWithList
    {
        public List<ProfileRow> items;
        public List<CardWithList.ListObject> rows;

        public StatisticsCard(Context context)
        {
            super(context);
        }

        /**
         * Left empty because the header and rows come from initCardHeader and initChildren.
         */
        @Override
        public void initCard()
        {

        }

        @Override
        public CardHeader initCardHeader()
        {

            StatisticsHeaderCard header = new StatisticsHeaderCard(getContext());
            // The title string comes from the enclosing fragment, which must still be attached
            // when the card is initialised.
            header.setTitle(ForumStatisticsFragment.this.getString(R.string.statistics));
            return header;
        }

        @Override
        public List<CardWithList.ListObject> initChildren()
        {
            // rows is rebuilt on each call, one StatisticsRow per ProfileRow, each with the same
            // icon.
            rows = new ArrayList<CardWithList.ListObject>();

            for (ProfileRow row : this.items)
            {
                StatisticsRow mCardInfo = new StatisticsRow(this);
                mCardInfo.label = row.label;
                mCardInfo.value = row.value;
                mCardInfo.iconRes = R.drawable.label_variant_outline;
                rows.add(mCardInfo);
            }
            return rows;
        }

        @Override
        public View setupChildView(int position, CardWithList.ListObject value, View convertView, ViewGroup parent)
        {
            // The convertView passed in is used directly, so this relies on it already being an
            // inflated getChildLayoutId() layout holding row_label, row_value and icon.
            View view = convertView;

            TextView mRowLabel = (TextView) view.findViewById(R.id.row_label);
            TextView mRowValue = (TextView) view.findViewById(R.id.row_value);
            ImageView ico = (ImageView) view.findViewById(R.id.icon);

            StatisticsRow cardRow = (StatisticsRow) value;

            mRowLabel.setText(cardRow.label);
            // Values longer than 20 characters are cut to their first 19 plus "...": a
            // 25-character value shows as 22 characters, while a 20-character value shows whole.
            if (cardRow.value.length() > 20)
            {
                mRowValue.setText(cardRow.value.substring(0, 19) + "...");
            } else
            {
                mRowValue.setText(cardRow.value);
            }
            ico.setImageResource(cardRow.iconRes);
            // The icon takes the value text's colour so it matches whichever themed row layout was
            // inflated.
            ico.setColorFilter(mRowValue.getCurrentTextColor());

            return view;
        }

        @Override
        public int getChildLayoutId()
        {
            // Matches the row layout to the theme, like onCreateView does for the fragment layout.
            if (application.themeManager.isDarkTheme())
            {
                return R.layout.forum_statistics_cardwithlist_item_dark;
            } else
            {
                return R.layout.forum_statistics_cardwithlist_item_light;
            }
        }
        /**
         * Storing the items before calling init() is required, since init builds the children from
         * them.
         */
        public void setItems(List<ProfileRow> items)
        {
            this.items = items;
            init();
        }

        public class StatisticsHeaderCard extends CardHeader
        {
            /**
             * An empty or null URL hides the header icon instead of loading an image.
             */
            public String imageUrl;

            public StatisticsHeaderCard(Context context)
            {
                super(context, R.layout.forum_statistics_cardwithlist_header_info);
            }

            @Override
            public void setupInnerViewElements(ViewGroup parent, View view)
            {
                if (view != null)
                {
                    SimpleDraweeView iconView = (SimpleDraweeView) view.findViewById(R.id.card_header_ico);
                    if (iconView != null)
                    {
                        if (TextUtils.isEmpty(imageUrl))
                        {
                            iconView.setVisibility(View.GONE);
                        } else
                        {
                            try
                            {
                                // Passing the old controller lets Fresco reuse it; animations do
                                // not auto-play. A bad URL is only logged and leaves the icon as
                                // it was.
                                iconView.setController(Fresco.newDraweeControllerBuilder().setImageRequest(ImageRequestBuilder.newBuilderWithSource(Uri.parse(imageUrl)).build()).setAutoPlayAnimations(false).setOldController(iconView.getController()).build());
                            } catch (Exception ex)
                            {
                                ErrorLogger.log(ex);
                            }
                        }
                    }

                    TextView titleView = (TextView) view.findViewById(R.id.card_header_title);
                    if (titleView != null)
                    {
                        titleView.setText(mTitle);
                        if (application.themeManager.isDarkTheme())
                        {
                            // Title colour follows the theme, matching the themed layouts used
                            // elsewhere.
                            titleView.setTextColor(application.getResources().getColor(R.color.theme_dark_title));
                        } else
                        {
                            titleView.setTextColor(application.getResources().getColor(R.color.theme_light_title));
                        }
                    }
                }
            }
        }

    /**
     * Holds one displayed row: the label, the formatted value and the icon resource.
     */
    public class StatisticsRow extends CardWithList.DefaultListObject
    {
        public String label;
        public String value;
        public int iconRes;

        public StatisticsRow(Card parentCard)
        {
            super(parentCard);
            // Each row gets its listener in the constructor. A click toasts the full value, which
            // is the only way to read a value shortened in setupChildView().
            setupClickListener();
        }

        /**
         * Declared final because the constructor calls it, so no subclass override can run on a
         * half-built row.
         */
        public final void setupClickListener()
        {
            setOnItemClickListener(new CardWithList.OnItemClickListener() {

                @Override
                public void onItemClick(LinearListView parent, View view, int position, CardWithList.ListObject value)
                {
                    // The cast holds because initChildren adds only StatisticsRow objects to this
                    // card.
                    StatisticsRow item = (StatisticsRow) value;
                    // The full, untruncated value is shown; the application context is used, so
                    // the toast does not need the activity.
                    Toast.makeText(application, item.value, Toast.LENGTH_LONG).show();
                }
            });
        }
    }
    }

    public final void fadeOutProgressBar()
    {
        try
        {
            // The view may already be gone when a load finishes, in which case there is no bar to
            // fade.
            if (getView() != null)
            {
                final ProgressBar pb = (ProgressBar) getView().findViewById(R.id.progress);
                Animation myFadeOutAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out_fast);
                // The fade alone only animates; the listener sets the bar to GONE when the
                // animation ends so it stops taking space and stays hidden.
                myFadeOutAnimation.setAnimationListener(new HideAnimationListener(pb));
                pb.startAnimation(myFadeOutAnimation);
            }
        } catch (Exception ex)
        {
            ErrorLogger.log(ex);
        }
    }

    public final void showProgressBar()
    {
        try
        {
            // Without a null check on getView(), a missing view throws here and is only logged, so
            // the load still goes on without a visible bar.
            ProgressBar pb = (ProgressBar) getView().findViewById(R.id.progress);
            pb.setVisibility(View.VISIBLE);
        } catch (Exception ex)
        {
            ErrorLogger.log(ex);
        }
    }

    /**
     * Hides the given progress bar when the fade-out finishes; start and repeat events need no
     * action.
     */
    public class HideAnimationListener implements Animation.AnimationListener
    {
        public ProgressBar pb;

        public HideAnimationListener(ProgressBar pb)
        {
            this.pb = pb;
        }

        @Override
        public void onAnimationEnd(Animation animation)
        {
            pb.setVisibility(View.GONE);
        }

        @Override
        public void onAnimationRepeat(Animation animation)
        {
        }

        @Override
        public void onAnimationStart(Animation animation)
        {
        }
    }
}
