package com.briteto.p4bu.common.utils

/** Time-stamp text for Java callers; the same format as [TimeUtils.format]. */
object TimeFormatUtils {

    @JvmStatic
    fun format(time: Long): String = TimeUtils.format(time)
}
