// Stand-in for net.minecraft.world.effect.MobEffectCategory (Minecraft), not shipped.
package net.minecraft.world.effect;

public enum MobEffectCategory { BENEFICIAL, HARMFUL, NEUTRAL }
