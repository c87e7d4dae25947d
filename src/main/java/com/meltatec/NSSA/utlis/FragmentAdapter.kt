/*
 * Serves fragments to a ViewPager from a list, in the order they were added; getCount follows the
 * list size.
 */
package com.meltatec.NSSA.utlis

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter

/**
 * 首页各 tab 的 Fragment 适配器；tab 页靠 setUserVisibleHint 延迟加载网页
 */
@Suppress("DEPRECATION")
class FragmentAdapter(fm: FragmentManager) : FragmentPagerAdapter(fm) {
    val fragments: MutableList<Fragment> = ArrayList()

    /**
     * Add fragments before attaching the adapter, or call notifyDataSetChanged afterwards, because
     * ViewPager rejects a count change it was not told about.
     */
    fun addFragment(fragment: Fragment) {
        fragments.add(fragment)
    }

    override fun getItem(position: Int): Fragment {
        return fragments[position]
    }

    override fun getCount(): Int {
        return fragments.size
    }
}
