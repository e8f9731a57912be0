// Stand-in for net.minecraft.world.entity.Pose (Minecraft), not shipped: an entity's body pose.
package net.minecraft.world.entity;

public enum Pose { STANDING, FALL_FLYING, SLEEPING, SWIMMING, SPIN_ATTACK, CROUCHING, DYING }
