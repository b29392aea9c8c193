package com.velnozo.dolphindict.utils

import android.support.v7.widget.RecyclerView
import android.view.View

/**
 * A holder that only keeps its view; adapters look up the children they bind.
 */
class DefaultViewHolder(view: View) : RecyclerView.ViewHolder(view)
