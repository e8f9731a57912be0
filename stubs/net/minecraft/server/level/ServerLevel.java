// Stand-in for net.minecraft.server.level.ServerLevel (Minecraft), not shipped: the server's flat level; particles it sends are recorded.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.LevelTickEvent;

public class ServerLevel extends Level {
    /** A burst of particles the level sent to its players. */
    public record SentParticles(ParticleOptions particle, Vec3 at, int count) {}

    private final MinecraftServer server;
    private final ServerChunkCache chunkSource = new ServerChunkCache(this);
    public final List<SentParticles> particlesStandIn = new ArrayList<>();

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension) {
        super(false, dimension);
        this.server = server;
    }

    @Override public MinecraftServer getServer() { return server; }
    @Override public RegistryAccess registryAccess() { return server.registryAccess(); }
    public ServerChunkCache getChunkSource() { return chunkSource; }

    public List<ServerPlayer> players() {
        List<ServerPlayer> players = new ArrayList<>();
        for (Entity e : getAllEntities()) if (e instanceof ServerPlayer p) players.add(p);
        return players;
    }

    public Entity getEntity(UUID id) {
        for (Entity e : getAllEntities()) if (e.getUUID().equals(id)) return e;
        return null;
    }

    /**
     * Ignores spread, speed and distance, and returns the number of every player in the level,
     * whereas the real method counts only the players near enough to be sent the packet.
     */
    public int sendParticles(ParticleOptions particle, double x, double y, double z, int count, double dx, double dy, double dz, double speed) {
        particlesStandIn.add(new SentParticles(particle, new Vec3(x, y, z), count));
        return players().size();
    }

    /** One level tick: Pre event, entities, chunk tickets, Post event. */
    public void tickStandIn() {
        NeoForge.EVENT_BUS.post(new LevelTickEvent.Pre(this));
        tickEntitiesStandIn();
        chunkSource.tick();
        NeoForge.EVENT_BUS.post(new LevelTickEvent.Post(this));
    }
}
