// Stand-in for net.minecraft.client.particle.ParticleEngine (Minecraft), not shipped: records every spawn, creates particles through registered providers and ticks them.
package net.minecraft.client.particle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.util.RandomSource;
import net.minecraft.world.phys.Vec3;

public class ParticleEngine {
    public record SpawnStandIn(ParticleOptions options, Vec3 position, Vec3 motion) {}

    public interface SpriteParticleRegistration<T extends ParticleOptions> {
        ParticleProvider<T> create(SpriteSet sprites);
    }

    /** One sprite per registered type, covering the whole atlas cell. */
    public static class MutableSpriteSet implements SpriteSet {
        private final List<TextureAtlasSprite> sprites = new ArrayList<>();

        public MutableSpriteSet(String name) { sprites.add(new TextureAtlasSprite(name, 0F, 0F, 1F, 1F)); }

        @Override public TextureAtlasSprite get(int age, int lifetime) { return sprites.get(age * (sprites.size() - 1) / Math.max(1, lifetime)); }
        @Override public TextureAtlasSprite get(RandomSource random) { return sprites.get(random.nextInt(sprites.size())); }
    }

    /** What vanilla's own providers stand in for: a plain sprite particle moving with the given speed. */
    private static class PlainParticle extends TextureSheetParticle {
        PlainParticle(double x, double y, double z, double xd, double yd, double zd) {
            super(Minecraft.getInstance().level, x, y, z, xd, yd, zd);
        }

        @Override public ParticleRenderType getRenderType() { return ParticleRenderType.PARTICLE_SHEET_OPAQUE; }
    }

    private final Map<ParticleType<?>, ParticleProvider<?>> providers = new HashMap<>();
    public final List<SpawnStandIn> spawnedStandIn = new ArrayList<>();
    private final List<Particle> particles = new ArrayList<>();

    public <T extends ParticleOptions> void register(ParticleType<T> type, ParticleProvider<T> provider) { providers.put(type, provider); }

    public <T extends ParticleOptions> void register(ParticleType<T> type, SpriteParticleRegistration<T> registration) {
        // One whole-cell sprite named after the type, where Minecraft fills the set from the
        // atlas.
        providers.put(type, registration.create(new MutableSpriteSet(String.valueOf(type))));
    }

    @SuppressWarnings("unchecked")
    public Particle createParticle(ParticleOptions options, double x, double y, double z, double xd, double yd, double zd) {
        spawnedStandIn.add(new SpawnStandIn(options, new Vec3(x, y, z), new Vec3(xd, yd, zd)));
        ParticleProvider<ParticleOptions> provider = (ParticleProvider<ParticleOptions>) providers.get(options.getType());
        // A type with no provider gets a plain sprite particle here, where Minecraft returns null
        // and adds nothing.
        Particle particle = provider != null
                ? provider.createParticle(options, Minecraft.getInstance().level, x, y, z, xd, yd, zd)
                : new PlainParticle(x, y, z, xd, yd, zd);
        if (particle != null) add(particle);
        return particle;
    }

    /**
     * Added at once with no cap, where Minecraft queues new particles until the next tick and caps
     * each render type.
     */
    public void add(Particle particle) { particles.add(particle); }

    public List<Particle> getParticlesStandIn() { return particles; }

    public void tick() {
        for (Particle particle : new ArrayList<>(particles)) particle.tick();
        particles.removeIf(p -> !p.isAlive());
    }
}
