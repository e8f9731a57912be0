// Stand-in for net.neoforged.fml.loading.FMLEnvironment (NeoForge FML), not shipped: the side the host runs as (set by the host / StandInLoader).
package net.neoforged.fml.loading;

import net.neoforged.api.distmarker.Dist;

public class FMLEnvironment {
    public static Dist dist = Dist.DEDICATED_SERVER;
}
