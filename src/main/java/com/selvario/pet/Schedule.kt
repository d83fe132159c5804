/*
 * Turns wall-clock times into minutes of the day and answers questions about a bedtime window
 * expressed in those minutes.
 */
package com.selvario.pet

import java.util.Calendar

/**
 * 作息窗口规则：就寝窗口 [start, end)，以一天中的分钟表示，可以跨过午夜（默认 1350..420，即 22:30 到 07:00）。
 * 就寝时间没睡就算熬夜。
 */
object Schedule {

    /** 本地时间的一天中第几分钟，0..1439 */
    fun minuteOfDay(ms: Long): Int {
        // Calendar.getInstance uses the default time zone, so the result is local time; 07:05
        // gives 7 * 60 + 5 = 425.
        val cal = Calendar.getInstance()
        cal.timeInMillis = ms
        return cal.get(Calendar.HOUR_OF_DAY) * 60 + cal.get(Calendar.MINUTE)
    }

    /** 是否在就寝窗口 [start, end) 内；start > end 时窗口跨午夜 */
    fun inSleepWindow(min: Int, start: Int, end: Int): Boolean =
        if (start <= end) min in start until end else min >= start || min < end

    /** 醒着算熬夜的时段：就寝时间 */
    fun isStayingUp(min: Int, start: Int, end: Int): Boolean = inSleepWindow(min, start, end)

    /** 距下次就寝还有几分钟，0..1439 */
    fun minutesToSleep(min: Int, start: Int, end: Int): Int = Math.floorMod(start - min, 1440)

    /** 窗口内：距起床还有几分钟；窗口外返回 -1 */
    fun minutesToWake(min: Int, start: Int, end: Int): Int =
        if (inSleepWindow(min, start, end)) Math.floorMod(end - min, 1440) else -1

    /** 分钟 → "HH:mm" */
    fun hhmm(min: Int): String = "%02d:%02d".format(min / 60, min % 60)
}
