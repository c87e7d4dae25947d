/*
 * Stores the given value under the saved-URL preference key, replacing any earlier value.
 */
package cache

import com.meltatec.NSSA.utlis.PrefKeys
import com.meltatec.NSSA.utlis.SpHelper

/**
 * 保存网页传来的路由（登录后回到的页面）
 */
object SaveCacheHelper {

    @JvmStatic
    fun save(value: String?) {
        SpHelper.putString(PrefKeys.saveUrlCacheValueKey, value)
    }
}
