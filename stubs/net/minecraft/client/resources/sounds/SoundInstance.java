// Stand-in for net.minecraft.client.resources.sounds.SoundInstance (Minecraft), not shipped: a sound to play, by id.
package net.minecraft.client.resources.sounds;

import net.minecraft.resources.ResourceLocation;

public interface SoundInstance {
    ResourceLocation getLocation();

    enum Attenuation { NONE, LINEAR }
}
