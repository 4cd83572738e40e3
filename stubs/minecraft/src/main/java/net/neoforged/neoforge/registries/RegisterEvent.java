// Stand-in for Minecraft 1.21.1 / NeoForge 21.1, not the real class: only what CraftoGram calls.
package net.neoforged.neoforge.registries;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.bus.api.Event;

/** Fired by the host once; each registered DeferredRegister puts its entries into the host's registries. */
public class RegisterEvent extends Event {
    private final Map<ResourceKey<?>, Map<ResourceLocation, Object>> registries;

    public RegisterEvent(Map<ResourceKey<?>, Map<ResourceLocation, Object>> registries) {
        this.registries = registries;
    }

    public void register(ResourceKey<?> registry, ResourceLocation id, Object value) {
        if (registries.computeIfAbsent(registry, key -> new HashMap<>()).putIfAbsent(id, value) != null) {
            throw new IllegalStateException("Duplicate registration " + id);
        }
    }
}
