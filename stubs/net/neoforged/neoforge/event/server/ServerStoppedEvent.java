// Stand-in for net.neoforged.neoforge.event.server.ServerStoppedEvent (NeoForge), not shipped: the server has stopped.
package net.neoforged.neoforge.event.server;

import net.minecraft.server.MinecraftServer;

public class ServerStoppedEvent extends ServerLifecycleEvent {
    public ServerStoppedEvent(MinecraftServer server) { super(server); }
}
