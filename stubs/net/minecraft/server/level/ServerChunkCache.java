// Stand-in for net.minecraft.server.level.ServerChunkCache (Minecraft), not shipped: keeps the region tickets that hold chunks loaded until removed or timed out.
package net.minecraft.server.level;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.world.level.ChunkPos;

public class ServerChunkCache {
    /** One region ticket: its kind, centre, radius and owner value. */
    public record Ticket(TicketType<?> type, ChunkPos pos, int distance, Object value) {}

    private final ServerLevel level;
    private final Map<Ticket, Long> expiry = new HashMap<>();

    ServerChunkCache(ServerLevel level) { this.level = level; }

    public <T> void addRegionTicket(TicketType<T> type, ChunkPos pos, int distance, T value, boolean forceTicks) {
        expiry.put(new Ticket(type, pos, distance, value), type.timeout() > 0 ? level.getGameTime() + type.timeout() : Long.MAX_VALUE);
    }

    public <T> void removeRegionTicket(TicketType<T> type, ChunkPos pos, int distance, T value, boolean forceTicks) {
        expiry.remove(new Ticket(type, pos, distance, value));
    }

    void tick() { expiry.values().removeIf(until -> until <= level.getGameTime()); }
}
