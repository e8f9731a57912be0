// Stand-in for net.minecraft.sounds.SoundSource (Minecraft), not shipped: the volume channel of a sound.
package net.minecraft.sounds;

public enum SoundSource { MASTER, HOSTILE, NEUTRAL, PLAYERS }
