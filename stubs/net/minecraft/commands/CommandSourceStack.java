// Stand-in for net.minecraft.commands.CommandSourceStack (Minecraft), not shipped: who runs a command (server, level, position, entity, permission) and the messages it got back.
package net.minecraft.commands;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public class CommandSourceStack {
    public static final SimpleCommandExceptionType ERROR_NOT_PLAYER = new SimpleCommandExceptionType(Component.translatable("permissions.requires.player"));

    /** One message sent back to the source: failure or success, and whether it would be broadcast to operators. */
    public record Sent(boolean failure, boolean broadcast, String text) {}

    private final MinecraftServer server;
    private final ServerLevel level;
    private final Vec3 position;
    private final Entity entity;
    private final int permissionLevel;
    private final List<Sent> messages = new ArrayList<>();

    public CommandSourceStack(MinecraftServer server, ServerLevel level, Vec3 position, Entity entity, int permissionLevel) {
        this.server = server;
        this.level = level;
        this.position = position;
        this.entity = entity;
        this.permissionLevel = permissionLevel;
    }

    public boolean hasPermission(int level) { return permissionLevel >= level; }
    public MinecraftServer getServer() { return server; }
    public ServerLevel getLevel() { return level; }
    public Vec3 getPosition() { return position; }
    public Entity getEntity() { return entity; }
    public ServerPlayer getPlayer() { return entity instanceof ServerPlayer p ? p : null; }
    public List<Sent> getMessages() { return messages; }

    public ServerPlayer getPlayerOrException() throws CommandSyntaxException {
        if (entity instanceof ServerPlayer p) return p;
        throw ERROR_NOT_PLAYER.create();
    }

    public void sendSuccess(Supplier<Component> message, boolean allowLogging) { send(false, allowLogging, message.get()); }

    public void sendFailure(Component message) { send(true, false, message); }

    /**
     * This stub only stores and prints messages; Minecraft's sends them to the source and, when
     * allowed, broadcasts successes to operators.
     */
    private void send(boolean failure, boolean broadcast, Component message) {
        Sent sent = new Sent(failure, broadcast, message.getString());
        messages.add(sent);
        (failure ? System.err : System.out).println("[command] " + sent.text());
    }
}
