/*
 * Watches its own input and mirrors it into an attached TextView, colouring each character by a
 * case-insensitive comparison with correctText. Callers set textView and correctText, then call
 * incrementChangeCount to switch from plain mirroring to coloured mode.
 */
package com.velnozo.dolphindict.view

import android.content.Context
import android.support.v7.widget.AppCompatEditText
import android.text.Editable
import android.text.SpannableString
import android.text.TextWatcher
import android.text.style.ForegroundColorSpan
import android.util.AttributeSet
import android.widget.TextView

import com.velnozo.dolphindict.R
import com.velnozo.ln.Ln

/**
 * 将输入与正确拼写逐字比较，按是否匹配着色后显示在 textView 中
 */
class HintEditText(context: Context, attrs: AttributeSet) : AppCompatEditText(context, attrs), TextWatcher {

    /**
     * 输入增加的次数
     */
    private var changeCount = 0

    /**
     * While this is null, edits are still processed but nothing is displayed.
     */
    var textView: TextView? = null

    /**
     * 正确的拼写
     */
    var correctText: String = ""

    init {
        // Registering itself means afterTextChanged runs on every edit, including programmatic
        // setText.
        addTextChangedListener(this)
    }

    fun incrementChangeCount() {
        ++changeCount
    }

    /**
     * Example with correctText "apple" and input "apx". When changeCount is 2, sb becomes "apxle",
     * coloured dark, dark, error, light, light. When changeCount is 1, no tail is added. Empty
     * input with changeCount 1 shows all of "apple" in light.
     */
    override fun afterTextChanged(s: Editable?) {
        Ln.v("afterTextChanged:$s")
        if (changeCount == 0) {
            textView?.text = s.toString()
        } else {
            var str = s.toString()
            val sb = StringBuffer()
            sb.append(str)
            //在字符为空，或改动不是第一次的时候用正确拼写补全
            if (str.isEmpty() || changeCount > 1) {
                if (sb.length < correctText.length) {
                    sb.append(correctText.substring(sb.length))
                }
            }
            val spannable = SpannableString(sb)
            for (i in 0 until spannable.length) {
                // A position is judged only where both the typed text and correctText have a
                // character. Extra typed characters and the appended hint both get the light
                // colour.
                if (i < str.length && i < correctText.length) {
                    //判断当前字符是否匹配，匹配就用深颜色显示，不匹配用错误颜色
                    if (str[i].toLowerCase() == correctText[i].toLowerCase()) {
                        spannable.setSpan(ForegroundColorSpan(resources.getColor(R.color.color_text_dark)), i, i + 1, 0)
                    } else {
                        spannable.setSpan(ForegroundColorSpan(resources.getColor(R.color.color_text_error)), i, i + 1, 0)
                    }
                } else {
                    spannable.setSpan(ForegroundColorSpan(resources.getColor(R.color.color_text_light)), i, i + 1, 0)
                }
            }
            textView?.text = spannable
            Ln.v("afterTextChangedNew:$s")
        }

    }

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
    }

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

    }

}
