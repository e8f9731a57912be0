/*
 * Client-side light and sound effects of the energy and flame weapons, run from the pod's client
 * tick (nothing happens on the server): a sentry hands itself to the tesla, laser or flame effect
 * driver of its profile.
 */
package com.example.sbwhelldiver.client

import com.example.sbwhelldiver.entity.AbstractHellpodEntity
import com.example.sbwhelldiver.entity.SentryHellpodEntity

object WeaponLighting {
    fun tick(pod: AbstractHellpodEntity) {
        if (!pod.level().isClientSide || pod !is SentryHellpodEntity) return
        when {
            pod.profile.isTesla -> TeslaTowerClient.tick(pod)
            pod.profile.isLaser -> LaserSentryClient.tick(pod)
            pod.profile.isFlame -> FlameSentryClient.tick(pod)
        }
    }
}
