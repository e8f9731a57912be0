// Stand-in for net.minecraft.server.packs.resources.ResourceProvider (Minecraft), not shipped: opens resources by id.
package net.minecraft.server.packs.resources;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import net.minecraft.resources.ResourceLocation;

public interface ResourceProvider {
    /**
     * This is abstract here, while the real interface derives open from getResource.
     */
    InputStream open(ResourceLocation id) throws IOException;

    default BufferedReader openAsReader(ResourceLocation id) throws IOException {
        return new BufferedReader(new InputStreamReader(open(id), StandardCharsets.UTF_8));
    }
}
