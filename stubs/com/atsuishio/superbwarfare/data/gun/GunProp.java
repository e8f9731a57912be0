// Stand-in for superbwarfare GunProp (Superb Warfare), not shipped: typed gun properties with their default values.
package com.atsuishio.superbwarfare.data.gun;

import net.minecraft.nbt.CompoundTag;

import java.util.List;

public final class GunProp<T> {
    public static final GunProp<Integer> MAGAZINE = new GunProp<>("Magazine", 1000);
    public static final GunProp<Double> SPREAD = new GunProp<>("Spread", 1.0);
    public static final GunProp<Integer> RPM = new GunProp<>("RPM", 600);
    public static final GunProp<Double> DAMAGE = new GunProp<>("Damage", 6.0);
    /** Blocks per tick of a round leaving the muzzle, and the drop per tick. */
    public static final GunProp<Double> VELOCITY = new GunProp<>("Velocity", 8.0);
    public static final GunProp<Double> GRAVITY = new GunProp<>("Gravity", 0.0);
    public static final GunProp<Double> EXPLOSION_RADIUS = new GunProp<>("ExplosionRadius", 0.0);
    public static final GunProp<Double> EXPLOSION_DAMAGE = new GunProp<>("ExplosionDamage", 0.0);
    /** Entity type spawned where a round lands (empty: none), and the saved data it is loaded from. */
    public static final GunProp<String> IMPACT_ENTITY = new GunProp<>("ImpactEntity", "");
    public static final GunProp<CompoundTag> IMPACT_DATA = new GunProp<>("ImpactData", new CompoundTag());
    public static final List<GunProp<?>> ALL = List.of(MAGAZINE, SPREAD, RPM, DAMAGE, VELOCITY, GRAVITY, EXPLOSION_RADIUS, EXPLOSION_DAMAGE, IMPACT_ENTITY, IMPACT_DATA);

    public final String name;
    public final T defaultValue;

    private GunProp(String name, T defaultValue) {
        this.name = name;
        this.defaultValue = defaultValue;
    }
}
