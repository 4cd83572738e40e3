// Stand-in for Minecraft 1.21.1 / NeoForge 21.1, not the real class: only what CraftoGram calls.
package net.minecraft.server.level;

import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Player;

import standin.host.Host;

public class ServerPlayer extends Player {
    public final MinecraftServer server;

    public ServerPlayer(MinecraftServer server, String name) {
        // Always builds the player in the overworld at block 0, 64, 0, while Minecraft's
        // constructor takes the level and a game profile.
        super(server.getLevel(net.minecraft.world.level.Level.OVERWORLD), Component.literal(name), new BlockPos(0, 64, 0));
        this.server = server;
    }

    /** What the player sees in chat: printed as [NAME] text. */
    public void sendSystemMessage(Component message) {
        System.out.println("[" + getDisplayName().getString() + "] " + message.getString());
    }

    public void openMenu(MenuProvider provider, Consumer<RegistryFriendlyByteBuf> extraData) {
        Host.get().openMenu(this, provider, extraData);
    }

    @Override
    public void closeContainer() {
        Host.get().closeContainer(this);
    }
}
