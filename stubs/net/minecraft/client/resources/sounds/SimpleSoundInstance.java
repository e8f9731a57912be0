// Stand-in for net.minecraft.client.resources.sounds.SimpleSoundInstance (Minecraft), not shipped: a sound id with volume, pitch and place.
package net.minecraft.client.resources.sounds;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;

public class SimpleSoundInstance implements SoundInstance {
    private final ResourceLocation location;
    private final float volume, pitch;
    private final double x, y, z;

    public SimpleSoundInstance(ResourceLocation location, float volume, float pitch, double x, double y, double z) {
        this.location = location; this.volume = volume; this.pitch = pitch; this.x = x; this.y = y; this.z = z;
    }

    /**
     * Source, random, looping, delay, attenuation and relative are dropped in this stub;
     * Minecraft's instance keeps them for playback.
     */
    public SimpleSoundInstance(ResourceLocation location, SoundSource source, float volume, float pitch, RandomSource random,
                               boolean looping, int delay, SoundInstance.Attenuation attenuation, double x, double y, double z, boolean relative) {
        this(location, volume, pitch, x, y, z);
    }

    @Override public ResourceLocation getLocation() { return location; }
    public float getVolume() { return volume; }
    public float getPitch() { return pitch; }
    public double getX() { return x; }
    public double getY() { return y; }
    public double getZ() { return z; }
}
