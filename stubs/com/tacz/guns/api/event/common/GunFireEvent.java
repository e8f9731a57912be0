// Stand-in for TACZ GunFireEvent (TACZ), not shipped: posted on NeoForge.EVENT_BUS when a gun fires its rounds; cancelling stops them.
package com.tacz.guns.api.event.common;

import net.minecraft.world.entity.LivingEntity;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;

public class GunFireEvent extends Event implements ICancellableEvent {
    private final LivingEntity shooter;

    public GunFireEvent(LivingEntity shooter) { this.shooter = shooter; }

    public LivingEntity getShooter() { return shooter; }
}
