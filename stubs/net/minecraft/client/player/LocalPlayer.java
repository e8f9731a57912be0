// Stand-in for net.minecraft.client.player.LocalPlayer (Minecraft), not shipped: the client's own player; its sounds play locally, and each tick reads the held movement keys and the sneak key, which the server's player shares.
package net.minecraft.client.player;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Options;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.client.event.MovementInputUpdateEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.network.PacketDistributor;

public class LocalPlayer extends Player {
    public Input input = new Input();

    public LocalPlayer(ClientLevel level) { super(EntityType.PLAYER, level); }

    /** Reads the held movement keys into the input and posts MovementInputUpdateEvent, then ticks. */
    @Override
    public void tick() {
        Options options = Minecraft.getInstance().options;
        input.forwardImpulse = (options.keyUp.isDown() ? 1 : 0) - (options.keyDown.isDown() ? 1 : 0);
        input.leftImpulse = (options.keyLeft.isDown() ? 1 : 0) - (options.keyRight.isDown() ? 1 : 0);
        input.shiftKeyDown = options.keyShift.isDown();
        NeoForge.EVENT_BUS.post(new MovementInputUpdateEvent(this, input));
        setShiftKeyDown(input.shiftKeyDown);
        // The player command packet: the server's player sneaks with the client's.
        ServerPlayer server = PacketDistributor.connectedStandIn();
        if (server != null) server.setShiftKeyDown(input.shiftKeyDown);
        super.tick();
    }

    @Override
    public void playSound(SoundEvent sound, float volume, float pitch) {
        Minecraft.getInstance().getSoundManager().play(
                new SimpleSoundInstance(sound.getLocation(), volume, pitch, getX(), getY(), getZ()));
    }
}
