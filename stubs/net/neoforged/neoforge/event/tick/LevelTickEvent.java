// Stand-in for net.neoforged.neoforge.event.tick.LevelTickEvent (NeoForge), not shipped: posted before (Pre) and after (Post) each level tick.
package net.neoforged.neoforge.event.tick;

import net.minecraft.world.level.Level;
import net.neoforged.bus.api.Event;

public abstract class LevelTickEvent extends Event {
    private final Level level;

    protected LevelTickEvent(Level level) { this.level = level; }

    public Level getLevel() { return level; }

    public static class Pre extends LevelTickEvent {
        public Pre(Level level) { super(level); }
    }

    public static class Post extends LevelTickEvent {
        public Post(Level level) { super(level); }
    }
}
