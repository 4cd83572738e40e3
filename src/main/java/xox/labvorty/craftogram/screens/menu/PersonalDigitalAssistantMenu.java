/*
 * Serves both the client and server copies of the PDA menu. The constructor reads one block
 * position from the extra-data buffer and splits it into x, y and z, next to the opening player
 * and that player's level. Validity always holds and quick-moving always returns an empty stack,
 * so nothing closes or moves through this menu by itself.
 */
package xox.labvorty.craftogram.screens.menu;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

import xox.labvorty.craftogram.init.CraftoGramScreens;

/**
 * The PDA's menu has no slots; it carries the player and the position it was opened at to the
 * screen.
 */
public class PersonalDigitalAssistantMenu extends AbstractContainerMenu {
    public final Level level;
    public final Player player;
    public final int x, y, z;

    public PersonalDigitalAssistantMenu(int id, Inventory inventory, FriendlyByteBuf extraData) {
        super(CraftoGramScreens.PERSONAL_DIGITAL_ASSISTANT_MENU.get(), id);
        this.player = inventory.player;
        this.level = inventory.player.level();
        // The buffer must begin with a block position; this is the only read taken from it.
        BlockPos pos = extraData.readBlockPos();
        this.x = pos.getX();
        this.y = pos.getY();
        this.z = pos.getZ();
    }

    @Override
    public boolean stillValid(Player player) {
        return true;
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        return ItemStack.EMPTY;
    }
}
