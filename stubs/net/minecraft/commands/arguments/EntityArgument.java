// Stand-in for net.minecraft.commands.arguments.EntityArgument (Minecraft), not shipped: player targets as a name or @a / @p / @s (no [..] options).
package net.minecraft.commands.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import java.util.Collection;
import java.util.List;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.arguments.selector.EntitySelector;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

public class EntityArgument implements ArgumentType<EntitySelector> {
    public static final SimpleCommandExceptionType NO_PLAYERS_FOUND = new SimpleCommandExceptionType(Component.translatable("argument.entity.notfound.player"));
    public static final SimpleCommandExceptionType ERROR_ONLY_PLAYERS_ALLOWED = new SimpleCommandExceptionType(Component.translatable("argument.player.entities"));
    private static final SimpleCommandExceptionType ERROR_INVALID = new SimpleCommandExceptionType(Component.translatable("argument.entity.invalid"));

    private EntityArgument() {}

    public static EntityArgument players() { return new EntityArgument(); }

    public static Collection<ServerPlayer> getPlayers(CommandContext<CommandSourceStack> context, String name) throws CommandSyntaxException {
        List<ServerPlayer> players = context.getArgument(name, EntitySelector.class).findPlayers(context.getSource());
        if (players.isEmpty()) throw NO_PLAYERS_FOUND.create();
        return players;
    }

    @Override
    public EntitySelector parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        if (reader.canRead() && reader.peek() == '@') {
            reader.skip();
            char kind = reader.canRead() ? reader.read() : ' ';
            if (kind == 'e') {
                reader.setCursor(start);
                throw ERROR_ONLY_PLAYERS_ALLOWED.createWithContext(reader);
            }
            // This stub rejects @r and any [..] options after a selector as invalid, while
            // Minecraft accepts both.
            if (kind != 'a' && kind != 'p' && kind != 's' || reader.canRead() && reader.peek() != ' ') {
                reader.setCursor(start);
                throw ERROR_INVALID.createWithContext(reader);
            }
            return new EntitySelector(kind, null);
        }
        // A UUID is read as a plain player name here, while Minecraft's argument resolves it as an
        // entity's UUID.
        String name = reader.readUnquotedString();
        if (name.isEmpty()) throw ERROR_INVALID.createWithContext(reader);
        return new EntitySelector((char) 0, name);
    }
}
