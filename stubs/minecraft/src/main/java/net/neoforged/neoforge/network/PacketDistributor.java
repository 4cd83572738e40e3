// Stand-in for Minecraft 1.21.1 / NeoForge 21.1, not the real class: only what CraftoGram calls.
package net.neoforged.neoforge.network;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

import standin.host.Host;

public class PacketDistributor {
    public static void sendToAllPlayers(CustomPacketPayload payload) {
        Host.get().sendToClient(payload);
    }
}
