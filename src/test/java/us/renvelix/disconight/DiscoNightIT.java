/*
 * Runs the built plugin jar end to end. start() serves the update listing, the download and the
 * stats endpoint from a loopback HTTP server, points updater.url and metrics.url at it and boots
 * StandInServer on a temporary plugins folder. All state is static and shared, so before each test
 * reset() deletes the plugin's files and any downloaded build, then disables and re-enables the
 * plugin. Tests then dispatch commands, advance ticks and check world time, the captured log, the
 * YAML files and Mockito verifications on joined players.
 */
package us.renvelix.disconight;

import static org.junit.jupiter.api.Assertions.*;
import static org.mockito.Mockito.*;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.stream.Collectors;
import org.bukkit.ChatColor;
import org.bukkit.Effect;
import org.bukkit.Location;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.command.BlockCommandSender;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import us.renvelix.disconight.standin.StandInServer;

/**
 * Runs the packaged plugin on the stand-in server, through its commands, events, worlds, files and
 * log, with the update and stats servers answering on loopback.
 */
class DiscoNightIT {

    /**
     * Prefix the plugin puts on player messages, as the verify calls expect it.
     */
    static final String PREFIX = ChatColor.DARK_GREEN + "[Disco Night] " + ChatColor.RESET;
    /**
     * Thread-safe lists, because log records and stats posts can arrive from scheduler workers and
     * HTTP server threads while a test reads them.
     */
    static final List<String> log = new CopyOnWriteArrayList<>();
    static final List<String> posts = new CopyOnWriteArrayList<>();
    /**
     * Version part of the newest file name in the update listing. reset() sets v1.1, newer than
     * the plugin's 1.0, and some tests set v1.0 so that nothing is newer.
     */
    static String latest;
    static StandInServer standIn;
    static Plugin plugin;
    static World world;
    static File data;
    static File update;

    @BeforeAll
    static void start() throws IOException {
        // Port 0 lets the system pick a free port, which the next line reads back.
        HttpServer http = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        String url = "http://localhost:" + http.getAddress().getPort();
        // The newest entry goes last, because Updater takes the last element; no handler serves
        // the older entry's address.
        http.createContext("/files", e -> reply(e, "[{\"name\": \"DiscoNight v0.9\", \"downloadUrl\": \"" + url + "/old\"},"
                + " {\"name\": \"DiscoNight " + latest + "\", \"downloadUrl\": \"" + url + "/download\"}]"));
        http.createContext("/download", e -> reply(e, "new build"));
        http.createContext("/stats", e -> {
            posts.add(new String(e.getRequestBody().readAllBytes()));
            reply(e, "ok");
        });
        http.start();
        // Both properties must be set before StandInServer is built, because its constructor
        // already enables the plugin.
        System.setProperty("updater.url", url + "/files");
        System.setProperty("metrics.url", url + "/stats");
        // The build must pass the jar path in plugin.jar; if it is unset, new File throws
        // NullPointerException.
        File jar = new File(System.getProperty("plugin.jar"));
        File plugins = Files.createTempDirectory("plugins").toFile();
        Files.copy(jar.toPath(), new File(plugins, jar.getName()).toPath());
        data = new File(plugins, "DiscoNight");
        update = new File(plugins, "update/" + jar.getName());
        // Worlds load before plugins, so index 0 below is 'world'.
        standIn = new StandInServer(plugins, "world", "world_nether");
        // Attached to the server logger that plugin loggers pass their records up to. getMessage
        // gives the raw text, which already carries the '[DiscoNight] ' prefix that
        // listNamesTheWorlds expects.
        standIn.logger.addHandler(new Handler() {
            public void publish(LogRecord record) {
                log.add(record.getMessage());
            }

            public void flush() {
            }

            public void close() {
            }
        });
        plugin = standIn.pluginManager.getPlugin("DiscoNight");
        world = standIn.server.getWorlds().get(0);
    }

    static void reply(HttpExchange exchange, String body) throws IOException {
        exchange.sendResponseHeaders(200, body.length());
        exchange.getResponseBody().write(body.getBytes());
        exchange.close();
    }

    @BeforeEach
    void reset() {
        // With the files deleted, the restart writes them afresh from the plugin's defaults.
        new File(data, "config.yml").delete();
        new File(data, "save.yml").delete();
        update.delete();
        latest = "v1.1";
        restart();
        // Set after the restart, so every test begins with 'world' at time 0.
        world.setFullTime(0);
    }

    static void restart() {
        // Clearing first keeps only messages from this enable. Disabling cancels the plugin's
        // scheduler tasks, so neither a disco task nor the stats timer outlives a test.
        log.clear();
        standIn.pluginManager.disablePlugin(plugin);
        standIn.pluginManager.enablePlugin(plugin);
    }

    static void run(CommandSender sender, String line) {
        standIn.commandMap.dispatch(sender, line);
    }

    static void console(String line) {
        run(standIn.console, line);
    }

    static boolean logged(String text) {
        return log.stream().anyMatch(message -> message.contains(text));
    }

    static YamlConfiguration read(String file) {
        return YamlConfiguration.loadConfiguration(new File(data, file));
    }

    /** Edits a file in the plugin's data folder the way an admin would, without reloading it. */
    static void edit(String file, Object... pairs) throws IOException {
        YamlConfiguration yaml = read(file);
        for (int i = 0; i < pairs.length; i += 2) {
            yaml.set((String) pairs[i], pairs[i + 1]);
        }
        yaml.save(new File(data, file));
    }

    /** Starts the world's task at the given time, runs it once and checks the time it leaves. */
    static void assertRun(long from, long expected) {
        // StandInServer.tick moves the world on by 1 before it runs due tasks, so the expected
        // value includes that tick: from 0 with time_type 1 it is 1 + 98 = 99.
        world.setFullTime(from);
        console("dn start world");
        standIn.tick(1);
        console("dn stop world");
        assertEquals(expected, world.getTime(), "from " + from);
    }

    @Test
    void enableWritesTheFilesAndRegistersTheCommand() throws IOException {
        Files.writeString(new File(data, "save.yml").toPath(), "world_nether:\n  time_type: 4\n");
        restart();
        assertEquals(100, read("config.yml").getInt("time_shift"));
        YamlConfiguration save = read("save.yml");
        assertEquals(100, save.getInt("world.time_shift"));
        assertEquals(2, save.getInt("world.tick_check_delay"));
        // The existing world_nether entry keeps its value and gains no time_shift, while the new
        // 'world' entry gets the defaults.
        assertEquals(4, save.getInt("world_nether.time_type"));
        assertFalse(save.contains("world_nether.time_shift"));
        // dn is an alias for the same command object.
        assertSame(standIn.commandMap.getCommand("disconight"), standIn.commandMap.getCommand("dn"));
    }

    @Test
    void helpForTheConsoleAndAPermittedPlayer() {
        console("dn");
        console("dn help");
        run(mock(BlockCommandSender.class), "dn help");
        // Bare dn, dn help and a command block sender each print the console help, three headers
        // in all.
        assertEquals(3, log.stream().filter(message -> message.contains("Disco Night Console Help")).count());
        Player player = standIn.join("alex", world, "disconight.help");
        run(player, "dn help");
        verify(player).sendMessage(ChatColor.GOLD + "----- Disco Night Console Help -----");
    }

    @Test
    void namedStartRunsEverySavedTickCheckDelay() throws IOException {
        edit("config.yml", "time_shift", 1002);
        edit("save.yml", "world.tick_check_delay", 5);
        // Edits reach the plugin only through dn reload.
        console("dn reload");
        console("dn start world");
        assertTrue(logged("Starting on world: world"));
        standIn.tick(10);
        // Two runs of a net 1000 ticks, at the first tick and five ticks later.
        assertEquals(2010, world.getTime());
    }

    @Test
    void playerStartsTheirOwnOrANamedWorld() throws IOException {
        edit("config.yml", "tick_check_delay", 1);
        console("dn reload");
        Player player = standIn.join("sam", world, "disconight.party");
        // With no world named, a player's start uses the world the player stands in.
        run(player, "dn start");
        verify(player).sendMessage(PREFIX + "Disco Night started in world: world");
        standIn.tick(2);
        // Two ticks of the world's own time plus 98 for each run show a run on every tick at a
        // delay of 1.
        assertEquals(2 + 2 * 98, world.getTime());
        run(player, "dn start world_nether");
        verify(player).sendMessage(PREFIX + "Disco Night started in world: world_nether");
    }

    @Test
    void startAnswersAnUnknownWorldAndWrongArguments() {
        // 'World' is not found while 'world' is, so the name must match exactly.
        console("dn start World");
        assertTrue(logged("World not found."));
        console("dn start");
        assertTrue(logged("Please include only the world name to use this command from the console. EX [dn start world]"));
        Player player = standIn.join("kim", world, "disconight.party");
        run(player, "dn start nowhere");
        verify(player).sendMessage(PREFIX + "World Not Found! use /dn list to see a list of worlds.");
    }

    @Test
    void everyStartReplacesAndCancelsTheWorldsEarlierTask() {
        Player player = standIn.join("max", world, "disconight.party");
        console("dn start world");
        run(player, "dn start world");
        run(player, "dn start");
        console("dn start world");
        console("dn stop world");
        // Had any of the four tasks survived, the time after four ticks would be more than 4.
        standIn.tick(4);
        assertEquals(4, world.getTime());
    }

    @Test
    void stopLetsTimeRunAsNormal() {
        Player player = standIn.join("jo", world, "disconight.party");
        console("dn start world");
        console("dn stop world");
        run(player, "dn start");
        run(player, "dn stop");
        verify(player).sendMessage(PREFIX + "Disco Night stopped in world: world");
        run(player, "dn start world_nether");
        run(player, "dn stop world_nether");
        verify(player).sendMessage(PREFIX + "Disco Night stopped in world: world_nether");
        standIn.tick(10);
        assertEquals(10, world.getTime());
        console("dn stop world");
        // Stopping a world that has no task answers both the console and the player with a
        // failure.
        assertTrue(logged("World not running any Disco Night time manipulation or not found."));
        run(player, "dn stop world");
        verify(player).sendMessage(PREFIX + "Failed to stop Disco Night in world: world");
    }

    @Test
    void listNamesTheWorlds() {
        String names = standIn.server.getWorlds().stream().map(World::getName).collect(Collectors.joining(", "));
        console("dn list");
        // List.contains, not a substring test: the whole log message must equal the prefixed list.
        assertTrue(log.contains("[DiscoNight] " + names));
        Player player = standIn.join("lee", world, "disconight.list");
        run(player, "dn list");
        verify(player).sendMessage(names);
    }

    @Test
    void reloadAppliesEditedFilesToRunningTasks() throws IOException {
        edit("save.yml", "world.tick_check_delay", 1);
        console("dn reload");
        console("dn start world");
        standIn.tick(1);
        // One tick: 1 from the world plus 98 from the run.
        assertEquals(99, world.getTime());
        edit("config.yml", "use_save_file", true);
        edit("save.yml", "world.time_type", 5, "world.set_time", 6000);
        // The files are edited but not reloaded, so this tick still adds 1 + 98: 99 + 99 = 198.
        standIn.tick(1);
        assertEquals(198, world.getTime());
        console("dn reload");
        standIn.tick(1);
        // After the reload the running task applies the save entry's set_time, so the time of day
        // ends at 6000 despite the tick.
        assertEquals(6000, world.getTime());
    }

    @Test
    void updateDownloadsTheLatestFileWithoutAVersionCheck() throws IOException {
        // The listing's newest version now equals the plugin's, yet dn update still downloads it.
        latest = "v1.0";
        console("dn update");
        assertEquals("new build", Files.readString(update.toPath()));
    }

    @Test
    void startupUpdateCheckFollowsAutoUpdate() throws IOException {
        edit("config.yml", "auto_update", 1);
        restart();
        // delete() is true only if the file was there, which also clears it for the next step;
        // because of &&, the log is checked only after a download.
        assertTrue(update.delete() && logged("Downloading DiscoNight v1.1"));
        edit("config.yml", "auto_update", 2);
        restart();
        // Level 2 downloads without logging any message that contains 'Download'.
        assertTrue(update.delete() && log.stream().noneMatch(message -> message.contains("Download")));
        latest = "v1.0";
        edit("config.yml", "auto_update", 3);
        restart();
        // Level 3 with nothing newer writes no file and flags nothing.
        assertFalse(update.exists() || logged("ready for download"));
        edit("config.yml", "auto_update", 4);
        restart();
        assertTrue(logged("Update check skipped!"));
    }

    @Test
    void joiningPlayersWithUpdatePermissionAreToldOfAFlaggedUpdate() throws IOException {
        edit("config.yml", "auto_update", 3);
        restart();
        // Level 3 with v1.1 listed flags the update without downloading it.
        assertTrue(logged("DiscoNight v1.1 is ready for download!"));
        assertFalse(update.exists());
        Player admin = standIn.join("admin", world, "disconight.update");
        Player guest = standIn.join("guest", world);
        verify(admin).sendMessage("A new Version of Disco Night is avalible use [/dn update]");
        verify(guest, never()).sendMessage(anyString());
        run(admin, "dn update");
        assertTrue(update.exists());
        // Once dn update has downloaded the file, the flag is cleared, and a new joiner with the
        // permission is told nothing.
        verify(standIn.join("later", world, "disconight.update"), never()).sendMessage(anyString());
    }

    @Test
    void aWorldLoadedLaterGetsItsSaveEntry() {
        // Loading a world fires WorldLoadEvent, on which the plugin adds the world to save.yml.
        standIn.loadWorld("world_end");
        assertEquals(1, read("save.yml").getInt("world_end.time_type"));
    }

    @Test
    void timeTypesFromTheConfig() throws IOException {
        // Each row is time_type, starting full time and expected time of day. For {3, 12500, 0},
        // the tick makes it 12501 and the run leaves 0.
        long[][] cases = {{1, 0, 99}, {2, 5000, 5000}, {3, 6000, 6001}, {3, 12500, 0}, {4, 5000, 13000}, {4, 23500, 23501}, {5, 0, 18000}};
        for (long[] c : cases) {
            edit("config.yml", "time_type", c[0]);
            console("dn reload");
            assertRun(c[1], c[2]);
        }
    }

    @Test
    void timeTypesFromTheSaveFileWhenTheWorldDoesNotUseDefaults() throws IOException {
        edit("config.yml", "use_save_file", true);
        console("dn reload");
        // With the save entry in use, the same start from 0 ends at 101 rather than the 99 seen
        // from the config.
        assertRun(0, 101);
        edit("save.yml", "world.time_type", 3);
        console("dn reload");
        assertRun(6000, 6001);
        assertRun(12500, 0);
        // use_defaults on the world's entry returns it to the config's settings, which give 99
        // again.
        edit("save.yml", "world.use_defaults", true);
        console("dn reload");
        assertRun(0, 99);
    }

    @Test
    void playDiskSendsTheRecordOnceInTimeBetween() throws IOException {
        edit("config.yml", "play_disk", true);
        console("dn reload");
        Player player = standIn.join("dj", world);
        Location at = player.getLocation();
        console("dn start world");
        standIn.tick(3);
        // verify without a count demands exactly one call of each effect at the player's location
        // in the three ticks.
        verify(player).playEffect(at, Effect.RECORD_PLAY, 0);
        verify(player).playEffect(at, Effect.RECORD_PLAY, 2258);
    }

    @Test
    void denialsFollowTheShowPermFlags() throws IOException {
        List<String> subcommands = List.of("help", "start", "stop", "list", "reload", "update");
        // '%' becomes the colour code character, so '%a' turns green, and <!!!SENDER!!!> is
        // replaced by the player's name.
        edit("config.yml", "color_code", "%");
        for (String subcommand : subcommands) {
            edit("config.yml", "perm_" + subcommand + "_message", "%a<!!!SENDER!!!> " + subcommand);
        }
        console("dn reload");
        // The player holds no permissions, so each of the six subcommands is denied with its own
        // message.
        Player player = standIn.join("eve", world);
        subcommands.forEach(subcommand -> run(player, "dn " + subcommand));
        subcommands.forEach(subcommand -> verify(player).sendMessage(ChatColor.GREEN + "eve " + subcommand));
        edit("config.yml", "show_perm_list", false);
        console("dn reload");
        run(player, "dn list");
        edit("config.yml", "show_perm_message", false);
        console("dn reload");
        run(player, "dn help");
        // The hidden list and help denials send nothing, so only the six earlier messages count.
        verify(player, times(6)).sendMessage(anyString());
        Location at = player.getLocation();
        // The sound plays on all eight denials, including the two whose messages were hidden.
        verify(player, times(8)).playSound(at, Sound.ORB_PICKUP, 1, 1);
    }

    @Test
    void unknownSubcommandIsAnswered() {
        console("dn dance");
        assertTrue(logged("Command not found! Use [dn help] for a list of commands"));
        Player helper = standIn.join("ann", world, "disconight.help");
        Player other = standIn.join("bob", world);
        run(helper, "dn dance");
        run(other, "dn dance");
        verify(helper).sendMessage(PREFIX + "Command Not Found! Use /dn help for command list.");
        verify(other).sendMessage(ChatColor.RED + "bob, you may not see the Disco Night help.");
    }

    @Test
    void metricsPostsTheStatsUnlessOptedOut() throws Exception {
        posts.clear();
        // The timer that reset()'s enable scheduled is due at once; this tick hands it to an async
        // worker, and the loop waits up to 50 × 100 ms for the post.
        standIn.tick(1);
        for (int i = 0; i < 50 && posts.isEmpty(); i++) {
            Thread.sleep(100);
        }
        assertTrue(posts.get(0).contains("\"plugin\":\"DiscoNight\"") && posts.get(0).contains("\"version\":\"1.0\""));
        // Written before the restart, since Metrics reads the flag only when it is constructed.
        Files.writeString(new File(data.getParentFile(), "PluginMetrics/config.yml").toPath(), "opt-out: true\n");
        restart();
        posts.clear();
        standIn.tick(1);
        // No post may arrive within a full second after the tick.
        Thread.sleep(1000);
        assertTrue(posts.isEmpty());
        // Opting back in keeps the shared file from silencing stats for tests that run afterwards.
        Files.writeString(new File(data.getParentFile(), "PluginMetrics/config.yml").toPath(), "opt-out: false\n");
    }
}
