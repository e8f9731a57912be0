// Stand-in for net.minecraft.core.particles.ParticleTypes (Minecraft), not shipped: the vanilla particles the mod spawns.
package net.minecraft.core.particles;

public final class ParticleTypes {
    /**
     * This class registers none of these, unlike Minecraft, which enters each one into the
     * particle registry.
     */
    public static final SimpleParticleType SMOKE = new SimpleParticleType(false);
    public static final SimpleParticleType LARGE_SMOKE = new SimpleParticleType(false);
    public static final SimpleParticleType FLAME = new SimpleParticleType(false);
    public static final SimpleParticleType CLOUD = new SimpleParticleType(false);
    public static final SimpleParticleType ELECTRIC_SPARK = new SimpleParticleType(false);
    public static final SimpleParticleType FLASH = new SimpleParticleType(false);
    public static final SimpleParticleType EXPLOSION_EMITTER = new SimpleParticleType(true);
    public static final SimpleParticleType EXPLOSION = new SimpleParticleType(true);
    public static final SimpleParticleType END_ROD = new SimpleParticleType(false);

    private ParticleTypes() {}
}
