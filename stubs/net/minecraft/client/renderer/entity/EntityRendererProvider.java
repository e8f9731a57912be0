// Stand-in for net.minecraft.client.renderer.entity.EntityRendererProvider (Minecraft), not shipped: builds an entity's renderer.
package net.minecraft.client.renderer.entity;

import net.minecraft.world.entity.Entity;

public interface EntityRendererProvider<T extends Entity> {
    EntityRenderer<T> create(Context context);

    class Context {}
}
