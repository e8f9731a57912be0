// Stand-in for net.minecraft.server.packs.resources.ResourceManager (Minecraft), not shipped: resources of one pack type (assets or data) read from the class path.
package net.minecraft.server.packs.resources;

import java.io.FileNotFoundException;
import java.io.InputStream;

public interface ResourceManager extends ResourceProvider {
    /** Reads <root>/<namespace>/<path>, root being "assets" or "data". */
    static ResourceManager classPathStandIn(String root) {
        return id -> {
            InputStream in = ResourceManager.class.getClassLoader().getResourceAsStream(root + "/" + id.getNamespace() + "/" + id.getPath());
            if (in == null) throw new FileNotFoundException(id.toString());
            return in;
        };
    }
}
