// Stand-in for net.minecraft.world.entity.Entity (Minecraft), not shipped: position, motion with block collision, riding, synched data, save/load.
package net.minecraft.world.entity;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Predicate;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.MinecraftServer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.scores.PlayerTeam;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityMountEvent;

public abstract class Entity {
    private static final AtomicInteger ENTITY_COUNTER = new AtomicInteger();

    public enum RemovalReason {
        KILLED(true), DISCARDED(true), UNLOADED_TO_CHUNK(false), UNLOADED_WITH_PLAYER(false), CHANGED_DIMENSION(false);
        private final boolean destroy;
        RemovalReason(boolean destroy) { this.destroy = destroy; }
        public boolean shouldDestroy() { return destroy; }
    }

    @FunctionalInterface
    public interface MoveFunction { void accept(Entity entity, double x, double y, double z); }

    private final EntityType<?> type;
    private Level level;
    private int id = ENTITY_COUNTER.incrementAndGet();
    protected UUID uuid = UUID.randomUUID();
    protected String stringUUID = uuid.toString();
    protected final RandomSource random = RandomSource.create();
    protected final SynchedEntityData entityData;
    public int tickCount;
    public double xo, yo, zo, xOld, yOld, zOld;
    public float yRotO, xRotO;
    private float yRot, xRot;
    public boolean noPhysics, horizontalCollision, verticalCollision;
    private boolean onGround, noGravity, shiftKeyDown, invulnerable;
    public float fallDistance;
    public int invulnerableTime;
    private int remainingFireTicks;
    private Vec3 position = Vec3.ZERO, deltaMovement = Vec3.ZERO;
    private AABB bb;
    private EntityDimensions dimensions;
    private Entity vehicle;
    private final List<Entity> passengers = new ArrayList<>();
    private RemovalReason removalReason;
    private CompoundTag persistentData;
    private Component customName;
    private PlayerTeam team;

    public Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;
        this.dimensions = type.getDimensions();
        setPos(0, 0, 0);
        SynchedEntityData.Builder builder = new SynchedEntityData.Builder(this);
        defineSynchedData(builder);
        this.entityData = builder.build();
    }

    protected abstract void defineSynchedData(SynchedEntityData.Builder builder);
    protected abstract void readAdditionalSaveData(CompoundTag tag);
    protected abstract void addAdditionalSaveData(CompoundTag tag);

    public EntityType<?> getType() { return type; }
    public Level level() { return level; }
    public void setLevelStandIn(Level level) { this.level = level; }
    public MinecraftServer getServer() { return level.getServer(); }
    public int getId() { return id; }
    public void setId(int id) { this.id = id; }
    public UUID getUUID() { return uuid; }
    public void setUUID(UUID uuid) { this.uuid = uuid; this.stringUUID = uuid.toString(); }
    public String getStringUUID() { return stringUUID; }
    public RandomSource getRandom() { return random; }
    public SynchedEntityData getEntityData() { return entityData; }
    public void onSyncedDataUpdated(EntityDataAccessor<?> key) {}

    // ── position and rotation ──
    public double getX() { return position.x; }
    public double getY() { return position.y; }
    public double getZ() { return position.z; }
    public Vec3 position() { return position; }
    public BlockPos blockPosition() { return BlockPos.containing(position); }
    public int getBlockX() { return Mth.floor(position.x); }
    public int getBlockY() { return Mth.floor(position.y); }
    public int getBlockZ() { return Mth.floor(position.z); }
    public void setPos(Vec3 pos) { setPos(pos.x, pos.y, pos.z); }
    public void setPos(double x, double y, double z) { setPosRaw(x, y, z); setBoundingBox(makeBoundingBox()); }
    public void setPosRaw(double x, double y, double z) { position = new Vec3(x, y, z); }
    protected AABB makeBoundingBox() { return dimensions.makeBoundingBox(position); }
    public void moveTo(double x, double y, double z, float yRot, float xRot) {
        setPos(x, y, z); xo = xOld = x; yo = yOld = y; zo = zOld = z;
        setYRot(yRot); setXRot(xRot); yRotO = yRot; xRotO = xRot;
    }
    public void moveTo(Vec3 pos) { moveTo(pos.x, pos.y, pos.z, yRot, xRot); }
    /**
     * Takes the pitch as given, whereas the real absMoveTo first clamps it to between -90 and 90
     * degrees.
     */
    public void absMoveTo(double x, double y, double z, float yRot, float xRot) { moveTo(x, y, z, yRot, xRot); }
    /**
     * Moves only this entity, on any level, whereas the real teleportTo acts only on a server
     * level and brings the passengers along.
     */
    public void teleportTo(double x, double y, double z) { moveTo(x, y, z, yRot, xRot); }
    public void lerpTo(double x, double y, double z, float yRot, float xRot, int steps) { setPos(x, y, z); setRot(yRot, xRot); }
    public float getYRot() { return yRot; }
    public void setYRot(float yRot) { this.yRot = yRot; }
    public float getXRot() { return xRot; }
    public void setXRot(float xRot) { this.xRot = xRot; }
    protected void setRot(float yRot, float xRot) { setYRot(yRot % 360f); setXRot(xRot % 360f); }
    public float getYHeadRot() { return 0f; }
    public void setYHeadRot(float rot) {}
    public void setYBodyRot(float rot) {}
    public float getViewYRot(float partial) { return partial == 1f ? yRot : Mth.lerp(partial, yRotO, yRot); }
    public float getViewXRot(float partial) { return partial == 1f ? xRot : Mth.lerp(partial, xRotO, xRot); }
    public Vec3 getViewVector(float partial) { return calculateViewVector(getViewXRot(partial), getViewYRot(partial)); }
    public Vec3 getLookAngle() { return getViewVector(1f); }
    protected final Vec3 calculateViewVector(float xRot, float yRot) {
        double p = Math.toRadians(xRot), y = Math.toRadians(-yRot);
        return new Vec3(Math.sin(y) * Math.cos(p), -Math.sin(p), Math.cos(y) * Math.cos(p));
    }
    public void setOldPosAndRot() {
        xo = xOld = position.x; yo = yOld = position.y; zo = zOld = position.z;
        yRotO = yRot; xRotO = xRot;
    }
    public Vec3 getPosition(float partial) {
        return new Vec3(Mth.lerp(partial, xo, position.x), Mth.lerp(partial, yo, position.y), Mth.lerp(partial, zo, position.z));
    }
    public float getEyeHeight() { return dimensions.eyeHeight(); }
    public double getEyeY() { return position.y + getEyeHeight(); }
    public Vec3 getEyePosition() { return position.add(0, getEyeHeight(), 0); }
    public Vec3 getEyePosition(float partial) { return getPosition(partial).add(0, getEyeHeight(), 0); }
    public double distanceToSqr(double x, double y, double z) { return position.distanceToSqr(new Vec3(x, y, z)); }
    public double distanceToSqr(Vec3 pos) { return position.distanceToSqr(pos); }
    public double distanceToSqr(Entity e) { return distanceToSqr(e.position()); }
    public float distanceTo(Entity e) { return (float) Math.sqrt(distanceToSqr(e)); }

    // ── size ──
    public EntityDimensions getDimensions(Pose pose) { return type.getDimensions(); }
    /**
     * Always takes the standing pose and posts no size event, whereas the real refreshDimensions
     * uses the current pose and lets NeoForge listeners change the size.
     */
    public void refreshDimensions() { dimensions = getDimensions(Pose.STANDING); setBoundingBox(makeBoundingBox()); }
    public float getBbWidth() { return dimensions.width(); }
    public float getBbHeight() { return dimensions.height(); }
    public AABB getBoundingBox() { return bb; }
    public void setBoundingBox(AABB bb) { this.bb = bb; }
    public AABB getBoundingBoxForCulling() { return bb; }
    /**
     * Has no view-scale factor and no NaN fallback, unlike the real method; a box size of 0.5
     * gives 32, so the entity renders below a squared distance of 1024.
     */
    public boolean shouldRenderAtSqrDistance(double distance) {
        double size = bb.getSize() * 64.0;
        return distance < size * size;
    }

    // ── motion ──
    public Vec3 getDeltaMovement() { return deltaMovement; }
    public void setDeltaMovement(Vec3 v) { deltaMovement = v; }
    public void setDeltaMovement(double x, double y, double z) { deltaMovement = new Vec3(x, y, z); }
    public void addDeltaMovement(Vec3 v) { deltaMovement = deltaMovement.add(v); }
    public boolean onGround() { return onGround; }
    public void setOnGround(boolean onGround) { this.onGround = onGround; }
    public boolean isNoGravity() { return noGravity; }
    public void setNoGravity(boolean noGravity) { this.noGravity = noGravity; }

    /** Moves by the motion, stopped by solid blocks unless noPhysics. */
    public void move(MoverType type, Vec3 motion) {
        // Collides with blocks only, with no step-up, no collision with entities and no fall
        // damage. If collideStandIn cuts a motion of (0.5, -1, 0) to (0.5, -0.3, 0), the entity
        // lands, fallDistance resets and only the y motion is zeroed.
        if (noPhysics) { setPos(position.add(motion)); return; }
        Vec3 done = level.collideStandIn(bb, motion);
        horizontalCollision = done.x != motion.x || done.z != motion.z;
        verticalCollision = done.y != motion.y;
        onGround = verticalCollision && motion.y < 0;
        if (onGround) fallDistance = 0f; else if (done.y < 0) fallDistance -= (float) done.y;
        setPos(position.add(done));
        if (horizontalCollision || verticalCollision)
            deltaMovement = new Vec3(done.x != motion.x ? 0 : deltaMovement.x, done.y != motion.y ? 0 : deltaMovement.y, done.z != motion.z ? 0 : deltaMovement.z);
    }

    public void tick() { baseTick(); }
    /**
     * Only counts the fire down by one, whereas the real baseTick deals 1 damage every 20 ticks
     * and takes 4 ticks at a time from a fire-immune entity.
     */
    public void baseTick() {
        if (remainingFireTicks > 0) remainingFireTicks--;
        if (getY() < level.getMinBuildHeight() - 64) discard();
    }

    // ── riding ──
    public Entity getVehicle() { return vehicle; }
    public boolean isPassenger() { return vehicle != null; }
    public boolean isVehicle() { return !passengers.isEmpty(); }
    public List<Entity> getPassengers() { return List.copyOf(passengers); }
    public Entity getFirstPassenger() { return passengers.isEmpty() ? null : passengers.get(0); }
    public LivingEntity getControllingPassenger() { return null; }
    public boolean hasPassenger(Entity e) { return passengers.contains(e); }
    public boolean hasPassenger(Predicate<Entity> test) { return passengers.stream().anyMatch(test); }
    public Entity getRootVehicle() { Entity e = this; while (e.vehicle != null) e = e.vehicle; return e; }
    protected boolean canAddPassenger(Entity passenger) { return passengers.isEmpty(); }
    public boolean startRiding(Entity vehicle) { return startRiding(vehicle, false); }
    /**
     * Does not refuse a vehicle that already rides this entity, directly or further up the chain,
     * as the real startRiding does.
     */
    public boolean startRiding(Entity vehicle, boolean force) {
        if (vehicle == this.vehicle || vehicle == this) return false;
        if (!force && !vehicle.canAddPassenger(this)) return false;
        if (NeoForge.EVENT_BUS.post(new EntityMountEvent(this, vehicle, level, true)).isCanceled()) return false;
        if (isPassenger()) stopRiding();
        this.vehicle = vehicle;
        vehicle.passengers.add(this);
        vehicle.positionRider(this);
        return true;
    }
    public void stopRiding() { removeVehicle(); }
    public void removeVehicle() {
        if (vehicle == null) return;
        Entity old = vehicle;
        if (NeoForge.EVENT_BUS.post(new EntityMountEvent(this, old, level, false)).isCanceled()) return;
        vehicle = null;
        old.passengers.remove(this);
        if (this instanceof LivingEntity living) {
            Vec3 exit = old.getDismountLocationForPassenger(living);
            setPos(exit);
        }
    }
    public void ejectPassengers() { for (Entity p : getPassengers()) p.stopRiding(); }
    public Vec3 getDismountLocationForPassenger(LivingEntity passenger) { return new Vec3(getX(), getBoundingBox().maxY, getZ()); }
    public final void positionRider(Entity passenger) { positionRider(passenger, Entity::setPos); }
    protected void positionRider(Entity passenger, MoveFunction move) {
        if (hasPassenger(passenger)) move.accept(passenger, getX(), getY() + getBbHeight(), getZ());
    }
    public void rideTick() {
        setDeltaMovement(Vec3.ZERO);
        tick();
        if (vehicle != null) vehicle.positionRider(this);
    }
    public InteractionResult interact(Player player, InteractionHand hand) { return InteractionResult.PASS; }

    // ── life ──
    public boolean isRemoved() { return removalReason != null; }
    public RemovalReason getRemovalReason() { return removalReason; }
    public void remove(RemovalReason reason) { setRemoved(reason); }
    /**
     * Decides on the reason passed in rather than the first one stored, keeps passengers for
     * unload reasons and tells the level nothing, whereas the real setRemoved makes every
     * passenger stop riding.
     */
    public void setRemoved(RemovalReason reason) {
        if (removalReason == null) removalReason = reason;
        if (reason.shouldDestroy()) { ejectPassengers(); stopRiding(); }
    }
    public void discard() { remove(RemovalReason.DISCARDED); }
    public void kill() { remove(RemovalReason.KILLED); }
    public boolean isAlive() { return !isRemoved(); }
    public boolean hurt(DamageSource source, float amount) { return false; }
    public boolean isInvulnerable() { return invulnerable; }
    public void setInvulnerable(boolean invulnerable) { this.invulnerable = invulnerable; }
    /**
     * Ignores the source, whereas the real check lets bypassing and creative-player damage through
     * and adds fire and fall immunities.
     */
    public boolean isInvulnerableTo(DamageSource source) { return isRemoved() || invulnerable; }
    public boolean ignoreExplosion(Explosion explosion) { return false; }
    public boolean fireImmune() { return type.fireImmune(); }
    public void igniteForSeconds(float seconds) { if (!fireImmune()) remainingFireTicks = Math.max(remainingFireTicks, (int) (seconds * 20f)); }
    public int getRemainingFireTicks() { return remainingFireTicks; }
    public void setRemainingFireTicks(int ticks) { remainingFireTicks = ticks; }
    public boolean isOnFire() { return remainingFireTicks > 0 && !fireImmune(); }
    public boolean isPickable() { return false; }
    public boolean isPushable() { return false; }
    public boolean canBeCollidedWith() { return false; }
    public boolean canCollideWith(Entity other) { return other.canBeCollidedWith() && !isPassengerOfSameVehicle(other); }
    public boolean isPassengerOfSameVehicle(Entity other) { return getRootVehicle() == other.getRootVehicle(); }
    public boolean isSpectator() { return false; }
    public boolean isShiftKeyDown() { return shiftKeyDown; }
    public void setShiftKeyDown(boolean down) { shiftKeyDown = down; }

    // ── names, teams, sounds ──
    public Component getName() { return customName != null ? customName : type.getDescription(); }
    public Component getDisplayName() { return getName(); }
    public Component getCustomName() { return customName; }
    public void setCustomName(Component name) { customName = name; }
    public boolean hasCustomName() { return customName != null; }
    public PlayerTeam getTeam() { return team; }
    public void setTeamStandIn(PlayerTeam team) { this.team = team; }
    public boolean isAlliedTo(Entity other) { return team != null && team == other.getTeam(); }
    public SoundSource getSoundSource() { return SoundSource.NEUTRAL; }
    public void playSound(SoundEvent sound, float volume, float pitch) {
        level.playSound(null, getX(), getY(), getZ(), sound, getSoundSource(), volume, pitch);
    }
    public void playSound(SoundEvent sound) { playSound(sound, 1f, 1f); }

    // ── save data ──
    public CompoundTag getPersistentData() { if (persistentData == null) persistentData = new CompoundTag(); return persistentData; }
    /**
     * Writes flat X, Y, Z, YRot and XRot keys instead of the real Pos and Rotation lists, and
     * saves no motion, fire or name.
     */
    public CompoundTag saveWithoutId(CompoundTag tag) {
        tag.putDouble("X", getX()); tag.putDouble("Y", getY()); tag.putDouble("Z", getZ());
        tag.putFloat("YRot", yRot); tag.putFloat("XRot", xRot);
        tag.putUUID("UUID", uuid);
        if (persistentData != null) tag.put("NeoForgeData", persistentData.copy());
        addAdditionalSaveData(tag);
        return tag;
    }
    public void load(CompoundTag tag) {
        setPos(tag.getDouble("X"), tag.getDouble("Y"), tag.getDouble("Z"));
        setYRot(tag.getFloat("YRot")); setXRot(tag.getFloat("XRot"));
        if (tag.hasUUID("UUID")) setUUID(tag.getUUID("UUID"));
        if (tag.contains("NeoForgeData")) persistentData = tag.getCompound("NeoForgeData");
        readAdditionalSaveData(tag);
    }

    @Override
    public String toString() { return getClass().getSimpleName() + "[" + id + " " + position + "]"; }
}
