package com.velnozo.dolphindict.controller;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.data.Entry;
import com.velnozo.dolphindict.AppTestBase;
import com.velnozo.dolphindict.R;
import com.velnozo.dolphindict.business.module.DictModuleWordsImpl;
import com.velnozo.dolphindict.business.module.LearnModule;
import com.velnozo.dolphindict.business.module.UserModule;
import com.velnozo.dolphindict.business.objs.common.TrainTodayInfo;
import com.velnozo.dolphindict.business.objs.net.NetLearnWord;
import com.velnozo.dolphindict.controller.learn.PlanListActivity;
import com.velnozo.dolphindict.utils.DateUtils;
import io.paperdb.Book;
import io.paperdb.Paper;
import io.reactivex.Observable;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import com.velnozo.dolphindict.utils.PaperBookNameProvider;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** Home screen (MainFragment in MainActivity) against the API stand-in. */
public class HomeTest extends AppTestBase {
    static final long DAY = 86400000L;

    @SuppressWarnings("unchecked")
    public static <T> T get(Observable<T> o) throws InterruptedException {
        Object[] r = {null};
        o.subscribe(v -> r[0] = v, e -> r[0] = e);
        waitFor(() -> r[0] != null);
        return (T) r[0];
    }

    public static void login() throws InterruptedException {
        get(UserModule.Companion.login("dev-1", "secret", "device"));
    }

    static void learn() throws InterruptedException {
        NetLearnWord w = get(LearnModule.INSTANCE.getLearnWord(1, null));
        get(LearnModule.INSTANCE.submitLearn(w.getWord(), 1, w.getRecordId(), 1, w.getWord(), 0));
    }

    public static View page(MainActivity a, Class<?> type) {
        for (Fragment f : a.getSupportFragmentManager().getFragments()) if (type.isInstance(f)) return f.getView();
        return null;
    }

    public static MainActivity main() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @Before
    @After
    public void wipe() {
        PaperBookNameProvider.Companion.destroyAllBooks();
        Paper.book("Device").destroy();
    }

    public static void until(BooleanSupplier c) throws InterruptedException {
        waitFor(() -> {
            idle(5);
            return c.getAsBoolean();
        });
    }

    public static void idle(long ms) {
        ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    public static void refresh(View root) throws Exception {
        Field f = SwipeRefreshLayout.class.getDeclaredField("mListener");
        f.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) f.get(root.findViewById(R.id.swipe_refresh))).onRefresh();
    }

    @Test
    public void homeShowsTodayPlansChartWordsAndTips() throws Exception {
        login();
        get(LearnModule.INSTANCE.joinPlan(1));
        Thread.sleep(5);
        get(LearnModule.INSTANCE.joinPlan(2));
        learn();
        DictModuleWordsImpl.INSTANCE.saveWord("apple");
        Thread.sleep(2);
        DictModuleWordsImpl.INSTANCE.saveWord("borrow");
        MainActivity a = main();
        View v = page(a, MainFragment.class);
        until(() -> text(v, R.id.text_train_word_num).equals("1"));
        assertEquals("100", text(v, R.id.text_train_right_rate));
        assertEquals(R.drawable.ic_sentiment_very_satisfied_black_24dp,
                shadowOf(((ImageView) v.findViewById(R.id.image_train_right_rate)).getDrawable()).getCreatedFromResId());
        until(() -> findText(a.findViewById(android.R.id.content), "今日目标100个词，加油哦！！") != null);

        RecyclerView plans = v.findViewById(R.id.recycler_joined_train);
        until(() -> plans.getChildCount() == 3);
        assertEquals("进阶词汇", text(plans.getChildAt(0), R.id.text_train_name));
        assertEquals("基础词汇", text(plans.getChildAt(1), R.id.text_train_name));
        RecyclerView.LayoutManager lm = plans.getLayoutManager();
        int[] offsets = new int[6];
        for (int i = 0; i < 3; i++) {
            offsets[2 * i] = lm.getLeftDecorationWidth(plans.getChildAt(i));
            offsets[2 * i + 1] = lm.getRightDecorationWidth(plans.getChildAt(i));
        }
        assertArrayEquals(new int[]{8, 4, 4, 4, 4, 8}, offsets);
        plans.getChildAt(2).performClick();
        assertEquals(PlanListActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());

        LineChart chart = v.findViewById(R.id.learn_chart);
        until(() -> chart.getData() != null);
        List<Entry> all = chart.getData().getDataSets().get(0).getValues();
        assertEquals(2, all.size());
        assertEquals(1f, all.get(1).getY(), 0);

        until(() -> text(v, R.id.scale_text_view).equals("apple"));
        idle(200);
        assertEquals(2, ((android.view.ViewGroup) v.findViewById(R.id.layout_pronunciations)).getChildCount());
        assertEquals("苹果", text(v, R.id.text_short_explain));
        learn();
        refresh(v);
        until(() -> text(v, R.id.text_train_word_num).equals("2") && text(v, R.id.scale_text_view).equals("borrow"));
        idle(1000);
        assertFalse(((SwipeRefreshLayout) v.findViewById(R.id.swipe_refresh)).isRefreshing());

        // A new home shows the last word again, then wraps after the end.
        View v2 = page(main(), MainFragment.class);
        until(() -> text(v2, R.id.scale_text_view).equals("borrow"));
        v2.findViewById(R.id.text_learn_review_next).performClick();
        until(() -> "已经是最后一个了".equals(ShadowToast.getTextOfLatestToast()));
        v2.findViewById(R.id.text_learn_review_next).performClick();
        until(() -> text(v2, R.id.scale_text_view).equals("apple"));
    }

    static TextView findText(View view, String s) {
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(s)) return (TextView) view;
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                TextView t = findText(((android.view.ViewGroup) view).getChildAt(i), s);
                if (t != null) return t;
            }
        }
        return null;
    }

    @Test
    public void plansShowErrorThenEmptyState() throws Exception {
        Paper.book("paper_book_default").write("home_join_tip", true);
        View v = page(main(), MainFragment.class);
        until(() -> v.findViewById(R.id.layout_joined_error).getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, v.findViewById(R.id.layout_learn_history_2_no_data).getVisibility());
        login();
        MainActivity a = main();
        View v2 = page(a, MainFragment.class);
        until(() -> v2.findViewById(R.id.progress_joined_loading).getVisibility() == View.GONE);
        assertEquals(View.VISIBLE, v2.findViewById(R.id.layout_joined_empty).getVisibility());
        assertEquals(View.GONE, v2.findViewById(R.id.layout_joined_error).getVisibility());
        assertEquals(0, ((RecyclerView) v2.findViewById(R.id.recycler_joined_train)).getAdapter().getItemCount());
        v2.findViewById(R.id.layout_joined_empty).performClick();
        assertEquals(PlanListActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    static void expect(Activity a, int shown) {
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
    public void remindersFollowTheirSchedulesOnePerScreen() throws Exception {
        login();
        Book b = Paper.book("paper_book_default");
        b.write("home_join_tip", true);
        b.write("firstUserTime", System.currentTimeMillis() - 5 * DAY);
        Paper.book("Device").write("first_use_time", System.currentTimeMillis() - 16 * DAY);
        expect(main(), R.string.fast_login_bind_email_tips);
        assertEquals(2, (int) b.read("bindEmailNotifyTimes"));
        assertNull(b.read("bindMarketNotifyTimes"));
        expect(main(), R.string.market_tips);
        expect(main(), R.string.ask_feedback_tips);
        expect(main(), R.string.ask_feedback_tips);
        b.write("userHaveFeedback", true);
        expect(main(), 0);
        b.write("firstUserTime", System.currentTimeMillis() - 17 * DAY);
        expect(main(), R.string.fast_login_bind_email_tips);
        assertEquals(3, (int) b.read("bindEmailNotifyTimes"));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void chartWindowCoversEveryRecord() throws Exception {
        Method m = MainFragment.class.getDeclaredMethod("recentTrainInfos", List.class);
        m.setAccessible(true);
        MainFragment f = new MainFragment();
        long today = DateUtils.INSTANCE.getToday();
        for (int n : new int[]{1, 12, 40}) {
            List<TrainTodayInfo> data = new ArrayList<>();
            for (int i = n; i > 0; i--) data.add(new TrainTodayInfo(today - i * DAY + DAY / 2, 1, 2, 0, 0));
            List<TrainTodayInfo> window = (List<TrainTodayInfo>) m.invoke(f, data);
            assertEquals(Math.min(n, 30) + 1, window.size());
            int total = 0;
            for (TrainTodayInfo t : window) total += t.getLearnedNewWord() + t.getLearnedOldWord();
            assertEquals(3 * n, total);
        }
    }
}
