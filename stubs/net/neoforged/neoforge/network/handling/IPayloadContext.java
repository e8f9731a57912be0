// Stand-in for net.neoforged.neoforge.network.handling.IPayloadContext (NeoForge), not shipped: the receiving side of one in-process payload.
package net.neoforged.neoforge.network.handling;

import java.util.concurrent.CompletableFuture;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;

public interface IPayloadContext {
    /** The ServerPlayer that sent it (server side) or the LocalPlayer (client side). */
    Player player();

    CompletableFuture<Void> enqueueWork(Runnable task);

    /** The sending player when received on the server, else null. */
    default ServerPlayer getSender() { return player() instanceof ServerPlayer p ? p : null; }
}
