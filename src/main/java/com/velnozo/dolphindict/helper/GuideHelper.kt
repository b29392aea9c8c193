/*
 * Shows a non-cancelable dialog that pages through tips, where each page is a title, an image and
 * a detail text, and one positive button steps forward. show builds an inline PagerAdapter whose
 * pages come from buildTipView. A page-change listener relabels the button, and a click handler
 * replaces the dialog's own, so taps advance pages instead of closing. The button labels come from
 * nextButtonText and startButtonText as they stand when show runs. The tips property is default
 * data; show reads only the array passed to it.
 */
package com.velnozo.dolphindict.helper

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.support.v4.view.PagerAdapter
import android.support.v4.view.ViewPager
import android.support.v7.app.AlertDialog
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.velnozo.dolphindict.R
import com.velnozo.dolphindict.view.WrapContentViewPager

object GuideHelper {
    /**
     * Each entry is laid out as [drawable id, title, detail], and createPage reads exactly indexes
     * 0 to 2. Index 0 goes through toString().toInt(), so it must be an Int resource id, and an
     * entry shorter than three elements throws when its page is built.
     */
    var tips = arrayOf(
            arrayOf(R.drawable.intro_0, "如何学习", "首先根据单词解释和例句，在“空白”处填入您认为正确的单词，点击提交"),
            arrayOf(R.drawable.intro_1, "单词学习规划", "我们会根据您的输入判断您对该单词的熟悉程度，制定学习计划"),
            arrayOf(R.drawable.intro_3, "最科学的背单词", "对于您不熟悉的单词，可能在几分钟后会再次出现，加深您对这个单词的记忆"),
            arrayOf(R.drawable.intro_3, "最科学的背单词", "一天或两天后，再次出现，及时唤醒和强化您的记忆"),
            arrayOf(R.drawable.intro_4, "最科学的背单词", "我们会根据大数据和遗忘算法，结合您的回答记录，让单词在合适的时机再次出现，直到你已熟练掌握它"),
            arrayOf(R.drawable.intro_5, "KEEP", "每天抽点时间学习，一段时间之后，你会惊讶你的进步！")
    )
        private set
    var nextButtonText = "下一步"
        private set
    var startButtonText = "开始"
        private set

    /**
     * The passed tips may be empty: the pager then has no pages, and the first click sees pos 0
     * not below count - 1 = -1 and dismisses.
     */
    fun show(activity: Activity, tips: Array<out Array<out Any>>) {
        val view = FrameLayout(activity)
        // The positive button gets a null listener here; its real handler is set after show, so a
        // tap does not dismiss the dialog automatically.
        val builder = AlertDialog.Builder(activity)
                .setCancelable(false)
                .setView(view)
                .setPositiveButton(nextButtonText, null)
        // The dialog is shown before getButton is called because AlertDialog creates its buttons
        // only once shown; earlier the call returns null.
        val dialog = builder.show()
        val button = dialog.getButton(DialogInterface.BUTTON_POSITIVE)
        val tipCount = tips.size
        val adapter = object : PagerAdapter() {
            override fun instantiateItem(container: ViewGroup, position: Int): Any {
                return createPage(container, position)
            }

            override fun getCount(): Int {
                return tipCount
            }

            fun createPage(container: ViewGroup, position: Int): View {
                val data = tips[position]
                val view = buildTipView(activity,
                        data[0].toString().toInt(),
                        activity.resources.getColor(R.color.windowBackground),
                        data[1].toString(),
                        data[2].toString())
                container.addView(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                return view
            }

            override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
                container.removeView(obj as View)
            }

            override fun isViewFromObject(view: View, obj: Any): Boolean {
                return view === obj
            }
        }
        val pager = WrapContentViewPager(activity)
        // A limit equal to the tip count keeps every page instantiated and attached, so
        // destroyItem is not reached while paging within the dialog.
        pager.offscreenPageLimit = tipCount
        pager.adapter = adapter
        pager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {

            }

            override fun onPageSelected(position: Int) {
                // With 6 tips, selecting position 5 gives 6 >= 6, so the label becomes
                // startButtonText; going back to any earlier page restores nextButtonText.
                if (position + 1 >= pager.adapter!!.count) {
                    if (button != null) {
                        button.text = startButtonText
                    }
                } else {
                    if (button != null) {
                        button.text = nextButtonText
                    }
                }
            }

            override fun onPageScrollStateChanged(state: Int) {

            }
        })
        view.addView(pager, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        // With 6 tips, clicks on pages 0 to 4 move to the next page (pos < 5), and a click on page
        // 5 dismisses the dialog.
        button!!.setOnClickListener {
            val adapter = pager.adapter!!
            val count = adapter.count
            val pos = pager.currentItem
            if (pos < count - 1) {
                pager.currentItem = pos + 1
            } else
                dialog.dismiss()
        }
    }


    /**
     * Stacks the title, the image and the detail vertically, each full width and wrapping its
     * height. Both text views share the same padding.
     */
    private fun buildTipView(context: Context,
                             imgResource: Int,
                             imgBackground: Int,
                             titleText: String,
                             detailText: String): View {
        val padding = context.resources.getDimensionPixelSize(R.dimen.dimen_16dp)
        val root = LinearLayout(context)
        root.orientation = LinearLayout.VERTICAL

        val title = TextView(context)
        title.text = titleText
        title.setTextColor(context.resources.getColor(R.color.color_text_mid))
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18f)
        title.gravity = Gravity.CENTER_HORIZONTAL
        title.setPadding(padding, padding, padding, padding)
        root.addView(title, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)

        val img = ImageView(context)
        img.scaleType = ImageView.ScaleType.CENTER_INSIDE
        img.setPadding(0, 0, 0, 0)
        img.setImageResource(imgResource)
        // The image gets the background color passed in, which show takes from the
        // windowBackground color resource.
        img.setBackgroundColor(imgBackground)

        root.addView(img, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)

        val detail = TextView(context)
        detail.text = detailText
        detail.setTextColor(context.resources.getColor(R.color.color_text_dark))
        detail.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
        // The 1.3 multiplier with zero extra spacing makes each line of detail text 30% taller
        // than its default height.
        detail.setLineSpacing(0f, 1.3f)
        detail.gravity = Gravity.CENTER_HORIZONTAL
        detail.setPadding(padding, padding, padding, padding)
        root.addView(detail, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        return root
    }
}
