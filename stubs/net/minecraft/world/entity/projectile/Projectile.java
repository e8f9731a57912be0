// Stand-in for net.minecraft.world.entity.projectile.Projectile (Minecraft), not shipped: an entity shot by an owner.
package net.minecraft.world.entity.projectile;

import java.util.UUID;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public abstract class Projectile extends Entity {
    private UUID ownerUUID;
    private Entity cachedOwner;

    protected Projectile(EntityType<? extends Projectile> type, Level level) { super(type, level); }

    public void setOwner(Entity owner) { cachedOwner = owner; ownerUUID = owner == null ? null : owner.getUUID(); }
    /**
     * Never looks the owner up by the saved UUID, unlike Minecraft on the server.
     */
    public Entity getOwner() { return cachedOwner != null && !cachedOwner.isRemoved() ? cachedOwner : null; }

    /** Sets the motion along (x, y, z) at the given speed. */
    public void shoot(double x, double y, double z, float velocity, float inaccuracy) {
        // Ignores inaccuracy, which Minecraft uses for random spread.
        setDeltaMovement(new Vec3(x, y, z).normalize().scale(velocity));
    }

    @Override protected void defineSynchedData(SynchedEntityData.Builder builder) {}
    @Override protected void addAdditionalSaveData(CompoundTag tag) { if (ownerUUID != null) tag.putUUID("Owner", ownerUUID); }
    @Override protected void readAdditionalSaveData(CompoundTag tag) { if (tag.hasUUID("Owner")) ownerUUID = tag.getUUID("Owner"); }
}
