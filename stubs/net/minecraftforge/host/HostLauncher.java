// Stand-in for the host (Forge's mod loader and a logical Minecraft server): loads the mods of this build and runs a server.
package net.minecraftforge.host;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Stream;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.server.ServerAboutToStartEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.EventBus;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;
import net.minecraftforge.fml.loading.FMLPaths;

public final class HostLauncher {
    private final Dist dist;
    private final EventBus modBus = new EventBus();
    private final List<Object> registeredBefore = MinecraftForge.EVENT_BUS.registrations();
    private final List<Object> mods = new ArrayList<>();
    private MinecraftServer server;
    private ServerLevel overworld;

    /** Points FMLPaths at the game directory, as Forge does before it loads mods. */
    public HostLauncher(Path gameDir, Dist dist) {
        this.dist = dist;
        FMLPaths.loadAbsolutePaths(gameDir);
    }

    /** Constructs each @Mod class of this build and registers its @Mod.EventBusSubscriber classes for this side. */
    public List<Object> loadMods() throws Exception {
        Path root = Path.of(HostLauncher.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        List<Class<?>> classes = new ArrayList<>();
        try (Stream<Path> files = Files.walk(root)) {
            for (Path file : files.filter(path -> path.toString().endsWith(".class")).toList()) {
                String name = root.relativize(file).toString().replace(file.getFileSystem().getSeparator(), ".");
                try {
                    classes.add(Class.forName(name.substring(0, name.length() - ".class".length()), false,
                            HostLauncher.class.getClassLoader()));
                } catch (LinkageError ignored) {
                    // Classes that need what only the real host has (Mixin) are not mods.
                }
            }
        }
        for (Class<?> type : classes) {
            if (type.isAnnotationPresent(Mod.class)) {
                mods.add(type.getConstructor().newInstance());
            }
        }
        for (Class<?> type : classes) {
            Mod.EventBusSubscriber subscriber = type.getAnnotation(Mod.EventBusSubscriber.class);
            if (subscriber != null && Arrays.asList(subscriber.value()).contains(dist)) {
                (subscriber.bus() == Mod.EventBusSubscriber.Bus.MOD ? modBus : MinecraftForge.EVENT_BUS).register(type);
            }
        }
        if (dist == Dist.CLIENT) {
            modBus.post(new FMLClientSetupEvent());
        }
        return mods;
    }

    /** Builds a server with an overworld whose spawn chunks are loaded and posts ServerAboutToStartEvent. */
    public MinecraftServer startServer() {
        server = new MinecraftServer();
        overworld = new ServerLevel(server, Level.OVERWORLD);
        for (int chunkX = -8; chunkX < 8; chunkX++) {
            for (int chunkZ = -8; chunkZ < 8; chunkZ++) {
                overworld.setChunkLoaded(chunkX, chunkZ, true);
            }
        }
        MinecraftForge.EVENT_BUS.post(new ServerAboutToStartEvent(server));
        return server;
    }

    /** One server tick: the queued server tasks, then ServerTickEvent with phase END. */
    public void tick(int ticks) {
        for (int tick = 0; tick < ticks; tick++) {
            server.runAllTasks();
            MinecraftForge.EVENT_BUS.post(new TickEvent.ServerTickEvent(TickEvent.Phase.END));
        }
    }

    /** Posts ServerStoppingEvent and unregisters everything this run registered on the event bus. */
    public void stop() {
        if (server != null) {
            MinecraftForge.EVENT_BUS.post(new ServerStoppingEvent(server));
        }
        for (Object target : MinecraftForge.EVENT_BUS.registrations()) {
            if (!registeredBefore.contains(target)) {
                MinecraftForge.EVENT_BUS.unregister(target);
            }
        }
    }

    public MinecraftServer server() {
        return server;
    }

    public ServerLevel overworld() {
        return overworld;
    }

    public static void main(String[] args) throws Exception {
        HostLauncher host = new HostLauncher(Path.of(args.length > 0 ? args[0] : "run"), Dist.DEDICATED_SERVER);
        host.loadMods();
        host.startServer();
        for (int tick = 0; tick < 40; tick++) {
            host.tick(1);
            Thread.sleep(50L);
        }
        host.stop();
    }
}
