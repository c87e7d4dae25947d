/*
 * Turns a PushMessage into a JPush alias call. Nothing happens unless isAliasAction is true;
 * action 2 sets message.alias, 3 deletes the alias, and any other action is ignored. sequence is
 * passed to JPush unchanged, so the result callback can be matched to the request.
 */
package push

import android.content.Context
import cn.jpush.android.api.JPushInterface

/**
 * 极光推送别名的设置与删除
 */
class PushManager private constructor() {

    class PushMessage {
        /** 2 设置别名，3 删除别名 */
        var action: Int = 0
        var alias: String? = null
        var isAliasAction: Boolean = false
    }

    fun handleAction(context: Context?, sequence: Int, message: PushMessage) {
        if (!message.isAliasAction) return
        when (message.action) {
            ACTION_SET -> JPushInterface.setAlias(context, sequence, message.alias)
            ACTION_DELETE -> JPushInterface.deleteAlias(context, sequence)
        }
    }

    companion object {
        private const val ACTION_SET = 2
        private const val ACTION_DELETE = 3
        private val instance = PushManager()

        @JvmStatic
        fun getInstance(): PushManager = instance
    }
}
