/*
 * Builds a pager of up to 10000 LearningFragment pages, all for the plan id from the intent, and
 * serves as the host those pages call back into. The pages report their audio URLs and title, ask
 * to advance or to hide the keyboard, and play audio through one shared player. The toolbar plays
 * the last reported word or sentence audio and opens the order dialog. A Paper book keeps the
 * chosen order and whether the first-run guide was shown.
 */
package com.velnozo.dolphindict.controller.learn

import android.content.Context
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentStatePagerAdapter
import android.support.v7.app.AlertDialog
import android.view.Menu
import android.view.MenuItem
import android.view.inputmethod.InputMethodManager
import com.velnozo.dolphindict.R
import com.velnozo.dolphindict.controller.BaseActivity
import com.velnozo.dolphindict.helper.ExoPlayerHelper
import com.velnozo.dolphindict.helper.GuideHelper
import com.velnozo.dolphindict.utils.PaperBookNameProvider
import io.paperdb.Paper
import kotlinx.android.synthetic.main.activity_learning.*

/**
 * Pages through a plan's words, one LearningFragment per word, and plays the word and sentence
 * audio for them. The word order is a setting kept in the default book.
 */
class LearningActivity : BaseActivity() {
    // Holds KEY_ORDER_BY and KEY_GUIDE_SHOWN; reads return the given default until something is
    // written.
    private val book = Paper.book(PaperBookNameProvider.getDefaultBookKey())
    private val player by lazy { ExoPlayerHelper(this) }
    // The API's order values, in the order of R.array.learning_order_names.
    private val orders = arrayOf("default", "random", "alphabet")
    // Null until a page reports a URL. The player treats null like a failure, so until then the
    // toolbar button only stops the current audio.
    private var wordAudio: String? = null
    private var sentenceAudio: String? = null

    companion object {
        const val KEY_ORDER_BY = "learning_order_by"
        private const val KEY_GUIDE_SHOWN = "learning_guide_shown"

        fun extraPlanId() = "INTENT_PLAN_ID"

        fun extraName() = "INTENT_NAME"

        fun extraPrice() = "INTENT_PRICE"

        fun extraPriceOff() = "INTENT_PRICE_OFF"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_learning)
        initToolbar()
        supportActionBar?.title = intent.getStringExtra(extraName())
        // -1 when the extra is absent; every page gets the same id.
        val planId = intent.getIntExtra(extraPlanId(), -1)
        // There is no last word: the plan's next word is asked for on every page.
        view_pager.adapter = object : FragmentStatePagerAdapter(supportFragmentManager) {
            override fun getItem(position: Int): Fragment = LearningFragment.newInstance(position, planId)

            override fun getCount(): Int = 10000
        }
        // The flag is written before the guide shows, so the guide appears on the first launch
        // only.
        if (!book.read(KEY_GUIDE_SHOWN, false)) {
            book.write(KEY_GUIDE_SHOWN, true)
            GuideHelper.show(this, GuideHelper.tips)
        }
    }

    /** The answer is being checked: the keyboard goes away until the page asks for it again. */
    fun onSubmit() {
        // The focused view supplies the window token; with no focused view nothing happens.
        currentFocus?.let {
            (getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager).hideSoftInputFromWindow(it.windowToken, 0)
        }
    }

    fun playAudio(url: String?, onEnd: (() -> Unit)? = null, onError: (() -> Unit)? = null) {
        player.play(url, onEnd, onError)
    }

    fun nextPage() {
        // ViewPager clamps a target past the adapter count to the last page.
        view_pager.currentItem = view_pager.currentItem + 1
    }

    fun setWordAudio(url: String) {
        wordAudio = url
    }

    fun setSentenceAudio(url: String) {
        sentenceAudio = url
    }

    /** Only the page on screen names the toolbar; the preloaded neighbours are ignored. */
    fun setWordTitle(fragment: Fragment, title: String?) {
        if (fragment.arguments?.getInt("position") == view_pager.currentItem) {
            supportActionBar?.title = title
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_learning, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Handled items fall through to return true; everything else goes to the base class.
        when (item.itemId) {
            R.id.action_play_word -> playAudio(wordAudio)
            R.id.action_play_sentence -> playAudio(sentenceAudio)
            R.id.action_order -> chooseOrder()
            else -> return super.onOptionsItemSelected(item)
        }
        return true
    }

    /** The chosen order is stored and handed to the fragments, which use it for their next load. */
    private fun chooseOrder() {
        // An unset order reads as "default", index 0. A stored value not in orders gives -1, which
        // leaves no item checked.
        val checked = orders.indexOf(book.read(KEY_ORDER_BY, orders[0]))
        AlertDialog.Builder(this)
                .setTitle(R.string.learning_order)
                .setSingleChoiceItems(R.array.learning_order_names, checked) { dialog, which ->
                    book.write(KEY_ORDER_BY, orders[which])
                    // Only the fragments the manager holds right now get the new order, which
                    // means the page on screen and its retained neighbours.
                    supportFragmentManager.fragments.filterIsInstance<LearningFragment>()
                            .forEach { it.setOrderBy(orders[which]) }
                    dialog.dismiss()
                }
                .show()
    }
}
