// Stand-in for net.minecraft.client.multiplayer.ClientLevel (Minecraft), not shipped: the client's flat level; particles go to the particle engine.
package net.minecraft.client.multiplayer;

import net.minecraft.client.Minecraft;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

public class ClientLevel extends Level {
    public ClientLevel() { super(true); }

    public Iterable<Entity> entitiesForRendering() { return getAllEntities(); }

    // Every chunk of the flat world exists.
    public boolean hasChunk(int chunkX, int chunkZ) { return true; }

    @Override
    public void addParticle(ParticleOptions particle, double x, double y, double z, double xd, double yd, double zd) {
        Minecraft.getInstance().particleEngine.createParticle(particle, x, y, z, xd, yd, zd);
    }
}
