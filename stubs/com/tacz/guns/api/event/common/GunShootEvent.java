// Stand-in for TACZ GunShootEvent (TACZ), not shipped: posted on NeoForge.EVENT_BUS when a living entity pulls a gun trigger; cancelling stops the shot.
package com.tacz.guns.api.event.common;

import net.minecraft.world.entity.LivingEntity;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;

public class GunShootEvent extends Event implements ICancellableEvent {
    private final LivingEntity shooter;

    public GunShootEvent(LivingEntity shooter) { this.shooter = shooter; }

    public LivingEntity getShooter() { return shooter; }
}
