package calendar

/**
 * 一条日程：start/end 为毫秒时间，advance 为提前多少分钟提醒，rRule 为重复规则（RFC 5545，如
 * "FREQ=DAILY;COUNT=3"），null 表示不重复。
 */
class CalendarEvent(
    val title: String?,
    val description: String?,
    val location: String?,
    val start: Long,
    val end: Long,
    val advance: Int,
    val rRule: String?
)
