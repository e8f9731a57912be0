// Stand-in for net.minecraft.core.particles.ParticleOptions (Minecraft), not shipped: a particle to spawn.
package net.minecraft.core.particles;

public interface ParticleOptions {
    ParticleType<?> getType();
}
