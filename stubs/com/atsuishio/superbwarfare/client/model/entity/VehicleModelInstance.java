// Stand-in for superbwarfare VehicleModelInstance (Superb Warfare), not shipped: a vehicle model's animation context and bone transforms (the barrel bone follows the turret).
package com.atsuishio.superbwarfare.client.model.entity;

import com.atsuishio.superbwarfare.client.animation.AnimationContext;
import com.atsuishio.superbwarfare.entity.vehicle.base.AutoAimableEntity;
import net.minecraft.world.phys.Vec3;
import org.joml.Matrix4d;
import org.joml.Matrix4f;

import java.util.List;

public class VehicleModelInstance {
    private static final List<String> BONES = List.of("barrel");

    private final AutoAimableEntity entity;
    private final AnimationContext context = new AnimationContext();

    public VehicleModelInstance(AutoAimableEntity entity) { this.entity = entity; }

    public AnimationContext getContext() { return context; }

    public int getIndex(String bone) { return BONES.indexOf(bone); }

    /** Bone transform in model space (entity origin, world axes). */
    public Matrix4f getGlobalTransform(int index) {
        Vec3 pos = entity.position();
        return new Matrix4f(new Matrix4d().translation(-pos.x, -pos.y, -pos.z).mul(entity.getBarrelTransform(1f)));
    }
}
