/*
 * Keeps a growing list of saved words that the pager's CardAdapter reads by position, loading it
 * 50 at a time through loadPage. loadPage runs once at start and again whenever the last loaded
 * card is selected, guarded by hasMore. Each new card fetches its own translations when the pager
 * creates it. The toolbar title shows the current position over the number of loaded words.
 */
package com.velnozo.dolphindict.controller.learn

import android.os.Bundle
import android.support.v4.view.PagerAdapter
import android.support.v4.view.ViewPager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.velnozo.dolphindict.R
import com.velnozo.dolphindict.business.module.DictModuleWordsImpl
import com.velnozo.dolphindict.controller.BaseActivity
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import kotlinx.android.synthetic.main.activity_word_card.*
import kotlinx.android.synthetic.main.item_word_card.view.*

/**
 * Steps through the saved words, one card each with the word's short translations. The next
 * page of words is read when the last card is reached.
 */
class WordCardActivity : BaseActivity() {
    private val pageSize = 50
    private val words = ArrayList<String>()
    // Index of the next page to ask for.
    private var page = 0
    private var hasMore = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_word_card)
        initToolbar()
        view_pager.adapter = CardAdapter()
        view_pager.addOnPageChangeListener(object : ViewPager.SimpleOnPageChangeListener() {
            override fun onPageSelected(position: Int) {
                showPosition()
                if (position == words.size - 1) loadPage()
            }
        })
        btn_previous.setOnClickListener { view_pager.currentItem = view_pager.currentItem - 1 }
        // ViewPager clamps the target, so these buttons do nothing at either end.
        btn_next.setOnClickListener { view_pager.currentItem = view_pager.currentItem + 1 }
        showLoading()
        loadPage()
    }

    private fun loadPage() {
        if (!hasMore) return
        // Cleared before the request, so a second call while one is in flight returns at once. An
        // error leaves it cleared, and no further pages are asked for.
        hasMore = false
        DictModuleWordsImpl.getSavedWord(page, pageSize, "wordLow")
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    hideLoading()
                    // page advances only when a page arrives. A full page of 50 means more may
                    // follow, while 37 means the end was reached.
                    page++
                    hasMore = it.size == pageSize
                    words.addAll(it)
                    // By default a PagerAdapter keeps existing cards in place, so only the new
                    // positions are created.
                    view_pager.adapter!!.notifyDataSetChanged()
                    showPosition()
                    if (words.isEmpty()) {
                        showEmpty(getString(R.string.load_error_no_data_main_collection),
                                getString(R.string.load_error_no_data_tip_main_collection))
                    }
                }, { showError() })
    }

    private fun showPosition() {
        // The third of 50 loaded words shows "3/50"; the count grows as pages load.
        supportActionBar?.title = "${view_pager.currentItem + 1}/${words.size}"
    }

    private inner class CardAdapter : PagerAdapter() {
        override fun getCount() = words.size

        /**
         * Each card's view is its own key, which destroyItem relies on when it removes obj as a
         * View.
         */
        override fun isViewFromObject(view: View, obj: Any) = view === obj

        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            val view = LayoutInflater.from(container.context).inflate(R.layout.item_word_card, container, false)
            view.text_word.text = words[position]
            // Translations arrive after the card is shown and are appended to it. A failure is
            // only printed, and the card keeps just the word.
            DictModuleWordsImpl.getBWord(words[position])
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({ dict ->
                        dict.st?.forEach { tr ->
                            val item = LayoutInflater.from(container.context).inflate(R.layout.item_b_short_translate, view.layout_short_explain, false)
                            item.findViewById<TextView>(R.id.text_short_part_of_speech).text = tr.ps
                            item.findViewById<TextView>(R.id.text_short_explain).text = tr.tr
                            view.layout_short_explain.addView(item)
                        }
                    }, { it.printStackTrace() })
            container.addView(view)
            return view
        }

        override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
            container.removeView(obj as View)
        }
    }
}
