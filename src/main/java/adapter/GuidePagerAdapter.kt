/*
 * Pages through a fixed list of prepared views. Each page adds its own view to the container, and
 * that same view object serves as the page key, which isViewFromObject compares by identity.
 */
package adapter

import android.content.Context
import android.view.View
import android.view.ViewGroup
import androidx.viewpager.widget.PagerAdapter

/**
 * 引导页适配器：每页一个已加载好的 View
 */
class GuidePagerAdapter(private val pageViews: ArrayList<View>, private val context: Context) : PagerAdapter() {

    override fun getCount(): Int = pageViews.size

    override fun isViewFromObject(view: View, obj: Any): Boolean = view === obj

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val view = pageViews[position]
        container.addView(view)
        return view
    }

    override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
        container.removeView(obj as View)
    }
}
