// Stand-in for Minecraft 1.21.1 / NeoForge 21.1, not the real class: only what CraftoGram calls.
package net.minecraft.client.gui;

import com.mojang.blaze3d.vertex.PoseStack;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.resources.ResourceLocation;

import standin.host.Host;

/** Paints into a BufferedImage, and lists what was drawn where it can be seen. */
public class GuiGraphics {
    private final BufferedImage target;
    private final Graphics2D graphics;
    private final PoseStack pose = new PoseStack();
    private Rectangle scissor;
    public final List<String> visible = new ArrayList<>();

    public GuiGraphics(BufferedImage target) {
        this.target = target;
        this.graphics = target.createGraphics();
        this.graphics.setFont(new java.awt.Font(java.awt.Font.MONOSPACED, java.awt.Font.PLAIN, 10));
    }

    public PoseStack pose() {
        return pose;
    }

    public void blit(ResourceLocation texture, int x, int y, float u, float v, int width, int height, int textureWidth, int textureHeight) {
        BufferedImage image = Host.get().texture(texture);
        int left = x + pose.x(), top = y + pose.y();
        double scaleX = (double) image.getWidth() / textureWidth, scaleY = (double) image.getHeight() / textureHeight;
        graphics.drawImage(image, left, top, left + width, top + height, (int) (u * scaleX), (int) (v * scaleY),
                (int) ((u + width) * scaleX), (int) ((v + height) * scaleY), null);
        seen(new Rectangle(left, top, width, height), "image " + texture + " " + width + "x" + height);
    }

    public int drawString(Font font, String text, int x, int y, int color) {
        int left = x + pose.x(), top = y + pose.y();
        graphics.setColor(new Color(color & 0xFFFFFF));
        graphics.drawString(text, left, top + 8);
        seen(new Rectangle(left, top, font.width(text), font.lineHeight), "text " + text);
        return left + font.width(text);
    }

    /**
     * Each call replaces the clip and disableScissor clears it; the game's GuiGraphics keeps a
     * stack, intersecting each new area with the last and popping one on disable.
     */
    public void enableScissor(int minX, int minY, int maxX, int maxY) {
        scissor = new Rectangle(minX, minY, maxX - minX, maxY - minY);
        graphics.setClip(scissor);
    }

    public void disableScissor() {
        scissor = null;
        graphics.setClip(null);
    }

    private void seen(Rectangle area, String what) {
        Rectangle view = new Rectangle(0, 0, target.getWidth(), target.getHeight());
        if (area.intersects(scissor == null ? view : scissor.intersection(view))) {
            visible.add(what + " at " + area.x + "," + area.y);
        }
    }
}
