/*
 * Runs a full-screen four-page guide pager and, when any skip or start button is pressed, marks
 * the guide as seen and opens the login or main screen. initListener inflates the four page
 * layouts into pageViews, and initData then binds them to the pager and wires the buttons on them,
 * so pageViews must be filled before initData runs.
 */
package com.meltatec.NSSA.activity

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import androidx.viewpager.widget.ViewPager
import com.meltatec.NSSA.MainActivity
import com.meltatec.NSSA.R
import com.meltatec.NSSA.base.BaseActivity
import com.meltatec.NSSA.utlis.PrefKeys
import com.meltatec.NSSA.utlis.SpHelper
import com.meltatec.NSSA.view.StateButton
import io.reactivex.Observable
import adapter.GuidePagerAdapter

class GuideActivity : BaseActivity(), View.OnClickListener {

    override fun getLayoutId(): Int {
        return R.layout.activity_guide
    }

    /**
     * Page views in pager order; initData expects at least four entries.
     */
    internal var pageViews = java.util.ArrayList<View>()

    override fun onCreate(savedInstanceState: Bundle?) {
        // Set before super.onCreate so the base class's onCreate sees it.
        fullScreen = true
        super.onCreate(savedInstanceState)
    }

    fun addPageView(pageView : View){
        pageViews.add(pageView)
    }

    @SuppressLint("CheckResult")
    override fun initListener() {
        var inflater = LayoutInflater.from(this)
        // fromArray emits synchronously on subscribe, so pageViews holds pages 1 to 4 in order
        // when this method returns.
        Observable.fromArray(
            inflater.inflate(R.layout.guide_pages_1,null),
            inflater.inflate(R.layout.guide_pages_2,null),
            inflater.inflate(R.layout.guide_pages_3,null),
            inflater.inflate(R.layout.guide_pages_4,null)
        ).subscribe { view ->
            addPageView(view)
        }
    }

    override fun initData() {
        var viewPage = findViewById<ViewPager>(R.id.viewPager)
        viewPage.adapter = GuidePagerAdapter(pageViews, this)
        viewPage.addOnPageChangeListener(PageChangeListener())
        var skipBtn = findViewById<StateButton>(R.id.stb_skip)
        skipBtn.setOnClickListener(this)
        var now = findViewById<StateButton>(R.id.stb_now)
        now.setOnClickListener(this)
        // Indexes 0 to 3 throw IndexOutOfBoundsException if fewer than four pages were added.
        pageViews.get(0).findViewById<StateButton>(R.id.stb_skip1)
            .setOnClickListener(this@GuideActivity)

        pageViews.get(1).findViewById<StateButton>(R.id.stb_skip2)
            .setOnClickListener(this@GuideActivity)

        pageViews.get(2).findViewById<StateButton>(R.id.stb_skip3)
            .setOnClickListener(this@GuideActivity)

        pageViews.get(3).findViewById<StateButton>(R.id.stb_skip4)
            .setOnClickListener(this@GuideActivity)

        // The last page has its own stb_now button, handled by the same branch as the
        // activity-level one.
        pageViews.get(3).findViewById<StateButton>(R.id.stb_now)
            .setOnClickListener(this@GuideActivity)

    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.stb_skip, R.id.stb_skip1, R.id.stb_skip2, R.id.stb_skip3,R.id.stb_skip4,R.id.stb_now -> {

                // Cleared before navigating, so the guide is marked as seen whichever screen opens
                // next.
                SpHelper.putBoolean(PrefKeys.startIsFirstKey,false)

               if (!SpHelper.getBoolean(PrefKeys.isLoginKey,false)) {
                   openActivity(this@GuideActivity, LoginActivity::class.java)
               } else {
                   openActivity(this@GuideActivity, MainActivity::class.java)
               }
                // finish removes the guide from the back stack, so Back from the next screen does
                // not return to it.
                finish()
            }

        }
    }
    class PageChangeListener : ViewPager.OnPageChangeListener {
        override fun onPageScrollStateChanged(state: Int) {

        }
        override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
        }
        override fun onPageSelected(position: Int) {

        }
    }
}
