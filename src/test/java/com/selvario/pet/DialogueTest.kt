/*
 * Checks Dialogue's random pick, its fallback for unknown scenes, the JSON and audio exports and
 * the id and scene lookups.
 */
package com.selvario.pet

import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Robolectric supplies a working org.json on the JVM, which allLinesJson and JSONArray need.
 */
@RunWith(RobolectricTestRunner::class)
class DialogueTest {

    /**
     * Takes 51 picks in a row, each from the tap scene and none with the same id as the one before
     * it.
     */
    @Test fun pickNeverRepeatsThePreviousLine() {
        var prev = Dialogue.pick("tap")!!
        repeat(50) {
            val l = Dialogue.pick("tap")!!
            assertTrue(l in Dialogue.linesOf("tap"))
            assertNotEquals(prev.id, l.id)
            prev = l
        }
    }

    @Test fun unknownScene() {
        // An unknown scene yields null from pick, while pickOr returns the caller's fallback.
        assertNull(Dialogue.pick("nope"))
        assertEquals("…", Dialogue.pickOr("nope", "…"))
    }

    @Test fun exportsEverySceneInOrder() {
        val arr = JSONArray(Dialogue.allLinesJson())
        // The JSON export is an array of objects with a "scene" name in allScenes order, each
        // holding a "lines" array.
        assertEquals(Dialogue.allScenes, (0 until arr.length()).map { arr.getJSONObject(it).getString("scene") })
        val tap = arr.getJSONObject(Dialogue.allScenes.indexOf("tap")).getJSONArray("lines").getJSONObject(2)
        assertEquals("tap_003", tap.getString("id"))
        // The audio manifest is every line as an (id, text) pair, in the same order as lines.
        assertEquals(Dialogue.lines.map { it.id to it.text }, Dialogue.audioManifest())
        assertEquals("greet_morning_001", Dialogue.audioManifest()[0].first)
    }

    @Test fun lookups() {
        assertEquals(Dialogue.allScenes, Dialogue.scenes.toList())
        assertEquals(Dialogue.linesOf("tap")[2], Dialogue.byId("tap_003"))
        assertNull(Dialogue.byId("tap_999"))
        assertEquals(Dialogue.lines.size, Dialogue.total)
        // The scene count is pinned so that adding or removing a scene fails here.
        assertEquals(42, Dialogue.sceneCount)
    }
}
