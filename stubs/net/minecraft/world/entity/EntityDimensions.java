// Stand-in for net.minecraft.world.entity.EntityDimensions (Minecraft), not shipped: an entity's width, height and eye height.
package net.minecraft.world.entity;

import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public record EntityDimensions(float width, float height, float eyeHeight, boolean fixed) {
    public static EntityDimensions scalable(float width, float height) { return new EntityDimensions(width, height, height * 0.85f, false); }
    public static EntityDimensions fixed(float width, float height) { return new EntityDimensions(width, height, height * 0.85f, true); }
    public EntityDimensions withEyeHeight(float eyeHeight) { return new EntityDimensions(width, height, eyeHeight, fixed); }
    public EntityDimensions scale(float factor) { return fixed ? this : new EntityDimensions(width * factor, height * factor, eyeHeight * factor, false); }
    public AABB makeBoundingBox(Vec3 pos) {
        double r = width / 2.0;
        return new AABB(pos.x - r, pos.y, pos.z - r, pos.x + r, pos.y + height, pos.z + r);
    }
}
