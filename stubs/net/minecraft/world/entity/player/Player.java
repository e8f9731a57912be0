// Stand-in for net.minecraft.world.entity.player.Player (Minecraft), not shipped: a player body with a game mode; sneaking gets it off its vehicle.
package net.minecraft.world.entity.player;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

public abstract class Player extends LivingEntity {
    private boolean creative, spectator;

    public Player(EntityType<?> type, Level level) {
        super(cast(type), level);
    }

    @SuppressWarnings("unchecked")
    private static EntityType<? extends LivingEntity> cast(EntityType<?> type) { return (EntityType<? extends LivingEntity>) type; }

    /** On the server a sneaking passenger gets off. */
    @Override
    public void rideTick() {
        if (!level().isClientSide && isShiftKeyDown()) { stopRiding(); setShiftKeyDown(false); }
        else super.rideTick();
    }

    public boolean isCreative() { return creative; }
    @Override public boolean isSpectator() { return spectator; }
    public void setGameModeStandIn(boolean creative, boolean spectator) { this.creative = creative; this.spectator = spectator; }
}
