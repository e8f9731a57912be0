// Stand-in for net.minecraft.client.player.LocalPlayer (Minecraft), not shipped: the client's own player; its sounds play locally.
package net.minecraft.client.player;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;

public class LocalPlayer extends Player {
    public Input input = new Input();

    public LocalPlayer(ClientLevel level) { super(EntityType.PLAYER, level); }

    @Override
    public void playSound(SoundEvent sound, float volume, float pitch) {
        Minecraft.getInstance().getSoundManager().play(
                new SimpleSoundInstance(sound.getLocation(), volume, pitch, getX(), getY(), getZ()));
    }
}
