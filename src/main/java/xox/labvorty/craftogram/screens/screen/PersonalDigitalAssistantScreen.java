/*
 * Client-only container screen that draws the synced message log as a scrolling column inside a
 * 300x200 panel centred on the window. Data reaches it only through the static syncData method,
 * which replaces a snapshot shared by every instance. Each renderBg call lays the entries out from
 * top to bottom. An image entry is resolved against ClientEvents.registeredData and sized from the
 * width and height lists, while a text entry wraps at 280 pixels. The measured entry heights feed
 * getMaxScroll, which mouseScrolled uses to clamp scrolling. On the first render, scrolling jumps
 * toward the latest entry.
 */
package xox.labvorty.craftogram.screens.screen;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.MultiLineLabel;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

import oshi.util.tuples.Pair;

import xox.labvorty.craftogram.events.ClientEvents;
import xox.labvorty.craftogram.screens.menu.PersonalDigitalAssistantMenu;

@OnlyIn(Dist.CLIENT)
public class PersonalDigitalAssistantScreen extends AbstractContainerScreen<PersonalDigitalAssistantMenu> {
    private final Level level;
    private final int x, y, z;
    private final Player player;
    /**
     * Vertical pixel offset added to every entry. Negative values move the content up. After any
     * wheel event it lies between getMaxScroll() and 10.
     */
    private double scrollY;
    /**
     * Static so that data synced before a screen opens survives until one does. The lists are kept
     * as passed in and are not copied. Before any sync the lists are empty, so nothing is drawn.
     */
    private static PersonalDigitalAssistantData data = new PersonalDigitalAssistantData(
            new ArrayList<>(), new ArrayList<>(), new ArrayList<>(), new ArrayList<>(),
            new ArrayList<>(), new ArrayList<>(), new ArrayList<>(), new ArrayList<>()
    );
    /**
     * Height of each entry as measured by the last render. getMaxScroll reads it, and it is empty
     * before the first frame.
     */
    private List<Integer> displacements = new ArrayList<>();
    private boolean isInit = false;
    private static final ResourceLocation TEXTURE = ResourceLocation.fromNamespaceAndPath("craftogram", "textures/screen/background.png");
    private static final ResourceLocation TEXTURE_OVER = ResourceLocation.fromNamespaceAndPath("craftogram", "textures/screen/overlay.png");

    public PersonalDigitalAssistantScreen(PersonalDigitalAssistantMenu menu, Inventory inventory, Component component) {
        super(menu, inventory, component);
        this.level = menu.level;
        this.x = menu.x;
        this.y = menu.y;
        this.z = menu.z;
        this.player = menu.player;
    }

    public static void syncData(List<Integer> timeStamps, List<String> messages, List<Boolean> is_image, List<String> image_id, List<String> image_id_data, List<Integer> width, List<Integer> height, List<String> senders) {
        data = new PersonalDigitalAssistantData(timeStamps, messages, is_image, image_id, image_id_data, width, height, senders);
    }

    @Override
    protected void renderBg(GuiGraphics guiGraphics, float partialTicks, int mouseX, int mouseY) {
        RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, 1.0F);
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();

        // Centres the 300x200 panel. For example, a 480-wide window gives left = 90.
        int left = this.width / 2 - 150;
        int top = this.height / 2 - 100;

        PoseStack poseStack = guiGraphics.pose();
        guiGraphics.blit(TEXTURE, left, top, 0, 0, 300, 200, 300, 200);

        // The scissor clips entries to the inner area, so scrolled content cannot spill over the
        // frame.
        guiGraphics.enableScissor(left + 7, top + 9, left + 300 - 7, top + 200 - 16);
        int yDisp = 10;
        List<Integer> entryHeights = new ArrayList<>();
        for (int i = 0; i < data.getTotalMessages(); i++) {
            poseStack.pushPose();
            // The running yDisp starts 10 pixels below the panel top, and scrollY shifts the whole
            // column.
            poseStack.translate(left + 15, top + scrollY + yDisp, 1);
            if (data.is_image.get(i)) {
                String imageId = data.image_id.get(i);
                ResourceLocation image = null;

                // Matching is by substring, and the first registered key that contains the id
                // wins.
                for (Pair<String, ResourceLocation> pair : ClientEvents.registeredData) {
                    if (pair.getA().contains(imageId)) {
                        image = pair.getB();
                        break;
                    }
                }
                if (image != null) {
                    int width = 100;
                    int height = 100;
                    // This loop does not break, so the last matching size entry wins. If nothing
                    // matches, the size stays at 100x100.
                    for (int j = 0; j < data.image_id_data.size(); j++) {
                        if (data.image_id_data.get(j).contains(imageId)) {
                            width = data.width.get(j);
                            height = data.height.get(j);
                        }
                    }

                    // Scales the longer side to 100 and keeps the aspect ratio. For a 200x100
                    // image, widthScale is clamp(2.0) = 1 and heightScale is 0.5, which gives
                    // 100x50.
                    double widthScale = Mth.clamp((double) width / height, 0, 1);
                    double heightScale = Mth.clamp((double) height / width, 0, 1);

                    int rWidth = (int) (100 * widthScale);
                    int rHeight = (int) (100 * heightScale);

                    guiGraphics.blit(image, 0, 0, 0, 0, rWidth, rHeight, rWidth, rHeight);
                    yDisp += rHeight + 5;
                    entryHeights.add(rHeight + 5);
                } else {
                    // With no matching texture, a 100x100 placeholder is drawn and still takes up
                    // 105 pixels.
                    guiGraphics.blit(ResourceLocation.fromNamespaceAndPath("craftogram", "textures/screen/missing_texture.png"), 0, 0, 0, 0, 100, 100, 100, 100);
                    yDisp += 105;
                    entryHeights.add(105);
                }
            } else {
                // Text wraps at 280 pixels on a 12-pixel line height, so a three-line message
                // takes 36 pixels.
                MultiLineLabel label = MultiLineLabel.create(this.font, Component.literal(data.messages.get(i)), 280);
                label.renderLeftAligned(guiGraphics, 0, 0, 12, 0xFFFFFF);
                yDisp += label.getLineCount() * 12;
                entryHeights.add(label.getLineCount() * 12);
            }
            poseStack.popPose();
        }
        // The heights are saved for getMaxScroll, which mouseScrolled then uses.
        displacements = entryHeights;
        guiGraphics.disableScissor();

        poseStack.pushPose();
        // z = 1000 and drawing after the scissor is disabled keep the overlay above every entry
        // across the full panel.
        poseStack.translate(left, top, 1000);
        guiGraphics.blit(TEXTURE_OVER, 0, 0, 0, 0, 300, 200, 300, 200);
        poseStack.popPose();

        if (!isInit) {
            if (entryHeights.size() >= 1) {
                // This aligns the last entry's top with the panel top. With yDisp = 310 and a
                // 12-pixel last entry, scrollY becomes -298, and the entry drawn at 298 lands at
                // offset 0. The value is not clamped, so the first wheel event pulls it back into
                // range.
                scrollY = entryHeights.getLast() - yDisp;
            }
            isInit = true;
        }
        RenderSystem.disableBlend();
    }

    @Override
    public boolean keyPressed(int key, int scanCode, int modifiers) {
        // Escape closes the container
        if (key == 256) {
            // Closing through the player also closes the server-side menu. Returning true stops
            // further key handling.
            this.minecraft.player.closeContainer();
            return true;
        }
        return super.keyPressed(key, scanCode, modifiers);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        int left = this.width / 2 - 150;
        int top = this.height / 2 - 100;

        // Scrolling only applies while the pointer is over the panel.
        if (mouseX >= left && mouseX <= left + 300 && mouseY >= top && mouseY <= top + 200) {
            // The wheel delta is added in pixels, so a delta of 1 moves the content by 1 pixel.
            this.scrollY += scrollY;
            // For entries totalling 300 pixels, the range is -125 to 10.
            this.scrollY = Mth.clamp(this.scrollY, getMaxScroll(), 10);
        }

        // The event still passes on to the superclass after scrolling.
        return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
    }

    @Override
    protected void renderLabels(GuiGraphics guiGraphics, int mouseX, int mouseY) {}

    /**
     * Treats 175 pixels as the visible height. A total of 300 gives -125, and any total of 175 or
     * less gives 0, which means no upward scroll.
     */
    private int getMaxScroll() {
        int yDisp = 0;
        for (int y : displacements) {
            yDisp += y;
        }
        if (yDisp > 175) {
            return -(yDisp - 175);
        }
        return 0;
    }

    @Override
    public void init() {
        super.init();
        int yDisp = 10;
        // This local shadows the field, so the field is left unchanged here.
        List<Integer> displacements = new ArrayList<>();
        for (int i = 0; i < data.getTotalMessages(); i++) {
            if (data.is_image.get(i)) {
                String imageId = data.image_id.get(i);
                ResourceLocation image = null;

                for (Pair<String, ResourceLocation> pair : ClientEvents.registeredData) {
                    if (pair.getA().contains(imageId)) {
                        image = pair.getB();
                        break;
                    }
                }
                if (image != null) {
                    int width = 100;
                    int height = 100;
                    for (int j = 0; j < data.image_id_data.size(); j++) {
                        if (data.image_id_data.get(j).contains(imageId)) {
                            width = data.width.get(j);
                            height = data.height.get(j);
                        }
                    }

                    double widthScale = Mth.clamp((double) width / height, 0, 1);
                    double heightScale = Mth.clamp((double) height / width, 0, 1);

                    int rWidth = (int) (100 * widthScale);
                    int rHeight = (int) (100 * heightScale);

                    yDisp += rHeight + 5;
                    displacements.add(rHeight + 5);
                }
            } else {
                yDisp += 12;
                displacements.add(12);
            }
        }

        if (yDisp >= 200) {
            // Only a column of 200 pixels or more changes scrollY. For example, a total of 220
            // with a final 12-pixel entry gives -208. When there are entries, the first render
            // then replaces this value.
            this.scrollY = -yDisp + displacements.getLast();
        }
    }

    /**
     * Decodes a file with ImageIO, re-encodes it as PNG in memory, and lets NativeImage read that
     * PNG. It returns null when the format is not recognised or reading fails.
     */
    private NativeImage convertToNativeImage(File imageFile) {
        try {
            BufferedImage bufferedImage = ImageIO.read(imageFile);
            if (bufferedImage == null) {
                return null;
            }

            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            ImageIO.write(bufferedImage, "PNG", baos);
            byte[] imageData = baos.toByteArray();

            return NativeImage.read(new ByteArrayInputStream(imageData));
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Snapshot of synced data in two parallel groups. timeStamps, messages, is_image, image_id and
     * senders are indexed per message. image_id_data, width and height are indexed per image.
     */
    public static class PersonalDigitalAssistantData {
        public final List<Integer> timeStamps;
        public final List<String> messages;
        public final List<Boolean> is_image;
        public final List<String> image_id;
        public final List<String> image_id_data;
        public final List<Integer> width;
        public final List<Integer> height;
        public final List<String> senders;

        public PersonalDigitalAssistantData(List<Integer> timeStamps, List<String> messages,
                                            List<Boolean> is_image, List<String> image_id,
                                            List<String> image_id_data, List<Integer> width, List<Integer> height,
                                            List<String> senders) {
            this.timeStamps = timeStamps;
            this.messages = messages;
            this.is_image = is_image;
            this.image_id = image_id;
            this.image_id_data = image_id_data;
            this.width = width;
            this.height = height;
            this.senders = senders;
        }

        public int getTotalMessages() {
            // The count comes from messages, so is_image and image_id must be at least this long
            // or rendering fails with an index error.
            return messages.size();
        }
    }
}
