package event

/** EventBus 事件，code 200 表示密码已修改，需要重新登录 */
class MessageEvent(val code: Int)
