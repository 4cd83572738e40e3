// Stand-in for Minecraft 1.21.1 / NeoForge 21.1, not the real class: only what CraftoGram calls.
package net.minecraft.world.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.Level;

public class Entity {
    private final Level level;
    private final Component name;
    /**
     * Set once at construction, so unlike Minecraft's entities this one never moves.
     */
    private final BlockPos position;

    public Entity(Level level, Component name, BlockPos position) {
        this.level = level;
        this.name = name;
        this.position = position;
    }

    public Level level() {
        return level;
    }

    public Component getDisplayName() {
        return name;
    }

    public BlockPos blockPosition() {
        return position;
    }
}
