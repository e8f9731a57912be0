// Stand-in for superbwarfare's forceHurt helper (Superb Warfare), not shipped: damage that ignores the target's hurt cooldown.
package com.atsuishio.superbwarfare.tools

import net.minecraft.world.damagesource.DamageSource
import net.minecraft.world.entity.Entity

fun Entity.forceHurt(source: DamageSource, amount: Float): Boolean {
    invulnerableTime = 0
    return hurt(source, amount)
}
