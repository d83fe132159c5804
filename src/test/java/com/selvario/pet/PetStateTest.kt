/*
 * Drives PetState through simulated spans of time and direct actions, then asserts its stats,
 * events, labels and persisted fields. Each test starts from a freshly loaded singleton. Spans are
 * replayed by setting lastTickAt and calling catchUp with a later time. The sleepKind values seen
 * here are 0 for night sleep, 1 for a manual nap, 2 for an idle nap and 3 for a screen nap.
 */
package com.selvario.pet

import android.content.Context
import com.selvario.pet.PetState.Ev
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.util.Calendar

@RunWith(RobolectricTestRunner::class)
class PetStateTest {

    private lateinit var p: PetState
    /**
     * Captured once when the instance is built; tests compare against it with a tolerance of a
     * couple of seconds.
     */
    private val now = System.currentTimeMillis()
    private val min = 60_000L

    /** A fresh singleton over this test's preferences. */
    private fun load(): PetState {
        // Reflection resets the singleton so the next get reads preferences again, rather than
        // returning the object already in memory.
        PetState::class.java.getDeclaredField("inst").apply { isAccessible = true }.set(null, null)
        return PetState.get(RuntimeEnvironment.getApplication())
    }

    @Before fun setUp() { p = load() }

    /** Local time [daysAgo] days before today at [h]:[m]. */
    private fun at(daysAgo: Int, h: Int, m: Int): Long = Calendar.getInstance().apply {
        // For example, at(2, 20, 0) is 20:00 two days before today in local time.
        add(Calendar.DAY_OF_YEAR, -daysAgo); set(Calendar.HOUR_OF_DAY, h); set(Calendar.MINUTE, m)
        set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0)
    }.timeInMillis

    /** A bedtime window that holds now (inside) or starts [from] minutes from now. */
    private fun windowFromNow(from: Int, length: Int = 120) {
        val m = Schedule.minuteOfDay(System.currentTimeMillis())
        // floorMod keeps both ends inside 0..1439. With now at minute 1400 and from = 180, the
        // start is 140 and the end is 260. With from = -60, the window began an hour ago, so now
        // lies inside it.
        p.sleepStartMin = Math.floorMod(m + from, 1440)
        p.sleepEndMin = Math.floorMod(m + from + length, 1440)
    }
    private fun awayFromWindow() = windowFromNow(180)

    private fun night(needSleep: Float) {
        p.hunger = 100f; p.energy = 60f; p.mood = 50f; p.sleepDebtMin = 100f; p.needSleepMin = needSleep
        // Replays twelve hours, from 20:00 two days ago to 08:00 yesterday, across the default
        // bedtime window.
        p.lastTickAt = at(2, 20, 0)
        p.catchUp(at(1, 8, 0))
    }

    @Test fun timePassesThroughTheNight() {
        night(480f)
        assertEquals(listOf(Ev.FALL_ASLEEP, Ev.WOKE_UP), p.drainEvents())
        // Sleep begins two minutes before the 22:30 window start, and the wake time is the 07:00
        // window end.
        assertEquals(at(2, 22, 28), p.sleepStartAt)
        assertEquals(at(1, 7, 0), p.lastWakeAt)
        assertFalse(p.asleep)
        assertEquals(0f, p.sleepDebtMin, 0f)          // 512 minutes pay back 40%: all 100 of the debt
        assertEquals(0L, p.grumpyUntil)
        assertEquals(87.5f, p.mood, 0.01f)
        assertEquals(34.07f, p.hunger, 0.01f)
        assertTrue(p.scheduleSummary()[1].contains("睡 22:28 → 起 07:00"))
    }

    @Test fun shortNightWakesGrumpy() {
        night(600f)                                    // 88 minutes short
        assertEquals(listOf(Ev.FALL_ASLEEP, Ev.WOKE_UP, Ev.GRUMPY), p.drainEvents())
        assertEquals(188f, p.sleepDebtMin, 0.01f)
        // Grumpiness runs for about 27 minutes after the 07:00 wake.
        assertEquals(at(1, 7, 0) + 27 * min, p.grumpyUntil)   // 12 + 8.8 + 188 / 30
    }

    @Test fun stayingUpCostsEnergyMoodAndDebt() {
        p.autoSleepOn = false
        p.lastTickAt = at(2, 22, 30)
        p.catchUp(at(2, 23, 30))
        assertFalse(p.asleep)
        // One hour awake inside the window adds 60 minutes of sleep debt. The afternoon hour below
        // costs 3.2 energy and adds no debt.
        assertEquals(71f, p.energy, 0.01f)
        assertEquals(73.5f, p.mood, 0.01f)
        assertEquals(60f, p.sleepDebtMin, 0.01f)
        p.lastTickAt = at(2, 12, 0)
        p.catchUp(at(2, 13, 0))
        assertEquals(67.8f, p.energy, 0.01f)
        assertEquals(60f, p.sleepDebtMin, 0.01f)
    }

    @Test fun idleNapStartsAfterIdleMinutes() {
        p.energy = 70f; p.lastInteractAt = at(2, 12, 0); p.lastTickAt = at(2, 12, 0)
        p.catchUp(at(2, 12, 30))
        // An idle nap starts 18 minutes after the last interaction, with energy at 70.
        assertTrue(p.isNapping)
        assertEquals(2, p.sleepKind)
        assertEquals(at(2, 12, 18), p.sleepStartAt)
    }

    @Test fun starvationEndsInDeath() {
        p.hunger = 0.3f; p.lastTickAt = at(2, 12, 0)
        // Hunger starting at 0.3 keeps the pet alive at 14:58, while warning that it is starving.
        p.catchUp(at(2, 14, 58))
        assertTrue(p.alive)
        assertTrue(p.drainEvents().contains(Ev.STARVING))
        assertTrue(p.scheduleSummary()[2].contains("濒临饿死"))
        // Two more minutes cross the death threshold. Feeding a dead pet is refused with kind
        // "dead" and no hunger gain.
        p.catchUp(at(2, 15, 0))
        assertFalse(p.alive)
        assertEquals("已饿死", p.statusLabel())
        assertEquals(PetState.FeedResult(false, "dead", 0f, "豆包已经不在了"), p.feed("food_milk"))
    }

    @Test fun feed() {
        p.hunger = 50f
        val r = p.feed("food_onigiri")
        assertTrue(r.ok); assertEquals("ok", r.kind)
        // Hunger goes from 50 to 84, a gain of 34.
        assertEquals(84f, p.hunger, 0f)
        assertEquals(81f, p.mood, 0f)
        assertEquals(1, p.feedCountToday)
    }

    @Test fun feedRules() {
        assertEquals("none", p.feed("cake").kind)
        p.hunger = 97f
        // Feeding at 97 hunger is refused as "over": mood is set to 66 and the feed is not
        // counted.
        assertEquals("over", p.feed("food_toast").kind)
        assertEquals(66f, p.mood, 0f)
        assertEquals(0, p.feedCountTotal)
        p.hunger = 20f; p.asleep = true; p.sleepKind = 2
        // Feeding wakes an idle nap (kind 2) but not night sleep (kind 0). The night case instead
        // counts one disturbance.
        assertEquals("feed_sleep", p.feed("food_milk").kind)
        assertFalse(p.asleep)
        p.asleep = true; p.sleepKind = 0
        assertEquals("feed_sleep", p.feed("food_milk").kind)
        assertTrue(p.asleep)
        assertEquals(1, p.nightDisturb)
    }

    @Test fun interact() {
        p.mood = 50f; p.energy = 50f; p.hunger = 50f
        for (k in listOf("chat", "tickle", "head", "look", "play")) p.interact(k)
        // Across the five kinds, mood goes from 50 to 69, energy from 50 to 44 and hunger from 50
        // to 48.
        assertEquals(69f, p.mood, 0f)
        assertEquals(44f, p.energy, 0f)
        assertEquals(48f, p.hunger, 0f)
        assertEquals(5, p.interactTotal)
    }

    @Test fun interactWhileGrumpyOrAsleep() {
        p.mood = 50f; p.grumpyUntil = now + 10 * min
        p.interact("chat"); p.interact("head")
        // While grumpy, chat and head together lower mood by 6 instead of raising it.
        assertEquals(44f, p.mood, 0f)
        p.asleep = true; p.sleepKind = 3
        p.interact("look")
        // Looking wakes a screen nap (kind 3) but not a manual nap (kind 1); the manual nap just
        // records a disturbance.
        assertFalse(p.asleep)
        p.asleep = true; p.sleepKind = 1
        p.interact("look")
        assertTrue(p.asleep)
        assertEquals(1, p.nightDisturb)
    }

    @Test fun disturbSleep() {
        p.asleep = true
        p.disturbSleep("noise")
        assertEquals(1, p.nightDisturb)
        assertEquals(6f, p.sleepDebtMin, 0f)
        assertEquals((now + 18 * min).toDouble(), p.grumpyUntil.toDouble(), 2000.0)   // 12 + 6 + 6 / 30
        assertEquals(listOf(Ev.GRUMPY), p.drainEvents())
    }

    @Test fun disturbAwakeInsideAndOutsideTheWindow() {
        awayFromWindow()
        p.disturbSleep("noise")
        assertFalse(p.asleep); assertEquals(0, p.nightDisturb)
        windowFromNow(-60)
        p.autoSleepOn = false
        p.disturbSleep("noise")
        assertFalse(p.asleep)
        p.autoSleepOn = true
        p.disturbSleep("noise")
        // An awake pet disturbed inside the window falls asleep only when auto sleep is on. Its
        // sleep start is back-dated to 30 minutes ago, halfway into the hour since the window
        // opened.
        assertTrue(p.asleep)
        assertEquals((now - 30 * min).toDouble(), p.sleepStartAt.toDouble(), 2000.0)
    }

    @Test fun manualNapWakesByItself() {
        awayFromWindow()
        p.catchUp(now)
        p.forceSleep(true)
        assertTrue(p.isNapping); assertEquals(1, p.sleepKind)
        // The manual nap must already have ended by the 46th minute.
        p.catchUp(now + 46 * min)
        assertFalse(p.asleep)
        assertEquals(listOf(Ev.FALL_ASLEEP, Ev.WOKE_UP), p.drainEvents())
        p.energy = 50f; p.lastInteractAt = now - 60 * min  // tired and left alone: an idle nap follows
        p.forceSleep(true)
        p.catchUp(now + 92 * min)
        // A forced nap over a tired pet left alone for an hour ends as an idle nap. Looking then
        // wakes it without grumpiness.
        assertEquals(2, p.sleepKind)
        p.interact("look")
        assertFalse(p.asleep); assertFalse(p.isGrumpy)
    }

    @Test fun forceSleepWakesAndLeavesAnExistingSleep() {
        p.forceSleep(true)
        p.forceSleep(false)
        assertFalse(p.asleep); assertEquals(0L, p.manualSleepUntil)
        p.asleep = true; p.sleepKind = 0
        p.forceSleep(true)
        // A forced nap over an existing night sleep leaves that sleep as it is, with no manual end
        // time.
        assertEquals(0, p.sleepKind); assertEquals(0L, p.manualSleepUntil)
    }

    @Test fun screenNap() {
        awayFromWindow()
        p.catchUp(now)
        p.updateScreen(true)
        p.catchUp(now + 4 * min)
        // Four minutes with the screen off are enough for a screen nap.
        assertTrue(p.asleep); assertEquals(3, p.sleepKind)
        p.updateScreen(true)                              // repeated: no catch-up to the wall clock
        assertEquals(now + 4 * min, p.lastTickAt)
        p.updateScreen(false)
        assertFalse(p.asleep)
        assertEquals(Ev.WOKE_UP, p.drainEvents().last())
    }

    @Test fun revive() {
        awayFromWindow()
        p.alive = false; p.hunger = 0f; p.lastTickAt = now - 600 * min
        // Reviving must drop the 600 stale minutes, so the next catchUp leaves exactly 60 hunger,
        // 65 energy and 60 mood.
        p.revive()
        p.catchUp(System.currentTimeMillis())
        assertTrue(p.alive)
        assertEquals(60f, p.hunger, 0.01f); assertEquals(65f, p.energy, 0.01f); assertEquals(60f, p.mood, 0.01f)
        assertEquals(listOf(Ev.REVIVED), p.drainEvents())
    }

    @Test fun diary() {
        p.catchUp(now)
        p.feed("food_milk")
        p.catchUp(now)
        val s = p.scheduleSummary()
        // The diary holds seven days with today first. The oldest day, with no sleep and no feeds,
        // shows dashes and zero.
        assertEquals(7, s.size)
        assertTrue(s[0].contains("投喂 1 次"))
        assertTrue(s[6].endsWith("睡 — → 起 —  |  投喂 0 次  "))
    }

    @Test fun log() {
        val sp = RuntimeEnvironment.getApplication().getSharedPreferences("doubao_pet", Context.MODE_PRIVATE)
        sp.edit().putString("log", "{oops").commit()
        // Corrupt JSON under the "log" key reads back as an empty list instead of throwing.
        assertEquals(emptyList<String>(), p.readLog())
        for (i in 0 until 155) p.logLine("t", "n$i")
        val l = p.readLog()
        // The log keeps the newest 150 entries, newest first, so n0 through n4 are gone.
        assertEquals(150, l.size)
        assertTrue(l[0].endsWith("[t] n154"))
        assertTrue(l[149].endsWith("[t] n5"))
    }

    @Test fun eventsAreCappedAndDrained() {
        val all = (0 until 45).map { Ev.values()[it % Ev.values().size] }
        all.forEach { p.emit(it) }
        // The queue keeps only the first 40 events of the 45 emitted, and draining empties it.
        assertEquals(all.take(40), p.drainEvents())
        assertEquals(emptyList<Ev>(), p.drainEvents())
    }

    @Test fun statusLabels() {
        // Each assignment below must override the label set before it: grumpiness beats sleep,
        // sleep beats hunger, hunger beats low energy, and low energy beats mood.
        assertEquals("状态不错", p.statusLabel())
        p.mood = 80f; assertEquals("超开心", p.statusLabel())
        p.mood = 20f; assertEquals("心情很差", p.statusLabel())
        p.energy = 10f; assertEquals("困得不行", p.statusLabel())
        p.hunger = 20f; assertEquals("饿了", p.statusLabel())
        p.hunger = 10f; assertEquals("饿到发抖", p.statusLabel())
        p.asleep = true; p.sleepKind = 2; assertEquals("打盹中", p.statusLabel())
        p.sleepKind = 0; assertEquals("睡着中", p.statusLabel()); assertFalse(p.isNapping)
        p.grumpyUntil = now + 10 * min; assertEquals("起床气中", p.statusLabel())
        assertTrue(p.isGrumpy); assertEquals(10f, p.grumpyLeftMin, 0.1f)
    }

    @Test fun sleepNotes() {
        windowFromNow(-60)
        assertTrue(p.sleepNote().startsWith("睡眠中，还要"))
        windowFromNow(30)
        assertTrue(p.sleepNote().contains("要睡了"))
        windowFromNow(300)
        assertTrue(p.sleepNote().startsWith("下次就寝 "))
    }

    @Test fun hungerAndWakeFigures() {
        // Never fed reads as 999 hours. A feed 30 minutes ago is due again in 60, so the interval
        // is 90 minutes.
        assertEquals(999f, p.hoursSinceFeed(), 0f)
        p.lastFeedAt = now - 30 * min
        assertEquals(60f, p.feedDueInMin(), 0.1f)
        p.hunger = 45f
        assertEquals(480f, p.minutesToDeath(), 0.01f)
        p.hunger = 0f; p.hungerZeroSince = now - 60 * min
        // Death comes 180 minutes after hunger reaches zero, so an hour at zero leaves 120
        // minutes.
        assertEquals(120f, p.minutesToDeath(), 0.1f)
        p.lastWakeAt = now - 30_000; p.sleptMinutesLast = 400f
        // Woken 30 seconds ago, a 400-minute sleep counts as just woken while a 470-minute sleep
        // does not.
        assertTrue(p.justWoken)
        p.sleptMinutesLast = 470f
        assertFalse(p.justWoken)
    }

    @Test fun settingsAndStatePersist() {
        p.hunger = 33f; p.petName = "小豆"; p.sleepStartMin = 1300; p.autoSleepOn = false
        p.manualNapMin = 30f; p.sleepKind = 3; p.screenOff = true
        p.save()
        val q = load()
        assertEquals(33f, q.hunger, 0f)
        assertEquals("小豆", q.petName)
        assertEquals(1300, q.sleepStartMin)
        assertFalse(q.autoSleepOn)
        assertEquals(30f, q.manualNapMin, 0f)
        assertEquals(3, q.sleepKind)
        // screenOff is not carried over by the reload even though true was saved.
        assertFalse(q.screenOff)
    }
}
