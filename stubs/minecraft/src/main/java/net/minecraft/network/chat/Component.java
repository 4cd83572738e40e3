// Stand-in for Minecraft 1.21.1 / NeoForge 21.1, not the real class: only what CraftoGram calls.
package net.minecraft.network.chat;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

public interface Component {
    String getString();

    static Component literal(String text) {
        return () -> text;
    }

    static Component empty() {
        return literal("");
    }

    /** Resolved from assets/NAMESPACE/lang/en_us.json on the classpath, NAMESPACE being any part of the key; else the key. */
    static Component translatable(String key) {
        for (String namespace : key.split("\\.")) {
            try (InputStream in = Thread.currentThread().getContextClassLoader().getResourceAsStream("assets/" + namespace + "/lang/en_us.json")) {
                if (in == null) continue;
                JsonObject lang = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
                if (lang.has(key)) return literal(lang.get(key).getAsString());
            } catch (Exception e) {
                throw new IllegalStateException("Unreadable language file for " + namespace, e);
            }
        }
        return literal(key);
    }
}
