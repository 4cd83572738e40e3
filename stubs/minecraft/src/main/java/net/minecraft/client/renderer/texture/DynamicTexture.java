// Stand-in for Minecraft 1.21.1 / NeoForge 21.1, not the real class: only what CraftoGram calls.
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.platform.NativeImage;

import java.util.Objects;

public class DynamicTexture {
    private final NativeImage pixels;

    /** Like the game's, which uploads the pixels at once, it fails on null. */
    public DynamicTexture(NativeImage pixels) {
        this.pixels = Objects.requireNonNull(pixels);
    }

    public NativeImage getPixels() {
        return pixels;
    }
}
