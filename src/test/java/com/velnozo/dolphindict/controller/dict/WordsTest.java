package com.velnozo.dolphindict.controller.dict;

import static com.velnozo.dolphindict.controller.HomeTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import com.velnozo.dolphindict.AppTestBase;
import com.velnozo.dolphindict.R;
import com.velnozo.dolphindict.business.module.DictModuleWordsImpl;
import com.velnozo.dolphindict.controller.HomeTest;
import com.velnozo.dolphindict.controller.MainActivity;
import com.velnozo.dolphindict.controller.learn.WordCardActivity;
import com.velnozo.dolphindict.event.CollectionEvent;
import com.velnozo.dolphindict.helper.ExoPlayerHelper;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** Collection, word cards, word detail and audio against the API stand-in. */
public class WordsTest extends AppTestBase {
    static final DictModuleWordsImpl WORDS = DictModuleWordsImpl.INSTANCE;
    int events;

    @Before
    @After
    public void wipe() {
        new HomeTest().wipe();
    }

    @Subscribe
    public void on(CollectionEvent e) {
        events++;
    }

    static int count(RecyclerView r) {
        return r.getAdapter().getItemCount();
    }

    static String word(RecyclerView r, int i) {
        return ((TextView) r.getChildAt(i).findViewById(R.id.text_word)).getText().toString();
    }

    @Test
    public void collectionPagesRefreshesHidesButtonAndOpensCards() throws Exception {
        for (int i = 54; i >= 0; i--) WORDS.saveWord(String.format("w%02d", i));
        MainActivity a = main();
        View c = page(a, MyCollectionFragment.class);
        RecyclerView r = c.findViewById(R.id.recycler);
        until(() -> count(r) == 50);
        assertEquals("w00", word(r, 0));
        r.scrollToPosition(49);
        until(() -> count(r) == 55);
        View fab = c.findViewById(R.id.float_btn);
        r.scrollBy(0, 50);
        idle(400);
        assertEquals(View.GONE, fab.getVisibility());
        r.scrollBy(0, -50);
        assertEquals(View.VISIBLE, fab.getVisibility());
        fab.performClick();
        assertEquals(WordCardActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());

        WORDS.saveWord("a0");
        refresh(c);
        until(() -> count(r) == 50);
        r.scrollToPosition(0);
        until(() -> word(r, 0).equals("a0"));
        WORDS.markWordDeleted("a0");
        EventBus.getDefault().post(new CollectionEvent());
        until(() -> word(r, 0).equals("w00"));
    }

    @Test
    public void shortCollectionLoadsOnceAndEmptyOneSaysSo() throws Exception {
        View c = page(main(), MyCollectionFragment.class);
        until(() -> c.findViewById(R.id.text_no_data_title) != null);
        assertEquals(c.getContext().getString(R.string.load_error_no_data_main_collection),
                ((TextView) c.findViewById(R.id.text_no_data_title)).getText().toString());
        WORDS.saveWord("apple");
        WORDS.saveWord("borrow");
        WORDS.saveWord("quiet");
        EventBus.getDefault().post(new CollectionEvent());
        RecyclerView r = c.findViewById(R.id.recycler);
        until(() -> count(r) == 3);
        idle(1000);
        assertEquals(3, count(r));
        assertNull(c.findViewById(R.id.text_no_data_title));
    }

    @Test
    public void wordCardsStepThroughSavedWords() throws Exception {
        WORDS.saveWord("borrow");
        WORDS.saveWord("apple");
        WordCardActivity a = Robolectric.buildActivity(WordCardActivity.class).setup().get();
        until(() -> "1/2".equals(String.valueOf(a.getSupportActionBar().getTitle())));
        ViewGroup pager = a.findViewById(R.id.view_pager);
        until(() -> pager.getChildCount() > 0 && ((ViewGroup) pager.getChildAt(0).findViewById(R.id.layout_short_explain)).getChildCount() == 1);
        assertEquals("apple", ((TextView) pager.getChildAt(0).findViewById(R.id.text_word)).getText().toString());
        assertEquals("苹果", ((TextView) pager.getChildAt(0).findViewById(R.id.text_short_explain)).getText().toString());
        a.findViewById(R.id.btn_next).performClick();
        assertEquals("2/2", String.valueOf(a.getSupportActionBar().getTitle()));
    }

    static WordBDetailActivity detail(String word) {
        return Robolectric.buildActivity(WordBDetailActivity.class, new Intent().putExtra("word", word)).setup().get();
    }

    @Test
    public void detailShowsEntryPlaysAndSaves() throws Exception {
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(200, 0));
        ShadowMediaPlayer[] player = {null};
        ShadowMediaPlayer.setCreateListener((p, s) -> player[0] = s);
        WordBDetailActivity a = detail("apple");
        ViewGroup po = a.findViewById(R.id.layout_pronunciations);
        until(() -> po.getChildCount() == 2);
        assertEquals("苹果", ((TextView) a.findViewById(R.id.text_short_explain)).getText().toString());
        po.getChildAt(1).performClick();
        idle(10);
        assertEquals(ShadowMediaPlayer.State.STARTED, player[0].getState());
        assertEquals(DataSource.toDataSource(a, Uri.parse(System.getProperty("dolphindict.api") + "/audio/us/apple.wav")), player[0].getDataSource());

        EventBus.getDefault().register(this);
        shadowOf(a).clickMenuItem(R.id.action_save);
        assertTrue(WORDS.isWordSaved("apple"));
        shadowOf(a).clickMenuItem(R.id.action_save);
        assertFalse(WORDS.isWordSaved("apple"));
        assertEquals(2, events);
        EventBus.getDefault().unregister(this);

        // Cached entries show without the API; others need it.
        System.setProperty("dolphindict.api", "http://localhost:1");
        WordBDetailActivity cached = detail("apple");
        until(() -> ((ViewGroup) cached.findViewById(R.id.layout_pronunciations)).getChildCount() == 2);
        WordBDetailActivity missing = detail("borrow");
        until(() -> missing.findViewById(R.id.text_no_data_title) != null);
    }

    @Test
    public void playerEndsOrFails() throws Exception {
        String url = System.getProperty("dolphindict.api") + "/audio/us/apple.wav";
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RuntimeEnvironment.getApplication(), Uri.parse(url)), new ShadowMediaPlayer.MediaInfo(200, 0));
        ExoPlayerHelper p = new ExoPlayerHelper(RuntimeEnvironment.getApplication());
        int[] ends = {0, 0};
        p.play(url, () -> { ends[0]++; return null; }, () -> { ends[1]++; return null; });
        idle(100);
        assertEquals(0, ends[0]);
        idle(200);
        assertArrayEquals(new int[]{1, 0}, ends);
        p.play(null, null, () -> { ends[1]++; return null; });
        ShadowMediaPlayer.addException(DataSource.toDataSource(RuntimeEnvironment.getApplication(), Uri.parse(url + "x")), new java.io.IOException("bad"));
        p.play(url + "x", null, () -> { ends[1]++; return null; });
        assertArrayEquals(new int[]{1, 2}, ends);
    }
}
