/*
 * Overlays loading, waiting, no-data and no-internet views on a container, which is either a given
 * root view or an Activity's content area. Each show method inflates its view once and caches it.
 * It then removes whichever overlay is present, adds its own view at full size and records a
 * state. The Context used for inflation is taken lazily from the container on first use. The
 * no-data and no-internet views run the error listener when clicked, so that listener must be set
 * before they are shown.
 */
package com.velnozo.dolphindict.utils

import android.app.Activity
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.velnozo.dolphindict.R

class Loading {
    companion object {
        private val STATE_IDLE = 0
        private val STATE_LOADING = 1
        private val STATE_FAILED = 2

        fun getStateIdle(): Int {
            return STATE_IDLE
        }

        fun getStateLoading(): Int {
            return STATE_LOADING
        }

        fun getStateFailed(): Int {
            return STATE_FAILED
        }
    }

    /**
     * Resolved only on the first inflation, by which time the constructor has assigned container.
     */
    private val lazyContext:Lazy<Context>
    private var container: ViewGroup? = null
    private var noInternetView: View? = null
    private var noDataView: View? = null
    private var loadingView: View? = null
    private var waitingView: View? = null
    private var state = Loading.STATE_IDLE
    private var mErrorListener:()->Unit = {}

    constructor(root:View) {
        lazyContext = lazy(LoadingContextProvider(this))
        // The root must be a ViewGroup; any other view throws here.
        container = root as ViewGroup
    }
    constructor(activity:Activity) {
        lazyContext = lazy(LoadingContextProvider(this))
        container = activity.window.decorView.findViewById(android.R.id.content)
    }

    fun showLoading() : Loading {
        if (loadingView == null) {
            // Inflated without a parent; the layout params are supplied when it is added below.
            loadingView = LayoutInflater.from(mContext).inflate(R.layout.layout_loading, null)
        }
        removeAllViews()
        val params = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        container!!.addView(loadingView, params)
        state = Loading.getStateLoading()
        return this
    }

    fun showWaiting() : Loading {
        if (waitingView == null) {
            waitingView = LayoutInflater.from(mContext).inflate(R.layout.layout_waiting, null)
        }
        removeAllViews()
        val params = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        container?.addView(waitingView, params)
        // Waiting records the same state value as loading.
        state = Loading.getStateLoading()
        return this
    }

    /**
     * Removes each cached overlay from the container. Views never inflated are skipped, and the
     * container's other children are left in place.
     */
    fun removeAllViews() {
        if (loadingView != null) {
            container?.removeView(loadingView)
        }
        if (waitingView != null) {
            container?.removeView(waitingView)
        }
        if (noDataView != null) {
            container?.removeView(noDataView)
        }
        if (noInternetView != null) {
            container?.removeView(noInternetView)
        }
    }

    fun reset() : Loading{
        state = Loading.getStateIdle()
        removeAllViews()
        return this
    }

    /**
     * Call before showNoInternet; the new view is used from its next call. Its title and subtitle
     * are filled only if it has the same text ids as the default layout.
     */
    fun setNoInternetLayout(layoutId:Int) {
        noInternetView = LayoutInflater.from(mContext).inflate(layoutId, null)
    }

    fun setNoDataLayout(layoutId:Int) {
        noDataView = LayoutInflater.from(mContext).inflate(layoutId, null)
    }

    fun setOnClickListener(view:View, callback: () -> Unit) {
        // Attaches the click to a layout_content child when the layout has one, so only that area
        // is clickable; otherwise the whole view is clickable.
        if (view.findViewById<View>(org.maozhou.dsyl.R.id.layout_content) != null) {
            view.findViewById<View>(org.maozhou.dsyl.R.id.layout_content).setOnClickListener { callback.invoke() }
        } else {
            view.setOnClickListener { callback.invoke() }
        }
    }

    fun showNoData(title:String?, subtitle:String?) : Loading{
        if (noDataView == null) {
            noDataView = LayoutInflater.from(mContext).inflate(R.layout.layout_no_data, null)
        }
        reset()
        if (title != null) {
            // A null title or subtitle keeps the text from the layout or from a previous call.
            noDataView?.findViewById<TextView>(R.id.text_no_data_title)?.text = title
        }
        if (subtitle != null) {
            noDataView?.findViewById<TextView>(R.id.text_no_data_subtitle)?.text = subtitle
        }
        val params = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        removeAllViews()
        container?.addView(noDataView, params)
        // The listener's current value is captured here, so a later setErrorListener call does not
        // reach this view until it is shown again.
        setOnClickListener(noDataView!!, mErrorListener)
        state = Loading.getStateFailed()
        return this
    }

    fun showNoInternet(title:String? = null, subtitle:String? = null): Loading {
        if (noInternetView == null) {
            noInternetView = LayoutInflater.from(mContext).inflate(R.layout.layout_no_internet, null)
        }
        reset()
        if (title != null) {
            noInternetView?.findViewById<TextView>(R.id.text_no_data_title)?.text = title
        }
        if (subtitle != null) {
            noInternetView?.findViewById<TextView>(R.id.text_no_data_subtitle)?.text = subtitle
        }
        val params = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        removeAllViews()
        container?.addView(noInternetView, params)
        setOnClickListener(noInternetView!!, mErrorListener)
        state = Loading.getStateFailed()
        return this
    }

    /**
     * Defaults to a no-op; set it before showNoData or showNoInternet.
     */
    fun setErrorListener(onError:()->Unit): Loading{
        this.mErrorListener = onError
        return this
    }

    private val mContext: Context
        get() = lazyContext.value

    // Resolves the context lazily from the container view
    private class LoadingContextProvider(private val loading:Loading):() -> Context {
        /**
         * Both constructors assign container, and lazy runs this only once, so the first Context
         * read is reused afterwards.
         */
        override fun invoke(): Context {
            return loading.container!!.context
        }
    }
}
