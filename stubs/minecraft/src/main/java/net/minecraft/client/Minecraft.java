// Stand-in for Minecraft 1.21.1 / NeoForge 21.1, not the real class: only what CraftoGram calls.
package net.minecraft.client;

import java.io.File;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.world.entity.player.Player;

/** The integrated client; its game directory is the working directory. */
public class Minecraft {
    private static final Minecraft INSTANCE = new Minecraft();
    public final File gameDirectory = new File(".");
    public final Font font = new Font();
    private final TextureManager textureManager = new TextureManager();
    public Player player;
    public Screen screen;

    public static Minecraft getInstance() {
        return INSTANCE;
    }

    public TextureManager getTextureManager() {
        return textureManager;
    }
}
