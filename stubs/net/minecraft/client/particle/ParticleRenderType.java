// Stand-in for net.minecraft.client.particle.ParticleRenderType (Minecraft), not shipped: the named particle render groups.
package net.minecraft.client.particle;

/**
 * These constants carry only a name here, with no rendering setup, unlike Minecraft's render
 * types.
 */
public final class ParticleRenderType {
    public static final ParticleRenderType TERRAIN_SHEET = new ParticleRenderType("TERRAIN_SHEET");
    public static final ParticleRenderType PARTICLE_SHEET_OPAQUE = new ParticleRenderType("PARTICLE_SHEET_OPAQUE");
    public static final ParticleRenderType PARTICLE_SHEET_TRANSLUCENT = new ParticleRenderType("PARTICLE_SHEET_TRANSLUCENT");
    public static final ParticleRenderType NO_RENDER = new ParticleRenderType("NO_RENDER");

    private final String name;

    private ParticleRenderType(String name) { this.name = name; }

    @Override public String toString() { return name; }
}
