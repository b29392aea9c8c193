/*
 * Loads the plan list once in onCreate and copies it into plans, and the inner PlanAdapter binds
 * each row from that list. A tap passes the whole plan to PlanDetailActivity.start. The page shows
 * loading first, then the list, the empty view or the error view.
 */
package com.velnozo.dolphindict.controller.learn

import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.ViewGroup
import com.velnozo.dolphindict.R
import com.velnozo.dolphindict.business.module.LearnModule
import com.velnozo.dolphindict.business.objs.common.TrainNewBook
import com.velnozo.dolphindict.controller.BaseActivity
import com.velnozo.dolphindict.utils.DefaultViewHolder
import com.velnozo.dolphindict.utils.T
import kotlinx.android.synthetic.main.activity_plan_list.*
import kotlinx.android.synthetic.main.item_plan.view.*

/**
 * All the API's plans with their word count and price; a tap opens the plan's details.
 */
class PlanListActivity : BaseActivity() {
    // The adapter's only data source; it is only appended to here.
    private val plans = ArrayList<TrainNewBook>()
    private val adapter = PlanAdapter()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_plan_list)
        initToolbar()
        recycler.layoutManager = LinearLayoutManager(this)
        recycler.adapter = adapter
        showLoading()
        LearnModule.getPlans().subscribe({
            // A reply that is not ok leaves the list untouched and shows the server's msg.
            if (!it.isOk()) {
                showError()
                T.showErrorToast(it.msg)
                return@subscribe
            }
            hideLoading()
            plans.addAll(it.data)
            adapter.notifyDataSetChanged()
            // Checked after the copy, so an ok reply with no plans shows the empty view.
            if (plans.isEmpty()) {
                showEmpty(getString(R.string.plan_list_empty), getString(R.string.plan_list_empty_tip))
            }
        }, {
            showError()
            T.showThrowableToast(it)
        })
    }

    private inner class PlanAdapter : RecyclerView.Adapter<DefaultViewHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
                DefaultViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_plan, parent, false))

        override fun getItemCount() = plans.size

        override fun onBindViewHolder(holder: DefaultViewHolder, position: Int) {
            val plan = plans[position]
            val view = holder.itemView
            // The shown price is price times priceOff: 20 with 0.5 gives 10, written with two
            // decimals into the fee string's {0}. Zero or less shows the free text instead.
            val price = plan.price * plan.priceOff
            view.text_title.text = plan.name
            view.text_word_count.text = getString(R.string.word_count).replace("{0}", plan.wordCount.toString())
            view.text_price.text = if (price <= 0) getString(R.string.price_free)
                    else getString(R.string.price_fee).replace("{0}", String.format("%.2f", price))
            // The plan object itself goes to the detail screen.
            view.setOnClickListener { PlanDetailActivity.start(this@PlanListActivity, plan) }
        }
    }
}
