/*
 * Declares the menu type used by the personal digital assistant and, on the client, links that
 * menu type to its screen class. The menu type is created through a deferred register. The link is
 * made when RegisterMenuScreensEvent fires.
 */
package xox.labvorty.craftogram.init;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.inventory.MenuType;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;
import net.neoforged.neoforge.common.extensions.IMenuTypeExtension;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

import xox.labvorty.craftogram.screens.menu.PersonalDigitalAssistantMenu;
import xox.labvorty.craftogram.screens.screen.PersonalDigitalAssistantScreen;

@EventBusSubscriber
public class CraftoGramScreens {
    public static final DeferredRegister<MenuType<?>> MENUS =
            DeferredRegister.create(Registries.MENU, "craftogram");

    public static final DeferredHolder<MenuType<?>, MenuType<PersonalDigitalAssistantMenu>> PERSONAL_DIGITAL_ASSISTANT_MENU =
            MENUS.register("personal_digital_assistant_menu",
                    () -> IMenuTypeExtension.create(PersonalDigitalAssistantMenu::new));

    @SubscribeEvent
    public static void registerScreens(RegisterMenuScreensEvent event) {
        // Without this pairing, the client has no screen to show when the server opens this menu
        // type.
        event.register(PERSONAL_DIGITAL_ASSISTANT_MENU.get(), PersonalDigitalAssistantScreen::new);
    }
}
