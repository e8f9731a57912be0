// Stand-in for net.minecraft.world.phys.HitResult (Minecraft), not shipped: ray trace result base.
package net.minecraft.world.phys;

public abstract class HitResult {
    public enum Type { MISS, BLOCK, ENTITY }

    protected final Vec3 location;

    protected HitResult(Vec3 location) { this.location = location; }

    public abstract Type getType();
    public Vec3 getLocation() { return location; }
}
