// Stand-in for net.minecraft.world.damagesource.DamageSource (Minecraft), not shipped: a damage type with its direct and causing entities.
package net.minecraft.world.damagesource;

import net.minecraft.core.Holder;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.Entity;

public class DamageSource {
    private final Holder<DamageType> type;
    private final Entity directEntity;
    private final Entity causingEntity;

    public DamageSource(Holder<DamageType> type, Entity directEntity, Entity causingEntity) {
        this.type = type;
        this.directEntity = directEntity;
        this.causingEntity = causingEntity;
    }

    public DamageSource(Holder<DamageType> type, Entity entity) { this(type, entity, entity); }

    public DamageType type() { return type.value(); }
    /**
     * Matches by instance only, so damage types read from JSON belong to no tag, unlike real
     * registry holders.
     */
    public boolean is(TagKey<DamageType> tag) { return tag.containsStandIn(type.value()); }
    public Entity getDirectEntity() { return directEntity; }
    public Entity getEntity() { return causingEntity; }

    @Override
    public String toString() { return "DamageSource (" + type().msgId() + ")"; }
}
