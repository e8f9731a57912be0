// Stand-in for superbwarfare AutoAimableEntity (Superb Warfare), not shipped: a turret base with its own health, wreck state, owner, gun data, turret angles and client lerp.
package com.atsuishio.superbwarfare.entity.vehicle.base;

import com.atsuishio.superbwarfare.client.model.entity.VehicleModelInstance;
import com.atsuishio.superbwarfare.data.gun.AmmoSupplier;
import com.atsuishio.superbwarfare.data.gun.GunData;
import com.atsuishio.superbwarfare.data.vehicle.VehicleData;
import com.atsuishio.superbwarfare.entity.vehicle.damage.DamageModifier;
import kotlin.jvm.functions.Function1;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec2;
import net.minecraft.world.phys.Vec3;
import org.joml.Matrix4d;
import org.joml.Vector3d;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

public abstract class AutoAimableEntity extends Entity {
    private static final EntityDataAccessor<Float> DATA_HEALTH = SynchedEntityData.defineId(AutoAimableEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Boolean> DATA_WRECK = SynchedEntityData.defineId(AutoAimableEntity.class, EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<Boolean> DATA_ACTIVE = SynchedEntityData.defineId(AutoAimableEntity.class, EntityDataSerializers.BOOLEAN);
    /** A wreck loses this share of its max health per tick until it reaches -maxHealth and is discarded. */
    private static final float WRECK_BURN = 0.01f;

    public final Map<String, Function1<Float, Matrix4d>> positionTransform = new HashMap<>();
    public final Map<String, Function1<Float, Vec3>> vectorTransform = new HashMap<>();
    private final Map<String, GunData> guns = new LinkedHashMap<>();
    private final DamageModifier damageModifier = new DamageModifier();
    private final VehicleData vehicleData = new VehicleData();
    private final AmmoSupplier ammoSupplier = () -> 0;

    public DamageSource lastDamageSource;
    public long lastDamageStamp;
    public String lastAttackerUUID;
    private UUID ownerUUID;
    private float turretYRot, turretXRot, turretYRotO, turretXRotO;
    protected float turretTurnYSpeed = 10f, turretTurnXSpeed = 6f;
    protected float roll;
    private double lerpX, lerpY, lerpZ;
    private float lerpYRot, lerpXRot;
    private int lerpSteps;
    private VehicleModelInstance animationInstance;

    @SuppressWarnings({"unchecked", "rawtypes"})
    public AutoAimableEntity(EntityType<?> type, Level level) {
        super((EntityType) type, level);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        builder.define(DATA_HEALTH, getMaxHealth());
        builder.define(DATA_WRECK, false);
        builder.define(DATA_ACTIVE, false);
    }

    // ── health and damage ──
    public float getMaxHealth() { return 100f; }
    public float getHealth() { return entityData.get(DATA_HEALTH); }
    public void setHealth(float health) { entityData.set(DATA_HEALTH, health); }
    public boolean isWreck() { return entityData.get(DATA_WRECK); }
    public void setWreck(boolean wreck) { entityData.set(DATA_WRECK, wreck); }
    public boolean isActive() { return entityData.get(DATA_ACTIVE); }
    public void setActive(boolean active) { entityData.set(DATA_ACTIVE, active); }
    public DamageModifier getDamageModifier() { return damageModifier; }

    @Override
    public boolean hurt(DamageSource source, float amount) {
        if (level().isClientSide || isRemoved() || isInvulnerableTo(source)) return false;
        lastDamageSource = source;
        lastDamageStamp = level().getGameTime();
        float computed = damageModifier.compute(this, source, amount);
        onHurt(computed, source.getEntity(), true);
        return computed > 0f;
    }

    /** Takes health off (a negative amount repairs, capped at max health); send marks a reported hit. */
    public void onHurt(float amount, Entity attacker, boolean send) {
        if (!Float.isFinite(amount)) return;
        if (attacker != null) lastAttackerUUID = attacker.getStringUUID();
        setHealth(Math.min(getMaxHealth(), getHealth() - amount));
    }

    /** Turns the vehicle into a wreck: the seats empty and it burns down over the next ticks. */
    public void destroy() {
        if (isWreck()) return;
        setWreck(true);
        ejectPassengers();
    }

    /** Drops the wreckage loot listed in the vehicle data; these turrets' data lists none. */
    public void generateWreckageLoot() {}

    public Entity getLastAttacker() {
        if (lastAttackerUUID == null || !(level() instanceof ServerLevel server)) return null;
        return server.getEntity(UUID.fromString(lastAttackerUUID));
    }

    // ── owner ──
    public UUID getOwnerUUID() { return ownerUUID; }
    public void setOwnerUUID(UUID uuid) { ownerUUID = uuid; }
    public Entity getOwner() {
        if (ownerUUID == null || !(level() instanceof ServerLevel server)) return null;
        return server.getEntity(ownerUUID);
    }

    // ── guns ──
    public GunData getGunData(String weapon) { return guns.computeIfAbsent(weapon, name -> GunData.of(getType(), name)); }
    public void modifyGunData(String weapon, Consumer<GunData> action) { action.accept(getGunData(weapon)); }
    public int vehicleWeaponRpm(String weapon) { return getGunData(weapon).get(com.atsuishio.superbwarfare.data.gun.GunProp.RPM); }
    public AmmoSupplier getAmmoSupplier() { return ammoSupplier; }
    public VehicleData data() { return vehicleData; }

    // ── turret ──
    public float getTurretYRot() { return turretYRot; }
    public void setTurretYRot(float v) { turretYRot = v; }
    public float getTurretXRot() { return turretXRot; }
    public void setTurretXRot(float v) { turretXRot = v; }
    public float getTurretYRotO() { return turretYRotO; }
    public void setTurretYRotO(float v) { turretYRotO = v; }
    public float getTurretXRotO() { return turretXRotO; }
    public void setTurretXRotO(float v) { turretXRotO = v; }
    public float getTurretTurnYSpeed() { return turretTurnYSpeed; }
    public float getTurretTurnXSpeed() { return turretTurnXSpeed; }
    public float getRoll() { return roll; }
    public float getYaw(float partial) { return Mth.lerp(partial, yRotO, getYRot()); }

    /** Steps the turret toward a world direction, by at most the turn speeds; turretYRot is body yaw minus turret yaw. */
    public void turretAutoAimFromVector(Vec3 direction) {
        if (direction.lengthSqr() < 1.0e-12) return;
        Vec3 d = direction.normalize();
        float worldYaw = (float) Math.toDegrees(Math.atan2(-d.x, d.z));
        float pitch = (float) -Math.toDegrees(Math.asin(Mth.clamp(d.y, -1.0, 1.0)));
        float yawStep = Mth.clamp(Mth.wrapDegrees((getYRot() - worldYaw) - turretYRot), -turretTurnYSpeed, turretTurnYSpeed);
        turretYRot = Mth.wrapDegrees(turretYRot + yawStep);
        turretXRot += Mth.clamp(pitch - turretXRot, -turretTurnXSpeed, turretTurnXSpeed);
    }

    /** Default per-tick turret control: a seated player turns the turret toward his view. */
    public void adjustTurretAngle() {
        if (isActive() && getFirstPassenger() instanceof Player player) turretAutoAimFromVector(player.getViewVector(1f));
    }

    /** Barrel space: origin at the turret pivot (eye height), +Z along the bore. */
    public Matrix4d getBarrelTransform(float partial) {
        Vec3 pos = getPosition(partial);
        float yaw = getYaw(partial) - Mth.rotLerp(partial, turretYRotO, turretYRot);
        float pitch = Mth.lerp(partial, turretXRotO, turretXRot);
        return new Matrix4d().translate(pos.x, pos.y + getEyeHeight(), pos.z)
                .rotateY(-Math.toRadians(yaw)).rotateX(Math.toRadians(pitch));
    }

    /** Offset of a separate barrel pivot from the turret pivot; this base has none. */
    public Vec3 getBarrelPosition() { return null; }

    public Vec3 getShootPos(String weapon, float partial) {
        Vec3 muzzle = getGunData(weapon).shootPos;
        Vector3d p = getBarrelTransform(partial).transformPosition(muzzle == null ? new Vector3d(0, 0, getBbWidth() * 0.5 + 0.25) : new Vector3d(muzzle.x, muzzle.y, muzzle.z));
        return new Vec3(p.x, p.y, p.z);
    }

    public Vec3 getShootVec(String weapon, float partial) {
        Vector3d d = getBarrelTransform(partial).transformDirection(new Vector3d(0, 0, 1));
        return new Vec3(d.x, d.y, d.z).normalize();
    }

    // ── seats and camera ──
    public boolean shouldRiderSit() { return true; }
    @Override public boolean isPickable() { return !isRemoved(); }
    public double getSensitivity(double original, boolean zoom, int seatIndex, boolean onGround) { return original; }
    public Vec3 getCameraPosition(float partial, Player player, boolean zoom, boolean isFirstPerson) { return player.getEyePosition(partial); }
    public Vec2 getCameraRotation(float partial, Player player, boolean zoom, boolean isFirstPerson) {
        return new Vec2(player.getViewYRot(partial), player.getViewXRot(partial));
    }

    /** A crowbar takes the vehicle apart. */
    public void onCrowbarInteract(ItemStack stack, Player player, InteractionHand hand) {
        ejectPassengers();
        discard();
    }

    // ── client ──
    public VehicleModelInstance getAnimationInstance() {
        if (!level().isClientSide) return null;
        if (animationInstance == null) animationInstance = new VehicleModelInstance(this);
        return animationInstance;
    }

    @Override
    public void lerpTo(double x, double y, double z, float yRot, float xRot, int steps) {
        lerpX = x; lerpY = y; lerpZ = z; lerpYRot = yRot; lerpXRot = xRot; lerpSteps = Math.max(steps, 1);
    }

    /** Client: moves 1/steps of the way toward the last position the server sent. */
    public void handleClientSync() {
        if (lerpSteps <= 0) return;
        double k = 1.0 / lerpSteps;
        setPos(getX() + (lerpX - getX()) * k, getY() + (lerpY - getY()) * k, getZ() + (lerpZ - getZ()) * k);
        setYRot(getYRot() + Mth.wrapDegrees(lerpYRot - getYRot()) * (float) k);
        setXRot(getXRot() + (lerpXRot - getXRot()) * (float) k);
        lerpSteps--;
    }

    @Override
    public void tick() {
        super.tick();
        turretYRotO = turretYRot;
        turretXRotO = turretXRot;
        if (level().isClientSide) { handleClientSync(); return; }
        guns.values().forEach(gun -> { if (gun.shootTimer.get() > 0) gun.shootTimer.set(gun.shootTimer.get() - 1); });
        adjustTurretAngle();
        if (isWreck()) {
            onHurt(getMaxHealth() * WRECK_BURN, null, false);
            if (getHealth() <= -getMaxHealth()) discard();
        } else if (getHealth() <= 0f) destroy();
    }

    // ── save data ──
    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        tag.putFloat("Health", getHealth());
        tag.putBoolean("Wreck", isWreck());
        if (ownerUUID != null) tag.putUUID("Owner", ownerUUID);
        tag.putFloat("TurretYRot", turretYRot);
        tag.putFloat("TurretXRot", turretXRot);
        CompoundTag gunsTag = new CompoundTag();
        guns.forEach((name, gun) -> gunsTag.put(name, gun.save()));
        tag.put("Guns", gunsTag);
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        if (tag.contains("Health")) setHealth(tag.getFloat("Health"));
        setWreck(tag.getBoolean("Wreck"));
        ownerUUID = tag.hasUUID("Owner") ? tag.getUUID("Owner") : null;
        turretYRot = turretYRotO = tag.getFloat("TurretYRot");
        turretXRot = turretXRotO = tag.getFloat("TurretXRot");
        CompoundTag gunsTag = tag.getCompound("Guns");
        for (String name : gunsTag.getAllKeys()) getGunData(name).load(gunsTag.getCompound(name));
    }
}
