package extensions

import androidx.fragment.app.Fragment
import app.ui.util.ResourceUtils

/** The fragment's string [resId], read through its activity (the fragment must be attached). */
fun Fragment.getFragmentString(resId: Int): String = ResourceUtils.getFragmentString(this, resId)

/** The fragment's string [resId] formatted with [formatArgs]. */
fun Fragment.getFragmentStringFormatted(resId: Int, vararg formatArgs: Any?): String =
    ResourceUtils.getFragmentStringFormatted(this, resId, *formatArgs)

/** Same as [getFragmentString]. */
fun Fragment.stringRes(resId: Int): String = getFragmentString(resId)

/** Same as [getFragmentStringFormatted]. */
fun Fragment.formatStringRes(resId: Int, vararg formatArgs: Any?): String = getFragmentStringFormatted(resId, *formatArgs)
