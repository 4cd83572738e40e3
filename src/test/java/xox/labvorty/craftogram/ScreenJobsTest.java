/*
 * Runs client-side checks against a started host with one joined player. It checks three things:
 * that images in the image folder become registered textures on a tick schedule, that using the
 * PDA opens its menu and screen, and that the screen lays out stored messages and photos with
 * bounded scrolling. Before each test the image folder, the registered texture list and the client
 * tick counter are reset, so the tick-counted schedule starts from zero.
 */
package xox.labvorty.craftogram;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static xox.labvorty.craftogram.Harness.command;
import static xox.labvorty.craftogram.Harness.post;

import java.awt.image.BufferedImage;
import java.nio.file.Path;
import java.util.List;

import javax.imageio.ImageIO;

import net.minecraft.client.Minecraft;
import net.minecraft.world.level.Level;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import xox.labvorty.craftogram.events.ClientEvents;
import xox.labvorty.craftogram.events.ServerEvents;
import xox.labvorty.craftogram.screens.menu.PersonalDigitalAssistantMenu;
import xox.labvorty.craftogram.screens.screen.PersonalDigitalAssistantScreen;

/** J10, J13 and J14: image textures, opening the PDA and its screen, in the stand-in host. */
class ScreenJobsTest {
    @BeforeAll
    static void startServer() throws Exception {
        Harness.host();
        command("start", "join Alex");
    }

    @BeforeEach
    void noImages() throws Exception {
        Harness.clear(Path.of("craftogram/images"));
        ClientEvents.registeredData.clear();
        ClientEvents.ticks = 0;
    }

    private static void png(Path file, int width, int height) throws Exception {
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", file.toFile());
    }

    /**
     * The folder holds five valid 4x4 PNGs and one file that is not an image. The counts read 0
     * after five ticks, 2 after the sixth, 4 after twelve and 5 after eighteen, so the unreadable
     * file is never counted.
     */
    @Test
    void imagesAreRegisteredAtMostTwoAScanEverySixthTick() throws Exception {
        java.nio.file.Files.createDirectories(Path.of("craftogram/images"));
        for (int i = 0; i < 5; i++) png(Path.of("craftogram/images/i" + i + ".png"), 4, 4);
        java.nio.file.Files.writeString(Path.of("craftogram/images/bad.png"), "not an image");
        Harness.host.tick(5);
        assertEquals(0, ClientEvents.registeredData.size());
        Harness.host.tick(1);
        assertEquals(2, ClientEvents.registeredData.size());
        Harness.host.tick(6);
        assertEquals(4, ClientEvents.registeredData.size());
        Harness.host.tick(6);
        assertEquals(5, ClientEvents.registeredData.size());
    }

    /**
     * The menu's coordinates equal the player's block position, 0, 64, 0 here. Key 256 is the
     * escape key code, which must close the screen again.
     */
    @Test
    void usingThePdaOpensItsScreenAtThePlayersPosition() throws Exception {
        command("use Alex");
        PersonalDigitalAssistantScreen screen = assertInstanceOf(PersonalDigitalAssistantScreen.class, Minecraft.getInstance().screen);
        PersonalDigitalAssistantMenu menu = screen.getMenu();
        assertEquals(List.of(0, 64, 0), List.of(menu.x, menu.y, menu.z));
        assertEquals("Alex", menu.player.getDisplayName().getString());
        // The menu's player also has it as the open container, so the open call set containerMenu
        // as well.
        assertInstanceOf(PersonalDigitalAssistantMenu.class, menu.player.containerMenu);
        command("key 256");
        assertNull(Minecraft.getInstance().screen);
    }

    /**
     * The test posts twenty short texts, one long text, a 400x200 photo whose file exists and one
     * photo whose file does not. The wait lasts until all 23 entries are stored and the wide
     * photo's texture is registered, since only registered textures can be drawn.
     */
    @Test
    void screenShowsTheNewestFirstScrollsWithinBoundsAndDrawsPhotos() throws Exception {
        Level level = Harness.host.server.getLevel(Level.OVERWORLD);
        ServerEvents.getMessageData(level).clearData();
        ServerEvents.getImageData(level).clearData();
        png(Path.of("craftogram-files/wide.png"), 400, 200);
        // The legacy connector flag is turned on only for the posts and is restored in finally, so
        // a failed wait cannot leave it on for other tests.
        Harness.botConfig(false, true);
        try {
            for (int i = 1; i <= 20; i++) post("{\"text\":\"m" + i + "\"}");
            post("{\"text\":\"" + "a".repeat(40) + " bbbbbbbbbb\"}");
            post("{\"photo\":[{\"file_id\":\"wide\",\"file_size\":500,\"width\":400,\"height\":200}]}");
            post("{\"photo\":[{\"file_id\":\"gone\",\"file_size\":500,\"width\":400,\"height\":200}]}");
            Harness.tickUntil(() -> ServerEvents.getMessageData(level).messages.size() == 23
                    && ClientEvents.registeredData.stream().anyMatch(pair -> pair.getA().startsWith("wide")));
        } finally {
            Harness.botConfig(false, false);
        }
        command("use Alex", "screenshot newest.png");
        // The first frame shows the photo with no file as a 100x100 missing texture at y 20.
        assertTrue(Harness.host.lastFrame.contains("image craftogram:textures/screen/missing_texture.png 100x100 at 78,20"), Harness.host.lastFrame.toString());
        // The trailing space keeps the lines m10 to m19 from matching, so only m1 is ruled out.
        assertTrue(Harness.host.lastFrame.stream().noneMatch(seen -> seen.startsWith("text Ann: m1 ")));

        // Overshooting by 1000 and then 5 more still shows m1 at y 40, so the scroll offset stops
        // at that end of the list.
        command("scroll 1000", "scroll 5", "screenshot oldest.png");
        assertTrue(Harness.host.lastFrame.contains("text Ann: m1 at 78,40"), Harness.host.lastFrame.toString());

        // A scroll of -100000 overshoots the other end, which must also be clamped.
        command("scroll -100000", "screenshot end.png");
        List<String> end = Harness.host.lastFrame;
        assertTrue(end.contains("text Ann: " + "a".repeat(40) + " at 78,21") && end.contains("text bbbbbbbbbb at 78,33"), end.toString());
        // The 400x200 photo is scaled to 100x50, keeping its 2:1 ratio, and sits at y 45, one line
        // step below the wrapped text.
        assertTrue(end.stream().anyMatch(seen -> seen.matches("image minecraft:dynamic/image_pda_.* 100x50 at 78,45")), end.toString());
        // The missing photo comes after the 50-pixel photo that starts at y 45.
        assertTrue(end.contains("image craftogram:textures/screen/missing_texture.png 100x100 at 78,100"), end.toString());
        command("key 256");
    }
}
