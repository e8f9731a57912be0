// Stand-in for the NeoForge/FML mod loader, not shipped: constructs a @Mod class, registers its @EventBusSubscriber classes and fires the mod-bus setup events.
package net.neoforged.fml.loading;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Modifier;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.jar.JarFile;
import java.util.stream.Stream;
import net.minecraft.client.Minecraft;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.packs.resources.ResourceManager;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.event.IModBusEvent;
import net.neoforged.fml.event.config.ModConfigEvent;
import net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.event.RegisterParticleProvidersEvent;
import net.neoforged.neoforge.client.event.RegisterShadersEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.neoforged.neoforge.registries.RegisterEvent;
import thedarkcolour.kotlinforforge.neoforge.KotlinModLoadingContext;

public final class StandInLoader {
    private StandInLoader() {}

    public static ModContainer load(Class<?> modClass, Dist dist) {
        FMLEnvironment.dist = dist;
        return load(modClass);
    }

    /**
     * Loads one mod on the side in FMLEnvironment.dist: constructs it, registers its subscribers, posts RegisterEvent
     * (one per DeferredRegister registry), RegisterCapabilitiesEvent and RegisterPayloadHandlersEvent on its bus (on the client
     * also RegisterKeyMappingsEvent, RegisterParticleProvidersEvent and, once the client reads its assets, RegisterShadersEvent), and
     * loads its STARTUP/COMMON (and on the client CLIENT) configs with default values. SERVER configs: loadConfig().
     */
    public static ModContainer load(Class<?> modClass) {
        String modId = modClass.getAnnotation(Mod.class).value();
        IEventBus modBus = BusBuilder.builder().markerType(IModBusEvent.class).build();
        ModContainer container = new ModContainer(modId, modBus);
        ModList.get().setLoaded(modId, true);
        KotlinModLoadingContext.setCurrent(new KotlinModLoadingContext(modBus));
        try {
            construct(modClass, container);
        } finally {
            KotlinModLoadingContext.setCurrent(null);
        }
        // Only classes in the mod class's package or below, from the same class-path entry, are
        // scanned, so a subscriber in another package of the mod is never registered; FML's scan
        // covers the whole mod file.
        for (Class<?> c : classesOf(modClass)) subscribe(c, modId, modBus);
        // RegisterEvent goes out only for registries that some DeferredRegister has claimed, and
        // registryFor may hand it null; NeoForge posts one RegisterEvent for every registry.
        for (ResourceKey<? extends Registry<?>> key : DeferredRegister.registryKeys()) modBus.post(new RegisterEvent(key, registryFor(key)));
        modBus.post(new RegisterCapabilitiesEvent());
        modBus.post(new RegisterPayloadHandlersEvent());
        if (FMLEnvironment.dist.isClient()) {
            Minecraft client = Minecraft.getInstance();
            modBus.post(new RegisterKeyMappingsEvent(client.options));
            modBus.post(new RegisterParticleProvidersEvent(client.particleEngine));
            client.setResourceManagerStandIn(ResourceManager.classPathStandIn("assets"));
            modBus.post(new RegisterShadersEvent(client.getResourceManager()));
        }
        // These configs get only their spec defaults, or later the values passed to loadConfig,
        // and never file contents; FML reads each config from its TOML file in the config folder.
        loadConfig(container, ModConfig.Type.STARTUP, Map.of());
        loadConfig(container, ModConfig.Type.COMMON, Map.of());
        if (FMLEnvironment.dist.isClient()) loadConfig(container, ModConfig.Type.CLIENT, Map.of());
        return container;
    }

    /** Loads (or, when already loaded, reloads) the container's configs of one type from dotted path -> value, posting ModConfigEvent. */
    public static void loadConfig(ModContainer container, ModConfig.Type type, Map<String, Object> values) {
        for (ModConfig config : container.getConfigs()) {
            if (config.getType() != type) continue;
            boolean reload = config.getSpec().isLoaded();
            config.getSpec().loadStandIn(values);
            container.getEventBus().post(reload ? new ModConfigEvent.Reloading(config) : new ModConfigEvent.Loading(config));
        }
    }

    private static void construct(Class<?> modClass, ModContainer container) {
        Constructor<?> ctor = modClass.getConstructors()[0];
        Object[] args = Arrays.stream(ctor.getParameterTypes()).map(t -> {
            if (t == ModContainer.class) return container;
            if (t == IEventBus.class) return container.getEventBus();
            if (t == Dist.class) return FMLEnvironment.dist;
            throw new IllegalStateException("Mod constructor parameter " + t + " is not supported");
        }).toArray();
        try {
            ctor.newInstance(args);
        } catch (InvocationTargetException e) {
            throw new IllegalStateException("Mod " + container.getModId() + " failed to construct", e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void subscribe(Class<?> c, String modId, IEventBus modBus) {
        EventBusSubscriber sub = c.getAnnotation(EventBusSubscriber.class);
        if (sub == null || !sub.modid().isEmpty() && !sub.modid().equals(modId)) return;
        if (!Arrays.asList(sub.value()).contains(FMLEnvironment.dist)) return;
        IEventBus bus = sub.bus() == EventBusSubscriber.Bus.MOD ? modBus : NeoForge.EVENT_BUS;
        try {
            // A Kotlin object has instance handler methods, so its INSTANCE is registered instead of the class.
            Field instance = c.getDeclaredField("INSTANCE");
            if (Modifier.isStatic(instance.getModifiers()) && instance.getType() == c) {
                bus.register(instance.get(null));
                return;
            }
        } catch (NoSuchFieldException ignored) {
            // a Java class with static handlers
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        bus.register(c);
    }

    private static final String SUBSCRIBER = "L" + EventBusSubscriber.class.getName().replace('.', '/') + ";";

    // Every class in the mod class's package (and below) from the same class-path entry, directory or jar, that names EventBusSubscriber.
    private static List<Class<?>> classesOf(Class<?> modClass) {
        String prefix = modClass.getPackageName().replace('.', '/') + "/";
        List<String> names = new ArrayList<>();
        try {
            Path root = Path.of(modClass.getProtectionDomain().getCodeSource().getLocation().toURI());
            if (Files.isDirectory(root)) {
                try (Stream<Path> files = Files.walk(root.resolve(prefix))) {
                    files.map(p -> root.relativize(p).toString().replace('\\', '/')).forEach(names::add);
                }
            } else {
                try (JarFile jar = new JarFile(root.toFile())) {
                    for (Enumeration<? extends java.util.zip.ZipEntry> e = jar.entries(); e.hasMoreElements(); ) names.add(e.nextElement().getName());
                }
            }
        } catch (IOException | URISyntaxException e) {
            throw new IllegalStateException("Cannot scan classes of " + modClass, e);
        }
        List<Class<?>> classes = new ArrayList<>();
        for (String name : names) {
            if (!name.startsWith(prefix) || !name.endsWith(".class") || name.endsWith("module-info.class")) continue;
            try (InputStream in = modClass.getClassLoader().getResourceAsStream(name)) {
                // Like the loader's scan, the class file is read first: only classes that name the subscriber annotation are loaded.
                if (!new String(in.readAllBytes(), StandardCharsets.ISO_8859_1).contains(SUBSCRIBER)) continue;
                classes.add(Class.forName(name.substring(0, name.length() - 6).replace('/', '.'), false, modClass.getClassLoader()));
            } catch (IOException | ClassNotFoundException | LinkageError e) {
                throw new IllegalStateException("Cannot load " + name, e);
            }
        }
        return classes;
    }

    // The host registry (a static field of BuiltInRegistries) for the key, or null.
    private static Registry<?> registryFor(ResourceKey<? extends Registry<?>> key) {
        for (Field f : BuiltInRegistries.class.getFields()) {
            try {
                if (Modifier.isStatic(f.getModifiers()) && f.get(null) instanceof Registry<?> r && r.key().equals(key)) return r;
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
        return null;
    }
}
