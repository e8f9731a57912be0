// Stand-in for net.minecraft.client.sounds.SoundManager (Minecraft), not shipped: prints "[sound] <id>" for each played sound and tracks active ones.
package net.minecraft.client.sounds;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.resources.sounds.SoundInstance;

public class SoundManager {
    private final List<SoundInstance> active = new ArrayList<>();

    public void play(SoundInstance sound) {
        System.out.println("[sound] " + sound.getLocation());
        active.add(sound);
    }

    public void stop(SoundInstance sound) { active.remove(sound); }
    public void stop() { active.clear(); }
    public boolean isActive(SoundInstance sound) { return active.contains(sound); }
}
