/*
 * Runs one fill-in-the-blank exercise for a single word inside a LearningActivity pager: it loads
 * a word for its book, shows one example sentence with the answer replaced by an input box, and
 * checks what the user types. Loading goes loadData to showWord, which builds the sentence views
 * and sets answerInput. The submit and skip handlers then send the result through
 * LearnModule.submitLearn, and on success onLearnSuccess plays the sentence audio and asks the
 * activity for the next page. The title and audio reach the activity only when both wordLoaded and
 * userVisible are true, whichever of showWord or setUserVisibleHint comes last.
 */
package com.velnozo.dolphindict.controller.learn

import android.graphics.Bitmap
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.FrameLayout
import android.widget.TextView

import com.dd.processbutton.iml.ActionProcessButton
import com.velnozo.dolphindict.R
import com.velnozo.dolphindict.business.module.CommonModule
import com.velnozo.dolphindict.business.module.DictModuleWordsImpl
import com.velnozo.dolphindict.business.module.LearnModule
import com.velnozo.dolphindict.business.objs.net.NetLearnWord
import com.velnozo.dolphindict.business.objs.net.NetTrainWordExample
import com.velnozo.dolphindict.controller.BaseFragment
import com.velnozo.dolphindict.controller.dict.WordBDetailActivity
import com.velnozo.dolphindict.helper.ShowcaseHelper
import com.velnozo.dolphindict.utils.G
import com.velnozo.dolphindict.utils.PaperBookNameProvider
import com.velnozo.dolphindict.utils.ScreenUtils
import com.velnozo.dolphindict.utils.T
import com.velnozo.dolphindict.view.HintEditText
import com.umeng.analytics.MobclickAgent

import io.paperdb.Paper
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers

import java.util.regex.Pattern

import kotlinx.android.synthetic.main.fragment_learning_new.*

class LearningFragment : BaseFragment() {

    // Word from the last successful load; null until then, and the submit handler refuses to run
    // while it is null.
    private var currentWord: NetLearnWord? = null
    // Example chosen by pickExample; its wordInExample is the expected answer and fills the input
    // after a correct submit or a skip.
    private var currentExample: NetTrainWordExample? = null
    // Set to the first input card built in showWord; if the sentence never contains its own answer
    // it stays null and showWord shows the load error.
    private var answerInput: HintEditText? = null
    // Lowercased text of the first submit attempt; checkAnswer fills it only once, so retries do
    // not change it.
    private var userAnswer: String? = null
    // Paired with userVisible so the title and audio load once the data is ready and the page is
    // on screen, in either order.
    private var wordLoaded: Boolean = false
    private var userVisible: Boolean = false
    // Page index from the arguments, shown 1-based before the sentence, so index 0 shows "1. ".
    private var position: Int = 0
    private var wordAudio: String? = null
    private var sentenceAudio: String? = null
    // One English word token of letters, apostrophes and hyphens, so "don't" and "well-known" are
    // single tokens while spaces and punctuation fall between matches.
    private val wordPattern: String = "\\b[a-zA-Z'-]+\\b"
    // Holds the loaded word as JSON, or the error message when loading fails.
    private var wordJson: String = ""
    private var bookId: Int = -1
    // Starting sort order read from the default Paper book under LearningActivity.KEY_ORDER_BY; it
    // is null if nothing was stored there.
    private var orderBy = Paper
            .book(PaperBookNameProvider.getDefaultBookKey())
            .read<String>(LearningActivity.KEY_ORDER_BY)


    // Affects only loads that start after this call; a word already shown is not reloaded.
    fun setOrderBy(orderBy: String?) {
        this.orderBy = orderBy
    }

    companion object {
        /**
         * Puts the page index and book id into arguments so onCreate can read them again after the
         * system recreates the fragment.
         */
        fun newInstance(position: Int, bookId: Int): LearningFragment {
            val bundle = Bundle()
            bundle.putInt("position", position)
            bundle.putInt("bookId", bookId)
            val fragment = LearningFragment()
            fragment.arguments = bundle
            return fragment
        }

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Requires arguments, so the fragment must be built through newInstance.
        bookId = arguments!!.getInt("bookId")
        position = arguments!!.getInt("position")
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_learning_new, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The handlers use progress -1 for a wrong answer, 50 while waiting, 100 on success and 0
        // to reset.
        btn_submit.setMode(ActionProcessButton.Mode.ENDLESS)
        loadingView()?.setNoInternetLayout(R.layout.layout_no_internet_small)
        loadingView()?.setNoDataLayout(R.layout.layout_no_data_small)
        loadData()
        // Retrying from the error layout reloads from the same book.
        setErrorListener {
            loadData()
        }

        // 检查用户输入
        btn_submit.setOnClickListener {
            (activity as? LearningActivity)?.onSubmit()
            if(answerInput == null) {
                T.showToast("No answer")
                return@setOnClickListener
            }
            if (currentWord == null) {
                T.showToast("Ask is null")
                return@setOnClickListener
            }
            MobclickAgent.onEvent(context, "learn_submit")
            text_dict.setVisibility(View.VISIBLE)
            // Computed before the retry check, so it describes the first attempt: typing "runs"
            // and then "ran" for the answer "ran" submits isCorrect 0 with userAnswer "runs".
            val isCorrect = if (checkAnswer()) 1 else 0
            // Checks the text typed now, not the cached first answer. A wrong answer clears the
            // input, plays the word audio, keeps input open and changes the skip text.
            if (!isAnswerCorrect(answerInput!!.text.toString())) {
                answerInput?.incrementChangeCount()
                answerInput?.setText("")
                btn_submit.setProgress(-1)
                getLearningActivity()?.playAudio(wordAudio)
                setInputEnabled(true)
                ScreenUtils.showKeyboard(answerInput!!)
                text_skip.setText(getString(R.string.skip_to_next_2))
                // Shown once for this key; its action opens the word detail page.
                ShowcaseHelper.showOnce(activity, text_dict, R.string.showcase_answer_error_learn_word_detail, "learn_fragment_word_detail") {
                    text_dict.performClick()
                }
                return@setOnClickListener
            }
            // Input is disabled before the request so another tap cannot submit again while
            // waiting; both failure paths enable it again.
            setInputEnabled(false)
            // Shows the exact form used in the sentence, even if the user typed the base form.
            answerInput?.setText(currentExample?.wordInExample)
            btn_submit.setProgress(50)
            // Work runs on the io scheduler and results come back on the main thread to update the
            // views.
            LearnModule.submitLearn(currentWord!!.word, currentWord!!.bookId, currentWord!!.recordId, isCorrect, userAnswer!!)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribeOn(Schedulers.io())
                    .subscribeBy(onNext = {
                        if (it.isOk()) {
                            onLearnSuccess()
                        } else {
                            setInputEnabled(true)
                            btn_submit?.setProgress(0)
                            T.showToast(it.msg)
                        }
                    }, onError = {
                        setInputEnabled(true)
                        btn_submit?.setProgress(0)
                        T.showThrowableToast(it)
                        it.printStackTrace()
                    })
        }

        // 跳过
        text_skip.setOnClickListener {
            // Skip reveals the answer and submits it as correct, with the word itself as the
            // answer and a trailing argument of 1 that submit does not pass.
            text_dict.setVisibility(View.VISIBLE)
            setInputEnabled(false)
            answerInput?.setText(currentExample?.wordInExample)
            btn_submit.setProgress(50)
            // Uses the same success and failure handling as the submit handler.
            LearnModule.submitLearn(currentWord!!.word, currentWord!!.bookId,
                    currentWord!!.recordId, 1, currentWord!!.word, 1)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribeOn(Schedulers.io())
                    .subscribeBy(onNext = {
                        if (it.isOk()) {
                            onLearnSuccess()
                        } else {
                            setInputEnabled(true)
                            btn_submit?.setProgress(0)
                            T.showToast(it.msg)
                        }
                    }, onError = {
                        setInputEnabled(true)
                        btn_submit?.setProgress(0)
                        T.showThrowableToast(it)
                        it.printStackTrace()
                    })
        }

        // 下一个
        text_error_next.setOnClickListener {
            // Moves on without sending anything for this word.
            getLearningActivity()?.nextPage()
        }

        // 反馈
        text_error_feedback.setOnClickListener {
            // Builds a JSON object by joining strings: bookId as a number, word and a fixed
            // content text as strings, e.g. {"bookId":3,"word":"cat","content":...}.
            val content = "{" + "\"" + "bookId" + "\"" + ":" + bookId + "," + "\"" + "word" + "\"" + ":" + "\"" + currentWord?.word + "\"" + "," + "\"" + "content" + "\"" + ":" + "\"" + "" + "显示出错" + "" + "\"" + "}"
            // Both success and failure move to the next page, so the user is never left waiting on
            // the report.
            CommonModule.feedback(context!!, feedback = content).subscribe({
                getLearningActivity()?.nextPage()
            }, {
                getLearningActivity()?.nextPage()
            })
        }

        text_dict.setOnClickListener {
            WordBDetailActivity.start(context!!, currentWord!!.word)
        }

    }

    private fun getLearningActivity(): LearningActivity? {
        return activity as? LearningActivity
    }


    // Toggles submit, input and skip together; the button is only made unclickable, not disabled.
    private fun setInputEnabled(isEnable: Boolean) {
        btn_submit?.setClickable(isEnable)
        answerInput?.setEnabled(isEnable)
        text_skip?.setEnabled(isEnable)
    }

    // Marks the button complete, then plays the sentence audio and advances when it ends; if
    // playback fails it shows a toast and still advances.
    private fun onLearnSuccess() {
        btn_submit?.setProgress(100)
        getLearningActivity()?.playAudio(sentenceAudio, {
            getLearningActivity()?.nextPage()
        }, {
            T.showPlainToast(getText(R.string.sound_error))
            getLearningActivity()?.nextPage()
        })
    }

    // Only the first call stores the typed text, which keeps the first attempt for the submit
    // request.
    private fun checkAnswer(): Boolean {
        if (userAnswer == null) {
            userAnswer = answerInput!!.text.toString().toLowerCase()
        }
        return isAnswerCorrect(userAnswer!!)
    }

    // Case-insensitive match against either the form in the sentence or the word field; with
    // wordInExample "ran" and word "run", both "Ran" and "run" pass.
    private fun isAnswerCorrect(userAnswer: String): Boolean {
        return when {
            userAnswer.toLowerCase() == currentExample!!.wordInExample.toLowerCase() -> true
            userAnswer.toLowerCase() == currentExample!!.word.toLowerCase() -> true
            else -> false
        }
    }

    // Loading, error and content layouts are shown one at a time.
    override fun showLoading() {
        layout_loading?.visibility = View.VISIBLE
        layout_error?.visibility = View.GONE
        layout_content?.visibility = View.GONE
    }

    // Ignores title and content and only switches layouts.
    override fun showError(title: String?, content: String?) {
        layout_loading?.visibility = View.GONE
        layout_error?.visibility = View.VISIBLE
        layout_content?.visibility = View.GONE
    }

    override fun showContent() {
        layout_loading?.visibility = View.GONE
        layout_error?.visibility = View.GONE
        layout_content?.visibility = View.VISIBLE
    }

    // Submit stays disabled until a word arrives.
    private fun loadData() {
        showLoading()
        btn_submit?.isEnabled = false
        LearnModule.getLearnWord(bookId, orderBy)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribeBy(onError = {
                    it.printStackTrace()
                    showLoadError()
                    if (it.message != null)
                        wordJson = it.message!!
                    T.showThrowableToast(it)
                }, onNext = { t ->
                    if (t != null) {
                        // The view can be gone if the fragment was destroyed before the result
                        // came back; the word is then not stored.
                        if (btn_submit == null) return@subscribeBy
                        btn_submit.isEnabled = true
                        text_skip.visibility = View.VISIBLE
                        currentWord = t
                        wordJson = G.toJson(currentWord)
                        showContent()
                        showWord(t)
                    } else {
                        // A null result means the book has no word to learn, so the empty-state
                        // message is shown.
                        showLoadError(getString(R.string.loading_emtpy_no_word), getString(R.string.loading_emtpy_no_word_tip))
                    }
                })
    }

    private fun loadSentenceAudio(data: String?) {
        if (data == null) return
        // Errors become an empty string, which is ignored, so a failed lookup keeps the previous
        // audio.
        DictModuleWordsImpl.getSentenceAudio(data)
                .onErrorReturnItem("")
                .subscribe({
                    if (it.length > 0) {
                        this.sentenceAudio = it
                        getLearningActivity()?.setSentenceAudio(it)
                    }
                }, {

                })
    }

    private fun loadWordAudio(data: String?) {
        if (data == null) return
        // Uses the same lookup as the sentence audio, applied to the answer text.
        DictModuleWordsImpl.getSentenceAudio(data)
                .onErrorReturnItem("")
                .subscribe({
                    if (it != null && it.length > 0) {
                        this.wordAudio = it
                        getLearningActivity()?.setWordAudio(it)
                    }
                }, {

                })
    }

    // Takes the first example, or builds one from the word itself with an empty field and the
    // current time, so a word with no examples still gets a sentence.
    private fun pickExample(word: NetLearnWord): NetTrainWordExample {
        val example = word.examples?.firstOrNull()

        return example ?: run {
            NetTrainWordExample(-1, word.word, word.word, word.word, "", System.currentTimeMillis())
        }
    }

    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        // Stored so showWord can decide later whether to push the title and audio.
        this.userVisible = isVisibleToUser
        if (userVisible && wordLoaded) {
            getLearningActivity()?.setWordTitle(this, currentExample?.word)
            loadSentenceAudio(currentExample?.example)
            loadWordAudio(currentExample?.wordInExample)
        }
    }

    private fun showWord(word: NetLearnWord) {
        val sentence = pickExample(word)
        currentExample = sentence


        wordLoaded = true
        if (userVisible) {
            getLearningActivity()?.setWordTitle(this, word.word)

            loadSentenceAudio(sentence.example)
            loadWordAudio(sentence.wordInExample)
        }

        // A from value of 2 shows the "new" label.
        if (word.from == 2) {
            label_new.setVisibility(View.VISIBLE)
        } else {
            label_new.setVisibility(View.GONE)
        }

        // The number of space-separated parts picks the singular or plural label, so "look up"
        // shows 2.
        val answer = sentence.wordInExample.split(" ")
        if (answer.size == 1) {
            text_word_type.setText(getText(R.string.learn_word))
            text_word_type_num.setText("1")
        } else {
            text_word_type.setText(getText(R.string.learn_words))
            text_word_type_num.setText(answer.size.toString())
        }



        // Clears views left from an earlier render before rebuilding the sentence.
        layout_example.removeAllViews()
        val data = sentence.example

        // 显示数字，标示第几个单词
        val numView = LayoutInflater.from(context).inflate(R.layout.view_learn_text_word, layout_example, false) as TextView
        numView.setTextColor(resources.getColor(R.color.colorPrimary))
        numView.setText("${position + 1}. ")
        layout_example.addView(numView)

        val pattern = Pattern.compile("(" + Pattern.quote(sentence.wordInExample) + ")|" + wordPattern)
        val matcher = pattern.matcher(data)
        var curIndex = 0
        while (matcher.find()) {
            val matched = matcher.group()
            val start = matcher.start()
            val item = data.substring(curIndex, start)
            curIndex = matcher.end()
            if (item.length > 0) {
                val view = LayoutInflater.from(context).inflate(R.layout.view_learn_text_word, layout_example, false) as TextView
                view.text = item
                layout_example.addView(view)
            }
            // Only the first exact, case-sensitive occurrence becomes the input; later ones are
            // plain text.
            if (matched == sentence.wordInExample && answerInput == null) {
                val card = LayoutInflater.from(context).inflate(R.layout.view_learn_text_input, layout_example, false) as FrameLayout
                val editText = card.findViewById<HintEditText>(R.id.edit_sentence)
                editText.textView = card.findViewById(R.id.text_sentence)
                editText.setHint(matched)
                editText.correctText = matched
                layout_example.addView(card)
                answerInput = editText
            } else {
                val view = LayoutInflater.from(context).inflate(R.layout.view_learn_text_word, layout_example, false) as TextView
                view.text = matched
                layout_example.addView(view)
            }
        }
        // Adds whatever follows the last match, such as the closing punctuation.
        val item = data.substring(curIndex, data.length)
        if (item.length > 0) {
            val view = LayoutInflater.from(context).inflate(R.layout.view_learn_text_word, layout_example, false) as TextView
            view.text = item
            layout_example.addView(view)
        }

        // 显示例句中文释义
        var exampleZh = sentence.exampleZh
        // INVISIBLE rather than GONE, so the layout keeps its space.
        if (exampleZh != null && !exampleZh.isBlank()) {
            text_example_zh.text = exampleZh
        } else {
            layout_example_zh.visibility = View.INVISIBLE
        }

        // 显示简明翻译
        var explain = word.explain
        // The word's own explain text takes priority; otherwise each dictionary short translation
        // shows its part of speech and meaning, and the section hides when there are none.
        if (explain != null) {
            layout_explain_so_short.visibility = View.VISIBLE
            layout_short_explain.visibility = View.GONE
            text_explain_so_short.text = explain.trim()
        } else {
            layout_explain_so_short.visibility = View.GONE

            layout_short_explain.visibility = View.VISIBLE
            val shortTranslations = word.dict?.st
            if (shortTranslations != null && shortTranslations.isNotEmpty()) {
                layout_short_explain.visibility = View.VISIBLE
                layout_short_explain.removeAllViews()
                for (tr in shortTranslations) {
                    val item = LayoutInflater.from(context).inflate(R.layout.item_b_short_translate, layout_short_explain, false)
                    item.findViewById<TextView>(R.id.text_short_part_of_speech).text = tr.ps
                    item.findViewById<TextView>(R.id.text_short_explain).text = tr.tr
                    layout_short_explain.addView(item)
                }
            } else {
                layout_short_explain.visibility = View.GONE
            }
        }

        // 输入变化时重置按钮进度
        answerInput?.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                btn_submit.setProgress(0)
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }
        })

        // 监听回车事件
        answerInput?.setOnEditorActionListener { _, actionId, _ ->
            when (actionId) {
                EditorInfo.IME_ACTION_SEARCH,
                EditorInfo.IME_ACTION_DONE,
                EditorInfo.IME_ACTION_GO,
                EditorInfo.IME_ACTION_SEND -> {
                    btn_submit.performClick()
                    true
                }
                else -> false
            }
        }

        answerInput?.requestFocus()
        if (answerInput != null) {
            ScreenUtils.showKeyboard(answerInput!!)
        }

        // No input card means the answer was not found in the sentence, so the error layout
        // replaces the content.
        if (answerInput == null) {
            showLoadError()
        }

    }


    // Needs layout_card, so it can only be called while the view exists.
    fun getCardBitmap(): Bitmap? {
        return captureView(layout_card!!)
    }

    // Copies the drawing cache so the bitmap stays valid after the cache is released; the cache is
    // switched off only when a bitmap was produced.
    private fun captureView(view: View): Bitmap? {
        view.isDrawingCacheEnabled = true
        view.buildDrawingCache(true)
        var bitmap: Bitmap? = view.drawingCache
        if (bitmap != null) {
            bitmap = Bitmap.createBitmap(bitmap)
            view.isDrawingCacheEnabled = false
        }
        return bitmap
    }


    override fun onPause() {
        super.onPause()
        // Ends the analytics page started in onResume; the two calls must stay paired.
        MobclickAgent.onPageEnd("LearningFragment")

    }

    override fun onResume() {
        super.onResume()
        MobclickAgent.onPageStart("LearningFragment")
    }


    override fun onDestroyView() {
        super.onDestroyView()
    }

}
