// Stand-in for net.minecraft.server.level.ServerPlayer (Minecraft), not shipped: a named player on the server, with its connection.
package net.minecraft.server.level;

import net.minecraft.network.chat.Component;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

public class ServerPlayer extends Player {
    private final String name;
    public final ServerGamePacketListenerImpl connection = new ServerGamePacketListenerImpl();

    public ServerPlayer(ServerLevel level, String name) {
        super(EntityType.PLAYER, level);
        this.name = name;
    }

    @Override public Component getName() { return Component.literal(name); }
    public ServerLevel serverLevel() { return (ServerLevel) level(); }

    /** Moves the player, into another level if it is not the current one. */
    public void teleportTo(ServerLevel target, double x, double y, double z, float yRot, float xRot) {
        ServerLevel from = serverLevel();
        if (target != from) {
            stopRiding();
            from.removeEntityStandIn(this);
            setLevelStandIn(target);
            target.addFreshEntity(this);
        }
        moveTo(x, y, z, yRot, xRot);
        if (target != from) NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerChangedDimensionEvent(this, from.dimension(), target.dimension()));
    }
}
