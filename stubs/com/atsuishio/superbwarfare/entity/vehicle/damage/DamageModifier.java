// Stand-in for superbwarfare DamageModifier (Superb Warfare), not shipped: incoming vehicle damage after modifiers; these turrets carry none, so it passes through.
package com.atsuishio.superbwarfare.entity.vehicle.damage;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;

public class DamageModifier {
    public float compute(Entity target, DamageSource source, float amount) {
        return amount;
    }
}
