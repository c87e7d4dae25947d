/*
 * Writes an event with one alert reminder into the device calendar through the CalendarContract
 * provider. insert first checks both calendar permissions, then finds the local calendar under the
 * fixed account name or creates it. It then inserts the event and adds a reminder keyed by the new
 * event's id. The results are 0, -1 and -2 as documented.
 */
package calendar

import android.Manifest
import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Color
import android.net.Uri
import android.provider.CalendarContract
import android.provider.CalendarContract.Calendars
import android.provider.CalendarContract.Events
import android.provider.CalendarContract.Reminders
import androidx.core.content.ContextCompat
import java.util.TimeZone

/**
 * 通过系统日历（CalendarContract）写入日程和提醒。日程写在本应用的本地日历账户下，没有则先创建。
 */
object CalendarHelper {
    private const val ACCOUNT_NAME = "NSSA"

    /**
     * @return 0 成功，-1 写入失败，-2 没有日历读写权限
     */
    @JvmStatic
    fun insert(context: Context?, event: CalendarEvent): Int {
        if (context == null) return -1
        if (!hasPermission(context)) return -2
        // Lookup comes first and creation second; if creation fails, -1 is returned before any
        // event is written.
        val calendarId = findCalendar(context) ?: createCalendar(context) ?: return -1
        val values = ContentValues()
        values.put(Events.CALENDAR_ID, calendarId)
        values.put(Events.TITLE, event.title)
        values.put(Events.DESCRIPTION, event.description)
        values.put(Events.EVENT_LOCATION, event.location)
        values.put(Events.DTSTART, event.start)
        // A one-off event stores DTEND. A repeating event stores DURATION in seconds, so a start
        // of 0 and an end of 3600000 ms give P3600S.
        if (event.rRule == null) {
            values.put(Events.DTEND, event.end)
        } else {
            // 重复日程用时长代替结束时间
            values.put(Events.DURATION, "P${(event.end - event.start) / 1000}S")
            values.put(Events.RRULE, event.rRule)
        }
        values.put(Events.HAS_ALARM, 1)
        // The provider requires an event time zone, so the device default is used.
        values.put(Events.EVENT_TIMEZONE, TimeZone.getDefault().id)
        // If the event insert returns null, -1 is returned and no reminder is written.
        val eventUri = context.contentResolver.insert(Events.CONTENT_URI, values) ?: return -1

        val reminder = ContentValues()
        // parseId reads the new event's numeric id from the end of the returned URI.
        reminder.put(Reminders.EVENT_ID, ContentUris.parseId(eventUri))
        // Minutes before the start; a value of 0 raises the alert at the start time.
        reminder.put(Reminders.MINUTES, event.advance)
        reminder.put(Reminders.METHOD, Reminders.METHOD_ALERT)
        // If the reminder insert fails, the event stays in the calendar but -1 is still returned.
        return if (context.contentResolver.insert(Reminders.CONTENT_URI, reminder) == null) -1 else 0
    }

    private fun hasPermission(context: Context): Boolean =
        ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CALENDAR) == PackageManager.PERMISSION_GRANTED &&
            ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_CALENDAR) == PackageManager.PERMISSION_GRANTED

    /**
     * Returns the id of the first matching calendar, or null when nothing matches or the query
     * yields no cursor; use closes the cursor.
     */
    private fun findCalendar(context: Context): Long? {
        context.contentResolver.query(
            Calendars.CONTENT_URI, arrayOf(Calendars._ID),
            "${Calendars.ACCOUNT_NAME} = ? AND ${Calendars.ACCOUNT_TYPE} = ?",
            arrayOf(ACCOUNT_NAME, CalendarContract.ACCOUNT_TYPE_LOCAL), null
        )?.use { cursor ->
            if (cursor.moveToFirst()) return cursor.getLong(0)
        }
        return null
    }

    private fun createCalendar(context: Context): Long? {
        val values = ContentValues()
        values.put(Calendars.NAME, ACCOUNT_NAME)
        values.put(Calendars.ACCOUNT_NAME, ACCOUNT_NAME)
        values.put(Calendars.ACCOUNT_TYPE, CalendarContract.ACCOUNT_TYPE_LOCAL)
        values.put(Calendars.CALENDAR_DISPLAY_NAME, ACCOUNT_NAME)
        values.put(Calendars.OWNER_ACCOUNT, ACCOUNT_NAME)
        values.put(Calendars.VISIBLE, 1)
        values.put(Calendars.SYNC_EVENTS, 1)
        values.put(Calendars.CALENDAR_COLOR, Color.BLUE)
        values.put(Calendars.CALENDAR_ACCESS_LEVEL, Calendars.CAL_ACCESS_OWNER)
        values.put(Calendars.CALENDAR_TIME_ZONE, TimeZone.getDefault().id)
        // 本地账户的日历只能以同步适配器身份创建
        val uri: Uri = Calendars.CONTENT_URI.buildUpon()
            .appendQueryParameter(CalendarContract.CALLER_IS_SYNCADAPTER, "true")
            .appendQueryParameter(Calendars.ACCOUNT_NAME, ACCOUNT_NAME)
            .appendQueryParameter(Calendars.ACCOUNT_TYPE, CalendarContract.ACCOUNT_TYPE_LOCAL)
            .build()
        return context.contentResolver.insert(uri, values)?.let { ContentUris.parseId(it) }
    }
}
