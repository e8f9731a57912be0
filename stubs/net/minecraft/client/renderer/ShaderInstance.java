// Stand-in for net.minecraft.client.renderer.ShaderInstance (Minecraft), not shipped: reads a core shader's JSON and keeps its uniforms' values.
package net.minecraft.client.renderer;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.shaders.Uniform;
import com.mojang.blaze3d.vertex.VertexFormat;
import java.io.IOException;
import java.io.Reader;
import java.util.HashMap;
import java.util.Map;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceProvider;

public class ShaderInstance {
    private final String name;
    private final VertexFormat format;
    private final Map<String, Uniform> uniforms = new HashMap<>();

    /**
     * Only the uniforms list of the JSON is read in this stub, and no shader program is compiled,
     * whereas Minecraft's constructor also loads and links the shaders.
     */
    public ShaderInstance(ResourceProvider provider, ResourceLocation location, VertexFormat format) throws IOException {
        this.name = location.toString();
        this.format = format;
        ResourceLocation json = ResourceLocation.fromNamespaceAndPath(location.getNamespace(), "shaders/core/" + location.getPath() + ".json");
        try (Reader reader = provider.openAsReader(json)) {
            JsonObject root = JsonParser.parseReader(reader).getAsJsonObject();
            if (root.has("uniforms")) for (JsonElement element : root.getAsJsonArray("uniforms")) {
                JsonObject u = element.getAsJsonObject();
                Uniform uniform = new Uniform(u.get("name").getAsString(), u.get("count").getAsInt());
                if (u.has("values")) {
                    int i = 0;
                    for (JsonElement v : u.getAsJsonArray("values")) uniform.getFloatBuffer().put(i++, v.getAsFloat());
                }
                uniforms.put(uniform.getName(), uniform);
            }
        }
    }

    public String getName() { return name; }
    public VertexFormat getVertexFormat() { return format; }
    public Uniform getUniform(String name) { return uniforms.get(name); }
}
