/*
 * Gives fragments overlay states tied to their current view. The Loading is made on the first
 * state call after the view exists and dropped in onDestroyView, so a recreated view gets a fresh
 * one. Before a view exists, or after it is gone, the state calls do nothing. The error listener
 * is kept in its own field, so it outlives that drop.
 */
package com.velnozo.dolphindict.controller

import android.support.v4.app.Fragment
import android.view.View
import com.velnozo.dolphindict.utils.Loading

/**
 * Base of the app's fragments: the loading, content and error states drawn over the fragment's
 * view by Loading; a tap on the error view runs the listener set with setErrorListener.
 */
open class BaseFragment : Fragment() {
    private var loadingHelper: Loading? = null
    private var errorListener: () -> Unit = {}

    /** The fragment's view; throws while it has none (the support library's Fragment lacks this). */
    fun requireView(): View = view ?: throw IllegalStateException("Fragment $this has no view")

    /** Null while the fragment has no view. */
    fun loadingView(): Loading? {
        if (loadingHelper == null) {
            // A listener set earlier is attached here, so it does not matter whether
            // setErrorListener comes before or after the first state call.
            loadingHelper = view?.let { Loading(it).setErrorListener(errorListener) }
        }
        return loadingHelper
    }

    open fun showLoading() {
        loadingView()?.showLoading()
    }

    open fun showContent() {
        loadingView()?.reset()
    }

    open fun showError(title: String?, content: String?) {
        loadingView()?.showNoInternet(title, content)
    }

    fun showLoadError(title: String? = null, content: String? = null) = showError(title, content)

    fun setErrorListener(listener: () -> Unit) {
        errorListener = listener
        loadingHelper?.setErrorListener(listener)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        loadingHelper = null
    }
}
