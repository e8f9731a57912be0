/*
 * Client-side phase animation of every hellpod, run from the pod's client tick (nothing happens
 * on the server). On each phase change it swaps the model animation: packed while falling and on
 * impact, deploy and retract timed by the phase age, and the deployed loop while active. It feeds
 * the arrival audio (incoming while falling, impact once landed from a seen fall) and fires the
 * retro thrusters' jets and smoke while the falling pod brakes, then lets the emplacement effects
 * run, so they can replace the deployed loop on the same tick.
 */
package com.example.sbwhelldiver.client

import com.atsuishio.superbwarfare.client.animation.AnimationPlayType
import com.example.sbwhelldiver.entity.AbstractHellpodEntity
import com.example.sbwhelldiver.entity.AbstractHellpodEntity.Phase
import com.example.sbwhelldiver.entity.HmgEmplacementEntity
import java.util.WeakHashMap
import net.minecraft.world.phys.Vec3

object HellpodAnimations {
    private const val DEPLOYED = "animation.helldiver.deployed"

    private val seen = WeakHashMap<AbstractHellpodEntity, Phase>()

    // Four retro nozzles at the corners of the pod's base (its origin), pointing straight down.
    private val NOZZLES = listOf(Vec3(0.55, 0.0, 0.55), Vec3(-0.55, 0.0, 0.55), Vec3(0.55, 0.0, -0.55), Vec3(-0.55, 0.0, -0.55))
    private val DOWN = Vec3(0.0, -1.0, 0.0)

    fun tick(pod: AbstractHellpodEntity) {
        if (!pod.level().isClientSide) return
        val phase = pod.phase
        if (phase == Phase.FALLING) HellpodArrivalAudio.incoming(pod, pod.phaseAge)
        // Each nozzle's jet is three stretched samples a tick, with a smoke puff every other tick.
        if (phase == Phase.FALLING && pod.braking) for (nozzle in NOZZLES) {
            repeat(3) { HellpodJetParticle.emit(pod, nozzle, it, DOWN) }
            if (pod.tickCount % 2 == 0) HellpodJetParticle.emitSmoke(pod, nozzle, DOWN)
        }
        val previous = seen.put(pod, phase)
        if (previous != phase) {
            if (phase == Phase.IMPACT) HellpodArrivalAudio.impact(pod, pod.phaseAge, catchUp = previous == Phase.FALLING)
            pod.animationInstance?.context?.let { context ->
                when (phase) {
                    Phase.FALLING, Phase.IMPACT -> context.playAnimation(pod.packedAnimation, AnimationPlayType.PLAY_ONCE_HOLD, 0)
                    Phase.DEPLOYING -> {
                        context.stopAnimation(pod.packedAnimation, 0)
                        AnimationTiming.play(context, pod.deployAnimation, AnimationPlayType.PLAY_ONCE_HOLD, pod.phaseAge)
                    }
                    Phase.ACTIVE -> {
                        context.stopAnimation(pod.packedAnimation, 0)
                        context.stopAnimation(pod.deployAnimation, 0)
                        context.playAnimation(DEPLOYED, AnimationPlayType.LOOP, 0)
                    }
                    Phase.RETRACTING -> {
                        context.stopAnimation(DEPLOYED, 0)
                        AnimationTiming.play(context, pod.retractAnimation, AnimationPlayType.PLAY_ONCE_HOLD, pod.phaseAge)
                    }
                    else -> context.stopAnimation(DEPLOYED, 0)
                }
            }
        }
        if (pod is HmgEmplacementEntity) HmgClient.tickEffects(pod)
    }
}
