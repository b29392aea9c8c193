/*
 * Shows one word-book plan from its Intent extras and lets the user join, buy, quit or start
 * learning it, below a paged list of its words. start and putPlanExtras pack a TrainNewBook into
 * extras. onCreate prepares the list and calls bindPlanDetail, which copies those extras into
 * planId, bookName, price and priceOff, fills the views, wires the buttons and schedules the first
 * word page. Joining runs fetchUser, then getJoinedBooks, counts the free plans already joined and
 * either blocks with a dialog or toast or calls startLearningAfterJoin, which ends in
 * openLearning. A successful quit or join posts JoinedStateChanged on EventBus.
 */
package com.velnozo.dolphindict.controller.learn

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.support.v7.app.AlertDialog
import android.support.v7.widget.LinearLayoutManager
import android.view.View
import android.view.Window
import android.widget.TextView

import com.bumptech.glide.Glide
import com.velnozo.dolphindict.R
import com.velnozo.dolphindict.adapter.WordListAdapter
import com.velnozo.dolphindict.business.module.LearnModule
import com.velnozo.dolphindict.business.module.UserModule
import com.velnozo.dolphindict.business.objs.common.TrainNewBook
import com.velnozo.dolphindict.controller.BaseActivity
import com.velnozo.dolphindict.controller.SettingsActivity
import com.velnozo.dolphindict.event.JoinedStateChanged
import com.velnozo.dolphindict.helper.EndlessRecyclerViewScrollListener
import com.velnozo.dolphindict.obj.Item
import com.velnozo.dolphindict.utils.T
import com.velnozo.dolphindict.view.DividerItemDecoration

import kotlinx.android.synthetic.main.activity_plan_detail.*

import org.greenrobot.eventbus.EventBus

class PlanDetailActivity : BaseActivity()  {
    /**
     * Filled from the extras in bindPlanDetail (-1 if the id is missing) and read later by the
     * quit, join, word-loading and openLearning calls.
     */
    var planId = 0
    private var price = 0F
    /**
     * Multiplier on price; every price check in this class uses price * priceOff, and the default
     * of 1 means full price.
     */
    private var priceOff = 1F
    private var bookName = ""
    private val maxPermission = "Permission-MAX"
    private val donatePermission = "Permission-Donate"
    private val shareOrDonatePermission = "Permission-ShareOrDonate"

    companion object {
        val extraName = "INTENT_NAME"
        val extraDesc = "INTENT_DESC"
        val extraWordCount = "INTENT_WORD_COUNT"
        val extraPrice = "INTENT_PRICE"
        val extraPriceOff = "INTENT_PRICE_OFF"
        val extraBookId = "INTENT_BOOKID"
        val extraCover = "INTENT_COVER"
        val extraIsJoined = "INTENT_IS_JOINED"
        val extraLevel = "INTENT_LEVEL"

        /**
         * The keys and value types here must match the getIntExtra, getFloatExtra and
         * getStringExtra reads in bindPlanDetail, because Android returns the supplied default
         * when an extra is missing or stored under another type.
         */
        fun putPlanExtras(intent: Intent, obj: TrainNewBook) {
            intent.putExtra(extraName, obj.name)
            intent.putExtra(extraWordCount, obj.wordCount)
            intent.putExtra(extraDesc, obj.desc)
            intent.putExtra(extraBookId, obj.id)
            intent.putExtra(extraCover, obj.cover)
            intent.putExtra(extraIsJoined, obj.isJoined)
            intent.putExtra(extraLevel, obj.level)
            intent.putExtra(extraPrice, obj.price)
            intent.putExtra(extraPriceOff, obj.priceOff)
        }

        fun start(context: Context, obj: TrainNewBook) {
            val intent = Intent(context, PlanDetailActivity::class.java)
            putPlanExtras(intent, obj)
            context.startActivity(intent)
        }
    }

    /**
     * The layout manager and WordListAdapter must be set before bindPlanDetail, since its scroll
     * listener and load callbacks cast recycler.layoutManager and recycler.adapter to those types.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_plan_detail)
        setSupportActionBar(toolbar)
        initToolbar()
        supportActionBar?.setTitle("")
        val layoutManager = LinearLayoutManager(this)
        recycler.layoutManager = layoutManager
        val drawable = resources.getDrawable(R.drawable.divider)
        // Alpha runs from 0 to 255, so 50 draws a faint divider.
        drawable.alpha = 50
        recycler.addItemDecoration(
                DividerItemDecoration(drawable, resources.getDimensionPixelSize(R.dimen.divider_height)))
        recycler.adapter = WordListAdapter()
        bindPlanDetail()
    }

    fun bindPlanDetail() {
        // Cleared by stopLoading when a word page loads, or replaced by showError or showEmpty.
        showLoading()
        planId = intent.getIntExtra(extraBookId, -1)
        bookName = intent.getStringExtra(extraName)
        val wordCount = intent.getIntExtra(extraWordCount, 0)
        price = intent.getFloatExtra(extraPrice, 0F)
        priceOff = intent.getFloatExtra(extraPriceOff, 1F)
        text_title.setText(bookName)
        try {
            // Counts with three or more digits are shown rounded down to hundreds
            val format = with(wordCount.toString().length) {
                when (this) {
                    0 -> "0"
                    1 -> wordCount.toString()
                    2 -> wordCount.toString()
                    3 -> wordCount.toString().substring(0, 1) + "00"
                    4 -> wordCount.toString().substring(0, 2) + "00"
                    5 -> wordCount.toString().substring(0, 3) + "00"
                    6 -> wordCount.toString().substring(0, 4) + "00"
                    else -> wordCount.toString().substring(0, 5) + "00"
                }
            }
            // The {0} placeholder in the string resource takes the formatted count; any exception
            // is only logged so the rest of the page still binds.
            text_word_count.text = getString(R.string.word_count).replace("{0}", format )
        } catch (e : Exception) {
            e.printStackTrace()
        }
        text_desc.text = intent.getStringExtra(extraDesc)
        rating_bar.rating = intent.getFloatExtra(extraLevel, 0F)
        // For example price 20 with priceOff 0.5 gives "10.00"; String.format uses the default
        // locale, so the decimal separator can differ.
        val priceFormatted = String.format("%.2f", price * priceOff)
        // A discounted price of zero or less counts as free and shows the free label instead of
        // the fee.
        text_price.text = if (price * priceOff <= 0L) getText(R.string.price_free) else getText(R.string.price_fee).toString()
                    .replace("{0}", priceFormatted)
        btn_buy.setText(getString(R.string.buy_normal).replace("{0}", priceFormatted))
        Glide.with(this)
                .load(intent.getStringExtra(extraCover))
                .asBitmap()
                .placeholder(R.drawable.placeholder)
                .centerCrop()
                .into(image_cover)
        // Joined plans show the quit layout and hide join, and a paid joined plan also hides its
        // quit button. Otherwise (including the -1 default) a paid plan shows buy and a free plan
        // shows join.
        if (intent.getIntExtra(extraIsJoined, -1) == 1) {
            layout_quit.visibility = View.VISIBLE
            btn_join.visibility = View.GONE
            if (price * priceOff > 0) {
                btn_quit.visibility = View.GONE
            }
        } else {
            layout_quit.visibility = View.GONE
            if (price * priceOff > 0) {
                btn_buy.visibility = View.VISIBLE
            } else {
                btn_join.visibility = View.VISIBLE
            }
        }
        btn_quit.setOnClickListener {
            AlertDialog.Builder(this)
                    .setMessage(R.string.all_plan_quit_confirm)
                    .setPositiveButton(R.string.confirm, DialogInterface.OnClickListener { dialog, which ->
                        btn_quit.progress = 50
                        // Disabling the click blocks a second quit request until this one answers.
                        btn_quit.isClickable = false
                        LearnModule.quitPlan(planId)
                                .subscribe({
                                    btn_quit.isClickable = true
                                    btn_quit.progress = 100
                                    // Posted before finish so listeners can refresh their
                                    // joined-plan lists.
                                    EventBus.getDefault().post(JoinedStateChanged())
                                    finish()
                                }, {
                                    btn_quit.isClickable = true
                                    btn_quit.progress = -1
                                    T.showThrowableToast(it)
                                })
                    })
                    .setNegativeButton(R.string.cancel, null)
                    .show()
        }
        btn_join.setOnClickListener {
            btn_join.isClickable = false
            btn_join.progress = 50
            // fetchUser runs before getJoinedBooks; its result is dropped and only the
            // joined-books response reaches subscribe.
            UserModule.fetchUser().flatMap {
                LearnModule.getJoinedBooks()
            }
                    .subscribe({
                        if (!it.isOk) {
                            T.showErrorToast(it.msg)
                            btn_join.isClickable = true
                            btn_join.progress = 0
                            return@subscribe
                        }
                        // Number of joined plans that are free
                        var count = 0
                        // A joined plan is free when its price times priceOff is zero or less.
                        it.data.forEach {
                            if (it.price * it.priceOff <= 0) {
                                count ++
                            }
                        }
                        // When free plans are limited, one free joined plan already blocks another
                        // join. Otherwise up to two are allowed: count 2 joins, count 3 shows the
                        // maximum toast.
                        if (UserModule.isFreePlanLimited()) {
                            if (count > 0) {
                                val dialogView = View.inflate(this, R.layout.dialog_joined_tips, null)
                                val dialog = AlertDialog.Builder(this)
                                        .setView(dialogView).create()
                                val rawTitle = dialogView.findViewById<TextView>(org.maozhou.dsyl.R.id.text_title)
                                // The {0} in the dialog title is filled with 1, the free-plan
                                // limit used by the check above.
                                rawTitle.text = rawTitle.text.toString().replace("{0}", "1")
                                dialogView.findViewById<View>(org.maozhou.dsyl.R.id.text_share).setOnClickListener {
                                    dialog.dismiss()
                                    // The share action opens SettingsActivity with true and closes
                                    // the dialog; the donate option is hidden.
                                    SettingsActivity.startFor(this, true)
                                }
                                dialogView.findViewById<View>(R.id.text_donate).visibility = View.GONE
                                // A window feature has to be requested before the dialog is shown.
                                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
                                dialog.show()
                                // No join happened, so the button is re-enabled and its progress
                                // reset.
                                btn_join.isClickable = true
                                btn_join.progress = 0
                            } else {
                                startLearningAfterJoin()
                            }
                        }else {
                            if (count < 3) {
                                startLearningAfterJoin()
                            } else {
                                T.showToast(getString(R.string.join_course_word_more_than_max))
                                btn_join.isClickable = true
                                btn_join.progress = 0
                            }
                        }
                    }, {
                        // A failed request is only logged; the button is reset without a toast.
                        it.printStackTrace()
                        btn_join.isClickable = true
                        btn_join.progress = 0
                    })
        }
        btn_start_learn.setOnClickListener {
            openLearning()
        }
        // The listener passes the current item count as the offset, with 20 words per request;
        // after a first page of 20 it asks from offset 20 and inserts the new rows starting at
        // position 20.
        recycler.addOnScrollListener(object : EndlessRecyclerViewScrollListener(recycler.layoutManager as LinearLayoutManager) {
            override fun onLoadMore(page: Int, totalItemsCount: Int) {
                LearnModule.loadWords(planId, totalItemsCount, 20)
                        .filter { it.isOk }
                        .subscribe({
                            stopLoading()
                            val adapter = recycler.adapter as WordListAdapter
                            adapter.appendItems(it.data.map {
                                Item(0, it)
                            })
                            // Only the appended range is announced, so existing rows are not
                            // rebound.
                            adapter.notifyItemRangeInserted(totalItemsCount, it.data.size)
                        }, {
                            showError()
                            it.printStackTrace()
                        })
            }
        })
        // The first page loads after 500 ms from offset 0 and replaces the list through setItems;
        // an empty result switches to the no-words empty view.
        Handler().postDelayed({
            LearnModule.loadWords(planId, 0, 20)
                    .filter { it.isOk }
                    .subscribe({
                        stopLoading()
                        val adapter = recycler.adapter as WordListAdapter
                        adapter.setItems(it.data.map {
                            Item(0, it)
                        })
                        adapter.notifyDataSetChanged()
                        if (adapter.itemCount == 0) {
                            showEmpty(getString(R.string.loading_emtpy_no_word), getString(R.string.loading_emtpy_no_word_tip))
                        }
                    }, {
                        showError()
                        it.printStackTrace()
                    })
        }, 500)
    }

    /**
     * Called only from the join handler once the free-plan checks pass. Success opens learning,
     * which finishes this screen, and then posts JoinedStateChanged; a not-ok reply or error marks
     * the button failed.
     */
    fun startLearningAfterJoin() {
        LearnModule.joinPlan(planId)
                .subscribe({
                    btn_join.isClickable = true
                    if (it.isOk) {
                        btn_join.progress = 100
                        openLearning()
                        EventBus.getDefault().post(JoinedStateChanged())
                    } else {
                        btn_join.progress = -1
                        T.showErrorToast(it.msg)
                    }
                }, {
                    btn_join.isClickable = true
                    btn_join.progress = -1
                    T.showThrowableToast(it)
                })
    }

    /**
     * Hands planId, bookName, price and priceOff to LearningActivity and finishes this screen, so
     * going back skips the detail page.
     */
    private fun openLearning() {
        val intent = Intent(this, LearningActivity::class.java)
        intent.putExtra(LearningActivity.extraPlanId(), planId)
        intent.putExtra(LearningActivity.extraName(), bookName)
        intent.putExtra(LearningActivity.extraPrice(), price)
        intent.putExtra(LearningActivity.extraPriceOff(), priceOff)
        startActivity(intent)
        finish()
    }
}
