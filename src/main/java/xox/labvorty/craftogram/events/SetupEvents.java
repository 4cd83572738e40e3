/*
 * Loads the mod's configuration during common setup, which runs before the server lifecycle
 * handlers that read bot and chat settings.
 */
package xox.labvorty.craftogram.events;

import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;

import xox.labvorty.craftogram.handlers.ConfigsHandler;

@EventBusSubscriber
public class SetupEvents {
    @SubscribeEvent
    public static void onCommonSetup(FMLCommonSetupEvent event) {
        ConfigsHandler.initConfigs();
    }
}
