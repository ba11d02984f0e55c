// Stand-in for Forge's mod loader and the game's start: loads the mod found in the compiled classes and runs an
// integrated server (the overworld and the nether) with one player, Dev, and his client, at 20 ticks a second,
// typing stdin lines in chat (a line ending in a tab is completed instead, as the chat's Tab does).
package net.minecraftforge.fml.loading;

import com.mojang.brigadier.CommandDispatcher;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.stream.Stream;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.HorseRenderer;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.storage.loot.BuiltInLootTables;
import net.minecraft.world.level.storage.loot.LootTable;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityAttributeCreationEvent;
import net.minecraftforge.event.LootTableLoadEvent;
import net.minecraftforge.eventbus.api.BusBuilder;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegisterEvent;
import net.minecraftforge.server.ServerLifecycleHooks;

public final class DevLauncher {
    /** Host packages, passed over when the compiled classes are scanned for the mod. */
    private static final List<String> HOST_PACKAGES = List.of("net.minecraft.", "net.minecraftforge.", "com.mojang.",
            "software.bernie.", "dev.kosmx.", "org.spongepowered.");
    private static DevLauncher instance;

    public final IEventBus modBus = BusBuilder.builder().build();
    public final List<Object> mods = new ArrayList<>();
    public final MinecraftServer server = new MinecraftServer();
    public final ServerLevel level;
    /** Dev on the server and his client twin; both are new after he respawns, the twin after a dimension change too. */
    public ServerPlayer player;
    public LocalPlayer clientPlayer;
    public final Commands commands = new Commands();
    private final ClientPacketListener connection;

    /** One game a JVM, as in the real one: the mod's registries and channel are static. */
    public static synchronized DevLauncher start() {
        if (instance == null) {
            instance = new DevLauncher();
        }
        return instance;
    }

    private DevLauncher() {
        List<Class<?>> classes = scanModClasses();
        new FMLJavaModLoadingContext(modBus);
        for (Class<?> type : classes) {
            if (type.isAnnotationPresent(Mod.class)) {
                mods.add(construct(type));
            }
        }
        for (Class<?> type : classes) {
            Mod.EventBusSubscriber subscriber = type.getAnnotation(Mod.EventBusSubscriber.class);
            // Unlike Forge, the modid is not checked: any subscriber listing the client is
            // registered, on the bus it names.
            if (subscriber != null && Arrays.asList(subscriber.value()).contains(Dist.CLIENT)) {
                subscriber.bus().bus().get().register(type);
            }
        }
        // The game's own entity types are registered before any mod's.
        for (EntityType<?> type : List.of(EntityType.f_20457_, EntityType.f_20461_, EntityType.f_20532_, EntityType.f_147036_)) {
            ForgeRegistries.ENTITY_TYPES.register(new ResourceLocation(type.toString()), type);
        }
        // Only these four registries get a RegisterEvent, in this order; Forge fires one for every
        // registry.
        for (ResourceKey<?> registry : List.of(ForgeRegistries.SOUND_EVENTS.getRegistryKey(),
                ForgeRegistries.ENTITY_TYPES.getRegistryKey(), ForgeRegistries.ITEMS.getRegistryKey(), Registries.f_279569_)) {
            RegisterEvent event = new RegisterEvent(cast(registry));
            modBus.post(event);
            System.out.println("[launcher] registered " + event.getRegisteredNames().size() + " in "
                    + registry.m_135782_() + ": " + event.getRegisteredNames());
        }
        modBus.post(new EntityAttributeCreationEvent(DefaultAttributes.forgeSuppliers()));
        modBus.post(new FMLCommonSetupEvent());
        setUpClient();

        level = new ServerLevel(server, Level.f_46428_, DimensionType.OVERWORLD);
        server.addLevel(level);
        server.addLevel(new ServerLevel(server, Level.f_46429_, DimensionType.NETHER));
        ServerLifecycleHooks.handleServerAboutToStart(server);
        // One LootTableLoadEvent for one table; the game fires one for each table it loads.
        MinecraftForge.EVENT_BUS.post(new LootTableLoadEvent(BuiltInLootTables.f_78764_, new LootTable()));
        MinecraftForge.EVENT_BUS.post(new RegisterCommandsEvent(commands.m_82094_()));

        player = new ServerPlayer(server, level, UUID.nameUUIDFromBytes("Dev".getBytes(StandardCharsets.UTF_8)), "Dev");
        server.m_6846_().placeNewPlayer(player);
        connection = new ClientPacketListener(player.f_8906_);
        receive();
    }

    /** The client's setup: key mappings, the entity renderers and their layers, then the mod's client setup. */
    private void setUpClient() {
        Minecraft minecraft = Minecraft.m_91087_();
        modBus.post(new RegisterKeyMappingsEvent(minecraft.f_91066_));
        EntityRenderersEvent.RegisterRenderers registerRenderers = new EntityRenderersEvent.RegisterRenderers();
        modBus.post(registerRenderers);
        EntityRendererProvider.Context context = new EntityRendererProvider.Context(minecraft.m_91290_(), minecraft.m_91291_());
        Map<EntityType<?>, EntityRenderer<?>> renderers = new HashMap<>();
        // The game's own renderers first (the horse's); a mod's renderer for a vanilla type takes its place.
        renderers.put(EntityType.f_20457_, new HorseRenderer(context));
        registerRenderers.getProviders().forEach((type, provider) -> renderers.put(type, provider.create(context)));
        Map<String, PlayerRenderer> skins = new LinkedHashMap<>();
        skins.put("default", new PlayerRenderer(context, false));
        skins.put("slim", new PlayerRenderer(context, true));
        minecraft.m_91290_().renderers.putAll(renderers);
        minecraft.m_91290_().playerRenderers.putAll(skins);
        modBus.post(new EntityRenderersEvent.AddLayers(renderers, skins));
        modBus.post(new FMLClientSetupEvent());
        System.out.println("[launcher] client set up: " + minecraft.f_91066_.f_92059_.length + " key mappings, "
                + renderers.size() + " entity renderers, player skins " + skins.keySet());
    }

    /**
     * One game tick: the server's, then the client's in the game's order: what the server sent is applied,
     * ClientTickEvent START, the keybinds, the client level's entities (Dev moves), the vehicle-move packet,
     * ClientTickEvent END; then the camera follows its entity, as a frame would place it.
     */
    public void tick() {
        server.tickServer();
        receive();
        Minecraft minecraft = Minecraft.m_91087_();
        MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.START));
        minecraft.handleKeybinds();
        minecraft.f_91073_.tickEntities();
        connection.sendVehicleMove();
        MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.END));
        minecraft.f_91063_.m_109153_().setup(minecraft.m_91288_(), 1.0F);
    }

    /** Dev's client applies what the server sent; the launcher's Dev follows his server player and client twin. */
    private void receive() {
        connection.handlePackets();
        player = server.m_6846_().m_11259_(player.m_20148_());
        clientPlayer = Minecraft.m_91087_().f_91074_;
    }

    /** A line typed in chat by Dev. */
    public int command(String line) {
        return commands.m_230957_(new CommandSourceStack(player, server, 4), line);
    }

    /** Dev's Tab in chat: what may follow the line typed so far, as the chat's completion lists it. */
    public List<String> suggest(String line) {
        CommandDispatcher<CommandSourceStack> dispatcher = commands.m_82094_();
        return dispatcher.getCompletionSuggestions(dispatcher.parse(line.substring(1), new CommandSourceStack(player, server, 4)))
                .join().getTexts();
    }

    /** The client leaves the game (ClientPlayerNetworkEvent.LoggingOut), then the server stops. */
    public void stop() {
        MinecraftForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingOut());
        server.stopServer();
        ServerLifecycleHooks.handleServerStopped(server);
    }

    public static void main(String[] args) throws Exception {
        DevLauncher game = start();
        System.out.println("[launcher] " + game.player.m_7755_().getString() + " joined; type /commands, end input to stop");
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line; (line = in.readLine()) != null; ) {
                    lines.add(line);
                }
            } catch (Exception ignored) {
            }
            lines.add("/stop");
        }, "stdin");
        reader.setDaemon(true);
        reader.start();
        while (true) {
            long start = System.nanoTime();
            game.tick();
            String line = lines.poll();
            // A line without a leading slash is dropped, not sent as chat.
            if (line != null && line.startsWith("/")) {
                // /stop ends the loop here and is never dispatched as a command.
                if (line.trim().equals("/stop")) {
                    break;
                }
                System.out.println("[Dev] " + line);
                if (line.endsWith("\t")) {
                    System.out.println("[suggestions] " + game.suggest(line.substring(0, line.length() - 1)));
                } else {
                    game.command(line);
                }
            }
            // Sleeps out the rest of 50 ms: a 30 ms tick sleeps 20, a 70 ms tick 0. Time over is
            // never made up, unlike the game's server loop, which catches up.
            Thread.sleep(Math.max(0L, 50L - (System.nanoTime() - start) / 1_000_000L));
        }
        game.stop();
        System.out.println("[launcher] server stopped");
        System.exit(0);
    }

    @SuppressWarnings("unchecked")
    private static <T> T cast(Object value) {
        return (T) value;
    }

    /** The @Mod class is built by its no-argument constructor, with the loading context current, as Forge 47 does. */
    private static Object construct(Class<?> type) {
        try {
            return type.getConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot construct mod " + type.getName(), e);
        }
    }

    /** Every class in the class path's folders outside the host's packages, loaded without initialising it. */
    private static List<Class<?>> scanModClasses() {
        List<Class<?>> classes = new ArrayList<>();
        Set<Path> roots = new LinkedHashSet<>();
        try {
            for (URL url : Collections.list(DevLauncher.class.getClassLoader().getResources(""))) {
                if ("file".equals(url.getProtocol())) {
                    roots.add(Path.of(url.toURI()));
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException("Cannot list the class path", e);
        }
        for (Path root : roots) {
            if (!Files.isDirectory(root)) {
                continue;
            }
            try (Stream<Path> files = Files.walk(root)) {
                for (Path file : (Iterable<Path>) files::iterator) {
                    String name = root.relativize(file).toString();
                    if (!name.endsWith(".class") || name.contains("-")) {
                        continue;
                    }
                    String className = name.substring(0, name.length() - 6).replace(File.separatorChar, '.');
                    if (HOST_PACKAGES.stream().noneMatch(className::startsWith)) {
                        classes.add(Class.forName(className, false, DevLauncher.class.getClassLoader()));
                    }
                }
            } catch (Exception | LinkageError e) {
                throw new IllegalStateException("Cannot scan " + root, e);
            }
        }
        return classes;
    }
}
