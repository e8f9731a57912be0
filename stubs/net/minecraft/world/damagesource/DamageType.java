// Stand-in for net.minecraft.world.damagesource.DamageType (Minecraft), not shipped: a kind of damage, as a data pack's damage_type file gives it.
package net.minecraft.world.damagesource;

public record DamageType(String msgId, float exhaustion) {}
