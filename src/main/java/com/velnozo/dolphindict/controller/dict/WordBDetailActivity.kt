/*
 * Shows the requested word at once, loads its Dict off the main thread, and fills two containers
 * from it. One container gets pronunciation rows, which play audio through a player made on first
 * use. The other gets short-translation rows. The toolbar title follows
 * DictModuleWordsImpl.isWordSaved, and each toggle changes the saved state, posts a
 * CollectionEvent and invalidates the menu so that onCreateOptionsMenu reads the new state. word
 * is the only shared state and comes from the EXTRA_WORD extra that start sets.
 */
package com.velnozo.dolphindict.controller.dict

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.velnozo.dolphindict.R
import com.velnozo.dolphindict.business.module.DictModuleWordsImpl
import com.velnozo.dolphindict.business.objs.dict.Dict
import com.velnozo.dolphindict.controller.BaseActivity
import com.velnozo.dolphindict.event.CollectionEvent
import com.velnozo.dolphindict.helper.ExoPlayerHelper
import com.velnozo.dolphindict.utils.T
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import kotlinx.android.synthetic.main.activity_word_detail.*
import org.greenrobot.eventbus.EventBus

/**
 * A word's dictionary entry (cached first, then the API): pronunciations that play on a tap and
 * the short translations. The toolbar item saves or unsaves the word.
 */
class WordBDetailActivity : BaseActivity() {
    /**
     * Built on the first tap; each later tap replaces whatever this player was playing.
     */
    private val player by lazy { ExoPlayerHelper(this) }
    private var word = ""

    companion object {
        private const val EXTRA_WORD = "word"

        fun start(context: Context, word: String) {
            context.startActivity(Intent(context, WordBDetailActivity::class.java).putExtra(EXTRA_WORD, word))
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_word_detail)
        initToolbar()
        // A missing extra gives the empty string, which is then both shown and looked up.
        word = intent.getStringExtra(EXTRA_WORD) ?: ""
        text_word.text = word
        showLoading()
        // Each emitted Dict is rendered on the main thread. An error swaps the loading view for
        // the error view, and the loading view is hidden only when the stream completes.
        DictModuleWordsImpl.getBWord(word)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ showDict(it) }, {
                    showError()
                    T.showThrowableToast(it)
                }, { hideLoading() })
    }

    private fun showDict(dict: Dict) {
        // A null wd keeps the word that was asked for as the heading.
        text_word.text = dict.wd ?: word
        val inflater = LayoutInflater.from(this)
        dict.po?.forEach { pron ->
            val view = inflater.inflate(R.layout.item_pronunciation, layout_pronunciations, false)
            val icon = view.findViewById<ImageView>(R.id.image_icon)
            // Only the two known labels get a flag; any other label hides the icon instead of
            // leaving an empty space.
            when (pron.la) {
                "美" -> icon.setImageResource(R.drawable.flag_us)
                "英" -> icon.setImageResource(R.drawable.flag_uk)
                else -> icon.visibility = View.GONE
            }
            view.findViewById<TextView>(R.id.text_text).text = pron.po
            view.setOnClickListener { player.play(pron.url) }
            layout_pronunciations.addView(view)
        }
        dict.st?.forEach { tr ->
            val view = inflater.inflate(R.layout.item_b_short_translate, layout_short_explain, false)
            view.findViewById<TextView>(R.id.text_short_part_of_speech).text = tr.ps
            view.findViewById<TextView>(R.id.text_short_explain).text = tr.tr
            layout_short_explain.addView(view)
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_word_detail, menu)
        menu.findItem(R.id.action_save).setTitle(
                if (DictModuleWordsImpl.isWordSaved(word)) R.string.word_detail_unsave else R.string.word_detail_save)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId != R.id.action_save) return super.onOptionsItemSelected(item)
        if (DictModuleWordsImpl.isWordSaved(word)) {
            DictModuleWordsImpl.markWordDeleted(word)
            T.showPlainToast(getString(R.string.word_detail_unsaved))
        } else {
            DictModuleWordsImpl.saveWord(word)
            T.showStyledToast(getString(R.string.word_detail_saved))
        }
        // Sent after either change so subscribers can refresh. invalidateOptionsMenu then re-runs
        // onCreateOptionsMenu, which turns save into unsave and back.
        EventBus.getDefault().post(CollectionEvent())
        invalidateOptionsMenu()
        return true
    }
}
