/*
 * The aim kick of one emplacement shot over time: full at the shot and fading away
 * exponentially, with nothing left of a shot that never happened (infinite age).
 */
package com.example.sbwhelldiver.entity

import kotlin.math.exp

object EmplacementRecoil {
    /** Seconds for the kick to fall to about 37 %. */
    const val FADE_SECONDS = 0.12

    fun aimEnvelope(ageSeconds: Double): Double = if (ageSeconds.isFinite()) exp(-ageSeconds.coerceAtLeast(0.0) / FADE_SECONDS) else 0.0
}
