package com.briteto.p4bu.setting.adapter

import com.briteto.p4bu.setting.bean.TimePlanRuleItem
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import resources.R

/** The time plan's rule rows; the week and strategy lines are hidden when they are empty, the
 * on mark when the rule is off (placeholder rows are off). */
class TimePlanRuleAdapter : BaseQuickAdapter<TimePlanRuleItem, BaseViewHolder>(R.layout.item_time_plan_rule) {

    override fun convert(helper: BaseViewHolder, item: TimePlanRuleItem) {
        helper.setText(R.id.tv_rule_title, item.title)
        helper.setText(R.id.tv_rule_week, item.week)
        helper.setGone(R.id.tv_rule_week, item.week.isNotEmpty())
        helper.setText(R.id.tv_rule_strategy, item.strategy)
        helper.setGone(R.id.tv_rule_strategy, item.strategy.isNotEmpty())
        helper.setText(R.id.tv_rule_state, helper.itemView.context.getString(R.string.rule_state_open))
        helper.setGone(R.id.tv_rule_state, item.isOpen)
    }
}
