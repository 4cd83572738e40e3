// Stand-in for Minecraft 1.21.1 / NeoForge 21.1, not the real class: only what CraftoGram calls.
package net.minecraft.advancements;

import net.minecraft.network.chat.Component;

public record DisplayInfo(Component getTitle, Component getDescription, boolean shouldShowToast) {
}
