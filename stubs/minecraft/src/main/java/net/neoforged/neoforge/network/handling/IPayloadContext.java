// Stand-in for Minecraft 1.21.1 / NeoForge 21.1, not the real class: only what CraftoGram calls.
package net.neoforged.neoforge.network.handling;

import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.world.entity.player.Player;

public interface IPayloadContext {
    PacketFlow flow();

    /** The sender on the server; the local player on the client. */
    Player player();

    /** Runs the task on the receiving side's main thread, at its next tick. */
    void enqueueWork(Runnable task);
}
