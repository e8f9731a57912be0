// Stand-in for net.minecraft.server.packs.resources.ResourceManagerReloadListener (Minecraft), not shipped: told when resources (re)load.
package net.minecraft.server.packs.resources;

public interface ResourceManagerReloadListener {
    void onResourceManagerReload(ResourceManager resources);
}
