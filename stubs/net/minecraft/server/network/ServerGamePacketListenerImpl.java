// Stand-in for net.minecraft.server.network.ServerGamePacketListenerImpl (Minecraft), not shipped: the player's connection; it keeps the last accepted position (the stand-in checks no movement against it).
package net.minecraft.server.network;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

public class ServerGamePacketListenerImpl {
    private final ServerPlayer player;
    private Vec3 lastGoodPosition = Vec3.ZERO;

    public ServerGamePacketListenerImpl(ServerPlayer player) { this.player = player; }

    public void resetPosition() { lastGoodPosition = player.position(); }
}
