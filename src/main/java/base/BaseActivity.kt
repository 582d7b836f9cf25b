package base

import android.app.Activity
import android.os.Bundle

/** An activity that shows [layoutId] and then lets the subclass set up its views in [initView]. */
abstract class BaseActivity(private val layoutId: Int) : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(layoutId)
        initView()
    }

    protected abstract fun initView()
}
