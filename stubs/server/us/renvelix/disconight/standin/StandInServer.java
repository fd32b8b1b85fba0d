/*
 * Stand-in Bukkit 1.8.8 server, for tests and tries only (never in the plugin jar): the real one
 * needs its EULA accepted, and players need Minecraft clients. It does the host's part and no
 * more, on Bukkit's own plugin manager, plugin loader and command map and on CraftBukkit's own
 * scheduler; Server, World, Player and the console are Mockito mocks. main() starts it with a
 * plugin jar and reads console commands from standard input.
 */
package us.renvelix.disconight.standin;

import static org.mockito.Mockito.*;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.command.PluginCommandYamlParser;
import org.bukkit.command.SimpleCommandMap;
import org.bukkit.craftbukkit.v1_8_R3.scheduler.CraftScheduler;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.world.WorldLoadEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.SimplePluginManager;
import org.bukkit.plugin.SimpleServicesManager;
import org.bukkit.plugin.java.JavaPluginLoader;
import org.bukkit.plugin.messaging.StandardMessenger;

public class StandInServer {

    private final List<World> worlds = new CopyOnWriteArrayList<>();
    private final List<Player> players = new CopyOnWriteArrayList<>();
    public final Server server = mock(Server.class, withSettings().stubOnly());
    public final ConsoleCommandSender console = mock(ConsoleCommandSender.class);
    public final Logger logger = Logger.getLogger("Minecraft");
    public final CraftScheduler scheduler = new CraftScheduler();
    public final SimpleCommandMap commandMap = new SimpleCommandMap(server);
    public final SimplePluginManager pluginManager = new SimplePluginManager(server, commandMap);
    private int currentTick = 0;

    /**
     * Loads every plugin jar in the plugins folder, registers their commands and enables them.
     */
    public StandInServer(File pluginsFolder, String... worldNames) {
        when(server.getLogger()).thenReturn(logger);
        when(server.getName()).thenReturn("StandInServer");
        when(server.getVersion()).thenReturn("1.8.8-stand-in");
        when(server.getBukkitVersion()).thenReturn("1.8.8-R0.1-SNAPSHOT");
        when(server.getPluginManager()).thenReturn(pluginManager);
        when(server.getScheduler()).thenReturn(scheduler);
        when(server.getServicesManager()).thenReturn(new SimpleServicesManager());
        when(server.getMessenger()).thenReturn(new StandardMessenger());
        when(server.getWorlds()).thenReturn(worlds);
        // Mockito takes getOnlinePlayers() for the jar's Player[] twin, and only an Answer skips its return type check.
        doAnswer(a -> players).when(server).getOnlinePlayers();
        when(server.getUpdateFolder()).thenReturn("update");
        when(server.getUpdateFolderFile()).thenReturn(new File(pluginsFolder, "update"));
        when(server.getPluginCommand(anyString())).thenAnswer(a -> (PluginCommand) commandMap.getCommand(a.getArgument(0)));
        when(console.getName()).thenReturn("CONSOLE");
        Bukkit.setServer(server);
        for (String name : worldNames) {
            loadWorld(name);
        }
        pluginManager.registerInterface(JavaPluginLoader.class);
        for (Plugin plugin : pluginManager.loadPlugins(pluginsFolder)) {
            commandMap.registerAll(plugin.getDescription().getName(), PluginCommandYamlParser.parse(plugin));
        }
        for (Plugin plugin : pluginManager.getPlugins()) {
            pluginManager.enablePlugin(plugin);
        }
    }

    /**
     * A world whose time of day is its full time modulo 24000.
     */
    public World loadWorld(String name) {
        World world = mock(World.class, withSettings().stubOnly());
        long[] fullTime = {0};
        when(world.getName()).thenReturn(name);
        when(world.getFullTime()).thenAnswer(a -> fullTime[0]);
        when(world.getTime()).thenAnswer(a -> Math.floorMod(fullTime[0], 24000L));
        doAnswer(a -> fullTime[0] = (Long) a.getArgument(0)).when(world).setFullTime(anyLong());
        // Moves full time back when the new time of day is earlier, so from 12501 setTime(0) gives
        // 0; CraftBukkit's world only moves forward, to 24000.
        doAnswer(a -> fullTime[0] += (Long) a.getArgument(0) - Math.floorMod(fullTime[0], 24000L)).when(world).setTime(anyLong());
        when(world.getPlayers()).thenAnswer(a -> players.stream().filter(p -> p.getWorld() == world).collect(Collectors.toList()));
        worlds.add(world);
        pluginManager.callEvent(new WorldLoadEvent(world));
        return world;
    }

    public Player join(String name, World world, String... permissions) {
        Player player = mock(Player.class);
        Location location = new Location(world, 0, 64, 0);
        when(player.getName()).thenReturn(name);
        when(player.getWorld()).thenReturn(world);
        when(player.getLocation()).thenReturn(location);
        when(player.hasPermission(anyString())).thenAnswer(a -> Arrays.asList(permissions).contains(a.getArgument(0)));
        players.add(player);
        pluginManager.callEvent(new PlayerJoinEvent(player, name + " joined the game"));
        return player;
    }

    /**
     * Each tick moves every world on by 1, then runs the scheduler's tasks that are due.
     */
    public void tick(int ticks) {
        for (int i = 0; i < ticks; i++) {
            for (World world : worlds) {
                world.setFullTime(world.getFullTime() + 1);
            }
            scheduler.mainThreadHeartbeat(++currentTick);
        }
    }

    /**
     * Starts the server with the given plugin jar in a fresh plugins folder, ticking 20 times a
     * second. Each line on standard input is a console command; "time" and "stop" stand for the
     * server's own commands.
     */
    public static void main(String[] args) throws Exception {
        System.setProperty("java.util.logging.SimpleFormatter.format", "[%4$s] %5$s%6$s%n");
        Path plugins = Files.createTempDirectory("plugins");
        Files.copy(Paths.get(args[0]), plugins.resolve(Paths.get(args[0]).getFileName()));
        System.out.println("Plugins folder: " + plugins);
        StandInServer standIn = new StandInServer(plugins.toFile(), "world", "world_nether");
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> new BufferedReader(new InputStreamReader(System.in)).lines().forEach(lines::add));
        reader.setDaemon(true);
        reader.start();
        while (true) {
            long next = System.currentTimeMillis() + 50;
            standIn.tick(1);
            for (String line; (line = lines.poll()) != null; ) {
                if (line.equals("stop")) {
                    standIn.pluginManager.disablePlugins();
                    System.exit(0);
                } else if (line.equals("time")) {
                    standIn.worlds.forEach(world -> System.out.println(world.getName() + ": " + world.getTime()));
                } else if (!standIn.commandMap.dispatch(standIn.console, line)) {
                    System.out.println("Unknown command: " + line);
                }
            }
            Thread.sleep(Math.max(0, next - System.currentTimeMillis()));
        }
    }
}
