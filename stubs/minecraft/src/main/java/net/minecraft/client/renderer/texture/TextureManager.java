// Stand-in for Minecraft 1.21.1 / NeoForge 21.1, not the real class: only what CraftoGram calls.
package net.minecraft.client.renderer.texture;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;

public class TextureManager {
    private final Map<ResourceLocation, DynamicTexture> textures = new HashMap<>();
    private final Map<String, Integer> prefixes = new HashMap<>();

    public ResourceLocation register(String name, DynamicTexture texture) {
        int count = prefixes.merge(name, 1, Integer::sum);
        ResourceLocation location = ResourceLocation.withDefaultNamespace("dynamic/" + name + "_" + count);
        textures.put(location, texture);
        return location;
    }

    /**
     * An unknown location gives null here; the game's manager loads a texture for it.
     */
    public DynamicTexture getTexture(ResourceLocation location) {
        return textures.get(location);
    }
}
