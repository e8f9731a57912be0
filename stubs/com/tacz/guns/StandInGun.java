// Stand-in for a TACZ gun (TACZ), not shipped: the gun a player holds fires one round when the trigger is pulled: the shoot and fire events (either cancels the shot), then a round from the eye along the view (8 damage, 5 blocks a tick) and its camera recoil.
package com.tacz.guns;

import com.tacz.guns.api.event.common.GunFireEvent;
import com.tacz.guns.api.event.common.GunShootEvent;
import com.tacz.guns.client.event.CameraSetupEvent;
import com.tacz.guns.entity.EntityKineticBullet;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.neoforge.common.NeoForge;

public final class StandInGun {
    private StandInGun() {}

    /** Fires the shooter's gun; the round, or null when an event cancelled the shot. */
    public static EntityKineticBullet shoot(LivingEntity shooter, EntityType<? extends EntityKineticBullet> type) {
        if (NeoForge.EVENT_BUS.post(new GunShootEvent(shooter)).isCanceled()) return null;
        if (NeoForge.EVENT_BUS.post(new GunFireEvent(shooter)).isCanceled()) return null;
        EntityKineticBullet bullet = new EntityKineticBullet(type, shooter.level());
        bullet.configure(8F, 0F, false, 1);
        bullet.setOwner(shooter);
        bullet.setPos(shooter.getEyePosition());
        bullet.setDeltaMovement(shooter.getViewVector(1F).scale(5.0));
        shooter.level().addFreshEntity(bullet);
        CameraSetupEvent.kick(2F);
        return bullet;
    }
}
