// Stand-in for net.minecraft.sounds.SoundEvents (Minecraft), not shipped: the vanilla sounds the mod plays.
package net.minecraft.sounds;

import net.minecraft.resources.ResourceLocation;

public final class SoundEvents {
    public static final SoundEvent EXPERIENCE_ORB_PICKUP = SoundEvent.createVariableRangeEvent(ResourceLocation.withDefaultNamespace("entity.experience_orb.pickup"));
    public static final SoundEvent GENERIC_EXPLODE = SoundEvent.createVariableRangeEvent(ResourceLocation.withDefaultNamespace("entity.generic.explode"));

    private SoundEvents() {}
}
