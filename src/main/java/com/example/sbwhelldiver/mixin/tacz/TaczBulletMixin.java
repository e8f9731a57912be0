/*
 * Exposes the TACZ bullet's combined impact damage through TaczBulletAccess, hands the entities
 * it finds on its path to TaczHits (which adds a shield the path enters) and intercepts its entity
 * hits on the server, where TaczHits decides whether a hit is absorbed; absorbed hits skip TACZ's
 * own hit handling.
 */
package com.example.sbwhelldiver.mixin.tacz;

import com.example.sbwhelldiver.compat.TaczBulletAccess;
import com.example.sbwhelldiver.compat.TaczHits;
import com.tacz.guns.entity.EntityKineticBullet;
import com.tacz.guns.util.TacHitResult;

import java.util.List;

import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Reports a bullet's total impact damage for shield absorption,
 * and lets an absorbing hit stop the bullet before the target is damaged.
 */
@Pseudo
@Mixin(targets = "com.tacz.guns.entity.EntityKineticBullet", remap = false)
public abstract class TaczBulletMixin implements TaczBulletAccess {
    @Shadow private float explosionDamage;
    @Shadow private boolean explosion;
    @Shadow private int pierce;
    @Shadow public abstract float getDamage(Vec3 hitVec);

    @Override
    @Unique
    public float helldivers$shieldDamage(Vec3 hitVec) {
        // Explosion damage is added only when the bullet explodes, e.g. 8 impact plus 4 explosion
        // gives 12, or just 8 without an explosion.
        float damage = getDamage(hitVec) + (explosion ? explosionDamage : 0F);
        // NaN or infinite sums report 0, and Math.max clamps negatives such as -3 to 0.
        if (!Float.isFinite(damage)) return 0F;
        return Math.max(0F, damage);
    }

    @Inject(method = "findEntityOnPath", at = @At("RETURN"), cancellable = true)
    private void helldivers$single(Vec3 startVec, Vec3 endVec,
                                   CallbackInfoReturnable<EntityKineticBullet.EntityResult> cir) {
        cir.setReturnValue(TaczHits.single((Projectile) (Object) this, startVec, endVec, cir.getReturnValue()));
    }

    @Inject(method = "findEntitiesOnPath", at = @At("RETURN"), cancellable = true)
    private void helldivers$multiple(Vec3 startVec, Vec3 endVec,
                                     CallbackInfoReturnable<List<EntityKineticBullet.EntityResult>> cir) {
        cir.setReturnValue(TaczHits.multiple((Projectile) (Object) this, startVec, endVec, cir.getReturnValue()));
    }

    @Inject(method = "onHitEntity", at = @At("HEAD"), cancellable = true)
    private void helldivers$hit(TacHitResult result, Vec3 startVec, Vec3 endVec, CallbackInfo ci) {
        // The cast goes through Object because the mixin class is not a Projectile at compile
        // time.
        Projectile bullet = (Projectile) (Object) this;
        if (bullet.level().isClientSide()) return;
        // Cancelling at HEAD skips the rest of onHitEntity; absorbed hits and structure hits both
        // set pierce to 1.
        if (TaczHits.absorb(bullet, result)) { pierce = 1; ci.cancel(); }
        else if (TaczHits.isStructure(result.getEntity())) pierce = 1;
    }
}
