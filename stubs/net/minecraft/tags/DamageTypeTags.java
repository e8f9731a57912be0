// Stand-in for net.minecraft.tags.DamageTypeTags (Minecraft), not shipped: the damage type tags the mod checks, with their vanilla members.
package net.minecraft.tags;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.damagesource.DamageType;

public final class DamageTypeTags {
    public static final TagKey<DamageType> IS_EXPLOSION = TagKey.create(Registries.DAMAGE_TYPE, ResourceLocation.withDefaultNamespace("is_explosion"))
            .bindStandIn(DamageSources.EXPLOSION).bindStandIn(DamageSources.PLAYER_EXPLOSION);

    private DamageTypeTags() {}
}
