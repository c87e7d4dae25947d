package calendar

import android.content.Context
import java.util.Calendar

/**
 * 定时提醒：在 days 天后的 hour 时 minute 分（hour 为 12 小时制，与 Calendar.HOUR 同义，上下午沿用今天的）
 * 写一条到点提醒的日程。
 */
object CalendarReminderHelper {

    /**
     * @return 同 CalendarHelper.insert：0 成功，-1 写入失败，-2 没有权限
     */
    @JvmStatic
    fun addReminder(context: Context?, title: String?, hour: Long, minute: Int, days: Int): Int {
        val calendar = Calendar.getInstance()
        calendar.set(Calendar.HOUR, hour.toInt())
        calendar.set(Calendar.MINUTE, minute)
        calendar.set(Calendar.SECOND, 0)
        calendar.set(Calendar.MILLISECOND, 0)
        calendar.add(Calendar.DAY_OF_MONTH, days)
        val start = calendar.timeInMillis
        return CalendarHelper.insert(context, CalendarEvent(title, title, "", start, start + 60000, 0, null))
    }
}
