/*
 * Registers the personal digital assistant item in the craftogram namespace through a deferred
 * item register, using the PersonalDigitalAssistant constructor as its factory.
 */
package xox.labvorty.craftogram.init;

import net.minecraft.world.item.Item;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

import xox.labvorty.craftogram.items.PersonalDigitalAssistant;

public class CraftoGramItems {
    public static final DeferredRegister.Items ITEMS =
            DeferredRegister.createItems("craftogram");

    public static final DeferredItem<Item> PERSONAL_DIGITAL_ASSISTANT = ITEMS.register(
            "personal_digital_assistant",
            PersonalDigitalAssistant::new
    );
}
