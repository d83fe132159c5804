/*
 * Exercises Schedule's window arithmetic with the default 22:30 to 07:00 window, a window inside
 * one day and the clock conversions.
 */
package com.selvario.pet

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import java.util.Calendar

/**
 * No Robolectric runner is needed, since Schedule uses only java.util.Calendar and string
 * formatting.
 */
class ScheduleTest {

    @Test fun windowAcrossMidnight() {
        // Both edges are covered: 1350 and 0 are inside, while 420 is outside because the end is
        // exclusive.
        for (m in listOf(1350, 1439, 0, 419)) assertTrue(Schedule.inSleepWindow(m, 1350, 420))
        for (m in listOf(420, 720, 1349)) assertFalse(Schedule.inSleepWindow(m, 1350, 420))
        assertTrue(Schedule.isStayingUp(30, 1350, 420))
        assertFalse(Schedule.isStayingUp(600, 1350, 420))
    }

    @Test fun windowWithinOneDay() {
        assertTrue(Schedule.inSleepWindow(60, 0, 420))
        assertFalse(Schedule.inSleepWindow(1400, 0, 420))
    }

    @Test fun minutesToSleepAndWake() {
        // floorMod(1350 - 1215, 1440) = 135. At 1410, floorMod(-60, 1440) = 1380, the wait for the
        // next night's start.
        assertEquals(135, Schedule.minutesToSleep(1215, 1350, 420))
        assertEquals(1380, Schedule.minutesToSleep(1410, 1350, 420))
        // floorMod(420 - 1380, 1440) = 480. At 420 the window has ended, so the result is -1.
        assertEquals(480, Schedule.minutesToWake(1380, 1350, 420))
        assertEquals(60, Schedule.minutesToWake(360, 1350, 420))
        assertTrue(Schedule.minutesToWake(420, 1350, 420) < 0)
    }

    @Test fun clock() {
        // Seconds are left at their current value, which does not change the minute of day.
        val cal = Calendar.getInstance().apply { set(Calendar.HOUR_OF_DAY, 7); set(Calendar.MINUTE, 5) }
        assertEquals(425, Schedule.minuteOfDay(cal.timeInMillis))
        assertEquals("07:05", Schedule.hhmm(425))
    }
}
