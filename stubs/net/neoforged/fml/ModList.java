// Stand-in for net.neoforged.fml.ModList (NeoForge FML), not shipped: which mod ids are present; the host and StandInLoader add them.
package net.neoforged.fml;

import java.util.HashSet;
import java.util.Set;

public class ModList {
    private static final ModList INSTANCE = new ModList();
    private final Set<String> loaded = new HashSet<>();

    public static ModList get() { return INSTANCE; }

    public boolean isLoaded(String modId) { return loaded.contains(modId); }

    public void setLoaded(String modId, boolean present) {
        if (present) loaded.add(modId);
        else loaded.remove(modId);
    }
}
