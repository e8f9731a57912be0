// Stand-in for net.minecraft.world.entity.LivingEntity (Minecraft), not shipped: health, damage (through LivingIncomingDamageEvent), effects, hands.
package net.minecraft.world.entity;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.core.Holder;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;

public abstract class LivingEntity extends Entity {
    public float yBodyRot, yBodyRotO, yHeadRot, yHeadRotO;
    public int deathTime;
    private float health;
    private final Map<Holder<MobEffect>, MobEffectInstance> effects = new HashMap<>();
    private final Map<InteractionHand, ItemStack> hands = new HashMap<>();
    private LivingEntity lastHurtByMob;

    protected LivingEntity(EntityType<? extends LivingEntity> type, Level level) {
        super(type, level);
        health = getMaxHealth();
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {}

    /**
     * Fixed at 20 here; Minecraft reads it from the entity's max-health attribute.
     */
    public float getMaxHealth() { return 20f; }
    public float getHealth() { return health; }
    public void setHealth(float health) { this.health = Math.max(0f, Math.min(getMaxHealth(), health)); }
    public void heal(float amount) { if (health > 0) setHealth(health + amount); }
    public boolean isDeadOrDying() { return health <= 0f; }
    @Override public boolean isAlive() { return !isRemoved() && health > 0f; }
    public LivingEntity getLastHurtByMob() { return lastHurtByMob; }

    /** Damage goes through LivingIncomingDamageEvent; after a hit the entity is immune for 10 ticks unless the hit is bigger. */
    @Override
    public boolean hurt(DamageSource source, float amount) {
        if (isInvulnerableTo(source) || level().isClientSide || isDeadOrDying()) return false;
        LivingIncomingDamageEvent event = NeoForge.EVENT_BUS.post(new LivingIncomingDamageEvent(this, source, amount));
        if (event.isCanceled()) return false;
        amount = event.getAmount();
        if (amount <= 0f) return false;
        // Any hit inside the first ten ticks of immunity is refused here, however large; Minecraft
        // still lets a larger hit through for the amount above the last one.
        if (invulnerableTime > 10) return false;
        invulnerableTime = 20;
        if (source.getEntity() instanceof LivingEntity attacker) lastHurtByMob = attacker;
        // No armour, enchantment or absorption lowers the amount here, as they do in Minecraft.
        setHealth(health - amount);
        return true;
    }

    @Override
    public void baseTick() {
        super.baseTick();
        if (invulnerableTime > 0) invulnerableTime--;
        yBodyRotO = yBodyRot;
        yHeadRotO = yHeadRot;
        tickEffects();
        if (isDeadOrDying() && ++deathTime >= 20 && !level().isClientSide) remove(RemovalReason.KILLED);
    }

    @Override public float getYHeadRot() { return yHeadRot; }
    @Override public void setYHeadRot(float rot) { yHeadRot = rot; }
    @Override public void setYBodyRot(float rot) { yBodyRot = rot; }
    @Override public boolean isPickable() { return !isRemoved(); }
    @Override public boolean isPushable() { return isAlive(); }

    // ── effects ──
    public boolean addEffect(MobEffectInstance effect) {
        MobEffectInstance old = effects.get(effect.getEffect());
        if (old == null || effect.getDuration() > old.getDuration() || effect.getAmplifier() > old.getAmplifier()) effects.put(effect.getEffect(), effect);
        // Returns true even when the old effect is kept, where Minecraft returns false.
        return true;
    }
    public boolean hasEffect(Holder<MobEffect> effect) { return effects.containsKey(effect); }
    public MobEffectInstance getEffect(Holder<MobEffect> effect) { return effects.get(effect); }
    public List<MobEffectInstance> getActiveEffects() { return List.copyOf(effects.values()); }
    protected void tickEffects() {
        effects.values().removeIf(e -> !e.tick(this));
    }

    // ── hands ──
    public ItemStack getItemInHand(InteractionHand hand) { return hands.getOrDefault(hand, ItemStack.EMPTY); }
    public void setItemInHand(InteractionHand hand, ItemStack stack) { hands.put(hand, stack); }
    public ItemStack getMainHandItem() { return getItemInHand(InteractionHand.MAIN_HAND); }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) { tag.putFloat("Health", health); }
    @Override
    protected void readAdditionalSaveData(CompoundTag tag) { if (tag.contains("Health")) health = tag.getFloat("Health"); }
}
