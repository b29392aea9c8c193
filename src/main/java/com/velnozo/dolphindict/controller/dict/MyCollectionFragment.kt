/*
 * Shows the user's saved words in a paged RecyclerView. The first page loads when the view is
 * created, on pull-to-refresh, on error retry and on each CollectionEvent from EventBus, and
 * further pages are appended when the last row scrolls into view. Both loaders call
 * DictModuleWordsImpl.getSavedWord on the io scheduler and deliver results on the main thread. The
 * shared loading flag stops the scroll listener from starting a fetch while one is in flight. The
 * floating button opens WordCardActivity and fades out or in as HidingScrollListener reports
 * scrolling.
 */
package com.velnozo.dolphindict.controller.dict

import android.animation.Animator
import android.content.Intent
import android.os.Bundle
import android.support.design.widget.FloatingActionButton
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.velnozo.dolphindict.R
import com.velnozo.dolphindict.adapter.WordListAdapter
import com.velnozo.dolphindict.business.module.DictModuleWordsImpl
import com.velnozo.dolphindict.controller.BaseFragment
import com.velnozo.dolphindict.controller.learn.WordCardActivity
import com.velnozo.dolphindict.event.CollectionEvent
import com.velnozo.dolphindict.helper.ShowcaseHelper
import com.velnozo.dolphindict.obj.Item
import com.velnozo.dolphindict.utils.T
import com.velnozo.dolphindict.view.DividerHelper
import com.velnozo.dolphindict.view.HidingScrollListener
import com.umeng.analytics.MobclickAgent
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class MyCollectionFragment : BaseFragment() {
    /**
     * Set to true before every fetch and cleared in each onNext and onError; only the scroll
     * listener reads it.
     */
    var loading = false
    private val adapter = WordListAdapter()
    /**
     * Sort key passed unchanged to every getSavedWord call; nothing in this class reassigns it.
     */
    private var sortOrder = "wordLow"
    /**
     * Row count per request, also used to turn the number of rows already shown into a page index
     * and an offset within that page.
     */
    val pageSize = 50

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        EventBus.getDefault().register(this)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_my_collection, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val linearLayoutManager = LinearLayoutManager(context)
        view.findViewById<RecyclerView>(R.id.recycler).layoutManager = linearLayoutManager
        view.findViewById<RecyclerView>(R.id.recycler).adapter = adapter
        DividerHelper.addDivider(view.findViewById<RecyclerView>(R.id.recycler))

        loadingView()?.showLoading()
        loadData()

        setErrorListener { loadData() }

        view.findViewById<SwipeRefreshLayout>(R.id.swipe_refresh).setOnRefreshListener { loadData() }

        /**
         * 浮动按钮的点击事件
         */
        view.findViewById<FloatingActionButton>(R.id.float_btn).setOnClickListener {
            startActivity(Intent(context, WordCardActivity::class.java))
        }

        view.findViewById<RecyclerView>(R.id.recycler).addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView?, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                if (!loading) {
                    // findLastVisibleItemPosition is zero-based, so adding one gives a count that
                    // equals itemCount exactly when the last row is visible. On an empty list it
                    // returns -1, so 0 matches an itemCount of 0 and a fetch also starts.
                    val lastItemPos = linearLayoutManager.findLastVisibleItemPosition() + 1
                    if (lastItemPos == view.findViewById<RecyclerView>(R.id.recycler).adapter.itemCount) {
                        loading = true

                        // start is the number of rows already shown. With 120 rows and pageSize
                        // 50, page 120 / 50 = 2 (rows 100 to 149) is requested, and dropping 120 %
                        // 50 = 20 rows keeps only rows 120 to 149.
                        val start = view.findViewById<RecyclerView>(R.id.recycler).adapter.itemCount
                        val observable = DictModuleWordsImpl
                                .getSavedWord(start / pageSize, pageSize, sortOrder)
                                .map { it.drop(start % pageSize) }
                                .observeOn(AndroidSchedulers.mainThread())
                                .subscribeOn(Schedulers.io())

                        // On error only the flag is reset, so the next scroll that reaches the end
                        // retries. On success the new rows are inserted at positions starting at
                        // start.
                        observable.subscribeBy(
                                onError = {
                                    loading = false
                                    it.printStackTrace()
                                },
                                onNext = {
                                    loading = false
                                    adapter.appendItems(it.map { Item(0, it) })
                                    adapter.notifyItemRangeInserted(start, it.size)
                                })
                    }
                }
            }
        })

        view.findViewById<RecyclerView>(R.id.recycler).addOnScrollListener(object : HidingScrollListener() {
            override fun onHide() {
                // Fades and shrinks the button over 300 ms, then sets it to GONE in onAnimationEnd
                // so the hidden button no longer takes clicks.
                val animator = view.findViewById<FloatingActionButton>(R.id.float_btn).animate().alpha(0f).scaleX(0f).scaleY(0f).setDuration(300)
                animator.setListener(object : Animator.AnimatorListener {
                    override fun onAnimationRepeat(animation: Animator?) {

                    }

                    override fun onAnimationEnd(animation: Animator?) {
                        view.findViewById<FloatingActionButton>(R.id.float_btn).visibility = View.GONE
                    }

                    override fun onAnimationCancel(animation: Animator?) {

                    }

                    override fun onAnimationStart(animation: Animator?) {

                    }

                })
                animator.start()
            }

            override fun onShow() {
                // Visibility is restored first to undo the GONE set by onHide. The listener is
                // cleared because animate() hands back the same animator, so the hide listener
                // would otherwise set GONE at the end of this show animation.
                view.findViewById<FloatingActionButton>(R.id.float_btn).visibility = View.VISIBLE
                val animator = view.findViewById<FloatingActionButton>(R.id.float_btn).animate().alpha(1f).scaleX(1f).scaleY(1f).setDuration(300)
                animator.setListener(null)
                animator.start()
            }

        })
    }

    /**
     * Always reloads from page 0 and replaces the whole list, so it also resets the offset that
     * paging works from. Both outcomes stop the refresh spinner. An error shows the no-data view
     * with null texts. An empty result shows the collection-specific messages, and any other
     * result resets the loading view.
     */
    fun loadData() {
        loading = true
        val observable = DictModuleWordsImpl
                .getSavedWord(0, pageSize, sortOrder)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())

        observable.subscribeBy(onError = {
            loading = false
            view?.findViewById<SwipeRefreshLayout>(R.id.swipe_refresh)?.isRefreshing = false
            T.showThrowableToast(it)

            loadingView()?.showNoData(null, null)
        }, onNext = {
            loading = false
            view?.findViewById<SwipeRefreshLayout>(R.id.swipe_refresh)?.isRefreshing = false
            adapter.replaceItems(it.map { Item(0, it) })
            adapter.notifyDataSetChanged()

            if (adapter.itemCount == 0) {
                loadingView()?.showNoData(getString(R.string.load_error_no_data_main_collection),
                        getString(R.string.load_error_no_data_tip_main_collection))
            } else {
                loadingView()?.reset()
            }
        })
    }

    /**
     * 收藏变化后重新加载列表
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun collectionEvent(collectionEvent: CollectionEvent) {
        loadData()
    }

    private fun showShowcase() {
        // 初次展示之前给与提示
        ShowcaseHelper.showOnce(activity,
                view?.findViewById<FloatingActionButton>(R.id.float_btn)!!,
                R.string.showcase_collection_card_word, "collection_word_card")
    }

    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        // The one-time hint is offered only when the page becomes visible with more than five
        // words loaded. showOnce is keyed by "collection_word_card".
        if (isVisibleToUser && adapter.itemCount > 5) {
            showShowcase()
        }
    }

    override fun onPause() {
        super.onPause()
        // Pairs with onPageStart in onResume under the same page name, so each visible period is
        // reported as one page view.
        MobclickAgent.onPageEnd("CollectionFragment")
    }

    override fun onResume() {
        super.onResume()
        MobclickAgent.onPageStart("CollectionFragment")
    }

    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
