// Stand-in for net.minecraft.server.network.ServerGamePacketListenerImpl (Minecraft), not shipped: the player's connection; the stand-in checks no client movement, so there is no accepted position to reset.
package net.minecraft.server.network;

public class ServerGamePacketListenerImpl {
    public void resetPosition() {}
}
