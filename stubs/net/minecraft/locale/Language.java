// Stand-in for the game host (1.21.1): only what the mod and the example host call.
package net.minecraft.locale;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import com.google.gson.JsonParser;

/** Translations read from each loaded mod's assets/<modid>/lang/en_us.json on the classpath. */
public final class Language {
    private static final Map<String, String> ENTRIES = new HashMap<>();

    private Language() {}

    public static void load(String modId) {
        try (InputStream in = Language.class.getResourceAsStream("/assets/" + modId + "/lang/en_us.json")) {
            if (in == null) return;
            JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject()
                    .entrySet().forEach(e -> ENTRIES.put(e.getKey(), e.getValue().getAsString()));
        } catch (Exception e) {
            throw new IllegalStateException("bad language file of " + modId, e);
        }
    }

    /** A key with no entry comes back as the key itself. */
    public static String getOrDefault(String key) { return ENTRIES.getOrDefault(key, key); }
}
