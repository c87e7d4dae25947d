/*
 * Supplies grid cells as TextViews that show the item's icon above its name. A recycled TextView
 * is reused when one is passed in; otherwise a new styled one is built.
 */
package adapter

import android.content.Context
import android.graphics.Color
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView
import com.meltatec.NSSA.model.RightItemModel

/**
 * 分享面板的宫格：图标在上，文字在下
 */
open class ShareAdapter(private val context: Context, private val items: MutableList<RightItemModel>) : BaseAdapter() {

    override fun getCount(): Int = items.size

    override fun getItem(position: Int): RightItemModel = items[position]

    override fun getItemId(position: Int): Long = position.toLong()

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        // Styling is applied only to newly created views. A recycled view keeps its earlier
        // styling and only gets new text and a new icon; the padding and drawable gap are raw
        // pixel values.
        val textView = convertView as? TextView ?: TextView(context).apply {
            gravity = Gravity.CENTER
            setTextColor(Color.DKGRAY)
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f)
            setPadding(0, 16, 0, 16)
            compoundDrawablePadding = 8
        }
        val item = items[position]
        textView.text = item.name
        textView.setCompoundDrawables(null, item.icon, null, null)
        return textView
    }
}
