package xox.labvorty.craftogram.events;

import com.mojang.blaze3d.platform.NativeImage;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;

import oshi.util.tuples.Pair;

/**
 * Handles client-side events in Craftogram.
 * <p>
 * Registers image icons in Minecraft's dynamic texture manager to be displayed
 * in the PDA GUI, and deletes the downloaded images on disconnect.
 */
@OnlyIn(Dist.CLIENT)
@EventBusSubscriber(value = Dist.CLIENT)
public class ClientEvents {
    /**
     * Holds image file names and their corresponding Minecraft {@link ResourceLocation}.
     *
     * <p>
     * When an image from the images folder is registered, its file name and associated
     * resource location are saved here so it can be referenced later.
     * </p>
     */
    public static List<Pair<String, ResourceLocation>> registeredData = new ArrayList<>();

    /**
     * Maximum amount of images registered per register period.
     */
    public static final int tickRegisterLimit = 2;

    /**
     * Delay between register periods (in ticks).
     */
    public static final int cooldown = 5;

    /**
     * Just a tick counter.
     */
    public static int ticks = 0;

    /**
     * Called when the client tick ends. Registers downloaded images as dynamic textures.
     *
     * @param event The {@link ClientTickEvent.Post} event triggered after each tick.
     */
    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        // ticks runs 0 to 5 and a scan happens on the tick it reaches cooldown, so with cooldown 5
        // the folder is scanned every sixth client tick.
        if (ticks >= cooldown) {
            Minecraft minecraft = Minecraft.getInstance();
            Path photosDirectory = minecraft.gameDirectory.toPath().resolve("craftogram").resolve("images");

            List<File> files = new ArrayList<>();
            // adding images into the list (the folder may not exist yet)
            File[] images = photosDirectory.toFile().listFiles();
            if (images != null) {
                for (File image : images) {
                    files.add(image);
                }
            }

            int limit = 0;
            // trying to register them
            for (int i = 0; i < files.size(); i++) {
                String fileName = files.get(i).getName();

                // Matching is by file name only, so a file replaced under the same name keeps the
                // texture registered first.
                boolean alreadyRegistered = registeredData.stream()
                        .anyMatch(pair -> pair.getA().equals(fileName));

                // At most tickRegisterLimit (2) new images per scan; 5 new files need three scans
                // (2, 2, 1), about 18 ticks. Files past the limit are skipped and picked up later
                // because they are still absent from registeredData.
                if (!alreadyRegistered && limit < tickRegisterLimit) {
                    NativeImage img = convertToNativeImage(files.get(i));
                    // A file that is not a readable image is skipped.
                    if (img == null) continue;
                    DynamicTexture dynamicTexture = new DynamicTexture(img);

                    ResourceLocation textureLocation = Minecraft.getInstance().getTextureManager().register("image_pda_" + i, dynamicTexture);
                    registeredData.add(new Pair<>(files.get(i).getName(), textureLocation));

                    limit++;
                }
            }
            // The counter restarts only after a scan, whether or not anything was registered.
            ticks = 0;
        } else {
            ticks++;
        }
    }

    /**
     * Client side: when the local player leaves a server, empties the images folder that
     * onClientTick scans. Deletion is not recursive; a non-empty subfolder makes deleteIfExists
     * throw, which is printed and the loop moves on to the next file.
     */
    @SubscribeEvent
    public static void onPlayerDisconnect(ClientPlayerNetworkEvent.LoggingOut event) throws IOException {
        Minecraft mc = Minecraft.getInstance();
        Path imagesPath = mc.gameDirectory.toPath().resolve("craftogram").resolve("images");
        File imagesDir = imagesPath.toFile();

        if (imagesDir.exists() && imagesDir.isDirectory()) {
            File[] files = imagesDir.listFiles();
            // listFiles gives null if the folder cannot be listed.
            if (files == null || files.length == 0) return;
            for (File file : files) {
                try {
                    Files.deleteIfExists(file.toPath());
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Converts a {@link File} to a {@link NativeImage}, which can be used
     * as a dynamic texture in Minecraft.
     *
     * @param imageFile The image file to convert.
     * @return A {@link NativeImage}, or {@code null} if loading fails.
     */
    private static NativeImage convertToNativeImage(File imageFile) {
        try {
            BufferedImage bufferedImage = ImageIO.read(imageFile);
            // ImageIO.read returns null when no installed reader recognises the file.
            if (bufferedImage == null) return null;

            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // Re-encodes whatever ImageIO could decode into PNG bytes in memory before NativeImage
            // reads them.
            ImageIO.write(bufferedImage, "PNG", baos);
            byte[] imageData = baos.toByteArray();

            return NativeImage.read(new ByteArrayInputStream(imageData));
        } catch (IOException e) {
            return null;
        }
    }
}
