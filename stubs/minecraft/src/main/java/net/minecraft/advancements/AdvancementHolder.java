// Stand-in for Minecraft 1.21.1 / NeoForge 21.1, not the real class: only what CraftoGram calls.
package net.minecraft.advancements;

import net.minecraft.resources.ResourceLocation;

public record AdvancementHolder(ResourceLocation id, Advancement value) {
}
