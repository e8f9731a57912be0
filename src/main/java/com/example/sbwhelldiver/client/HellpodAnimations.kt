/*
 * Client-side phase animation of every hellpod, run from the pod's client tick (nothing happens
 * on the server). On each phase change it swaps the model animation: packed while falling and on
 * impact, deploy and retract timed by the phase age, and the deployed loop while active. It feeds
 * the arrival audio (incoming while falling, impact once landed from a seen fall), then lets the
 * emplacement effects run, so they can replace the deployed loop on the same tick.
 */
package com.example.sbwhelldiver.client

import com.atsuishio.superbwarfare.client.animation.AnimationPlayType
import com.example.sbwhelldiver.entity.AbstractHellpodEntity
import com.example.sbwhelldiver.entity.AbstractHellpodEntity.Phase
import com.example.sbwhelldiver.entity.HmgEmplacementEntity
import java.util.WeakHashMap

object HellpodAnimations {
    private const val DEPLOYED = "animation.helldiver.deployed"

    private val seen = WeakHashMap<AbstractHellpodEntity, Phase>()

    fun tick(pod: AbstractHellpodEntity) {
        if (!pod.level().isClientSide) return
        val phase = pod.phase
        if (phase == Phase.FALLING) HellpodArrivalAudio.incoming(pod, pod.phaseAge)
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
