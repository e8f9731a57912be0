/*
 * Implemented on TACZ bullets by TaczBulletMixin: the damage a bullet would deal at a hit point,
 * which shields absorb instead of letting it through.
 */
package com.example.sbwhelldiver.compat;

import net.minecraft.world.phys.Vec3;

public interface TaczBulletAccess {
    float helldivers$shieldDamage(Vec3 hitVec);
}
