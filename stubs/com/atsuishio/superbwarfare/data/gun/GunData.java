// Stand-in for superbwarfare GunData (Superb Warfare), not shipped: a vehicle weapon's rounds, timers and properties; its properties come from the vehicle's data file; shoot() flies one round and hits what it meets.
package com.atsuishio.superbwarfare.data.gun;

import com.atsuishio.superbwarfare.data.gun.value.IntValue;
import com.atsuishio.superbwarfare.data.gun.value.ReloadState;
import com.atsuishio.superbwarfare.data.gun.value.ReloadValue;
import com.atsuishio.superbwarfare.entity.vehicle.base.AutoAimableEntity;
import com.atsuishio.superbwarfare.tools.CustomExplosion;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import java.io.IOException;
import java.io.Reader;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

public class GunData {
    /** Longest flight of one round, in ticks. */
    private static final int MAX_FLIGHT_TICKS = 200;

    public final IntValue ammo = new IntValue();
    public final IntValue virtualAmmo = new IntValue();
    public final IntValue backupAmmoCount = new IntValue();
    public final IntValue shootTimer = new IntValue();
    public final ReloadValue reload = new ReloadValue();
    private final Map<GunProp<?>, Object> props = new HashMap<>();
    /** Muzzle in barrel space (x left, y up, z along the bore) from the data's "ShootPos"; null when it sets none. */
    public Vec3 shootPos;

    /**
     * The weapon's properties from the vehicle's data file, data/<namespace>/vehicles/<path>.json: an object per
     * weapon name, keyed by property name; a property it does not set keeps its default.
     */
    public static GunData of(EntityType<?> vehicle, String weapon) {
        GunData gun = new GunData();
        ResourceLocation id = BuiltInRegistries.ENTITY_TYPE.getKey(vehicle);
        if (id == null) return gun;
        JsonObject props;
        try (Reader in = ResourceManager.classPathStandIn("data").openAsReader(ResourceLocation.fromNamespaceAndPath(id.getNamespace(), "vehicles/" + id.getPath() + ".json"))) {
            props = JsonParser.parseReader(in).getAsJsonObject().getAsJsonObject(weapon);
        } catch (IOException e) {
            return gun;
        }
        if (props == null) return gun;
        if (props.has("ShootPos")) {
            JsonArray at = props.getAsJsonArray("ShootPos");
            gun.shootPos = new Vec3(at.get(0).getAsDouble(), at.get(1).getAsDouble(), at.get(2).getAsDouble());
        }
        for (GunProp<?> prop : GunProp.ALL) {
            JsonElement value = props.get(prop.name);
            if (value == null) continue;
            Object d = prop.defaultValue;
            gun.props.put(prop, d instanceof Integer ? value.getAsInt() : d instanceof Double ? value.getAsDouble()
                    : d instanceof String ? value.getAsString() : tag(value.getAsJsonObject()));
        }
        return gun;
    }

    private static CompoundTag tag(JsonObject json) {
        CompoundTag tag = new CompoundTag();
        json.entrySet().forEach(e -> tag.putDouble(e.getKey(), e.getValue().getAsDouble()));
        return tag;
    }

    @SuppressWarnings("unchecked")
    public <T> T get(GunProp<T> prop) {
        return (T) props.getOrDefault(prop, prop.defaultValue);
    }

    public boolean canShoot(AmmoSupplier supplier) {
        return (ammo.get() > 0 || supplier.available() > 0) && shootTimer.get() <= 0
                && reload.getState() == ReloadState.NOT_RELOADING;
    }

    /** Spends a round, starts the shot timer, then flies the round tick by tick until it meets a block or an entity. */
    public void shoot(ShootParameters p) {
        if (!canShoot(p.ammoSupplier) || ammo.get() <= 0) return;
        ammo.set(ammo.get() - 1);
        shootTimer.set(Math.max(1, 1200 / Math.max(1, get(GunProp.RPM))));
        ServerLevel level = p.level;
        double cone = 0.0172275 * p.spread;
        Vec3 dir = p.shootDirection.normalize().add((level.random.nextDouble() - 0.5) * 2 * cone,
                (level.random.nextDouble() - 0.5) * 2 * cone, (level.random.nextDouble() - 0.5) * 2 * cone).normalize();
        Vec3 velocity = dir.scale(get(GunProp.VELOCITY));
        Entity owner = p.shooter instanceof AutoAimableEntity vehicle ? vehicle.getOwner() : null;
        Vec3 pos = p.shootPosition;
        for (int t = 0; t < MAX_FLIGHT_TICKS; t++) {
            Vec3 next = pos.add(velocity);
            BlockHitResult block = level.clip(new ClipContext(pos, next, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, p.shooter));
            Vec3 end = block.getType() == HitResult.Type.MISS ? next : block.getLocation();
            Entity hit = null;
            Vec3 hitAt = null;
            for (Entity e : level.getEntities(p.shooter, new AABB(pos, end).inflate(1.0), e -> e.isAlive() && e != owner && !p.shooter.hasPassenger(e))) {
                Optional<Vec3> at = e.getBoundingBox().inflate(0.3).clip(pos, end);
                if (at.isPresent() && (hitAt == null || pos.distanceToSqr(at.get()) < pos.distanceToSqr(hitAt))) {
                    hit = e;
                    hitAt = at.get();
                }
            }
            if (hit != null) {
                hit.hurt(level.damageSources().mobProjectile(p.shooter, owner instanceof LivingEntity living ? living : null), get(GunProp.DAMAGE).floatValue());
                explode(p, owner, hitAt);
                return;
            }
            if (block.getType() != HitResult.Type.MISS) {
                explode(p, owner, end);
                return;
            }
            if (next.y < level.getMinBuildHeight()) return;
            pos = next;
            velocity = velocity.add(0, -get(GunProp.GRAVITY), 0);
        }
    }

    /** Where a round lands: its explosion, if it has one, and the entity its data leaves there. */
    private void explode(ShootParameters p, Entity owner, Vec3 at) {
        double radius = get(GunProp.EXPLOSION_RADIUS);
        if (radius > 0) new CustomExplosion.Builder(p.shooter).attacker(owner).position(at).radius((float) radius)
                .damage(get(GunProp.EXPLOSION_DAMAGE).floatValue()).keepBlock().explode();
        String impact = get(GunProp.IMPACT_ENTITY);
        EntityType<?> type = impact.isEmpty() ? null : BuiltInRegistries.ENTITY_TYPE.get(ResourceLocation.parse(impact));
        if (type == null) return;
        Entity left = type.create(p.level);
        left.load(get(GunProp.IMPACT_DATA));
        left.moveTo(at.x, at.y, at.z, 0f, 0f);
        p.level.addFreshEntity(left);
    }

    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.putInt("Ammo", ammo.get());
        tag.putInt("VirtualAmmo", virtualAmmo.get());
        tag.putInt("BackupAmmo", backupAmmoCount.get());
        tag.putInt("ShootTimer", shootTimer.get());
        return tag;
    }

    public void load(CompoundTag tag) {
        ammo.set(tag.getInt("Ammo"));
        virtualAmmo.set(tag.getInt("VirtualAmmo"));
        backupAmmoCount.set(tag.getInt("BackupAmmo"));
        shootTimer.set(tag.getInt("ShootTimer"));
    }
}
