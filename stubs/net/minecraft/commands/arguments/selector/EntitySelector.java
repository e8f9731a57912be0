// Stand-in for net.minecraft.commands.arguments.selector.EntitySelector (Minecraft), not shipped: a parsed player name or @a/@p/@s, resolved against a source.
package net.minecraft.commands.arguments.selector;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.level.ServerPlayer;

public class EntitySelector {
    private final char kind;
    private final String playerName;

    /** kind is 'a', 'p' or 's' for a selector, 0 with playerName for a name. */
    public EntitySelector(char kind, String playerName) {
        this.kind = kind;
        this.playerName = playerName;
    }

    public List<ServerPlayer> findPlayers(CommandSourceStack source) {
        List<ServerPlayer> all = new ArrayList<>(source.getServer().getPlayerList().getPlayers());
        List<ServerPlayer> found = new ArrayList<>();
        switch (kind) {
            case 'a' -> found.addAll(all);
            case 'p' -> all.stream().filter(ServerPlayer::isAlive)
                .min(Comparator.comparingDouble(p -> p.distanceToSqr(source.getPosition()))).ifPresent(found::add);
            case 's' -> { if (source.getEntity() instanceof ServerPlayer p) found.add(p); }
            default -> all.stream().filter(p -> p.getName().getString().equals(playerName)).findFirst().ifPresent(found::add);
        }
        return found;
    }
}
