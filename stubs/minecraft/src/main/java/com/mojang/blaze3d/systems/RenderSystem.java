// Stand-in for Minecraft 1.21.1 / NeoForge 21.1, not the real class: only what CraftoGram calls.
package com.mojang.blaze3d.systems;

/** Does nothing here: GuiGraphics paints straight into an image. */
public class RenderSystem {
    public static void setShaderColor(float red, float green, float blue, float alpha) {
    }

    public static void enableBlend() {
    }

    public static void defaultBlendFunc() {
    }

    public static void disableBlend() {
    }
}
