// Stand-in for thedarkcolour.kotlinforforge.neoforge.KotlinModLoadingContext (Kotlin for Forge), not shipped: gives the mod being constructed its mod event bus.
package thedarkcolour.kotlinforforge.neoforge;

import net.neoforged.bus.api.IEventBus;

public class KotlinModLoadingContext {
    private static KotlinModLoadingContext current;
    private final IEventBus kEventBus;

    public KotlinModLoadingContext(IEventBus kEventBus) { this.kEventBus = kEventBus; }

    public static KotlinModLoadingContext get() {
        if (current == null) throw new IllegalStateException("No mod is being loaded");
        return current;
    }

    /** Loader side: the context handed out by get() while a mod is constructed. */
    public static void setCurrent(KotlinModLoadingContext context) { current = context; }

    public IEventBus getKEventBus() { return kEventBus; }
}
