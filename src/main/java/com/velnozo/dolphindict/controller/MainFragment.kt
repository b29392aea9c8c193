/*
 * Drives the home screen: today's training figures, a carousel of joined books, a cumulative
 * learning chart, and a card that steps through saved words one at a time. onCreate registers for
 * EventBus and runs three reminder checks, and the shared dialogShown flag lets at most one of
 * them open a dialog per fragment instance. onResume, pull-to-refresh and LoginEvent each rerun
 * the same four loaders. Each loader subscribes to a module stream and touches views only after
 * checking that the view still exists. Counters, opt-out flags and the saved-word position live in
 * one Paper book, so they survive restarts. onDestroy unregisters and cancels the fade, and
 * onDestroyView drops delayed handler callbacks.
 */
package com.velnozo.dolphindict.controller

import android.animation.ValueAnimator
import android.annotation.SuppressLint
import android.content.Intent
import android.graphics.Color
import android.graphics.Rect
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.app.AlertDialog
import android.support.v7.widget.CardView
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AccelerateDecelerateInterpolator
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import com.bumptech.glide.Glide
import com.github.aakira.compoundicontextview.CompoundIconTextView
import com.github.mikephil.charting.charts.LineChart
import com.github.mikephil.charting.components.AxisBase
import com.github.mikephil.charting.components.Description
import com.github.mikephil.charting.components.LimitLine
import com.github.mikephil.charting.components.XAxis
import com.github.mikephil.charting.components.YAxis
import com.github.mikephil.charting.data.Entry
import com.github.mikephil.charting.data.LineData
import com.github.mikephil.charting.data.LineDataSet
import com.github.mikephil.charting.formatter.IAxisValueFormatter
import com.github.siyamed.shapeimageview.CircularImageView
import com.velnozo.dolphindict.MApplication
import com.velnozo.dolphindict.R
import com.velnozo.dolphindict.business.module.DictModuleWordsImpl
import com.velnozo.dolphindict.business.module.LearnModule
import com.velnozo.dolphindict.business.module.UserModule
import com.velnozo.dolphindict.business.objs.Result
import com.velnozo.dolphindict.business.objs.common.TrainNewBook
import com.velnozo.dolphindict.business.objs.common.TrainTodayInfo
import com.velnozo.dolphindict.business.objs.dict.Dict
import com.velnozo.dolphindict.controller.dict.WordBDetailActivity
import com.velnozo.dolphindict.controller.learn.PlanDetailActivity
import com.velnozo.dolphindict.controller.learn.PlanListActivity
import com.velnozo.dolphindict.controller.user.BindEmailActivity
import com.velnozo.dolphindict.event.JoinedStateChanged
import com.velnozo.dolphindict.event.LoginEvent
import com.velnozo.dolphindict.helper.ExoPlayerHelper
import com.velnozo.dolphindict.helper.FeedbackHelper
import com.velnozo.dolphindict.helper.ShowcaseHelper
import com.velnozo.dolphindict.obj.Item
import com.velnozo.dolphindict.utils.DateUtils
import com.velnozo.dolphindict.utils.DefaultViewHolder
import com.velnozo.dolphindict.utils.PaperBookNameProvider
import com.velnozo.dolphindict.utils.ScreenUtils
import com.velnozo.dolphindict.utils.T
import com.velnozo.dolphindict.utils.TimeUtils
import com.velnozo.ln.Ln
import com.hanks.htextview.scale.ScaleTextView
import com.irozon.sneaker.Sneaker
import com.umeng.analytics.MobclickAgent

import io.paperdb.Paper
import io.reactivex.functions.Action
import io.reactivex.functions.Consumer
import io.reactivex.functions.Function

import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Date

import me.grantland.widget.AutofitTextView

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class MainFragment : BaseFragment() {
    /**
     * Fade applied to the pronunciation and short-explanation layouts; it is cancelled before each
     * new word starts one and again in onDestroy, so two fades never fight over alpha.
     */
    private var animator: ValueAnimator? = null
    /**
     * Last today-info that bindTodayInfo stored while the view existed; showLearnTips returns
     * early while this is still null.
     */
    private var todayInfo: TrainTodayInfo? = null
    /**
     * Shared by the three reminder checks and set just before a dialog is built, so the later
     * checks skip once an earlier one has shown.
     */
    private var dialogShown = false
    /**
     * Created with the constructing thread's looper; it runs the refresh-spinner reset and the
     * delayed word bind, and onDestroyView clears it.
     */
    val handler = Handler()
    /**
     * Holds every persisted counter, flag and timestamp used here; it is public because the
     * NotifyShare listeners write their flags through it.
     */
    val book = Paper.book(PaperBookNameProvider.getDefaultBookKey())
    /**
     * Built on the first pronunciation tap; context!! requires the fragment to be attached at that
     * moment.
     */
    val exoPlayer: ExoPlayerHelper by lazy { ExoPlayerHelper(context!!) }
    val wordIndexKey = "main_word_show_index"
    /**
     * Position passed to getSavedWords on the next load; it is read once at construction and
     * written back after every load, so the stored value sits one past the word last displayed.
     */
    var wordIndex = book.read(wordIndexKey, 0)

    @SuppressLint("CheckResult")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Paired with unregister in onDestroy; both onMessage handlers are delivered on the main
        // thread.
        EventBus.getDefault().register(this)

        // The order sets priority: bind-email is checked first, then the market reminder, then the
        // feedback reminder, because the first one to show sets dialogShown.
        checkBindEmailNotify()
        checkMarketNotify()
        checkFeedbackNotify()

        initEmpty()
    }

    /**
     * Inflated without attaching, so the container only supplies layout params.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View = inflater.inflate(R.layout.fragment_main_new, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The adapter is created once per view; loadJoinedBooksData later casts it back to
        // MyJoinedTrainAdapter, so a different adapter type here would break that cast.
        requireView().findViewById<RecyclerView>(R.id.recycler_joined_train).layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
        requireView().findViewById<RecyclerView>(R.id.recycler_joined_train).adapter = MyJoinedTrainAdapter()
        requireView().findViewById<RecyclerView>(R.id.recycler_joined_train).addItemDecoration(SpaceItemDecoration(resources.getDimensionPixelSize(R.dimen.dimen_8dp)))

        // 由于一开始是显示的下一个，所以减1
        if (wordIndex > 0) {
            // Example: if 5 is stored, the word at 4 was on screen last; stepping back to 4 lets
            // the first onResume load redisplay it and store 5 again.
            wordIndex -= 1
        }
        // A tap forces the tip past the four-hour throttle; the next arrow advances to the next
        // word and toasts when the end is reached.
        requireView().findViewById<CardView>(R.id.card_learn_today).setOnClickListener { showLearnTips(true) }
        requireView().findViewById<CompoundIconTextView>(R.id.text_learn_review_next).setOnClickListener { loadLearnHistory(true) }

        // 加载骨架动画
        requireView().findViewById<CardView>(R.id.card_joined_place_holder).visibility = View.VISIBLE
        // The placeholder and spinner stay until loadJoinedBooksData reports data or an error.
        requireView().findViewById<ProgressBar>(R.id.progress_joined_loading).visibility = View.VISIBLE

        requireView().findViewById<SwipeRefreshLayout>(R.id.swipe_refresh).setOnRefreshListener {
            // The spinner is hidden after a fixed second whether or not the loads have finished;
            // if the view is destroyed first, onDestroyView removes this callback.
            handler.postDelayed({
                requireView().findViewById<SwipeRefreshLayout>(R.id.swipe_refresh).isRefreshing = false
            }, 1000)
            // Same four loads as onResume; passing false moves to the next saved word without the
            // end-of-list toast.
            loadTodayInfo()
            loadJoinedBooksData()
            loadChartData()
            loadLearnHistory(false)
        }
    }

    override fun onResume() {
        super.onResume()
        // Each resume runs loadLearnHistory, which advances wordIndex, so returning to this screen
        // shows the next saved word.
        loadTodayInfo()
        loadJoinedBooksData()
        loadChartData()
        loadLearnHistory(false)

        // Paired with onPageEnd in onPause for page-duration tracking.
        MobclickAgent.onPageStart("MainFragment")
    }

    override fun onPause() {
        super.onPause()
        MobclickAgent.onPageEnd("MainFragment")
    }

    /**
     * Returns the stored first-use time; when nothing positive is stored it saves the current
     * time, which then anchors both reminder schedules.
     */
    private fun getFirstUserTime(): Long {
        var date = book.read("firstUserTime", 0L)
        if (date <= 0) {
            book.write("firstUserTime", System.currentTimeMillis())
            date = System.currentTimeMillis()
        }
        return date
    }

    private fun checkBindEmailNotify() {
        val firstUserTime = getFirstUserTime()
        val neverShow = book.read("neverShowBindEmailNotify", false)
        // Only device-login accounts without a bound email that have not opted out are reminded.
        if (UserModule.getLoginType() == "device" && !UserModule.isBound() && !neverShow) {
            try {
                val bindRemindTimes = book.read("bindEmailNotifyTimes", 1)
                // Reminder n falls 4^n days after first use, and the counter starts at 1; for
                // example n = 2 gives 16 * 86,400,000 = 1,382,400,000 ms after first use.
                val nextRemindTime = Math.pow(4.0, bindRemindTimes.toDouble()).toLong() * 24 * 60 * 60 * 1000 + firstUserTime
                Ln.d("NextRemindBindTime$bindRemindTimes:${TimeUtils.formatTime(nextRemindTime)},${TimeUtils.formatTime(firstUserTime)}")
                if (nextRemindTime <= System.currentTimeMillis() && !dialogShown) {
                    // The counter advances before the dialog is built, so a reminder counts as
                    // used even if context is null and nothing appears.
                    book.write("bindEmailNotifyTimes", bindRemindTimes + 1)
                    context?.let {
                        dialogShown = true
                        AlertDialog.Builder(it)
                                .setTitle(R.string.dialog_title_tip)
                                .setMessage(R.string.fast_login_bind_email_tips)
                                .setPositiveButton(R.string.fast_login_go_to_bind) { _, _ -> startActivity(Intent(context, BindEmailActivity::class.java)) }
                                .setNegativeButton(R.string.cancel, null)
                                .setNeutralButton(R.string.never_show, { _, _ ->
                                    book.write("neverShowBindEmailNotify", true)
                                })
                                .show()
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    private fun checkMarketNotify() {
        val firstUserTime = getFirstUserTime()
        val neverShow = book.read("neverShowMarketNotify", false)
        // Applies to every account type; the schedule uses base 3 with its own counter, so
        // reminders fall at 3, 9, 27 … days after first use.
        if (!neverShow) {
            try {
                val bindRemindTimes = book.read("bindMarketNotifyTimes", 1)
                // Example: counter 1 gives 3 * 86,400,000 = 259,200,000 ms after first use.
                val nextRemindTime = Math.pow(3.0, bindRemindTimes.toDouble() ).toLong() * 24 * 60 * 60 * 1000 + firstUserTime
                Ln.d("NextRemindMarketTime$bindRemindTimes:${TimeUtils.formatTime(nextRemindTime)},${TimeUtils.formatTime(firstUserTime)}")
                if (nextRemindTime <= System.currentTimeMillis() && !dialogShown) {
                    book.write("bindMarketNotifyTimes", bindRemindTimes + 1)
                    context?.let {
                        dialogShown = true
                        AlertDialog.Builder(it)
                                .setTitle(R.string.market_tips_title)
                                .setMessage(R.string.market_tips)
                                .setCancelable(false)
                                .setPositiveButton(R.string.go_to_market) { dialog, _ ->
                                    dialog.dismiss()
                                    // The opt-out is saved before the store intent is launched, so
                                    // a device with no store app, where the caught exception ends
                                    // the attempt, is still not asked again.
                                    book.write("neverShowMarketNotify", true)
                                    try {
                                        val uri = Uri.parse("market://details?id=com.velnozo.dolphindict")
                                        val intent = Intent(Intent.ACTION_VIEW, uri)
                                        // The flag lets the store activity start as its own task.
                                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                        startActivity(intent)
                                    } catch (e: Exception) {
                                        // Only the store launch fails here; the dialog is already
                                        // dismissed and the opt-out is kept.
                                        e.printStackTrace()
                                    }
                                }
                                .setNegativeButton(R.string.cancel) { dialog, _ -> dialog.dismiss() }
                                .setNeutralButton(R.string.i_have_comment) { dialog, _ ->
                                    dialog.dismiss()
                                    // This choice also opts out, the same as going to the store.
                                    book.write("neverShowMarketNotify", true)
                                }
                                .show()
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    private fun checkFeedbackNotify() {
        // Unlike the two timed reminders, there is no counter here; until a button writes this
        // flag, every new fragment instance whose use age is above 15 asks again.
        val neverShow = book.read("userHaveFeedback", false)
        // The activity is needed both for the application cast and for the dialog, hence this
        // check before the !! uses.
        if (!neverShow && activity != null) {
            // 使用时长大于15时，提供意见反馈
            val useAge = (activity!!.application as MApplication).getUseAge()
            if (useAge > 15 && !dialogShown) {
                dialogShown = true
                AlertDialog.Builder(activity!!)
                        .setTitle(R.string.ask_feedback_title)
                        .setMessage(R.string.ask_feedback_tips)
                        .setCancelable(false)
                        .setPositiveButton(R.string.ask_feedback_confirm) { dialog, _ ->
                            dialog.dismiss()
                            // activity!! is read when the button is tapped, which assumes the
                            // fragment is still attached then.
                            FeedbackHelper.startFeedback(activity!!)
                            book.write("userHaveFeedback", true)
                        }
                        .setNegativeButton(R.string.never_show) { dialog, _ ->
                            dialog.dismiss()
                            book.write("userHaveFeedback", true)
                        }
                        .show()
            }
        }
    }

    @SuppressLint("CheckResult")
    private fun loadLearnHistory(showToastOnFinish: Boolean = true) {
        // Calls getSavedWords with wordIndex and 1, keeps the data, drops null entries and handles
        // only the first emission. A non-empty result is shown and advances the index. An empty
        // result resets it to 0, so the next call starts over. Example with three saved words:
        // index 3 gives an empty list, which toasts only when showToastOnFinish is set and stores
        // 0, so the next tap shows the first word.
        DictModuleWordsImpl.getSavedWords(wordIndex, 1)
                .map(Function<Result<List<Dict>>, List<Dict>> { it.data })
                .map(Function<List<Dict>, List<Dict>> { it.filterNotNull() })
                .firstElement()
                .subscribe(Consumer {
                    // The result may arrive after the view is destroyed. Then the UI update is
                    // skipped, but the index is still advanced below.
                    if (view == null) {
                    } else if (it.isNotEmpty()) {
                        showWordWithAnimation(it.first())
                        requireView().findViewById<LinearLayout>(R.id.layout_learn_history_2).visibility = View.VISIBLE
                        requireView().findViewById<View>(R.id.layout_learn_history_2_no_data).visibility = View.GONE
                    } else if (wordIndex == 0) {
                        requireView().findViewById<LinearLayout>(R.id.layout_learn_history_2).visibility = View.INVISIBLE
                        requireView().findViewById<View>(R.id.layout_learn_history_2_no_data).visibility = View.VISIBLE
                    } else if (showToastOnFinish) {
                        T.showPlainToast("已经是最后一个了")
                    }
                    if (it != null && it.isNotEmpty()) {
                        wordIndex++
                    } else {
                        wordIndex = 0
                    }
                    // Persisting here keeps the position across fragment instances and restarts.
                    book.write(wordIndexKey, wordIndex)
                }, Consumer {
                    it.printStackTrace()
                    // After an error the next load starts again from the first word; safe calls
                    // are used because the view may already be gone.
                    wordIndex = 0
                    view?.findViewById<LinearLayout>(R.id.layout_learn_history_2)?.visibility = View.INVISIBLE
                    view?.findViewById<View>(R.id.layout_learn_history_2_no_data)?.visibility = View.VISIBLE
                })
    }

    @SuppressLint("CheckResult")
    private fun loadTodayInfo() {
        // Tips are tried only on completion, after onNext has had the chance to set todayInfo; an
        // error skips them.
        LearnModule.getTodayInfo().subscribe(Consumer { bindTodayInfo(it) }, Consumer<Throwable> { it.printStackTrace() }, Action {
            showLearnTips(false)
        })
    }

    /**
     * Unless forced, a tip shows at most once per four hours (14,400,000 ms). The timestamp is
     * written only when a tip really shows, so a call that finds no data does not restart the
     * wait.
     */
    fun showLearnTips(force: Boolean = false) {
        val lastTipsShowTime = book.read("last_tips_show_time", 0L)
        if (!force) {
            val currentTime = System.currentTimeMillis()
            if (currentTime - lastTipsShowTime < 4 * 60 * 60 * 1000) {
                return
            }
        }
        val todayInfo = todayInfo ?: return
        val newWord = todayInfo.getLearnedNewWord()
        val oldWord = todayInfo.getLearnedOldWord()
        val learned = newWord + oldWord
        // Bands on learned = new + old words: below 20, 20–39, 40–49, 50–79, 80–99, and 100 or
        // more. For example, 30 learned gives the second text, which reports 100 − 30 = 70
        // remaining.
        val content = if (learned < 20) {
            arrayOf("Hello", "今日目标100个词，加油哦！！")
        } else if (learned < 40) {
            arrayOf("Hello", "还有${100 - newWord - oldWord}个词需要学习，继续努力！")
        } else if (learned < 50) {
            arrayOf("Great", "今日任务已经完成快一半啦")
        } else if (learned < 80) {
            arrayOf("Great", "今日任务已经完成三分之二啦")
        } else if (learned < 100) {
            arrayOf("加油", "胜利还有一步之遥")
        } else {
            arrayOf("恭喜", "您已经完成今天100词的任务啦")
        }
        book.write("last_tips_show_time", System.currentTimeMillis())

        // The status-bar height is converted to dp for the banner height; context!! and activity!!
        // require the fragment to be attached when the completion callback reaches this line.
        val height = ScreenUtils.px2dp(ScreenUtils.getStatusBarHeight(context!!)).toInt()
        Sneaker.with(activity!!)
                .setTitle(content[0], R.color.white)
                .setMessage(content[1], R.color.white)
                .setDuration(4000)
                .autoHide(true)
                .setHeight(height)
                .setIcon(R.drawable.ic_tag_faces_black_24dp, R.color.white, false)
                .sneak(R.color.colorAccent)
    }

    private fun bindTodayInfo(result: Result<TrainTodayInfo>) {
        Ln.d("BindTodayInfo:---:" + result.toString())
        if (result.isOk()) {
            // A missing view returns before todayInfo is stored, so tips then keep using the
            // previous day's data or none.
            if (view?.findViewById<TextView>(R.id.text_train_word_num) == null) {
                return
            }
            todayInfo = result.data
            val todayInfo= result.data
            val wordNum = todayInfo.getLearnedOldWord() + todayInfo.getLearnedNewWord()
            // Correct words over all learned words; zero learned gives 0 directly and avoids 0/0.
            // Example: 45 correct of 60 gives 0.75, shown as 75.
            val rightRate = if (wordNum == 0) 0f else todayInfo.getCorrectWord() / wordNum.toFloat()
            requireView().findViewById<TextView>(R.id.text_train_word_num).text = wordNum.toString()
            requireView().findViewById<TextView>(R.id.text_train_right_rate).text = (rightRate * 100).toInt().toString()
            // Icon bands on the whole percentage: below 60, 60–79, and 80 or more.
            if ((rightRate * 100).toInt() < 60) {
                requireView().findViewById<ImageView>(R.id.image_train_right_rate).setImageResource(R.drawable.ic_sentiment_dissatisfied_black_24dp)
            } else if ((rightRate * 100).toInt() < 80) {
                requireView().findViewById<ImageView>(R.id.image_train_right_rate).setImageResource(R.drawable.ic_sentiment_satisfied_black_24dp)
            } else {
                requireView().findViewById<ImageView>(R.id.image_train_right_rate).setImageResource(R.drawable.ic_sentiment_very_satisfied_black_24dp)
            }
            requireView().findViewById<TextView>(R.id.text_train_time_long).text = TimeUtils.formatDuration(todayInfo.getLearnedTimeLong())
        } else {
            // Non-OK results show the message carried in the result.
            T.showErrorToast(result.msg)
        }
    }

    /**
     * Starts the text morph at once, fades the detail layouts out and back in, and swaps their
     * content midway. Returns false when the view is gone.
     */
    private fun showWordWithAnimation(dict: Dict): Boolean {
        val textView = view?.findViewById<ScaleTextView>(R.id.scale_text_view) ?: return false
        textView.animateText(dict.getWd())

        animator?.cancel()
        // Keyframes run from the current alpha to 0 and back to 1, so an interrupted fade restarts
        // from where it stopped; at 150 ms of the 300 ms run the interpolated fraction is 0.5, the
        // 0 keyframe.
        animator = ValueAnimator.ofFloat(requireView().findViewById<LinearLayout>(R.id.layout_pronunciations).alpha, 0f, 1f).apply {
            interpolator = AccelerateDecelerateInterpolator()
            addUpdateListener {
                val alpha = it.animatedValue as Float
                // Guards frames that arrive after the view is destroyed.
                if (view?.findViewById<LinearLayout>(R.id.layout_pronunciations) == null) {
                    return@addUpdateListener
                }
                requireView().findViewById<LinearLayout>(R.id.layout_pronunciations).alpha = alpha
                requireView().findViewById<LinearLayout>(R.id.layout_short_explain).alpha = alpha
            }
            duration = 300
            start()
        }
        // Timed to land on the invisible midpoint of the fade; onDestroyView removes it if the
        // view goes away first.
        handler.postDelayed({
            bindDict(dict)
        }, 150)
        return true
    }

    /**
     * Points the card's click at this word's detail page and rebuilds the pronunciation and
     * short-explanation rows from scratch, so repeated binds never stack rows.
     */
    private fun bindDict(dict: Dict): Boolean {
        requireView().findViewById<LinearLayout>(R.id.layout_learn_history_2).setOnClickListener {
            WordBDetailActivity.start(context!!, dict.getWd())
        }
        // 添加发音图标
        requireView().findViewById<LinearLayout>(R.id.layout_pronunciations).removeAllViews()
        val pronunciations = dict.getPo()
        if (pronunciations == null || pronunciations.isEmpty()) {
            requireView().findViewById<LinearLayout>(R.id.layout_pronunciations).visibility = View.GONE
        }
        if (pronunciations != null && pronunciations.isNotEmpty()) {
            requireView().findViewById<LinearLayout>(R.id.layout_pronunciations).visibility = View.VISIBLE
            pronunciations.forEach { pron ->
                val view = LayoutInflater.from(context).inflate(R.layout.item_pronunciation, requireView().findViewById<LinearLayout>(R.id.layout_pronunciations), false)
                // Only the two known labels get a flag; any other label hides the icon while the
                // text still shows.
                val icon = when (pron.getLa()) {
                    "美" -> R.drawable.flag_us
                    "英" -> R.drawable.flag_uk
                    else -> -1
                }
                if (icon < 0) {
                    view.findViewById<CircularImageView>(R.id.image_icon).visibility = View.GONE
                } else {
                    view.findViewById<CircularImageView>(R.id.image_icon).visibility = View.VISIBLE
                    view.findViewById<CircularImageView>(R.id.image_icon).setImageResource(icon)
                }
                view.findViewById<TextView>(R.id.text_text).text = pron.getPo()
                // The player is created lazily on the first tap.
                view.setOnClickListener { exoPlayer.play(pron.getUrl()) }
                requireView().findViewById<LinearLayout>(R.id.layout_pronunciations).addView(view)
            }
        } else {
            requireView().findViewById<LinearLayout>(R.id.layout_pronunciations).visibility = View.GONE
        }

        // 添加简单释义
        val shortTranslations = dict.getSt()
        if (shortTranslations != null && shortTranslations.isNotEmpty()) {
            requireView().findViewById<LinearLayout>(R.id.layout_short_explain).visibility = View.VISIBLE
            // Cleared before refilling so the previous word's rows do not remain.
            requireView().findViewById<LinearLayout>(R.id.layout_short_explain).removeAllViews()
            shortTranslations.forEach { trans ->
                val view = LayoutInflater.from(context).inflate(R.layout.item_b_short_translate_for_main, requireView().findViewById<LinearLayout>(R.id.layout_short_explain), false)
                view.findViewById<TextView>(R.id.text_short_part_of_speech).text = trans.getPs()
                view.findViewById<TextView>(R.id.text_short_explain).text = trans.getTr()
                requireView().findViewById<LinearLayout>(R.id.layout_short_explain).addView(view)
            }
        } else {
            requireView().findViewById<LinearLayout>(R.id.layout_short_explain).visibility = View.GONE
        }
        return true
    }

    @SuppressLint("CheckResult")
    private fun loadChartData() {
        loadTrainHistory()
    }

    @SuppressLint("CheckResult")
    private fun loadTrainHistory() {
        // Builds two cumulative series, all words and new words, with one point per day plus a
        // leading point that carries everything before the window.
        LearnModule.getTrainHistory().subscribe(Consumer {
            if (it.isOk) {
                view?.findViewById<LineChart>(R.id.learn_chart) ?: return@Consumer
                val allList = ArrayList<Entry>()
                val newList = ArrayList<Entry>()

                // Entry 0 is the sum of all older records; the rest are per-day records, with
                // zero-filled days where no record exists.
                val data = it.data.recentTrainInfos()
                var totalNew = 0
                var total = 0
                // Running totals make both lines cumulative. Example: days of (new 10, old 5) then
                // (new 3, old 2) give all = 15, 20 and new = 10, 13.
                data.forEachIndexed { index, info ->
                    totalNew += info.getLearnedNewWord()
                    total += info.getLearnedOldWord() + info.getLearnedNewWord()
                    val all = Entry(index.toFloat(), total.toFloat())
                    val new = Entry(index.toFloat(), totalNew.toFloat())
                    // Each point keeps its record's date.
                    all.setData(info.getCreateDate())
                    new.setData(info.getCreateDate())
                    allList.add(all)
                    newList.add(new)
                }
                val allDataSet = LineDataSet(allList, resources.getString(R.string.chart_label_all))
                allDataSet.apply {
                    setColor(resources.getColor(R.color.colorPrimary))
                    setDrawFilled(true)
                    setAxisDependency(YAxis.AxisDependency.LEFT)
                    setDrawCircles(false)
                    setDrawValues(false)
                    setFillColor(resources.getColor(R.color.colorPrimary))
                    // 102 of 255 is a 40% fill; the new-word set below uses 51, or 20%, so the
                    // lighter series sits over the darker one.
                    setFillAlpha(102)
                    setMode(LineDataSet.Mode.LINEAR)
                }
                val newDataSet = LineDataSet(newList, resources.getString(R.string.chart_label_new))
                newDataSet.apply {
                    setColor(resources.getColor(R.color.colorAccent))
                    setDrawFilled(true)
                    setAxisDependency(YAxis.AxisDependency.LEFT)
                    setDrawCircles(false)
                    setDrawValues(false)
                    setFillColor(resources.getColor(R.color.colorAccent))
                    setFillAlpha(51)
                    setMode(LineDataSet.Mode.LINEAR)
                }
                val lineData = LineData(allDataSet, newDataSet)
                lineData.setDrawValues(false)

                requireView().findViewById<LineChart>(R.id.learn_chart).isScaleEnabled = false
                requireView().findViewById<LineChart>(R.id.learn_chart).data = lineData
                val description = Description()
                description.setText("")
                requireView().findViewById<LineChart>(R.id.learn_chart).description = description
                // X axis
                requireView().findViewById<LineChart>(R.id.learn_chart).xAxis.apply {
                    // With fewer than seven points, one label is forced per point; otherwise the
                    // library chooses the count.
                    if (allList.size < 7) {
                        setLabelCount(allList.size, true)
                    }
                    setPosition(XAxis.XAxisPosition.BOTTOM)
                    setTextSize(10f)
                    setTextColor(resources.getColor(R.color.color_text_light))
                    setGranularity(1f)
                    setGranularityEnabled(true)
                    setDrawGridLines(false)
                    setValueFormatter(object : IAxisValueFormatter {
                        override fun getFormattedValue(value: Float, axis: AxisBase?): String {
                            val index = value.toInt()
                            // The formatter captures data, so labels map point indexes back to
                            // that list; indexes outside it get an empty label.
                            return if (index >= 0 && index < data.size) SimpleDateFormat("MM-dd").format(data[index].getCreateDate()) else ""
                        }
                    })
                }
                // Y axis
                requireView().findViewById<LineChart>(R.id.learn_chart).axisLeft.apply {
                    setDrawAxisLine(true)
                    setGranularityEnabled(true)
                    setDrawGridLines(false)
                    setDrawZeroLine(true)

                    setTextColor(resources.getColor(R.color.color_text_light))
                    setTextSize(10f)
                    setSpaceTop(0.2f)
                    setSpaceBottom(0.1f)
                    // Each load draws one line at the current total, in place of the last one.
                    removeAllLimitLines()
                    addLimitLine(LimitLine(total.toFloat(), "Today").apply {
                        setLineColor(Color.RED)
                        setLineWidth(0.5f)
                        setTextColor(Color.BLACK)
                        setTextSize(10f)
                    })
                }
                // Legend
                requireView().findViewById<LineChart>(R.id.learn_chart).legend.apply {
                    setTextColor(resources.getColor(R.color.color_text_mid))
                }
                // Right axis
                requireView().findViewById<LineChart>(R.id.learn_chart).axisRight.apply {
                    setEnabled(false)
                }
                requireView().findViewById<LineChart>(R.id.learn_chart).invalidate()
            }
        }, Consumer<Throwable> { it.printStackTrace() })
    }

    private fun List<TrainTodayInfo>.recentTrainInfos(): List<TrainTodayInfo> {
        val days = 30
        // The window is as many days as there are records, capped at 30; for example, 12 records
        // give a 12-day window ending today, whatever dates they carry.
        return if (size < days) recentTrainInfosOf(size) else recentTrainInfosOf(days)
    }

    private fun List<TrainTodayInfo>.recentTrainInfosOf(days: Int): List<TrainTodayInfo> {
        val result = ArrayList<TrainTodayInfo>()
        val lastDay = DateUtils.getToday()
        // firstDay is days × 86,400,000 ms before the start of today; the 1000L makes the product
        // Long.
        val firstDay = lastDay - days * 24 * 60 * 60 * 1000L
        val dates = TimeUtils.getDaysBetween(Date(firstDay), Date(lastDay))

        // 之前的学习天总和
        result.add(sumInfosBefore(firstDay + 24 * 60 * 60 * 1000 - 1, this))
        dates.forEach { date ->
            result.add(findInfoForDay(date.time, this))
        }
        return result
    }

    private fun findInfoForDay(day: Long, data: List<TrainTodayInfo>): TrainTodayInfo {
        val formatter = SimpleDateFormat("yyyy-MM-dd")
        // Days are compared as yyyy-MM-dd strings in the default time zone, and the first matching
        // record wins.
        val result = data.firstOrNull { formatter.format(day) == formatter.format(it.getCreateDate()) }
        // A day with no record becomes an all-zero entry dated that day, so every day gets a chart
        // point.
        return result ?: TrainTodayInfo(day, 0, 0, 0, 0)
    }

    private fun sumInfosBefore(day: Long, data: List<TrainTodayInfo>): TrainTodayInfo {
        // Adds the four counters of every record dated at or before day; the sum is dated day.
        val result = TrainTodayInfo(day, 0, 0, 0, 0)
        data.forEach {
            if (it.getCreateDate() <= day) {
                result.setLearnedNewWord(result.getLearnedNewWord() + it.getLearnedNewWord())
                result.setLearnedOldWord(result.getLearnedOldWord() + it.getLearnedOldWord())
                result.setLearnedTimeLong(result.getLearnedTimeLong() + it.getLearnedTimeLong())
                result.setCorrectWord(result.getCorrectWord() + it.getCorrectWord())
            }
        }
        return result
    }

    /**
     * Lists book tiles followed by one trailing join tile that opens the plan list.
     */
    class MyJoinedTrainAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        private val joinType = 1
        private val bookType = 2
        /**
         * Any list size is below Int.MAX_VALUE, so every non-empty list gets the join tile.
         */
        private val joinLimit = Int.MAX_VALUE
        private val items = ArrayList<Item>()

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder?, position: Int) {
            // The cast holds because createItemHolder returns a DefaultViewHolder for every view
            // type.
            bindItem(holder as DefaultViewHolder, position)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder = createItemHolder(parent, viewType)

        fun setItems(data: List<TrainNewBook>) {
            items.clear()
            // An empty list yields no items at all, not even the join tile; loadJoinedBooksData
            // reads a count of 0 as the empty state.
            if (data.isEmpty()) {
                return
            }
            data.forEach {
                items.add(Item(bookType, it))
            }
            if (data.size < joinLimit) {
                items.add(Item(joinType))
            }
        }

        fun bindItem(holder: DefaultViewHolder, position: Int) {
            // Every item type other than bookType binds as the join tile.
            if (getItemViewType(position) == bookType) {
                val book = items[position].data as TrainNewBook
                holder.itemView.findViewById<AutofitTextView>(R.id.text_train_name).text = book.getName()
                Glide.with(holder.itemView.context).load(book.getCover()).into(holder.itemView.findViewById<ImageView>(R.id.image_cover))
                holder.itemView.setOnClickListener { PlanDetailActivity.start(it.context, book) }
            } else {
                holder.itemView.setOnClickListener { it.context.startActivity(Intent(it.context, PlanListActivity::class.java)) }
            }
        }

        fun createItemHolder(parent: ViewGroup, viewType: Int): DefaultViewHolder {
            // Any type other than bookType inflates the join layout.
            if (viewType == bookType) {
                val view = LayoutInflater.from(parent.context).inflate(R.layout.item_joined_train, parent, false)
                return DefaultViewHolder(view)
            } else {
                val view = LayoutInflater.from(parent.context).inflate(R.layout.item_joined_train_join, parent, false)
                return DefaultViewHolder(view)
            }
        }

        override fun getItemViewType(position: Int): Int {
            return items[position].type
        }

        override fun getItemCount(): Int {
            return items.size
        }
    }

    @SuppressLint("CheckResult")
    private fun loadJoinedBooksData() {
        LearnModule.getJoinedBooks().subscribe(Consumer {
            if (it.isOk) {
                if (view?.findViewById<ProgressBar>(R.id.progress_joined_loading) == null) {
                    return@Consumer
                }
                requireView().findViewById<ProgressBar>(R.id.progress_joined_loading).visibility = View.GONE
                val adapter = requireView().findViewById<RecyclerView>(R.id.recycler_joined_train).adapter as MyJoinedTrainAdapter
                // Newest join first, so the most recently joined book leads the carousel.
                adapter.setItems(it.data.sortedByDescending { trainBook -> trainBook.getJoinTime() })
                adapter.notifyDataSetChanged()
                // The count is 0 only when the server list was empty, because any book adds a join
                // tile too.
                if (adapter.itemCount == 0) {
                    requireView().findViewById<CardView>(R.id.card_joined_place_holder).visibility = View.VISIBLE
                    requireView().findViewById<FrameLayout>(R.id.layout_joined_empty).visibility = View.VISIBLE
                    ShowcaseHelper.showOnce(activity, requireView().findViewById<CompoundIconTextView>(R.id.text_joined_empty), R.string.showcase_main_join, "home_join_tip")
                } else {
                    requireView().findViewById<CardView>(R.id.card_joined_place_holder).visibility = View.GONE
                }
            } else {
                T.showErrorToast(it.msg)
            }
        }, Consumer {
            T.showThrowableToast(it)
            it.printStackTrace()
            // The error panel appears only while nothing is shown, so a failed refresh keeps the
            // books already listed.
            if (view?.findViewById<ProgressBar>(R.id.progress_joined_loading) != null && view?.findViewById<FrameLayout>(R.id.layout_joined_error) != null) {
                if (requireView().findViewById<RecyclerView>(R.id.recycler_joined_train).adapter!!.itemCount == 0) {
                    requireView().findViewById<CardView>(R.id.card_joined_place_holder).visibility = View.VISIBLE
                    requireView().findViewById<ProgressBar>(R.id.progress_joined_loading).visibility = View.GONE
                    requireView().findViewById<FrameLayout>(R.id.layout_joined_error).visibility = View.VISIBLE
                    requireView().findViewById<FrameLayout>(R.id.layout_joined_empty).visibility = View.GONE
                }
            }
        })

        // The listener is attached only when a view exists at call time; onResume runs this again
        // once the view is there.
        view?.findViewById<FrameLayout>(R.id.layout_joined_empty)?.setOnClickListener {
            startActivity(Intent(context, PlanListActivity::class.java))
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessage(joinedStateChanged: JoinedStateChanged) {
        // A join-state change reloads only the carousel.
        loadJoinedBooksData()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessage(loginEvent: LoginEvent) {
        loadTodayInfo()
        loadJoinedBooksData()
        loadChartData()
        // After login all four loads rerun, and this one reports the end of the list.
        loadLearnHistory(true)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Matches the register call in onCreate.
        EventBus.getDefault().unregister(this)
        animator?.cancel()
    }

    /**
     * Outer edges get the full space and inner sides half, so every gap between tiles equals
     * mSpace. Example with 16: first tile 16/8, middle tiles 8/8, last tile 8/16. A single tile
     * takes the first-position branch, 16/8.
     */
    class SpaceItemDecoration constructor(private val mSpace: Int) : RecyclerView.ItemDecoration() {
        override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
            super.getItemOffsets(outRect, view, parent, state)
            val itemPosition = parent.getChildLayoutPosition(view)
            if (itemPosition == 0) {
                outRect.left = mSpace
                outRect.right = mSpace / 2
            } else if (itemPosition == state.itemCount - 1) {
                outRect.left = mSpace / 2
                outRect.right = mSpace
            } else {
                outRect.left = mSpace / 2
                outRect.right = mSpace / 2
            }
        }
    }

    private fun initEmpty() {
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // The refresh spinner's reset and the carousel's rebind need the view that is now gone.
        handler.removeCallbacksAndMessages(null)
    }
}
