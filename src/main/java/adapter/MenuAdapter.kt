package adapter

import android.content.Context
import com.meltatec.NSSA.model.RightItemModel

/**
 * 右上角菜单的宫格，与分享面板同样的图标加文字
 */
class MenuAdapter(context: Context, items: MutableList<RightItemModel>) : ShareAdapter(context, items)
