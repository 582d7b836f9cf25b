package com.briteto.p4bu.common.base

import android.content.Context
import android.os.Bundle
import android.util.SparseArray
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity

/**
 * A fragment that shows [layoutId]; once its view exists the subclass binds its lists in
 * [setupRecyclerViews] and its other views in [initView].
 */
abstract class BaseFragment(private val layoutId: Int) : Fragment() {

    lateinit var mContext: Context
    lateinit var _mActivity: FragmentActivity

    private val viewCache = SparseArray<View>()

    override fun onAttach(context: Context) {
        super.onAttach(context)
        mContext = context
        _mActivity = requireActivity()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(layoutId, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupRecyclerViews()
        initView()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        viewCache.clear()
    }

    open fun setupRecyclerViews() {}

    open fun initView() {}

    /** The view [id] in this fragment's layout, or null before the view exists. */
    fun findView(id: Int): View? = view?.findViewById(id)

    /** Like [findView], kept after the first lookup until the view is destroyed. */
    fun findCachedViewById(id: Int): View? =
        viewCache.get(id) ?: findView(id)?.also { viewCache.put(id, it) }
}
