/*
 * Robolectric tests that drive the home and collection fragments of MainActivity, the word-card
 * and word-detail screens, sentence audio URLs and the audio player helper. Data is seeded through
 * the LEARN and WORDS module singletons and the user login before each screen is built, then
 * polled until its views show the expected state. The helpers build activities, find fragments by
 * class, read view text, and fire pull-to-refresh through reflection. `until` advances the main
 * looper on every poll so posted work and delays make progress. Tests that register this instance
 * on EventBus unregister it before they end, so its counters and failure list only see their own
 * events.
 */
package com.velnozo.dolphindict.controller;

import static com.velnozo.dolphindict.R.id.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.*;
import android.widget.*;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.data.Entry;
import com.velnozo.dolphindict.AppTestBase;
import com.velnozo.dolphindict.R;
import com.velnozo.dolphindict.business.module.*;
import com.velnozo.dolphindict.business.objs.common.TrainTodayInfo;
import com.velnozo.dolphindict.business.objs.net.NetLearnWord;
import com.velnozo.dolphindict.controller.dict.*;
import com.velnozo.dolphindict.controller.learn.*;
import com.velnozo.dolphindict.event.CollectionEvent;
import com.velnozo.dolphindict.event.LoginEvent;
import com.velnozo.dolphindict.helper.ExoPlayerHelper;
import com.velnozo.dolphindict.utils.*;
import io.paperdb.*;
import io.reactivex.plugins.RxJavaPlugins;
import java.lang.reflect.*;
import java.util.*;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import org.greenrobot.eventbus.*;
import org.junit.*;
import org.robolectric.Robolectric;
import org.robolectric.shadows.*;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

/** Home, collection, word cards, word detail and audio against the API stand-in. */
public class HomeWordsTest extends AppTestBase {
    /**
     * Milliseconds in a day, used to back-date stored first-use times and to place chart records
     * one day apart.
     */
    static final long DAY = 86400000L;
    static final LearnModule LEARN = LearnModule.INSTANCE;
    static final DictModuleWordsImpl WORDS = DictModuleWordsImpl.INSTANCE;
    /**
     * `events` counts CollectionEvents received while this instance is registered; `failures`
     * collects subscriber exceptions and, in one test, RxJava errors too.
     */
    int events;
    List<Throwable> failures = new ArrayList<>();

    @Subscribe
    public void on(CollectionEvent e) {
        events++;
    }

    /**
     * EventBus posts SubscriberExceptionEvent when a subscriber throws, so registering this
     * instance turns those throws into entries that an assertion can check.
     */
    @Subscribe
    public void on(SubscriberExceptionEvent e) {
        failures.add(e.throwable);
    }

    static void login() throws InterruptedException {
        await(UserModule.Companion.login("dev-1", "secret", "device"));
    }

    /**
     * Fetches one word of plan 1 and submits it with its own record id, adding one learned word to
     * today's totals.
     */
    static void learn() throws InterruptedException {
        NetLearnWord w = await(LEARN.getLearnWord(1, null));
        await(LEARN.submitLearn(w.getWord(), 1, w.getRecordId(), 1, w.getWord(), 0));
    }

    /**
     * Returns the first fragment of that class, or null; `page` dereferences the result, so a
     * missing fragment fails there with a NullPointerException.
     */
    static <F extends android.support.v4.app.Fragment> F fragment(MainActivity a, Class<F> type) {
        for (android.support.v4.app.Fragment f : a.getSupportFragmentManager().getFragments()) if (type.isInstance(f)) return type.cast(f);
        return null;
    }

    static View page(MainActivity a, Class<? extends android.support.v4.app.Fragment> type) {
        return fragment(a, type).getView();
    }

    /** Lets the layout's "more on scroll" request, if any, end before the list changes. */
    static void settle(MyCollectionFragment collection) throws InterruptedException {
        // The fixed one-second idle lets a scroll-triggered load start before `getLoading` is
        // polled; polling alone could see false before that load begins.
        idle(1000);
        until(() -> !collection.getLoading());
    }

    static MainActivity main() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    static String started(Activity a) {
        return shadowOf(a).getNextStartedActivity().getComponent().getClassName();
    }

    /** waitFor, advancing the clock. */
    static void until(BooleanSupplier c) throws InterruptedException {
        // Each poll advances the main looper by 5 ms before checking; `idle` always returns true
        // only so it can sit at the front of the && chain.
        waitFor(() -> idle(5) && c.getAsBoolean());
    }

    static boolean idle(long ms) {
        ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
        return true;
    }

    /**
     * Accepts an Activity or a View and returns null when the id is absent, which lets tests
     * assert a view is gone; a view that is not a TextView throws ClassCastException.
     */
    static String text(Object v, int id) {
        View t = v instanceof Activity ? ((Activity) v).findViewById(id) : ((View) v).findViewById(id);
        return t == null ? null : ((TextView) t).getText().toString();
    }

    static int shown(View root, int id) {
        return root.findViewById(id).getVisibility();
    }

    static int count(RecyclerView r) {
        return r.getAdapter().getItemCount();
    }

    /**
     * Reads SwipeRefreshLayout's private listener and calls it directly, starting the same reload
     * a swipe would without simulating touch.
     */
    static void refresh(View root) throws Exception {
        Field f = SwipeRefreshLayout.class.getDeclaredField("mListener");
        f.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) f.get(root.findViewById(swipe_refresh))).onRefresh();
    }

    @Test
    public void homeShowsTodayPlansChartWords() throws Exception {
        login();
        await(LEARN.joinPlan(1));
        // The short sleeps keep the two joins and the two saves on distinct timestamps, so the
        // orders the assertions rely on cannot tie.
        Thread.sleep(5);
        await(LEARN.joinPlan(2));
        learn();
        WORDS.saveWord("apple");
        Thread.sleep(2);
        WORDS.saveWord("borrow");
        MainActivity a = main();
        View v = page(a, MainFragment.class);
        // After one `learn()` the count is 1, the accuracy 100, and the icon is the very-satisfied
        // drawable.
        until(() -> text(v, text_train_word_num).equals("1"));
        assertEquals("100", text(v, text_train_right_rate));
        assertEquals(R.drawable.ic_sentiment_very_satisfied_black_24dp,
                shadowOf(((ImageView) v.findViewById(image_train_right_rate)).getDrawable()).getCreatedFromResId());
        ArrayList<View> tips = new ArrayList<>();
        until(() -> {
            a.getWindow().getDecorView().findViewsWithText(tips, "今日目标100个词", View.FIND_VIEWS_WITH_TEXT);
            return tips.size() == 1;
        });

        RecyclerView plans = v.findViewById(recycler_joined_train);
        // Three children: the two joined plans plus a trailing item, which the click below opens
        // as PlanListActivity.
        until(() -> plans.getChildCount() == 3);
        assertEquals("进阶词汇", text(plans.getChildAt(0), text_train_name));
        RecyclerView.LayoutManager lm = plans.getLayoutManager();
        int[] o = new int[6];
        // Collects left then right decoration widths for each of the three children; the expected
        // 8,4 / 4,4 / 4,8 gives the outer edges twice the spacing of inner gaps.
        for (int i = 0; i < 6; i++) o[i] = i % 2 == 0 ? lm.getLeftDecorationWidth(plans.getChildAt(i / 2)) : lm.getRightDecorationWidth(plans.getChildAt(i / 2));
        assertArrayEquals(new int[]{8, 4, 4, 4, 4, 8}, o);
        plans.getChildAt(2).performClick();
        assertEquals(PlanListActivity.class.getName(), started(a));

        LineChart chart = v.findViewById(learn_chart);
        until(() -> chart.getData() != null);
        List<Entry> all = chart.getData().getDataSets().get(0).getValues();
        // Two chart points, the second with Y = 1 after the one learned word.
        assertEquals(2, all.size());
        assertEquals(1f, all.get(1).getY(), 0);

        until(() -> text(v, scale_text_view).equals("apple"));
        // The extra 200 ms lets the pronunciation row fill in; it ends with two entries, the first
        // flagged with the UK drawable.
        idle(200);
        assertEquals(2, ((ViewGroup) v.findViewById(layout_pronunciations)).getChildCount());
        assertEquals(R.drawable.flag_uk, flag(((ViewGroup) v.findViewById(layout_pronunciations)).getChildAt(0)));
        assertEquals("苹果", text(v, text_short_explain));
        // A second learned word plus a refresh raises the count to 2 and moves the review card on
        // to borrow.
        learn();
        refresh(v);
        until(() -> text(v, text_train_word_num).equals("2") && text(v, scale_text_view).equals("borrow"));

        // A new home repeats the last word, then wraps.
        View v2 = page(main(), MainFragment.class);
        until(() -> text(v2, scale_text_view).equals("borrow"));
        v2.findViewById(text_learn_review_next).performClick();
        // The first press only shows the last-word toast; the card stays on borrow until the
        // second press.
        until(() -> "已经是最后一个了".equals(ShadowToast.getTextOfLatestToast()));
        v2.findViewById(text_learn_review_next).performClick();
        until(() -> text(v2, scale_text_view).equals("apple"));
    }

    /**
     * A refresh, a word's rebind and a login's reloads that outlast the home's view leave it alone.
     * Logged out, the replies that come later change nothing that a later test reads.
     */
    @Test
    public void homeLeavesItsViewAloneOnceItIsGone() throws Exception {
        WORDS.saveWord("apple");
        MainActivity a = main();
        MainFragment home = fragment(a, MainFragment.class);
        View v = home.getView();
        until(() -> text(v, scale_text_view).equals("apple"));
        refresh(v);
        // The refresh started above may still be pending when this commit destroys the fragment's
        // view.
        a.getSupportFragmentManager().beginTransaction().detach(home).commitNow();
        // With apple deleted, any later rebind of the word card finds a different saved state than
        // it showed.
        WORDS.markWordDeleted("apple");
        EventBus.getDefault().register(this);
        // Undeliverable RxJava errors also land in `failures`; the handler is reset and this
        // instance unregistered before asserting, so neither leaks into later tests.
        RxJavaPlugins.setErrorHandler(failures::add);
        EventBus.getDefault().post(new LoginEvent());
        // 1500 ms gives the pending refresh and the reloads triggered by LoginEvent time to finish
        // against the detached fragment.
        idle(1500);
        RxJavaPlugins.reset();
        EventBus.getDefault().unregister(this);
        assertEquals(Collections.emptyList(), failures);
    }

    @Test
    public void plansShowErrorThenEmptyState() throws Exception {
        View v = page(main(), MainFragment.class);
        // Logged out, the plans section shows its error layout and the history chart its no-data
        // layout.
        until(() -> shown(v, layout_joined_error) == View.VISIBLE);
        assertEquals(View.VISIBLE, shown(v, layout_learn_history_2_no_data));
        login();
        MainActivity a = main();
        View v2 = page(a, MainFragment.class);
        // After login a fresh activity finishes loading plans with the empty layout and no items,
        // and tapping that layout opens the plan list.
        until(() -> shown(v2, progress_joined_loading) == View.GONE);
        assertEquals(View.VISIBLE, shown(v2, layout_joined_empty));
        assertEquals(0, count(v2.findViewById(recycler_joined_train)));
        v2.findViewById(layout_joined_empty).performClick();
        assertEquals(PlanListActivity.class.getName(), started(a));
    }

    /** Only reminder shown (0: none) is open; closes all. */
    static void expect(Activity a, int shown) {
        // Concatenates the messages of dialogs still showing and dismisses every shown dialog, so
        // the next call starts with none open; each known reminder must then appear exactly when
        // it is the expected one, so 0 asserts that none appeared.
        String s = "";
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.isShowing()) s += ((TextView) d.findViewById(android.R.id.message)).getText();
            d.dismiss();
        }
        for (int m : new int[]{R.string.fast_login_bind_email_tips, R.string.market_tips, R.string.ask_feedback_tips}) {
            assertEquals(m == shown, s.contains(a.getString(m)));
        }
    }

    @Test
    public void remindersFollowSchedulesOneAtATime() throws Exception {
        login();
        Book b = Paper.book("paper_book_default");
        // First use is back-dated five days for the user and sixteen for the device; the first
        // launch then shows the bind-email reminder, leaves its count at 2 and the market count
        // unset.
        b.write("firstUserTime", System.currentTimeMillis() - 5 * DAY);
        Paper.book("Device").write("first_use_time", System.currentTimeMillis() - 16 * DAY);
        expect(main(), R.string.fast_login_bind_email_tips);
        assertEquals(2, (int) b.read("bindEmailNotifyTimes"));
        assertNull(b.read("bindMarketNotifyTimes"));
        // Each later launch shows the next reminder in turn; once feedback is recorded nothing
        // shows, and moving first use to 17 days brings bind-email back with its count at 3.
        expect(main(), R.string.market_tips);
        expect(main(), R.string.ask_feedback_tips);
        b.write("userHaveFeedback", true);
        expect(main(), 0);
        b.write("firstUserTime", System.currentTimeMillis() - 17 * DAY);
        expect(main(), R.string.fast_login_bind_email_tips);
        assertEquals(3, (int) b.read("bindEmailNotifyTimes"));
    }

    @Test
    public void chartWindowCoversEveryRecord() throws Exception {
        // `recentTrainInfos` is private, so it is reached by reflection and run on a bare
        // MainFragment.
        Method m = MainFragment.class.getDeclaredMethod("recentTrainInfos", List.class);
        m.setAccessible(true);
        long today = DateUtils.INSTANCE.getToday();
        for (int n : new int[]{1, 12, 40}) {
            List<TrainTodayInfo> data = new ArrayList<>();
            // One record per day for the n days before today, each placed at midday and
            // contributing 3 to learned new plus old words.
            for (int i = n; i > 0; i--) data.add(new TrainTodayInfo(today - i * DAY + DAY / 2, 1, 2, 0, 0));
            List<TrainTodayInfo> window = (List<TrainTodayInfo>) m.invoke(new MainFragment(), data);
            // For n = 40 the window has 31 entries yet still sums to 120, so records older than
            // the window are folded in rather than dropped.
            assertEquals(Math.min(n, 30) + 1, window.size());
            int total = 0;
            for (TrainTodayInfo t : window) total += t.getLearnedNewWord() + t.getLearnedOldWord();
            assertEquals(3 * n, total);
        }
    }

    @Test
    public void collectionPagesRefreshesAndHides() throws Exception {
        MainActivity a = main();
        MyCollectionFragment collection = fragment(a, MyCollectionFragment.class);
        View c = collection.getView();
        // An empty collection shows its no-data title; `settle` then waits out any load before
        // words are added.
        until(() -> c.getContext().getString(R.string.load_error_no_data_main_collection).equals(text(c, text_no_data_title)));
        settle(collection);
        WORDS.saveWord("w00");
        WORDS.saveWord("w01");
        // Posting CollectionEvent reloads the list, which then holds the two saved words and no
        // no-data title.
        EventBus.getDefault().post(new CollectionEvent());
        RecyclerView r = c.findViewById(recycler);
        until(() -> count(r) == 2);
        settle(collection);
        assertEquals(2, count(r));
        assertNull(text(c, text_no_data_title));

        // Saves w54 down to w02, 53 words, for 55 in all; the refresh shows a first page of 50
        // headed by w00, and scrolling to position 49 loads the remaining 5.
        for (int i = 54; i > 1; i--) WORDS.saveWord(String.format("w%02d", i));
        refresh(c);
        until(() -> count(r) == 50);
        assertEquals("w00", text(r.getChildAt(0), text_word));
        r.scrollToPosition(49);
        until(() -> count(r) == 55);
        View fab = c.findViewById(float_btn);
        // Scrolling down hides the floating button once 400 ms have passed; scrolling back shows
        // it at once.
        r.scrollBy(0, 50);
        idle(400);
        assertEquals(View.GONE, fab.getVisibility());
        r.scrollBy(0, -50);
        assertEquals(View.VISIBLE, fab.getVisibility());
        fab.performClick();
        assertEquals(WordCardActivity.class.getName(), started(a));
        // After w00 is deleted the event-triggered reload puts w01 at the head of the list.
        WORDS.markWordDeleted("w00");
        EventBus.getDefault().post(new CollectionEvent());
        r.scrollToPosition(0);
        until(() -> "w01".equals(text(r.getChildAt(0), text_word)));
    }

    @Test
    public void wordCardsStepThroughSavedWords() throws Exception {
        WORDS.saveWord("borrow");
        WORDS.saveWord("apple");
        WordCardActivity a = Robolectric.buildActivity(WordCardActivity.class).setup().get();
        // The title reads position/total, and the first card is apple although borrow was saved
        // first.
        until(() -> "1/2".equals(a.getSupportActionBar().getTitle()) && "苹果".equals(text(a, text_short_explain)));
        a.findViewById(btn_next).performClick();
        assertEquals("2/2", a.getSupportActionBar().getTitle());
    }

    static Activity detail(String word) {
        return Robolectric.buildActivity(WordBDetailActivity.class, new Intent().putExtra("word", word)).setup().get();
    }

    static ViewGroup sounds(Activity a) {
        return a.findViewById(layout_pronunciations);
    }

    /**
     * Returns the resource id the pronunciation's icon drawable was created from, so flags compare
     * as drawable ids.
     */
    static int flag(View pronunciation) {
        return shadowOf(((ImageView) pronunciation.findViewById(image_icon)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void detailShowsEntryPlaysAndSavesCacheFirst() throws Exception {
        // A one-element array lets the create listener keep the shadow of the last MediaPlayer
        // made.
        ShadowMediaPlayer[] player = {null};
        ShadowMediaPlayer.setCreateListener((p, s) -> player[0] = s);
        Activity a = detail("apple");
        // Gives the second pronunciation's audio URL a 200 ms duration with no preparation delay,
        // so the shadow player can prepare and start it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(a, Uri.parse(System.getProperty("dolphindict.api") + "/audio/%E7%BE%8E/apple.wav")), new MediaInfo(200, 0));
        until(() -> sounds(a).getChildCount() == 2);
        assertEquals("苹果", text(a, text_short_explain));
        assertEquals(R.drawable.flag_us, flag(sounds(a).getChildAt(1)));
        sounds(a).getChildAt(1).performClick();
        idle(10);
        assertEquals(ShadowMediaPlayer.State.STARTED, player[0].getState());

        // Registered so `events` counts the CollectionEvents from the two save toggles below; it
        // ends at 2.
        EventBus.getDefault().register(this);
        shadowOf(a).clickMenuItem(action_save);
        assertTrue(WORDS.isWordSaved("apple"));
        // Saved in other capitals, unsaved from the dictionary's spelling.
        WORDS.saveWord("Journey");
        // Journey was saved with a capital letter; toggling save on the lower-case entry removes
        // it, leaving apple as the only saved word.
        shadowOf(detail("journey")).clickMenuItem(action_save);
        assertFalse(WORDS.isWordSaved("journey"));
        assertEquals(Collections.singletonList("apple"), await(WORDS.getSavedWord(0, 50, "createTime")));
        assertEquals(2, events);
        EventBus.getDefault().unregister(this);

        // Cached entries show without the API; others need it.
        System.setProperty("dolphindict.api", "http://localhost:1");
        Activity cached = detail("apple");
        until(() -> sounds(cached).getChildCount() == 2);
        Activity missing = detail("borrow");
        until(() -> text(missing, text_no_data_title) != null);
    }

    @Test
    public void sentenceAudioAsksForTheWholeSentence() throws Exception {
        String url = await(WORDS.getSentenceAudio("Salt & pepper, please?"));
        // Space becomes +, and &, comma and ? are percent-encoded, so the whole sentence forms one
        // path segment.
        assertTrue(url, url.endsWith("/audio/Salt+%26+pepper%2C+please%3F.wav"));
    }

    /** Playback that ends is in the detail and learning tests. */
    @Test
    public void playerFailsWithoutUrlOrOnError() throws Exception {
        String url = System.getProperty("dolphindict.api") + "/audio/missing.wav";
        Application app = org.robolectric.RuntimeEnvironment.getApplication();
        ShadowMediaPlayer.addException(DataSource.toDataSource(app, Uri.parse(url)), new java.io.IOException());
        int[] ends = {0, 0};
        ExoPlayerHelper p = new ExoPlayerHelper(app);
        // Plays once with a null URL and once with a URL whose data source throws IOException; the
        // lambdas return null either way and exist only to count calls, so the expected 0 and 2
        // mean the second callback runs once per failed play and the first never.
        for (String u : new String[]{null, url}) p.play(u, () -> ends[0]++ > 0 ? null : null, () -> ends[1]++ > 0 ? null : null);
        idle(300);
        assertArrayEquals(new int[]{0, 2}, ends);
    }
}
