/*
 * Keeps a virtual pet's fullness, energy, mood, sleep and life state in one process-wide object
 * that is stored in SharedPreferences, and moves that state forward through elapsed time. catchUp
 * cuts the time since lastTickAt into two-minute slices and passes each one to advance. advance
 * chooses whether and how the pet sleeps, changes the stats and checks for starvation; wakeUp then
 * settles sleep length, sleep debt and grumpiness. The user actions feed, interact, forceSleep,
 * updateScreen and disturbSleep change the same fields directly and then save. Notable changes go
 * into a bounded in-memory Ev queue that drainEvents empties, and into a capped JSON log plus
 * per-day records that scheduleSummary reads.
 */
package com.selvario.pet

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray
import org.json.JSONObject
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

/**
 * 豆包作息养成系统（纯逻辑层）。
 *
 *  - 每天都有【规定的就寝时间】（默认 22:30）和【起床时间】（默认 07:00），开启自动就寝时到点就睡。
 *  - 白天也会打盹：手动哄睡、闲置没人理、手机息屏。
 *  - 睡得总时长 vs 该睡时长(默认8h) 算【睡眠欠账】；睡不够或夜里被吵醒 → 起床气。
 *  - 就寝时间没睡（熬夜）会掉精力、掉心情并累积睡债。
 *  - 不按时投喂，饱食度掉光后持续太久就会饿死。
 */
class PetState private constructor(private val sp: SharedPreferences) {

    /**
     * These are first-run defaults. clamp keeps hunger, energy and mood in 0..100. hunger is
     * fullness: feeding raises it, time lowers it, and 0.4 or below counts as empty.
     */
    var hunger = 70f
    var energy = 80f
    var mood = 75f
    var alive = true
    var asleep = false
    /**
     * Epoch milliseconds. isGrumpy compares it with the wall clock, and 0 means not grumpy.
     */
    var grumpyUntil = 0L
    /**
     * Records the slice start at which fullness first reached 0.4 or below; 0 means fullness is
     * not empty.
     */
    var hungerZeroSince = 0L            // 饱食度首次归零时刻；持续 >= starveLimitMin 就饿死
    var sleepStartAt = 0L
    var lastWakeAt = 0L
    var sleptMinutesLast = 0f
    var sleepDebtMin = 0f
    /**
     * Counts disturbances in the current sleep. Each one takes 6 minutes off the sleep that wakeUp
     * counts and lengthens grumpiness; it is reset when a new sleep starts.
     */
    var nightDisturb = 0
    var sleepKind = 0                   // 0 夜睡，1 手动哄睡，2 闲置打盹，3 息屏休息
    /**
     * Holds the end, in epoch milliseconds, of a coaxed nap. While it is later than a slice end,
     * advance treats the sleep as kind 1.
     */
    var manualSleepUntil = 0L
    /**
     * This value is not written by save, so a new instance starts with the screen treated as on.
     */
    var screenOff = false

    var lastFeedAt = 0L
    var lastInteractAt = 0L
    var feedCountToday = 0
    var feedCountTotal = 0
    var interactTotal = 0
    var petName = "豆包"
    /**
     * Marks the end of the last advanced slice. A value of 0 makes catchUp advance nothing and
     * just start the clock at now.
     */
    var lastTickAt = 0L

    // —— 可调作息参数 ——
    var hungerDecayPerHour = 9f
    /**
     * Minutes of the day: 1350 is 22:30 and 420 is 07:00. needSleepMin is 480 minutes, which is 8
     * hours.
     */
    var sleepStartMin = 1350
    var sleepEndMin = 420
    var needSleepMin = 480f
    var starveLimitMin = 180f
    var feedWarnMin = 90f
    var grumpyBaseMin = 12f
    var soundOn = true
    var bubbleOn = true
    var autoSleepOn = true
    var walkOn = true
    var napOn = true
    var idleNapMin = 20f
    var manualNapMin = 45f
    var screenNapOn = true

    /**
     * DAY builds the "day_yyyy-MM-dd" keys for the per-day records; HM formats clock times for log
     * and diary text.
     */
    private val DAY = SimpleDateFormat("yyyy-MM-dd", Locale.US)
    private val HM = SimpleDateFormat("HH:mm", Locale.US)
    /**
     * Lives in memory only and is never saved. emit stops adding once it holds 40 events.
     */
    private val pending = ArrayDeque<Ev>()

    enum class Ev { FALL_ASLEEP, WOKE_UP, GRUMPY, HUNGRY, STARVING, DIED, OVERFEED, REVIVED, SLEEPY }

    data class Food(val id: String, val name: String, val value: Float, val like: Int)

    companion object {
        /**
         * Uses double-checked creation. load runs before inst is published, so other callers see a
         * fully loaded instance.
         */
        @Volatile private var inst: PetState? = null
        fun get(ctx: Context): PetState = inst ?: synchronized(this) {
            // Uses the application context, so the preferences file does not depend on the
            // caller's lifetime.
            inst ?: PetState(ctx.applicationContext.getSharedPreferences("doubao_pet", Context.MODE_PRIVATE))
                .also { it.load(); inst = it }
        }

        /**
         * feed finds a food by id, and value is the amount added to hunger.
         */
        val FOODS = listOf(
            Food("food_onigiri", "三角饭团", 34f, 5),
            Food("food_toast", "烤吐司", 27f, 4),
            Food("food_milk", "牛奶", 18f, 3),
            Food("food_strawberry", "草莓", 12f, 5)
        )
    }

    /**
     * Key names must match those in save. Each read falls back to the field's current default, and
     * setting keys start with "set".
     */
    private fun load() {
        hunger = sp.getFloat("hunger", hunger)
        energy = sp.getFloat("energy", energy)
        mood = sp.getFloat("mood", mood)
        alive = sp.getBoolean("alive", true)
        asleep = sp.getBoolean("asleep", false)
        grumpyUntil = sp.getLong("grumpyUntil", 0L)
        hungerZeroSince = sp.getLong("hungerZeroSince", 0L)
        sleepStartAt = sp.getLong("sleepStartAt", 0L)
        lastWakeAt = sp.getLong("lastWakeAt", 0L)
        sleptMinutesLast = sp.getFloat("sleptMinutesLast", 0f)
        sleepDebtMin = sp.getFloat("sleepDebtMin", 0f)
        nightDisturb = sp.getInt("nightDisturb", 0)
        lastFeedAt = sp.getLong("lastFeedAt", 0L)
        lastInteractAt = sp.getLong("lastInteractAt", 0L)
        feedCountToday = sp.getInt("feedCountToday", 0)
        feedCountTotal = sp.getInt("feedCountTotal", 0)
        interactTotal = sp.getInt("interactTotal", 0)
        petName = sp.getString("petName", "豆包") ?: "豆包"
        lastTickAt = sp.getLong("lastTickAt", 0L)
        sleepKind = sp.getInt("sleepKind", 0)
        manualSleepUntil = sp.getLong("manualSleepUntil", 0L)
        // With no stored interaction, the idle-nap check would see a huge gap and nap on the first
        // slice, so the clock starts at load time.
        if (lastInteractAt <= 0) lastInteractAt = System.currentTimeMillis()
        hungerDecayPerHour = sp.getFloat("setHungerDecay", hungerDecayPerHour)
        sleepStartMin = sp.getInt("setSleepStart", sleepStartMin)
        sleepEndMin = sp.getInt("setSleepEnd", sleepEndMin)
        needSleepMin = sp.getFloat("setNeedSleep", needSleepMin)
        starveLimitMin = sp.getFloat("setStarveLimit", starveLimitMin)
        feedWarnMin = sp.getFloat("setFeedWarn", feedWarnMin)
        grumpyBaseMin = sp.getFloat("setGrumpyBase", grumpyBaseMin)
        soundOn = sp.getBoolean("setSoundOn", true)
        bubbleOn = sp.getBoolean("setBubbleOn", true)
        autoSleepOn = sp.getBoolean("setAutoSleep", true)
        walkOn = sp.getBoolean("setWalk", true)
        napOn = sp.getBoolean("setNapOn", true)
        idleNapMin = sp.getFloat("setIdleNap", idleNapMin)
        manualNapMin = sp.getFloat("setManualNap", manualNapMin)
        screenNapOn = sp.getBoolean("setScreenNap", true)
    }

    /**
     * apply writes asynchronously. The event queue and screenOff are not stored.
     */
    fun save() {
        sp.edit()
            .putFloat("hunger", hunger).putFloat("energy", energy).putFloat("mood", mood)
            .putBoolean("alive", alive).putBoolean("asleep", asleep)
            .putLong("grumpyUntil", grumpyUntil).putLong("hungerZeroSince", hungerZeroSince)
            .putLong("sleepStartAt", sleepStartAt).putLong("lastWakeAt", lastWakeAt)
            .putFloat("sleptMinutesLast", sleptMinutesLast).putFloat("sleepDebtMin", sleepDebtMin)
            .putInt("nightDisturb", nightDisturb)
            .putLong("lastFeedAt", lastFeedAt).putLong("lastInteractAt", lastInteractAt)
            .putInt("feedCountToday", feedCountToday).putInt("feedCountTotal", feedCountTotal)
            .putInt("interactTotal", interactTotal).putString("petName", petName)
            .putLong("lastTickAt", lastTickAt)
            .putFloat("setHungerDecay", hungerDecayPerHour).putInt("setSleepStart", sleepStartMin)
            .putInt("setSleepEnd", sleepEndMin).putFloat("setNeedSleep", needSleepMin)
            .putFloat("setStarveLimit", starveLimitMin).putFloat("setFeedWarn", feedWarnMin)
            .putFloat("setGrumpyBase", grumpyBaseMin).putBoolean("setSoundOn", soundOn)
            .putBoolean("setBubbleOn", bubbleOn).putBoolean("setAutoSleep", autoSleepOn)
            .putBoolean("setWalk", walkOn)
            .putInt("sleepKind", sleepKind).putLong("manualSleepUntil", manualSleepUntil)
            .putBoolean("setNapOn", napOn).putFloat("setIdleNap", idleNapMin)
            .putFloat("setManualNap", manualNapMin).putBoolean("setScreenNap", screenNapOn)
            .apply()
    }

    // ================= 状态推进（打盹 / 时间流逝）=================

    /** 追赶到现在：按 2 分钟切片推进，然后做日切记录并保存 */
    fun catchUp(now: Long) {
        // The first run advances nothing. If the clock moved backwards (now < lastTickAt), the
        // loop is skipped and the tick resets to now.
        val last = if (lastTickAt <= 0) now else lastTickAt
        val slice = 2 * 60_000L
        var t = last
        // Example: a 5-minute gap becomes slices of 2, 2 and 1 minutes. Each slice re-judges the
        // sleep window at its own end.
        while (t < now) { val nt = minOf(t + slice, now); advance(t, nt); t = nt }
        lastTickAt = now
        // Runs after advancing, so the day record reflects the state at now.
        rolloverDay(now)
        save()
    }

    /**
     * 步进一小段时间：入睡/打盹(就寝、手动哄睡、闲置没理、手机息屏)、醒来、精力与饱食变化、饿死判定。
     */
    private fun advance(t0: Long, t1: Long) {
        // A dead pet is frozen until revive runs.
        if (t1 <= t0 || !alive) return
        val mins = (t1 - t0) / 60000f
        // The slice is classified by the minute of day at its end, t1.
        val minOfDay = Schedule.minuteOfDay(t1)

        // 判定本段睡眠归属：夜间就寝 > 白天打盹(手动/闲置/息屏)
        val inNightWin = autoSleepOn && Schedule.inSleepWindow(minOfDay, sleepStartMin, sleepEndMin)
        val isManualNap = manualSleepUntil > t1
        // With the default idleNapMin of 20, a tired pet (energy < 78) naps after 20 minutes
        // without interaction, but not inside the night window.
        val napIdleTrigger = napOn && !inNightWin && energy < 78f &&
            t1 - lastInteractAt >= idleNapMin * 60_000f
        val napScreenTrigger = screenNapOn && screenOff && !inNightWin
        // Priority is night window, then manual nap, then idle nap, then screen-off. A new kind is
        // only picked when not already asleep, or when a sleep goes on under another kind below.
        val targetKind = when {
            inNightWin -> 0
            isManualNap -> 1
            napIdleTrigger -> 2
            napScreenTrigger -> 3   // 手机息屏：跟着休息
            else -> -1
        }

        // A new sleep starts from the slice start t0, so the whole slice counts as sleep in
        // wakeUp.
        if (targetKind >= 0 && !asleep) {
            asleep = true
            sleepStartAt = t0
            nightDisturb = 0
            sleepKind = targetKind
            emit(Ev.FALL_ASLEEP)
            val kindName = if (targetKind == 0) "就寝" else "休息"
            val reason = when (targetKind) {
                0 -> "到点睡觉"
                1 -> "被哄睡，小睡到 ${HM.format(Date(manualSleepUntil))}"
                2 -> "没人理，自己打盹"
                else -> "屏幕熄了，跟着休息"
            }
            logLine(kindName, "${HM.format(Date(t0))} $reason")
        } else if (targetKind < 0 && asleep) {
            // Captured before asleep is cleared, because wakeUp treats night and nap endings
            // differently.
            val wasNight = sleepKind == 0
            asleep = false
            wakeUp(t1, wasNight)
        } else if (asleep && targetKind == 0 && sleepKind != 0) {
            // 午睡顺延进了就寝窗口 → 按夜睡算
            sleepKind = 0
        } else if (asleep && sleepKind == 1 && targetKind > 1) {
            // 哄睡到点后闲置/息屏接着睡 → 按那种小睡算
            sleepKind = targetKind
        }

        if (asleep) {
            // 夜睡回精力最快，小睡回得慢一些
            val regenPerHour = if (sleepKind == 0) 13f else 9f
            energy = clamp(energy + regenPerHour * mins / 60f)
            hunger = clamp(hunger - hungerDecayPerHour * 0.45f * mins / 60f)
            mood = clamp(mood + 3f * mins / 60f)
        } else {
            hunger = clamp(hunger - hungerDecayPerHour * mins / 60f)
            // 熬夜：该睡的时候没睡
            if (Schedule.isStayingUp(minOfDay, sleepStartMin, sleepEndMin)) {
                // Staying up costs 9 energy per hour and 1.5 mood per hour, and every minute is
                // added to sleepDebtMin.
                energy = clamp(energy - 9f * mins / 60f)
                sleepDebtMin += mins
                mood = clamp(mood - 1.5f * mins / 60f)
            } else {
                energy = clamp(energy - 3.2f * mins / 60f)
                // A rested-enough, fed pet below 55 energy loses only 1.2 per hour net (3.2 minus
                // 2).
                if (energy < 55f && hunger > 45f) {
                    energy = clamp(energy + 2f * mins / 60f)
                }
            }
            // Mood sinks 0.9 per hour only while awake and only after more than 5 hours without
            // interaction.
            if (t1 - lastInteractAt > 5 * 3_600_000L) {
                mood = clamp(mood - 0.9f * mins / 60f)
            }
        }

        // 饥饿 → 饿死
        if (hunger <= 0.4f) {
            // The starvation clock starts at the slice where fullness first hits bottom and keeps
            // running across slices until fullness rises above 0.4.
            if (hungerZeroSince <= 0) hungerZeroSince = t0
            val starveMin = (t1 - hungerZeroSince) / 60_000f
            // Death comes at starveLimitMin. From 35% of it (63 of the default 180 minutes),
            // STARVING is queued until then, once until the queue is drained.
            if (starveMin >= starveLimitMin) {
                // Death also ends sleep. Later slices return at once because alive is false.
                alive = false
                asleep = false
                emit(Ev.DIED)
                logLine("饿死", "长时间没吃东西，豆包饿死了")
            } else if (starveMin >= starveLimitMin * 0.35f && Ev.STARVING !in pending) emit(Ev.STARVING)
        } else {
            // Any recovery above 0.4 resets the starvation clock completely.
            if (hungerZeroSince > 0) hungerZeroSince = 0L
            // HUNGRY is queued below 25, once until drained, so a long catch-up keeps room for
            // the other events.
            if (hunger < 25f && Ev.HUNGRY !in pending) emit(Ev.HUNGRY)
        }

        // Uses the same once-until-drained guard as HUNGRY, for an awake pet under 18 energy.
        if (!asleep && energy < 18f && Ev.SLEEPY !in pending) emit(Ev.SLEEPY)
    }

    /**
     * 醒来：小睡只小涨心情；夜睡按"这次睡得够不够 / 被吵没吵"决定是否起床气，并结算睡眠欠账。
     */
    private fun wakeUp(at: Long, wasNightSleep: Boolean) {
        // 睡了多久：本次睡眠时长，每被吵醒一次扣 6 分钟
        val rawSlept = (at - sleepStartAt) / 60_000f
        // Example: 400 raw minutes with 2 disturbances counts as 388. The result is never
        // negative.
        val slept = (rawSlept - nightDisturb * 6f).coerceAtLeast(0f)
        lastWakeAt = at
        // Nap endings leave sleep debt and grumpyUntil untouched and only add 3 mood.
        if (!wasNightSleep) {
            // 午睡/哄睡/息屏休息醒来：心情小涨
            sleptMinutesLast = slept
            manualSleepUntil = 0L
            nightDisturb = 0
            mood = clamp(mood + 3f)
            emit(Ev.WOKE_UP)
            logLine("醒来", "小睡 ${"%.0f".format(slept)} 分钟，精神回到 ${"%.0f".format(energy)}")
            return
        }
        sleptMinutesLast = slept
        // 夜间：睡不够累积欠账，睡够则按睡眠时长的 0.4 还债
        val shortBy = (needSleepMin - slept).coerceAtLeast(0f)
        // Example with a need of 480: sleeping 420 minutes adds 60 to the debt. Sleeping 500
        // minutes removes 200 from the debt, with 0 as the floor.
        sleepDebtMin = if (shortBy > 0) sleepDebtMin + shortBy
            else (sleepDebtMin - slept * 0.4f).coerceAtLeast(0f)
        emit(Ev.WOKE_UP)

        // Being 30 minutes or less short still adds debt but gives no grumpiness unless the pet
        // was disturbed.
        val badWake = shortBy > 30f || nightDisturb > 0
        if (!badWake) {
            // 睡够且没被吵：不生气、心情回涨
            grumpyUntil = 0L
            mood = clamp(mood + 12f)
            nightDisturb = 0
            logLine("起床", "睡了 ${"%.0f".format(slept)} 分，睡饱了，心情很好")
        } else {
            val grumpyMin = grumpyMinutes(shortBy)
            grumpyUntil = at + grumpyMin * 60_000L
            mood = clamp(mood - 12f - nightDisturb * 5f)
            // Energy drops 0.12 per minute short, so 60 minutes short costs 7.2.
            energy = clamp(energy - 0.12f * shortBy)
            emit(Ev.GRUMPY)
            logLine("起床", "睡了 ${"%.0f".format(slept)} 分 / 应睡 ${"%.0f".format(needSleepMin)} 分，欠 ${"%.0f".format(shortBy)} 分 → 起床气 ${grumpyMin} 分钟")
        }
    }

    /** 起床气持续分钟 = 基础 + 欠账 + 夜醒累计，限制在 6..90 */
    private fun grumpyMinutes(shortBy: Float): Int {
        // Example: base 12, 60 minutes short (+6), one disturbance (+6) and debt 90 (+3) give 27
        // minutes; truncation then clamps the result to 6..90.
        val m = grumpyBaseMin + (shortBy / 10f) + nightDisturb * 6f + sleepDebtMin / 30f
        return m.toInt().coerceIn(6, 90)
    }

    /**
     * Read against the wall clock, not the slice time used by advance.
     */
    val isGrumpy: Boolean get() = alive && System.currentTimeMillis() < grumpyUntil
    val grumpyLeftMin: Float get() =
        ((grumpyUntil - System.currentTimeMillis()) / 60_000f).coerceAtLeast(0f)
    /** 刚醒不到 90 秒，且上次没睡够 */
    val justWoken: Boolean
        get() = alive && lastWakeAt > 0 &&
            System.currentTimeMillis() - lastWakeAt < 90_000 &&
            sleptMinutesLast < needSleepMin - 20f

    // ================= 投喂 =================

    data class FeedResult(val ok: Boolean, val kind: String, val gain: Float, val note: String)

    /**
     * An unknown id is rejected before the dead check, and neither case changes state.
     */
    fun feed(foodId: String): FeedResult {
        val f = FOODS.firstOrNull { it.id == foodId }
            ?: return FeedResult(false, "none", 0f, "没有这个食物")
        if (!alive) return FeedResult(false, "dead", 0f, "豆包已经不在了")
        val now = System.currentTimeMillis()
        /**
         * When almost full, only 20% of the food's value is added and mood drops by 9.
         * lastInteractAt, the counters and any sleep are left alone.
         */
        if (hunger > 96f) {
            hunger = clamp(hunger + f.value * 0.2f)
            mood = clamp(mood - 9f)
            energy = clamp(energy + 1f)
            lastFeedAt = now
            emit(Ev.OVERFEED)
            save()
            logLine("投喂", "${f.name}：吃撑了，心情 -9")
            return FeedResult(true, "over", f.value, "吃不下了啦")
        }
        val wasAsleep = asleep
        val before = hunger
        hunger = clamp(hunger + f.value)
        /**
         * A hungry pet (below 40 before eating) gains 13 mood instead of 6.
         */
        val bonus = if (before < 40f) 13f else 6f
        mood = clamp(mood + bonus)
        energy = clamp(energy + 3f)
        lastFeedAt = now
        lastInteractAt = now
        feedCountToday++; feedCountTotal++
        if (hungerZeroSince > 0 && hunger > 8f) hungerZeroSince = 0L
        // 睡着时被投喂：闲置打盹/息屏休息算自然醒；夜睡和哄睡算被吵醒
        if (wasAsleep) {
            // Idle and screen-off naps end as a natural nap wake. Night sleep and coaxed naps
            // instead count a disturbance, and the pet stays asleep.
            if (sleepKind == 2 || sleepKind == 3) { asleep = false; manualSleepUntil = 0L; wakeUp(now, false) }
            else disturbSleep("投喂 ${f.name}")
        }
        save()
        logLine("投喂", "${f.name} +${f.value.toInt()} → 饱食度 ${"%.0f".format(hunger)}")
        return FeedResult(true, if (wasAsleep) "feed_sleep" else "ok", f.value, "")
    }

    // ================= 互动 =================

    fun interact(kind: String) {
        // Any kind, including an unlisted one, counts as an interaction and resets the idle-nap
        // timer, even when no stat changes.
        if (!alive) return
        val now = System.currentTimeMillis()
        interactTotal++
        lastInteractAt = now
        when (kind) {
            "chat" -> { mood = clamp(mood + if (isGrumpy) -2f else 3f); energy = clamp(energy - 1f) }
            "tickle" -> { mood = clamp(mood + 3f); energy = clamp(energy - 1f) }
            "head" -> mood = clamp(mood + if (isGrumpy) -4f else 5f)
            "look" -> mood = clamp(mood + 1f)
            "play" -> { mood = clamp(mood + 7f); energy = clamp(energy - 4f); hunger = clamp(hunger - 2f) }
        }
        // This follows the same wake rule as feed: naps of kind 2 and 3 end, while other sleeps
        // are only disturbed.
        if (asleep) {
            if (sleepKind == 2 || sleepKind == 3) { asleep = false; manualSleepUntil = 0L; wakeUp(now, false) }
            else disturbSleep(kind)
        }
        save()
    }

    /**
     * 睡觉时被打扰：夜醒次数 +1、睡债 +6 分钟、起床气延长、心情下降。
     * 没在睡但处于就寝窗口（且开了自动就寝）时，视作刚睡下半小时就被吵醒。
     */
    fun disturbSleep(reason: String) {
        val now = System.currentTimeMillis()
        val minOfDay = Schedule.minuteOfDay(now)
        // 没在睡，又不在就寝窗口或关了自动就寝：不算吵醒
        if (!asleep) {
            // Outside the night window, or with auto-sleep off, an awake pet is not disturbed and
            // nothing changes.
            if (!Schedule.inSleepWindow(minOfDay, sleepStartMin, sleepEndMin) || !autoSleepOn) return
            asleep = true
            // sleepKind is left as it was here; only asleep and the start time are set.
            sleepStartAt = now - 30 * 60_000L              // 视作已经睡了半小时
        }
        // The disturbance count rises before the grumpiness length is computed, and the pet stays
        // asleep.
        nightDisturb++
        val penalty = 6f
        sleepDebtMin += penalty
        // Example: base 12, first disturbance (+6) and debt 30 (+1) give 19 minutes from now.
        // maxOf keeps a longer existing deadline.
        grumpyUntil = maxOf(grumpyUntil, now + (grumpyBaseMin + nightDisturb * 6f + sleepDebtMin / 30f).toLong() * 60_000L)
        mood = clamp(mood - 6f)
        emit(Ev.GRUMPY)
        logLine("被吵醒", "$reason 吵醒（第 $nightDisturb 次），起床气持续到 ${HM.format(Date(grumpyUntil))}")
        save()
    }

    /**
     * 日记式日程：近 7 天每天几点睡、几点醒、吃了几顿和备注，从今天往前。
     */
    fun scheduleSummary(): List<String> {
        // Reads the day_ records that rolloverDay writes. Days without a record show dashes and 0
        // feeds; lines run from today back 6 days.
        val out = mutableListOf<String>()
        val cal = Calendar.getInstance()
        val df = SimpleDateFormat("M月d日", Locale.US)
        for (i in 0 until 7) {
            val key = "day_" + DAY.format(cal.time)
            val rec = sp.getString(key, null)?.let { JSONObject(it) }
            val dn = df.format(cal.time)
            val line = "$dn  睡 ${rec?.optString("sleep", "—") ?: "—"} → 起 ${rec?.optString("wake", "—") ?: "—"}" +
                "  |  投喂 ${rec?.optString("fed", "0") ?: "0"} 次  ${rec?.optString("note", "") ?: ""}"
            out.add(line)
            cal.add(Calendar.DAY_OF_YEAR, -1)
        }
        return out
    }

    /**
     * 手动哄睡 manualNapMin 分钟，到点自然醒；on = false 时叫醒。
     */
    fun forceSleep(on: Boolean) {
        if (!alive) return
        val now = System.currentTimeMillis()
        if (on) {
            // Asking for a nap while already asleep keeps the current sleep and only logs.
            if (asleep) { logLine("哄睡", "她已经在睡了，不打扰"); save(); return }
            // After this time passes, advance finds no trigger (unless another applies) and wakes
            // the pet as a nap.
            manualSleepUntil = now + (manualNapMin * 60_000f).toLong()
            asleep = true
            sleepStartAt = now
            nightDisturb = 0
            sleepKind = 1
            emit(Ev.FALL_ASLEEP)
            logLine("哄睡", "手动哄睡 ${"%.0f".format(manualNapMin)} 分钟，到 ${HM.format(Date(manualSleepUntil))} 自然醒")
        } else {
            // Waking uses the night path when the current sleep is kind 0, so settling debt and
            // grumpiness can apply.
            manualSleepUntil = 0L
            if (asleep) {
                val wasNight = sleepKind == 0
                asleep = false; wakeUp(now, wasNight)
            }
        }
        save()
    }

    /** 屏幕开关回调：亮屏时若在息屏休息就醒，否则推进状态 */
    fun updateScreen(off: Boolean) {
        // Repeated callbacks with the same state are ignored.
        if (screenOff == off) return
        screenOff = off
        val now = System.currentTimeMillis()
        // This wake skips catchUp, so the time since lastTickAt is later advanced as awake.
        if (!off && asleep && sleepKind == 3) {
            // 亮屏：息屏休息算自然醒
            asleep = false
            wakeUp(now, false)
            save()
        } else catchUp(now)
    }

    val isNapping: Boolean get() = asleep && sleepKind != 0   // 非夜睡的小睡

    /**
     * Counters and the name are kept. lastTickAt is set to now so that catchUp does not replay the
     * time spent dead.
     */
    fun revive() {
        alive = true
        hunger = 60f; energy = 65f; mood = 60f
        hungerZeroSince = 0L; asleep = false
        grumpyUntil = 0L; sleepDebtMin = 0f; nightDisturb = 0
        lastFeedAt = System.currentTimeMillis(); lastTickAt = System.currentTimeMillis()
        lastInteractAt = System.currentTimeMillis()
        emit(Ev.REVIVED)
        logLine("复活", "重新领养，记得按时投喂")
        save()
    }

    // ================= 文案辅助 =================

    fun hoursSinceFeed(): Float =
        if (lastFeedAt <= 0) 999f else (System.currentTimeMillis() - lastFeedAt) / 3_600_000f

    /**
     * A negative result means overdue. Example: with a 90-minute warning, a feed 2 hours ago gives
     * -30.
     */
    fun feedDueInMin(): Float = feedWarnMin - hoursSinceFeed() * 60f

    /** 饿死剩余分钟 */
    fun minutesToDeath(): Float {
        if (!alive) return 0f
        // Estimates time at the awake decay rate: fullness 45 at 9 per hour gives 300 minutes plus
        // the 180-minute limit, so 480. The rate is floored at 0.1 so the division is never by
        // zero.
        return if (hunger > 0.4f) (hunger / hungerDecayPerHour.coerceAtLeast(0.1f)) * 60f + starveLimitMin
        else (starveLimitMin - (System.currentTimeMillis() - hungerZeroSince) / 60_000f).coerceAtLeast(0f)
    }

    /**
     * The first matching case wins, so grumpiness hides sleep and hunger labels.
     */
    fun statusLabel(): String = when {
        !alive -> "已饿死"
        isGrumpy -> "起床气中"
        asleep -> if (sleepKind == 0) "睡着中" else "打盹中"
        hunger < 12 -> "饿到发抖"
        hunger < 26 -> "饿了"
        energy < 20 -> "困得不行"
        mood < 25 -> "心情很差"
        mood > 78 && hunger > 60 -> "超开心"
        else -> "状态不错"
    }

    /** 作息摘要：什么时候睡/起、昨晚睡了多久、欠账多少 */
    fun sleepNote(): String {
        // A non-negative minutesToWake selects the asleep wording. Otherwise the bedtime countdown
        // is split into hours and minutes, for example 135 minutes becomes 2 hours 15 minutes.
        val mm = Schedule.minuteOfDay(System.currentTimeMillis())
        val toSleep = Schedule.minutesToSleep(mm, sleepStartMin, sleepEndMin)
        val toWake = Schedule.minutesToWake(mm, sleepStartMin, sleepEndMin)
        return if (toWake >= 0)
            "睡眠中，还要 $toWake 分钟起床（昨晚睡了 ${"%.0f".format(sleptMinutesLast)} 分，欠债 ${"%.0f".format(sleepDebtMin)} 分）"
        else if (toSleep in 0..60)
            "${Schedule.hhmm(sleepStartMin)} 要睡了，还有 ${toSleep} 分钟"
        else "下次就寝 ${Schedule.hhmm(sleepStartMin)}（还需等 ${toSleep / 60} 小时 ${toSleep % 60} 分）"
    }

    // ============ 本地事件/日志 ============

    fun emit(e: Ev) { if (pending.size < 40) pending.addLast(e) }

    /**
     * Returns a copy and clears the queue, so each event is handed out once.
     */
    fun drainEvents(): List<Ev> {
        if (pending.isEmpty()) return emptyList()
        val l = pending.toList(); pending.clear(); return l
    }

    /**
     * Rewrites the whole array on each call and keeps only the newest 150 entries.
     */
    fun logLine(tag: String, text: String) {
        val arr = readArray("log")
        arr.put(JSONObject().put("t", System.currentTimeMillis()).put("tag", tag).put("x", text))
        while (arr.length() > 150) arr.remove(0)
        sp.edit().putString("log", arr.toString()).apply()
    }

    fun readLog(): List<String> {
        val arr = readArray("log")
        val out = ArrayList<String>()
        val df = SimpleDateFormat("MM-dd HH:mm", Locale.US)
        // Lists entries newest first and skips any entry that is not a JSON object.
        for (i in arr.length() - 1 downTo 0) {
            val o = arr.optJSONObject(i) ?: continue
            out.add("${df.format(Date(o.optLong("t")))}  [${o.optString("tag")}] ${o.optString("x")}")
        }
        return out
    }

    private fun rolloverDay(now: Long) {
        val today = DAY.format(Date(now))
        // The daily feed count resets only when catchUp runs on a new date string.
        if (sp.getString("today", "") != today) {
            feedCountToday = 0
            sp.edit().putString("today", today).apply()
        }
        // 积累当天日程快照（日记式日程）
        val key = "day_$today"
        val prev = sp.getString(key, null)
        // Merges into an existing record. sleep and wake show the latest known times, which may
        // belong to an earlier day.
        val rec = if (prev != null) JSONObject(prev) else JSONObject()
        rec.put("fed", feedCountToday.toString())
        if (sleepStartAt > 0) rec.put("sleep", HM.format(Date(sleepStartAt)))
        if (lastWakeAt > 0) rec.put("wake", HM.format(Date(lastWakeAt)))
        val notes = mutableListOf<String>()
        if (isGrumpy) notes.add("起床气")
        if (sleepDebtMin > 45) notes.add("欠睡${"%.0f".format(sleepDebtMin)}分")
        if (!alive) notes.add("饿死")
        if (hungerZeroSince > 0) notes.add("濒临饿死")
        // Notes are rebuilt on each call and replace the previous note.
        rec.put("note", notes.joinToString(" "))
        sp.edit().putString(key, rec.toString()).apply()
    }

    /**
     * Missing or unreadable JSON gives an empty array, so the next logLine starts a fresh log.
     */
    private fun readArray(k: String): JSONArray = try {
        JSONArray(sp.getString(k, "[]") ?: "[]")
    } catch (e: Exception) {
        JSONArray()
    }

    private fun clamp(v: Float) = v.coerceIn(0f, 100f)
}
