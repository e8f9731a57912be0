// Stand-in for net.minecraft.world.effect.MobEffect (Minecraft), not shipped: a status effect that may act on its entity each tick.
package net.minecraft.world.effect;

import net.minecraft.world.entity.LivingEntity;

public class MobEffect {
    protected MobEffect(MobEffectCategory category, int color) {}

    public boolean shouldApplyEffectTickThisTick(int duration, int amplifier) { return false; }
    /** Returns false to end the effect. */
    public boolean applyEffectTick(LivingEntity entity, int amplifier) { return true; }
}
