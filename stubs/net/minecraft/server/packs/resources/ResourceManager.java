// Stand-in for net.minecraft.server.packs.resources.ResourceManager (Minecraft), not shipped: resources of one pack type (assets or data) read from the class path.
package net.minecraft.server.packs.resources;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.FileSystemAlreadyExistsException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.stream.Stream;

public interface ResourceManager extends ResourceProvider {
    /** Reads <root>/<namespace>/<path>, root being "assets" or "data". */
    static ResourceManager classPathStandIn(String root) {
        return id -> {
            InputStream in = ResourceManager.class.getClassLoader().getResourceAsStream(root + "/" + id.getNamespace() + "/" + id.getPath());
            if (in == null) throw new FileNotFoundException(id.toString());
            return in;
        };
    }

    /** Calls action(path below root, file) for every file under <root>/ in every class-path entry, folder or jar. */
    static void eachFileStandIn(String root, BiConsumer<Path, Path> action) {
        try {
            for (URL url : Collections.list(ResourceManager.class.getClassLoader().getResources(root))) {
                URI uri = url.toURI();
                Path top;
                if ("jar".equals(uri.getScheme())) {
                    try { top = FileSystems.newFileSystem(uri, Map.of()).getPath(root); }
                    catch (FileSystemAlreadyExistsException e) { top = FileSystems.getFileSystem(uri).getPath(root); }
                } else top = Path.of(uri);
                try (Stream<Path> files = Files.walk(top)) {
                    for (Path file : (Iterable<Path>) files::iterator) if (Files.isRegularFile(file)) action.accept(top.relativize(file), file);
                }
            }
        } catch (IOException | URISyntaxException e) {
            throw new IllegalStateException("Cannot read " + root + " from the class path", e);
        }
    }
}
