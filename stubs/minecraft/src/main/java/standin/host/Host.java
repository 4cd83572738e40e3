// Stand-in host for Minecraft 1.21.1 / NeoForge 21.1, not part of the real game: it loads the mod, runs an
// integrated server and client in one process, and reads console commands (see README) from standard input.
package standin.host;

import io.netty.buffer.Unpooled;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.function.Consumer;
import java.util.jar.JarFile;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;

import javax.imageio.ImageIO;

import net.minecraft.advancements.Advancement;
import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.advancements.DisplayInfo;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.DimensionDataStorage;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;
import net.neoforged.neoforge.event.ServerChatEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.player.AdvancementEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStartingEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;
import net.neoforged.neoforge.registries.RegisterEvent;

public class Host {
    public static final int GUI_WIDTH = 427, GUI_HEIGHT = 240;
    private static Host current;
    public final Bus bus = new Bus();
    public final Map<ResourceKey<?>, Map<ResourceLocation, Object>> registries = new LinkedHashMap<>();
    public final Map<CustomPacketPayload.Type<?>, PayloadRegistrar.Registration<?>> payloads = new HashMap<>();
    public final Map<MenuType<?>, MenuScreens.ScreenConstructor<?, ?>> screens = new HashMap<>();
    private final Map<String, CompoundTag> savedData = new HashMap<>();
    private final Map<ResourceLocation, BufferedImage> resourceTextures = new HashMap<>();
    private final Queue<Runnable> clientWork = new ConcurrentLinkedQueue<>();
    private ClassLoader modLoader = Host.class.getClassLoader();
    private int containerCounter;
    public MinecraftServer server;
    /** What the last screenshot drew where it can be seen. */
    public List<String> lastFrame = List.of();

    public Host() {
        current = this;
    }

    public static Host get() {
        return current;
    }

    /** Loads the mod from a jar or classes folder: constructs its @Mod class, registers its subscribers, fires the registers and setup events. */
    public void load(Path mod) throws Exception {
        modLoader = new URLClassLoader(new URL[]{mod.toUri().toURL()}, Host.class.getClassLoader());
        Thread.currentThread().setContextClassLoader(modLoader);
        List<Class<?>> classes = new ArrayList<>();
        for (String name : classNames(mod)) {
            classes.add(Class.forName(name, false, modLoader));
        }
        for (Class<?> type : classes) {
            if (type.isAnnotationPresent(Mod.class)) {
                // Only a public constructor taking exactly (IEventBus, ModContainer) is used here,
                // while NeoForge also accepts other parameter lists, such as ones with a Dist or
                // with no parameters.
                type.getConstructor(IEventBus.class, ModContainer.class).newInstance(bus, new ModContainer(type.getAnnotation(Mod.class).value()));
            }
        }
        for (Class<?> type : classes) {
            if (type.isAnnotationPresent(EventBusSubscriber.class)) {
                // Every subscriber goes onto the one bus, whatever Dist or bus its annotation
                // names, whereas NeoForge keeps mod-bus and game-bus subscribers apart and skips
                // those for the other side.
                bus.register(type);
            }
        }
        // One RegisterEvent carries every registry here, while NeoForge posts a separate
        // RegisterEvent for each registry.
        bus.post(new RegisterEvent(registries));
        bus.post(new FMLCommonSetupEvent());
        bus.post(new RegisterPayloadHandlersEvent(new PayloadRegistrar(payloads)));
        bus.post(new RegisterMenuScreensEvent(screens));
    }

    private static List<String> classNames(Path mod) throws Exception {
        List<String> files = new ArrayList<>();
        if (Files.isDirectory(mod)) {
            try (Stream<Path> walk = Files.walk(mod)) {
                walk.forEach(path -> files.add(mod.relativize(path).toString().replace(File.separatorChar, '/')));
            }
        } else {
            try (JarFile jar = new JarFile(mod.toFile())) {
                jar.stream().map(ZipEntry::getName).forEach(files::add);
            }
        }
        return files.stream().filter(name -> name.endsWith(".class") && !name.contains("-info"))
                .map(name -> name.substring(0, name.length() - 6).replace('/', '.')).toList();
    }

    /** Runs one console command. */
    public void command(String line) throws Exception {
        String[] words = line.trim().split(" ", 2);
        String rest = words.length > 1 ? words[1] : "";
        String[] args = rest.split(" ", 2);
        switch (words[0]) {
            case "start" -> {
                server = new MinecraftServer(new ServerLevel(new DimensionDataStorage(savedData)));
                bus.post(new ServerStartingEvent(server));
            }
            case "stop" -> {
                bus.post(new ServerStoppingEvent());
                server.getLevel(Level.OVERWORLD).getDataStorage().save();
                server = null;
            }
            case "join" -> {
                ServerPlayer player = new ServerPlayer(server, rest);
                server.getPlayerList().getPlayers().add(player);
                bus.post(new PlayerEvent.PlayerLoggedInEvent(player));
            }
            case "leave" -> {
                ServerPlayer player = player(rest);
                server.getPlayerList().getPlayers().remove(player);
                bus.post(new PlayerEvent.PlayerLoggedOutEvent(player));
            }
            case "chat" -> bus.post(new ServerChatEvent(player(args[0]), args[1]));
            case "die" -> bus.post(new LivingDeathEvent(player(args[0]), new DamageSource(args[1])));
            case "mobdie" -> bus.post(new LivingDeathEvent(new LivingEntity(server.getLevel(Level.OVERWORLD),
                    Component.literal("Zombie"), new BlockPos(0, 64, 0)), new DamageSource("Zombie died")));
            case "advance" -> {
                boolean toast = !args[1].endsWith(" notoast");
                String[] text = args[1].replaceFirst(" notoast$", "").split(" \\| ", 2);
                DisplayInfo display = new DisplayInfo(Component.literal(text[0]), Component.literal(text.length > 1 ? text[1] : ""), toast);
                bus.post(new AdvancementEvent.AdvancementEarnEvent(player(args[0]), new AdvancementHolder(
                        ResourceLocation.withDefaultNamespace("story/" + text[0].toLowerCase().replace(' ', '_')), new Advancement(Optional.of(display)))));
            }
            case "tick" -> tick(Integer.parseInt(rest));
            case "wait" -> Thread.sleep((long) (Double.parseDouble(rest) * 1000));
            case "tab" -> registry(Registries.CREATIVE_MODE_TAB).values().stream().map(CreativeModeTab.class::cast)
                    .forEach(tab -> System.out.println("[tab] " + tab.getDisplayName().getString() + " (icon " + itemName(tab.getIconItem())
                            + "): " + tab.getDisplayItems().stream().map(this::itemName).toList()));
            case "use" -> {
                Item item = (Item) registry(Registries.ITEM).values().iterator().next();
                ServerPlayer player = player(rest);
                player.mainHand = new ItemStack(item);
                item.use(server.getLevel(Level.OVERWORLD), player, InteractionHand.MAIN_HAND);
            }
            case "scroll" -> screen().mouseScrolled(GUI_WIDTH / 2.0, GUI_HEIGHT / 2.0, 0, Double.parseDouble(rest));
            case "key" -> screen().keyPressed(Integer.parseInt(rest), 0, 0);
            case "screenshot" -> screenshot(new File(rest));
            case "disconnect" -> bus.post(new ClientPlayerNetworkEvent.LoggingOut());
            default -> throw new IllegalArgumentException("Unknown command: " + words[0]);
        }
    }

    private ServerPlayer player(String name) {
        return server.getPlayerList().getPlayers().stream().filter(p -> p.getDisplayName().getString().equals(name))
                .findFirst().orElseThrow(() -> new IllegalArgumentException("No player " + name));
    }

    public Map<ResourceLocation, Object> registry(ResourceKey<?> key) {
        return registries.getOrDefault(key, Map.of());
    }

    private String itemName(ItemStack stack) {
        ResourceLocation id = registry(Registries.ITEM).entrySet().stream().filter(e -> e.getValue() == stack.getItem())
                .findFirst().orElseThrow().getKey();
        return Component.translatable("item." + id.getNamespace() + "." + id.getPath()).getString();
    }

    /** Each tick: a server tick, then the client runs its queued work and its tick event. */
    public void tick(int count) {
        for (int i = 0; i < count; i++) {
            if (server != null) {
                // Only the Pre server tick and the Post client tick are posted, both on this
                // thread, where the game posts Pre and Post for each and runs the server on a
                // thread of its own.
                bus.post(new ServerTickEvent.Pre(server));
            }
            for (Runnable work; (work = clientWork.poll()) != null; ) {
                work.run();
            }
            bus.post(new ClientTickEvent.Post());
        }
    }

    /** To the integrated client, through the registered codec and handler, while a player is connected. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public void sendToClient(CustomPacketPayload payload) {
        PayloadRegistrar.Registration registration = payloads.get(payload.type());
        if (registration == null) {
            throw new IllegalStateException("Unregistered payload " + payload.type().id());
        }
        if (server == null || server.getPlayerList().getPlayers().isEmpty()) return;
        RegistryFriendlyByteBuf buffer = new RegistryFriendlyByteBuf(Unpooled.buffer());
        registration.codec().encode(buffer, payload);
        // The payload is encoded, decoded and handled at once on the calling thread with no
        // network between, and any work the handler enqueues waits for the next tick.
        registration.handler().handle((CustomPacketPayload) registration.codec().decode(buffer), new IPayloadContext() {
            public PacketFlow flow() {
                return PacketFlow.CLIENTBOUND;
            }

            public Player player() {
                return Minecraft.getInstance().player;
            }

            public void enqueueWork(Runnable task) {
                clientWork.add(task);
            }
        });
    }

    /** The server menu from the provider; on the client, the menu from its type with the extra data, and its registered screen. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public void openMenu(ServerPlayer player, MenuProvider provider, Consumer<RegistryFriendlyByteBuf> extraData) {
        // The id keeps counting up here, while ServerPlayer in the game wraps its container
        // counter so ids stay from 1 to 100.
        AbstractContainerMenu menu = provider.createMenu(++containerCounter, player.getInventory(), player);
        // An open menu is replaced without being closed, where ServerPlayer.openMenu in the game
        // closes the current container first.
        player.containerMenu = menu;
        RegistryFriendlyByteBuf buffer = new RegistryFriendlyByteBuf(Unpooled.buffer());
        extraData.accept(buffer);
        MenuScreens.ScreenConstructor constructor = screens.get(menu.getType());
        if (constructor == null) {
            throw new IllegalStateException("No screen registered for the menu type of " + menu.getClass().getName());
        }
        AbstractContainerMenu clientMenu = menu.getType().create(menu.containerId, player.getInventory(), buffer);
        Screen screen = constructor.create(clientMenu, player.getInventory(), provider.getDisplayName());
        Minecraft minecraft = Minecraft.getInstance();
        minecraft.player = player;
        screen.init(minecraft, GUI_WIDTH, GUI_HEIGHT);
        minecraft.screen = screen;
        frame();
        System.out.println("[" + player.getDisplayName().getString() + "] opened " + screen.getTitle().getString());
    }

    public void closeContainer(ServerPlayer player) {
        // The menu becomes null and its removed hook is not called, whereas in the game closing
        // calls removed on the menu and falls back to the player's inventory menu.
        player.containerMenu = null;
        if (Minecraft.getInstance().player == player) {
            Minecraft.getInstance().screen = null;
        }
        System.out.println("[" + player.getDisplayName().getString() + "] closed the screen");
    }

    private Screen screen() {
        Screen screen = Minecraft.getInstance().screen;
        if (screen == null) throw new IllegalStateException("No screen is open");
        return screen;
    }

    /** Draws the open screen, as the game does every frame. */
    private BufferedImage frame() {
        BufferedImage image = new BufferedImage(GUI_WIDTH, GUI_HEIGHT, BufferedImage.TYPE_INT_ARGB);
        java.awt.Graphics2D background = image.createGraphics();
        background.setColor(Color.DARK_GRAY);
        background.fillRect(0, 0, GUI_WIDTH, GUI_HEIGHT);
        GuiGraphics graphics = new GuiGraphics(image);
        // Mouse position and partial tick are both 0 here, where the game passes the real cursor
        // position and frame time.
        screen().render(graphics, 0, 0, 0);
        lastFrame = graphics.visible;
        return image;
    }

    public void screenshot(File file) throws Exception {
        ImageIO.write(frame(), "png", file);
        lastFrame.forEach(seen -> System.out.println("[screen] " + seen));
    }

    /** A registered dynamic texture, else assets/NAMESPACE/PATH on the mod's classpath; missing is an error. */
    public BufferedImage texture(ResourceLocation location) {
        DynamicTexture dynamic = Minecraft.getInstance().getTextureManager().getTexture(location);
        if (dynamic != null) return dynamic.getPixels().image();
        return resourceTextures.computeIfAbsent(location, key -> {
            try (InputStream in = modLoader.getResourceAsStream("assets/" + key.getNamespace() + "/" + key.getPath())) {
                if (in == null) throw new IllegalStateException("Missing texture " + key);
                return ImageIO.read(in);
            } catch (java.io.IOException e) {
                throw new IllegalStateException("Unreadable texture " + key, e);
            }
        });
    }

    /** java standin.host.Host MOD_JAR_OR_CLASSES: loads the mod, then runs the commands read from standard input. */
    public static void main(String[] args) throws Exception {
        Host host = new Host();
        host.load(Path.of(args[0]));
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null && !line.trim().equals("quit"); ) {
            if (line.isBlank()) continue;
            System.out.println("> " + line);
            try {
                host.command(line);
            } catch (Exception e) {
                System.out.println("error: " + e);
            }
        }
        System.exit(0);
    }
}
