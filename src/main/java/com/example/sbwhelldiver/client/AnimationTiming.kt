/*
 * Starts a model animation part-way through: the animation is restarted with the given age in
 * ticks as its start offset, so a client that sees an event late still shows the right frame.
 */
package com.example.sbwhelldiver.client

import com.atsuishio.superbwarfare.client.animation.AnimationContext
import com.atsuishio.superbwarfare.client.animation.AnimationPlayType

object AnimationTiming {
    fun play(context: AnimationContext, name: String, type: AnimationPlayType, age: Int) {
        context.stopAnimation(name, 0)
        context.playAnimation(name, type, age.coerceAtLeast(0))
    }
}
