// Stand-in for net.neoforged.neoforge.network.PacketDistributor (NeoForge), not shipped: in-process network; encodes and decodes each payload through a real buffer and runs its handler.
package net.neoforged.neoforge.network;

import java.util.concurrent.CompletableFuture;
import net.minecraft.client.Minecraft;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

public final class PacketDistributor {
    // The server player whose client is the in-process Minecraft instance; the host connects it.
    private static ServerPlayer connected;
    // Host hook: sees every payload the client receives.
    public static java.util.function.Consumer<CustomPacketPayload> clientReceivedStandIn = p -> {};

    private PacketDistributor() {}

    public static void connectStandIn(ServerPlayer player) { connected = player; }

    public static ServerPlayer connectedStandIn() { return connected; }

    public static void sendToServer(CustomPacketPayload payload, CustomPacketPayload... payloads) {
        if (connected == null) return;
        deliver(true, payload, connected);
        for (CustomPacketPayload p : payloads) deliver(true, p, connected);
    }

    public static void sendToPlayer(ServerPlayer player, CustomPacketPayload payload, CustomPacketPayload... payloads) {
        // Payloads for any player other than the one set by connectStandIn are dropped here,
        // unlike NeoForge, which sends to any connected player.
        if (player != connected || connected == null) return;
        Player local = Minecraft.getInstance().player;
        if (local == null) return;
        deliver(false, payload, local);
        for (CustomPacketPayload p : payloads) deliver(false, p, local);
    }

    public static void sendToPlayersInDimension(ServerLevel level, CustomPacketPayload payload, CustomPacketPayload... payloads) {
        for (ServerPlayer player : level.players()) sendToPlayer(player, payload, payloads);
    }

    public static void sendToAllPlayers(CustomPacketPayload payload, CustomPacketPayload... payloads) {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server == null) return;
        for (ServerPlayer player : server.getPlayerList().getPlayers()) sendToPlayer(player, payload, payloads);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static void deliver(boolean toServer, CustomPacketPayload payload, Player receiver) {
        PayloadRegistrar.Channel channel = PayloadRegistrar.channel(payload.type().id());
        if (channel == null || channel.toServer() != toServer) {
            throw new IllegalStateException("Payload " + payload.type().id() + " is not registered for " + (toServer ? "serverbound" : "clientbound"));
        }
        RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf();
        channel.codec().encode(buf, payload);
        CustomPacketPayload received = (CustomPacketPayload) channel.codec().decode(buf);
        if (buf.readableBytes() > 0) {
            throw new IllegalStateException("Payload " + payload.type().id() + " left " + buf.readableBytes() + " bytes unread");
        }
        if (!toServer) clientReceivedStandIn.accept(received);
        channel.handler().handle(received, new IPayloadContext() {
            @Override
            public Player player() { return receiver; }

            @Override
            public CompletableFuture<Void> enqueueWork(Runnable task) {
                // Runs the task at once on the calling thread, unlike NeoForge, which queues it
                // for the main thread of the receiving side.
                task.run();
                return CompletableFuture.completedFuture(null);
            }
        });
    }
}
