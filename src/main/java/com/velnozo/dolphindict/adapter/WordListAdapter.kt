/*
 * Shows a list of words in a RecyclerView, one row per Item, and each row opens its word's detail
 * screen on tap. The adapter keeps its own copy of the rows: setItems and replaceItems swap the
 * whole list, and appendItems adds to its end.
 */
package com.velnozo.dolphindict.adapter

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import com.velnozo.dolphindict.R
import com.velnozo.dolphindict.controller.dict.WordBDetailActivity
import com.velnozo.dolphindict.obj.Item
import com.velnozo.dolphindict.utils.DefaultViewHolder

/**
 * Rows of words (Item.data is the word). A tap opens the word's detail. Callers notify changes.
 */
class WordListAdapter : RecyclerView.Adapter<DefaultViewHolder>() {
    private val items = ArrayList<Item>()

    fun setItems(list: List<Item>) {
        items.clear()
        items.addAll(list)
    }

    fun appendItems(list: List<Item>) {
        items.addAll(list)
    }

    fun replaceItems(list: List<Item>) = setItems(list)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DefaultViewHolder =
            DefaultViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_word, parent, false))

    override fun onBindViewHolder(holder: DefaultViewHolder, position: Int) {
        // Item.data must hold a String here.
        val word = items[position].data as String
        holder.itemView.findViewById<TextView>(R.id.text_word).text = word
        // The listener is set again on every bind with the word at that position, so a recycled
        // row opens the word it shows now, not the one it first showed.
        holder.itemView.setOnClickListener { WordBDetailActivity.start(it.context, word) }
    }

    override fun getItemCount(): Int = items.size
}
