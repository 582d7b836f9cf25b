package viewbinding

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

/**
 * Binds [bindingClass] to the content view [activity] has already set, on first read, through the
 * binding's static `bind(View)`; later reads give the same binding.
 */
class ViewBindingDelegate<T : Any>(
    private val bindingClass: Class<T>,
    private val activity: Activity
) : ReadOnlyProperty<Any?, T> {

    private var binding: T? = null

    override fun getValue(thisRef: Any?, property: KProperty<*>): T {
        binding?.let { return it }
        val content = requireNotNull(activity.findViewById<ViewGroup>(android.R.id.content)) { "no content view" }
        val root: View = content.getChildAt(0)
        @Suppress("UNCHECKED_CAST")
        val bound = bindingClass.getMethod("bind", View::class.java).invoke(null, root) as T
        binding = bound
        return bound
    }
}
