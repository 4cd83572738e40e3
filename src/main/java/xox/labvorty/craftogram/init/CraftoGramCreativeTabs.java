/*
 * Registers the mod's creative inventory tab under the craftogram namespace. The tab's icon and
 * its only listed item are both the personal digital assistant item. The tab is created lazily by
 * the deferred register, so it exists only once that register has been attached to the mod event
 * bus.
 */
package xox.labvorty.craftogram.init;

import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public class CraftoGramCreativeTabs {
    public static final DeferredRegister<CreativeModeTab> CREATIVE_MODE_TABS =
            DeferredRegister.create(Registries.CREATIVE_MODE_TAB, "craftogram");

    public static final DeferredHolder<CreativeModeTab, CreativeModeTab> CRAFTOGRAM_TAB = CREATIVE_MODE_TABS.register(
            "craftogram_tab",
            () -> CreativeModeTab.builder()
                    .title(Component.translatable("itemGroup.craftogram.craftogram"))
                    .icon(() -> CraftoGramItems.PERSONAL_DIGITAL_ASSISTANT.get().getDefaultInstance())
                    .displayItems((parameters, output) -> {
                        // A new stack is built each time the tab contents are filled in, so no
                        // stack instance is shared between rebuilds.
                        ItemStack pda = new ItemStack(CraftoGramItems.PERSONAL_DIGITAL_ASSISTANT.get());
                        output.accept(pda);
                    })
                    .build()
    );
}
