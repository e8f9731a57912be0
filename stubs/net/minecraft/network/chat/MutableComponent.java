// Stand-in for net.minecraft.network.chat.MutableComponent (Minecraft), not shipped: a text (literal or lang key + args) rendered with %s / %1$s.
package net.minecraft.network.chat;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import net.minecraft.server.packs.resources.ResourceManager;

public class MutableComponent implements Component {
    private static final Pattern FORMAT = Pattern.compile("%(?:(\\d+)\\$)?([s%])");
    private static final Pattern LANG_FILE = Pattern.compile("[^/]+/lang/en_us\\.json");
    private static Map<String, String> language;

    private final String text;
    private final String key;
    private final Object[] args;

    MutableComponent(String text, String key, Object[] args) {
        this.text = text;
        this.key = key;
        this.args = args;
    }

    public String getKey() { return key; }
    public Object[] getArgs() { return args; }
    public String getText() { return text; }

    @Override
    public String getString() {
        if (key == null) return text;
        String pattern = language().getOrDefault(key, key);
        Matcher m = FORMAT.matcher(pattern);
        StringBuilder out = new StringBuilder();
        int next = 0;
        while (m.find()) {
            String replacement;
            if (m.group(2).equals("%")) replacement = "%";
            else {
                int index = m.group(1) != null ? Integer.parseInt(m.group(1)) - 1 : next++;
                // A missing argument renders as "null" here, whereas Minecraft shows the
                // untranslated pattern when an index is out of range.
                Object arg = index < args.length ? args[index] : null;
                replacement = arg instanceof Component c ? c.getString() : String.valueOf(arg);
            }
            m.appendReplacement(out, Matcher.quoteReplacement(replacement));
        }
        m.appendTail(out);
        return out.toString();
    }

    @Override
    public String toString() { return getString(); }

    @Override
    public boolean equals(Object o) {
        return o instanceof MutableComponent c && java.util.Objects.equals(text, c.text) && java.util.Objects.equals(key, c.key)
            && Arrays.equals(args, c.args);
    }

    @Override
    public int hashCode() { return java.util.Objects.hash(text, key, Arrays.hashCode(args)); }

    // Minecraft's own keys the mod shows, then every assets/<ns>/lang/en_us.json found on the class path.
    private static synchronized Map<String, String> language() {
        // Only en_us is ever used, and it is loaded once and never reloaded, whereas Minecraft's
        // client follows the chosen locale and reloads on resource reload.
        if (language != null) return language;
        Map<String, String> map = new HashMap<>();
        map.put("options.on", "ON");
        map.put("options.off", "OFF");
        map.put("permissions.requires.player", "A player is required to run this command here");
        map.put("argument.entity.notfound.player", "No player was found");
        map.put("argument.player.entities", "Only players may be affected by this command, but the provided selector includes entities");
        map.put("argument.entity.invalid", "Invalid name or UUID");
        map.put("argument.pos3d.incomplete", "Incomplete (expected 3 coordinates)");
        map.put("argument.pos.mixed", "Cannot mix world & local coordinates (everything must either use ^ or not)");
        map.put("commands.help.failed", "Unknown command or insufficient permissions");
        ResourceManager.eachFileStandIn("assets", (rel, file) -> {
            if (!LANG_FILE.matcher(rel.toString().replace('\\', '/')).matches()) return;
            try (InputStream in = Files.newInputStream(file)) { read(in, map); }
            catch (java.io.IOException e) { throw new IllegalStateException("Cannot read " + rel, e); }
        });
        language = map;
        return map;
    }

    private static void read(InputStream in, Map<String, String> map) {
        JsonObject json = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        json.entrySet().forEach(e -> map.put(e.getKey(), e.getValue().getAsString()));
    }
}
