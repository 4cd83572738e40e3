/*
 * Sets up the mod: its constructor hands the item, creative-tab and menu registers to the mod
 * event bus and subscribes to payload registration. Other code queues network messages through
 * addNetworkMessage into a static map. When the payload registration event fires, each queued type
 * is registered for both directions with its codec and handler. Messages must be queued before
 * that event, because the map is read only once, when the event fires.
 */
package xox.labvorty.craftogram;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadHandler;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import xox.labvorty.craftogram.init.CraftoGramCreativeTabs;
import xox.labvorty.craftogram.init.CraftoGramItems;
import xox.labvorty.craftogram.init.CraftoGramScreens;

@Mod("craftogram")
public class CraftoGram {
    public static final Logger LOGGER = LogManager.getLogger(CraftoGram.class);

    /**
     * Filled at common setup by addNetworkMessage; each entry is registered both ways when
     * RegisterPayloadHandlersEvent comes.
     */
    private static final Map<CustomPacketPayload.Type<?>, NetworkMessage<?>> MESSAGES = new HashMap<>();

    /**
     * Keeps one payload's codec and handler together under the same type parameter until
     * registration.
     */
    private record NetworkMessage<T extends CustomPacketPayload>(StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler) {
    }

    /**
     * The registers are attached here, at construction, so their entries exist before the registry
     * events on this bus fire.
     */
    public CraftoGram(IEventBus modEventBus, ModContainer modContainer) {
        CraftoGramItems.ITEMS.register(modEventBus);
        CraftoGramCreativeTabs.CREATIVE_MODE_TABS.register(modEventBus);
        CraftoGramScreens.MENUS.register(modEventBus);
        modEventBus.addListener(RegisterPayloadHandlersEvent.class, CraftoGram::registerNetworking);
    }

    /**
     * The map is keyed by type, so a second call with the same type replaces the earlier codec and
     * handler.
     */
    public static <T extends CustomPacketPayload> void addNetworkMessage(CustomPacketPayload.Type<T> type, StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler) {
        MESSAGES.put(type, new NetworkMessage<>(codec, handler));
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static void registerNetworking(RegisterPayloadHandlersEvent event) {
        PayloadRegistrar registrar = event.registrar("1");
        // The raw casts are needed because the map's wildcard entries cannot be matched back to a
        // single T per entry.
        MESSAGES.forEach((type, message) -> registrar.playBidirectional((CustomPacketPayload.Type) type, (StreamCodec) message.codec(), (IPayloadHandler) message.handler()));
    }
}
