// Stand-in for net.minecraft.world.entity.TamableAnimal (Minecraft), not shipped: a living entity a player can own.
package net.minecraft.world.entity;

import java.util.UUID;
import net.minecraft.world.level.Level;

public abstract class TamableAnimal extends LivingEntity {
    private UUID ownerUUID;

    protected TamableAnimal(EntityType<? extends TamableAnimal> type, Level level) { super(type, level); }

    public boolean isTame() { return ownerUUID != null; }
    public void setOwnerUUID(UUID uuid) { ownerUUID = uuid; }
}
