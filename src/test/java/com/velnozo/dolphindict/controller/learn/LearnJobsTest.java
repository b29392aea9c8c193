/*
 * Robolectric tests for the plan list, plan detail (join, quit, price and word-count display), the
 * learning pager with its guide and answer checking, the hint input's letter colouring and
 * showcase hints. Helpers build plan-detail activities from lenient JSON, open learning activities
 * for a plan id, and locate learning pages by position or by correct answer while the pager's
 * fragments appear. `tick` advances the main looper inside `waitFor` conditions so posted work
 * runs. Joins and quits are counted through JoinedStateChanged while this instance is registered
 * on EventBus, and today's totals are read back from LearnModule to check what a session recorded.
 */
package com.velnozo.dolphindict.controller.learn;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.*;
import android.widget.*;
import com.dd.processbutton.ProcessButton;
import com.getkeepsafe.taptargetview.TapTargetView;
import com.google.gson.Gson;
import com.velnozo.dolphindict.*;
import com.velnozo.dolphindict.business.module.*;
import com.velnozo.dolphindict.business.objs.common.*;
import com.velnozo.dolphindict.business.objs.net.NetLearnWord;
import com.velnozo.dolphindict.controller.*;
import com.velnozo.dolphindict.controller.dict.WordBDetailActivity;
import com.velnozo.dolphindict.event.JoinedStateChanged;
import com.velnozo.dolphindict.helper.ShowcaseHelper;
import com.velnozo.dolphindict.stub.ApiStubServer;
import com.velnozo.dolphindict.utils.PaperBookNameProvider;
import com.velnozo.dolphindict.view.HintEditText;
import io.paperdb.Paper;
import java.lang.reflect.Method;
import java.util.*;
import java.util.concurrent.TimeUnit;
import org.greenrobot.eventbus.*;
import org.junit.*;
import org.robolectric.*;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.*;

/** Plans, learning and showcase hints, and the rules they rest on. */
public class LearnJobsTest extends AppTestBase {
    /**
     * Counts JoinedStateChanged events received while this instance is registered.
     */
    private int events;

    @Subscribe
    public void on(JoinedStateChanged e) {
        events++;
    }

    static void login() throws InterruptedException {
        await(UserModule.Companion.login("dev-1", "key-1", "device"));
    }

    /**
     * Clicks join and waits until the activity finishes, which is how the success path is
     * detected.
     */
    static void join(Activity a) throws InterruptedException {
        a.findViewById(R.id.btn_join).performClick();
        waitFor(a::isFinishing);
    }

    /**
     * Advances the main looper 50 ms; always returns true so it can lead a && condition.
     */
    static boolean tick() {
        ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
        return true;
    }

    static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    static View root(Activity a) {
        return a.getWindow().getDecorView();
    }

    /**
     * Wraps the given fields in a lenient JSON object with name 'p'; for example
     * "id:3,wordCount:950" becomes {name:'p',id:3,wordCount:950} before it is parsed into a
     * TrainNewBook and put on the intent.
     */
    static PlanDetailActivity detail(String json) {
        Intent i = new Intent();
        PlanDetailActivity.Companion.putPlanExtras(i, new Gson().fromJson("{name:'p'," + json + "}", TrainNewBook.class));
        return Robolectric.buildActivity(PlanDetailActivity.class, i).setup().get();
    }

    static LearningActivity learning(int plan) {
        return Robolectric.buildActivity(LearningActivity.class,
                new Intent().putExtra(LearningActivity.Companion.extraPlanId(), plan)).setup().get();
    }

    /**
     * An Integer key matches a page's position argument and a String key its correct answer, since
     * neither equals the other type; if several pages match, the last one found is kept.
     */
    static View page(LearningActivity a, Object key) throws InterruptedException {
        View[] r = new View[1];
        waitFor(() -> {
            for (Fragment f : a.getSupportFragmentManager().getFragments()) {
                HintEditText in = f.getView() == null ? null : f.getView().findViewById(R.id.edit_sentence);
                if (in != null && (key.equals(f.getArguments().getInt("position")) || key.equals(in.getCorrectText()))) r[0] = f.getView();
            }
            return r[0] != null;
        });
        return r[0];
    }

    static void answer(View page, String text) {
        ((TextView) page.findViewById(R.id.edit_sentence)).setText(text);
        page.findViewById(R.id.btn_submit).performClick();
    }

    static void turn(LearningActivity a, int item) throws InterruptedException {
        ViewPager pager = a.findViewById(R.id.view_pager);
        waitFor(() -> tick() && pager.getCurrentItem() == item);
    }

    static boolean menu(Activity a, int id) {
        return a.onOptionsItemSelected(new RoboMenuItem(id));
    }

    /**
     * Formats today's totals as learned-new/correct, so "2/1" means two words learned and one
     * answered correctly.
     */
    static String today() throws InterruptedException {
        TrainTodayInfo t = await(LearnModule.INSTANCE.getTodayInfo()).getData();
        return t.getLearnedNewWord() + "/" + t.getCorrectWord();
    }

    @Test
    public void planListOpensPlanDetail() throws Exception {
        PlanListActivity a = Robolectric.buildActivity(PlanListActivity.class).setup().get();
        RecyclerView list = a.findViewById(R.id.recycler);
        waitFor(() -> tick() && list.getChildCount() == 3);
        View row = list.getChildAt(2);
        assertEquals("考试核心词", text(row, R.id.text_title));
        // The third plan shows its discounted price, and clicking it passes book id 3 under
        // INTENT_BOOKID.
        assertEquals("¥9.60", text(row, R.id.text_price));
        row.performClick();
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(PlanDetailActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(3, next.getIntExtra("INTENT_BOOKID", 0));
    }

    @Test
    public void planDetailJoinsQuitsAndStartsLearning() throws Exception {
        login();
        EventBus.getDefault().register(this);
        // Plan 3 is priced; opened without its price, it offers a join that the server refuses.
        PlanDetailActivity unbought = detail("id:3");
        unbought.findViewById(R.id.btn_join).performClick();
        waitFor(() -> "Plan not bought".equals(ShadowToast.getTextOfLatestToast()));
        // A refused join leaves the process button at progress -1.
        assertEquals(-1, ((ProcessButton) unbought.findViewById(R.id.btn_join)).getProgress());
        PlanDetailActivity a = detail("id:1");
        RecyclerView words = a.findViewById(R.id.recycler);
        List<String> inserted = new ArrayList<>();
        // Records each insert notification as start+count; the only one expected reports start 5
        // and count 0.
        words.getAdapter().registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeInserted(int start, int count) {
                inserted.add(start + "+" + count);
            }
        });
        waitFor(() -> tick() && words.getAdapter().getItemCount() == 5 && !inserted.isEmpty());
        assertEquals(Arrays.asList("5+0"), inserted);
        join(a);
        // A successful join of plan 1 starts learning for that plan and posts one
        // JoinedStateChanged.
        assertEquals(1, shadowOf(a).getNextStartedActivity().getIntExtra(LearningActivity.Companion.extraPlanId(), 0));
        assertEquals(1, events);
        a = detail("id:2");
        a.findViewById(R.id.btn_join).performClick();
        // A second free plan is blocked by a limit dialog whose share action dismisses it and
        // opens settings with share=true.
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        Dialog d = ShadowDialog.getLatestDialog();
        assertEquals("免费用户最多只能加入 1 个免费计划", text(d.getWindow().getDecorView(), R.id.text_title));
        d.findViewById(R.id.text_share).performClick();
        assertFalse(d.isShowing());
        Intent share = shadowOf(a).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), share.getComponent().getClassName());
        assertTrue(share.getBooleanExtra("share", false));
        a = detail("id:1,isJoined:1");
        // Quitting a joined plan takes a confirm dialog; it then finishes, posts a second event
        // and leaves no joined plans.
        a.findViewById(R.id.btn_quit).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(a::isFinishing);
        assertEquals(2, events);
        assertEquals(0, await(LearnModule.INSTANCE.getJoinedBooks()).getData().size());
        EventBus.getDefault().unregister(this);
    }

    @Test
    public void planDetailRoundsCountAndShowsPrice() {
        // Input and expected counts in pairs: 99 stays 99, while 950, 12345 and 1234567 are
        // rounded down to the hundred as 900, 12300 and 1234500.
        String[] c = {"99", "99", "950", "900", "12345", "12300", "1234567", "1234500"};
        for (int i = 0; i < 8; i += 2) assertEquals(c[i + 1] + " 词", text(root(detail("id:3,wordCount:" + c[i])), R.id.text_word_count));
        // Plan 1 shows the free label despite price 12; plan 3 with price 12 and priceOff 0.8
        // shows 12 × 0.8 = 9.60 and a visible buy button.
        View v = root(detail("id:1,price:12"));
        assertEquals("免费", text(v, R.id.text_price));
        assertEquals(View.VISIBLE, v.findViewById(R.id.btn_join).getVisibility());
        v = root(detail("id:3,price:12,priceOff:0.8"));
        assertEquals("¥9.60", text(v, R.id.text_price));
        assertEquals("购买 ¥9.60", text(v, R.id.btn_buy));
        assertEquals(View.VISIBLE, v.findViewById(R.id.btn_buy).getVisibility());
        // A joined priced plan hides quit, and start-learning passes its id 3.
        Activity a = detail("id:3,price:12,priceOff:0.8,isJoined:1");
        assertEquals(View.GONE, a.findViewById(R.id.btn_quit).getVisibility());
        a.findViewById(R.id.btn_start_learn).performClick();
        assertEquals(3, shadowOf(a).getNextStartedActivity().getIntExtra(LearningActivity.Companion.extraPlanId(), 0));
    }

    @Test
    public void freePlanLimitCountsOnlyFreePlansAndLiftsAfterSharing() throws Exception {
        login();
        // A bought plan 3 joined first does not use the free slot, so plan 1 still joins; a share
        // reward then lets plan 2 join too, for three joined plans.
        ApiStubServer.buy(UserModule.Companion.getUserId(), 3);
        await(LearnModule.INSTANCE.joinPlan(3));
        join(detail("id:1"));
        await(UserModule.Companion.shareReward());
        join(detail("id:2"));
        assertEquals(3, await(LearnModule.INSTANCE.getJoinedBooks()).getData().size());
    }

    @Test
    public void learningGuidesSubmitsSkipsAndMovesOn() throws Exception {
        login();
        List<Object> played = new ArrayList<>();
        ShadowMediaPlayer.setMediaInfoProvider(ds -> {
            played.add(ds);
            return new ShadowMediaPlayer.MediaInfo(100, 0);
        });
        LearningActivity a = learning(1);
        AlertDialog guide = (AlertDialog) ShadowDialog.getLatestDialog();
        Button next = guide.getButton(DialogInterface.BUTTON_POSITIVE);
        // The guide takes six positive clicks: the first five labelled next step and the last
        // labelled start, after which it closes.
        for (int i = 0; i < 6; i++) {
            assertEquals(i < 5 ? "下一步" : "开始", next.getText().toString());
            assertTrue(guide.isShowing());
            next.performClick();
        }
        assertFalse(guide.isShowing());
        View p = page(a, 0);
        // Retries until both play menu items are handled and exactly two data sources are
        // requested; `played` is cleared on every attempt so earlier plays don't count.
        waitFor(() -> {
            played.clear();
            return menu(a, R.id.action_play_word) && menu(a, R.id.action_play_sentence) && played.size() == 2;
        });
        played.clear();
        // A correct answer moves to page 1 and plays one audio; skipping page 1 moves to page 2,
        // giving two learned words and one correct.
        answer(p, ((HintEditText) p.findViewById(R.id.edit_sentence)).getCorrectText());
        turn(a, 1);
        assertEquals(1, played.size());
        page(a, 1).findViewById(R.id.text_skip).performClick();
        turn(a, 2);
        assertEquals("2/1", today());
        p = page(a, 2);
        // The dictionary link opens word detail with the page's correct answer as the word.
        p.findViewById(R.id.text_dict).performClick();
        Intent detail = shadowOf(a).getNextStartedActivity();
        assertEquals(WordBDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(((HintEditText) p.findViewById(R.id.edit_sentence)).getCorrectText(), detail.getStringExtra("word"));
        menu(a, R.id.action_order);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        assertEquals("random", Paper.book(PaperBookNameProvider.Companion.getDefaultBookKey()).read(LearningActivity.KEY_ORDER_BY));
        menu(learning(1), R.id.action_order);
        assertEquals(1, ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().getCheckedItemPosition());
    }

    @Test
    public void answerMatchesEitherFormAndFirstAttemptCounts() throws Exception {
        login();
        // Four fetches of plan 1 run before the activity opens, so the pages below are located by
        // answer text rather than by position.
        for (int i = 0; i < 4; i++) await(LearnModule.INSTANCE.getLearnWord(1, null));
        LearningActivity a = learning(1);
        View p = page(a, "decided");
        // A wrong attempt clears the input and keeps the skip label; "DECIDE" is then accepted for
        // "decided" and "Apple" for "apple".
        answer(p, "decidd");
        assertEquals("", text(p, R.id.edit_sentence));
        assertEquals("不会，跳过", text(p, R.id.text_skip));
        answer(p, "DECIDE");
        turn(a, 1);
        answer(page(a, "apple"), "Apple");
        turn(a, 2);
        // Two words learned but only one correct: the word that took a second attempt does not
        // count.
        assertEquals("2/1", today());
    }

    @Test
    public void hintEditTextPadsAndColoursLetters() {
        Application c = RuntimeEnvironment.getApplication();
        HintEditText e = new HintEditText(c, Robolectric.buildAttributeSet().build());
        TextView v = new TextView(c);
        e.setTextView(v);
        e.setCorrectText("Apple");
        // Each row is typed text, expected display and colour codes; `incrementChangeCount` runs
        // after each round. For example "aP" displays "aPple" as ddlll, typed letters dark and the
        // remaining hint letters light, while "aX" shows the wrong letter as e.
        for (String[][] round : new String[][][] {{{"ax", "ax", ""}}, {{"", "Apple", "lllll"}, {"aX", "aX", "de"}},
                {{"aP", "aPple", "ddlll"}, {"applesx", "applesx", "dddddll"}}}) {
            for (String[] k : round) {
                e.setText(k[0]);
                assertEquals(k[1], v.getText().toString());
                assertEquals(k[2], colours(v));
            }
            e.incrementChangeCount();
        }
    }

    /**
     * Maps each character's first ForegroundColorSpan to d, e or l by matching the three colour
     * resources; text that is not Spanned gives an empty string, and an unmatched colour adds
     * nothing.
     */
    static String colours(TextView v) {
        String b = "";
        for (int i = 0; v.getText() instanceof Spanned && i < v.length(); i++) {
            int col = ((Spanned) v.getText()).getSpans(i, i + 1, ForegroundColorSpan.class)[0].getForegroundColor();
            int[] ids = {R.color.color_text_dark, R.color.color_text_error, R.color.color_text_light};
            for (int j = 0; j < 3; j++) if (col == v.getResources().getColor(ids[j])) b += "del".charAt(j);
        }
        return b;
    }

    @Test
    public void displayErrorIsReportedAndSentenceSplitsAroundAnswer() throws Exception {
        login();
        // Plan 99 makes the first page show its error layout; the feedback link turns the pager
        // and sends feedback containing the display-error text.
        LearningActivity a = learning(99);
        Fragment f = a.getSupportFragmentManager().getFragments().get(0);
        waitFor(() -> f.getView().findViewById(R.id.layout_error).getVisibility() == View.VISIBLE);
        f.getView().findViewById(R.id.text_error_feedback).performClick();
        turn(a, 1);
        assertTrue(ApiStubServer.feedback().get(0).get("content").getAsString().contains("显示出错"));
        // `showWord` is private and is called by reflection with a phrase that appears three times
        // in its example.
        Method show = LearningFragment.class.getDeclaredMethod("showWord", NetLearnWord.class);
        show.setAccessible(true);
        show.invoke(f, new Gson().fromJson("{word:'look up',examples:[{example:'Look up, look up or look up.',"
                + "wordInExample:'look up',word:'look up'}]}", NetLearnWord.class));
        ViewGroup ex = f.getView().findViewById(R.id.layout_example);
        String b = "";
        for (int i = 0; i < ex.getChildCount(); i++) {
            View x = ex.getChildAt(i);
            b += "|" + (x instanceof TextView ? ((TextView) x).getText() : "[" + ((HintEditText) x.findViewById(R.id.edit_sentence)).getCorrectText() + "]");
        }
        // Only the first exact-case match of wordInExample becomes the answer input; the
        // capitalised phrase before it is split into words and separators, and the later
        // occurrence stays one text view.
        assertEquals("|1. |Look| |up|, |[look up]| |or| |look up|.", b);
        assertEquals("2", text(f.getView(), R.id.text_word_type_num));
    }

    @Test
    public void showcaseHintShowsOncePerId() {
        Activity a = Robolectric.buildActivity(PlanListActivity.class).setup().get();
        // A null activity is passed first and tolerated; the two real calls with the same string
        // id add only one TapTargetView to the decor view.
        for (Activity x : new Activity[] {null, a, a}) {
            ShowcaseHelper.Companion.showOnce(x, a.findViewById(R.id.recycler), R.string.showcase_answer_error_learn_word_detail, "hint", null);
            tick();
        }
        ViewGroup d = (ViewGroup) root(a);
        int n = 0;
        for (int i = 0; i < d.getChildCount(); i++) if (d.getChildAt(i) instanceof TapTargetView) n++;
        assertEquals(1, n);
    }
}
