package com.briteto.p4bu.setting.bean

/** One row of the time plan: the rule's title, its week days, what it allows and whether it is on. */
data class TimePlanRuleItem(
    val title: String,
    val week: String = "",
    val strategy: String = "",
    val isOpen: Boolean,
)
