package com.meltatec.NSSA.view

import android.content.Context
import android.util.AttributeSet
import androidx.viewpager.widget.ViewPager

/**
 * 首页的 ViewPager（activity_home 的 viewPager），底部导航与滑动切换共用
 */
class CustomScrollViewPager @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    ViewPager(context, attrs)
