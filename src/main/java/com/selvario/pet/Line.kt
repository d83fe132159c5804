package com.selvario.pet

/** 一条台词：id 形如 scene_001 */
data class Line(val id: String, val text: String)
