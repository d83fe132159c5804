/*
 * Shows a single text screen with the pet's name and status, its sleep note and one line of
 * dialogue. It also forwards screen on and off broadcasts to the shared PetState. The state is
 * fetched once in onCreate. Each onResume first brings it up to the wall clock and then renders
 * it, so the three lines never show stale values. The receiver is registered in onCreate and
 * unregistered in onDestroy.
 */
package com.selvario.pet

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.widget.TextView

/** 启动页：显示名字、状态、作息摘要和一句台词；屏幕开关交给 PetState.updateScreen */
class MainActivity : Activity() {

    private lateinit var pet: PetState
    private lateinit var text: TextView

    /**
     * Passes true for ACTION_SCREEN_OFF and false for anything else, which here can only be
     * ACTION_SCREEN_ON given the filter below.
     */
    private val screen = object : BroadcastReceiver() {
        override fun onReceive(c: Context, i: Intent) = pet.updateScreen(i.action == Intent.ACTION_SCREEN_OFF)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        pet = PetState.get(this)
        text = TextView(this)
        setContentView(text)
        // Registered only after pet is assigned, because the lateinit field would throw if a
        // broadcast arrived first.
        registerReceiver(screen, IntentFilter(Intent.ACTION_SCREEN_OFF).apply { addAction(Intent.ACTION_SCREEN_ON) })
    }

    override fun onResume() {
        super.onResume()
        // Catching up before reading lets the scene and labels reflect the time spent in the
        // background.
        pet.catchUp(System.currentTimeMillis())
        // Death wins over sleep, which wins over idle.
        val scene = if (!pet.alive) "dead" else if (pet.asleep) "sleeping" else "idle"
        // An empty fallback leaves the third line blank when the scene has no lines.
        text.text = "${pet.petName}  ${pet.statusLabel()}\n${pet.sleepNote()}\n${Dialogue.pickOr(scene, "")}"
    }

    override fun onDestroy() {
        unregisterReceiver(screen)
        super.onDestroy()
    }
}
