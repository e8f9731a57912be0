/*
 * Event hooks that keep a player inside a PlayerHellpodEntity. Dismounting is cancelled until the
 * pod releases the rider. Damage is cancelled while the player rides a pod or has a drop pending
 * in PlayerDrops. Logging out or changing dimension frees the rider.
 */
package com.example.sbwhelldiver.entity

import net.minecraft.server.level.ServerPlayer
import net.neoforged.bus.api.SubscribeEvent
import net.neoforged.fml.common.EventBusSubscriber
import net.neoforged.neoforge.event.entity.EntityMountEvent
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent
import net.neoforged.neoforge.event.entity.player.PlayerEvent

@EventBusSubscriber(modid = "sbw_helldiver")
object PlayerDropEvents {
    // A living rider can't dismount a hellpod on the server until the pod releases it.
    @SubscribeEvent
    fun mount(e: EntityMountEvent) {
        val pod = e.entityBeingMounted as? PlayerHellpodEntity ?: return
        if (!pod.level().isClientSide && e.isDismounting && !pod.releasing && !pod.isRemoved && e.entityMounting.isAlive) e.isCanceled = true
    }

    // Riding a hellpod or having a pending drop means no incoming damage.
    @SubscribeEvent
    fun protect(e: LivingIncomingDamageEvent) {
        if (e.entity.vehicle is PlayerHellpodEntity || PlayerDrops.pending(e.entity.uuid) != null) e.isCanceled = true
    }

    /**
     * On logout the pending drop is cancelled, and a ridden pod releases its rider before it is
     * discarded.
     */
    @SubscribeEvent
    fun logout(e: PlayerEvent.PlayerLoggedOutEvent) {
        (e.entity as? ServerPlayer)?.let { PlayerDrops.cancel(it) }
        (e.entity.vehicle as? PlayerHellpodEntity)?.run { release(); discard() }
    }

    @SubscribeEvent
    fun dimension(e: PlayerEvent.PlayerChangedDimensionEvent) { (e.entity.vehicle as? PlayerHellpodEntity)?.release() }
}
