package event

/** EventBus 事件：用第三方应用打开 url */
class ThirdSelectEvent(val url: String?)
