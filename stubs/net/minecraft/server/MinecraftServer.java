// Stand-in for net.minecraft.server.MinecraftServer (Minecraft), not shipped: one flat overworld, its players and the registries loaded from the data on the class path; the host ticks it.
package net.minecraft.server;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.IOException;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

public class MinecraftServer {
    private final RegistryAccess registryAccess = new RegistryAccess();
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final PlayerList playerList = new PlayerList();

    public MinecraftServer() {
        Registry<DamageType> damageTypes = new Registry<>(Registries.DAMAGE_TYPE);
        loadDamageTypes(damageTypes);
        registryAccess.addStandIn(damageTypes);
        // Only the overworld exists here, so getLevel gives null for the nether or the end, both
        // of which a real server also creates.
        levels.put(Level.OVERWORLD, new ServerLevel(this, Level.OVERWORLD));
    }

    /** Reads data/<namespace>/damage_type/<name>.json from every class path root, as a data pack load would. */
    private static void loadDamageTypes(Registry<DamageType> registry) {
        ResourceManager.eachFileStandIn("data", (rel, file) -> {
            if (rel.getNameCount() != 3 || !rel.getName(1).toString().equals("damage_type") || !file.toString().endsWith(".json")) return;
            String name = rel.getName(2).toString().replace(".json", "");
            try {
                JsonObject json = JsonParser.parseString(Files.readString(file)).getAsJsonObject();
                // Reads only message_id and exhaustion, while a real damage type also carries
                // scaling, effects and a death message type.
                Registry.register(registry, ResourceLocation.fromNamespaceAndPath(rel.getName(0).toString(), name),
                        new DamageType(json.get("message_id").getAsString(), json.get("exhaustion").getAsFloat()));
            } catch (IOException e) {
                throw new IllegalStateException("Could not load the damage type " + rel, e);
            }
        });
    }

    public RegistryAccess registryAccess() { return registryAccess; }
    public PlayerList getPlayerList() { return playerList; }
    public Iterable<ServerLevel> getAllLevels() { return levels.values(); }
    public ServerLevel getLevel(ResourceKey<Level> dimension) { return levels.get(dimension); }
    public ServerLevel overworld() { return levels.get(Level.OVERWORLD); }

    /** One server tick: Pre event, every level, Post event. */
    public void tickStandIn() {
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Pre(this));
        for (ServerLevel level : levels.values()) level.tickStandIn();
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Post(this));
    }
}
