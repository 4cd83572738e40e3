/*
 * Defines a single-stack item that opens a slotless menu for the player who uses it, on the server
 * side only. The player's block position is captured once. It is written into the extra-data
 * buffer sent to the client. The server builds its own menu from a fresh buffer holding the same
 * position, so both sides decode identical coordinates.
 */
package xox.labvorty.craftogram.items;

import io.netty.buffer.Unpooled;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

import xox.labvorty.craftogram.screens.menu.PersonalDigitalAssistantMenu;

public class PersonalDigitalAssistant extends Item {
    public PersonalDigitalAssistant() {
        super(new Item.Properties().stacksTo(1));
    }

    /**
     * On the server, opens the PDA menu; the player's position goes to the client as the menu's
     * extra data.
     */
    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        // The client skips this block and falls through to the result below; the menu reaches it
        // from the server.
        if (player instanceof ServerPlayer serverPlayer) {
            BlockPos pos = player.blockPosition();
            serverPlayer.openMenu(new MenuProvider() {
                @Override
                public Component getDisplayName() {
                    return Component.translatable("item.craftogram.personal_digital_assistant");
                }

                @Override
                public AbstractContainerMenu createMenu(int id, Inventory inventory, Player menuPlayer) {
                    // The menu constructor only reads from a buffer, so the server side fills a
                    // local buffer with the same position to build its copy.
                    FriendlyByteBuf extraData = new FriendlyByteBuf(Unpooled.buffer());
                    extraData.writeBlockPos(pos);
                    return new PersonalDigitalAssistantMenu(id, inventory, extraData);
                }
            }, extraData -> extraData.writeBlockPos(pos));
        }
        // sidedSuccess reports success on the client and consume on the server; the held stack is
        // returned unchanged.
        return InteractionResultHolder.sidedSuccess(player.getItemInHand(hand), level.isClientSide());
    }
}
