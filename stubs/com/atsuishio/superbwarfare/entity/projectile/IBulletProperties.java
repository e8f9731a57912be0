// Stand-in for superbwarfare IBulletProperties (Superb Warfare), not shipped: the damage a projectile carries.
package com.atsuishio.superbwarfare.entity.projectile;

public interface IBulletProperties {
    float getDamage();
    float getExplosionDamage();
}
