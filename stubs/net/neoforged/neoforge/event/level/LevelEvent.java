// Stand-in for net.neoforged.neoforge.event.level.LevelEvent (NeoForge), not shipped: a level was loaded or unloaded.
package net.neoforged.neoforge.event.level;

import net.minecraft.world.level.Level;
import net.neoforged.bus.api.Event;

public abstract class LevelEvent extends Event {
    private final Level level;

    protected LevelEvent(Level level) { this.level = level; }

    public Level getLevel() { return level; }

    public static class Load extends LevelEvent {
        public Load(Level level) { super(level); }
    }

    public static class Unload extends LevelEvent {
        public Unload(Level level) { super(level); }
    }
}
