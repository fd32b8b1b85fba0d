/*
 * Handles /disconight for the console and for players: starting or stopping one repeating
 * DiscoNightTask per world, listing worlds, reloading config.yml and save.yml, and triggering a
 * download through DiscoNight.update. Console senders skip permission checks and must name the
 * world. Players need a disconight.* permission and may leave out the world to act on the one they
 * stand in. Started tasks live in the tasks map, which start and stop share. Every branch returns
 * true, so Bukkit never prints the command's usage text.
 */
package us.renvelix.disconight.main;

import java.util.Iterator;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.ChatColor;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitTask;

public class DiscoNightCommands implements CommandExecutor{

    /**
     * Gives access to config, save data, logger and the scheduler owner used for new tasks.
     */
    private DiscoNight plugin = null;

    public DiscoNightCommands(DiscoNight plugin) {
        this.plugin = plugin;
    }

    /**
     * Maps a world name to its repeating DiscoNightTask, and stop uses the same name to cancel it.
     * A second start on the same world cancels the task that it replaces.
     */
    private ConcurrentHashMap<String, BukkitTask> tasks = new ConcurrentHashMap<String, BukkitTask>();

    /**
     * Dispatches on args[0], compared without regard to case, and a missing first argument is
     * treated as help. World names given to start and stop are matched exactly, case included.
     */
    public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args) {
        // Console Commands, also for command blocks and the remote console
        if (!(sender instanceof Player)) {
            // Every path in the console branch returns, so the player-only code below never sees a
            // non-player sender.
            if (args.length == 0 || args[0].equalsIgnoreCase("help")) {
                plugin.getLogger().info("----- Disco Night Console Help -----");
                plugin.getLogger().info("[dn, dn help] Display this help message");
                plugin.getLogger().info("[dn start <world name>] Start Disco Night in the specified world");
                plugin.getLogger().info("[dn stop <world name>] Stop Disco Night in the specified world");
                plugin.getLogger().info("[dn list] List all worlds in the server");
                plugin.getLogger().info("[dn reload] Reload Disco Night's config and save files");
                plugin.getLogger().info("[dn update] Download the latest Disco Night file from Bukkit");
                return true;
            } else if (args[0].equalsIgnoreCase("start")) {
                // Exactly one world name is required from the console, since there is no current
                // world to fall back on.
                if (args.length == 2) {
                    // Only loaded worlds are searched. The first exact name match is started and
                    // returns; if none matches, the not-found message is logged.
                    for (World world : plugin.getServer().getWorlds()) {
                        if (world.getName().equals(args[1])) {
                            // The period is read from save.yml under "<world>.tick_check_delay"
                            // and falls back to 2 ticks. The first run happens at once with a
                            // delay of 0.
                            Optional.ofNullable(tasks.put(world.getName(), new DiscoNightTask(plugin, world).runTaskTimer(plugin, 0, plugin.getSaveData().getInt(world.getName() + ".tick_check_delay", 2)))).ifPresent(BukkitTask::cancel);
                            plugin.getLogger().info("Starting on world: " + world.getName());
                            return true;
                        }
                    }
                    plugin.getLogger().info("World not found. Capitilzation matters so please make sure that it is correct.");
                    return true;
                } else {
                    plugin.getLogger().info("Please include only the world name to use this command from the console. EX [dn start world]");
                    return true;
                }
            } else if (args[0].equalsIgnoreCase("stop")) {
                if (args.length == 2) {
                    // For a world with no running task tasks.get returns null, and the
                    // NullPointerException from cancel is caught to report it. Removal happens
                    // only after a successful cancel.
                    try {
                        tasks.get(args[1]).cancel();
                        tasks.remove(args[1]);
                        return true;
                    } catch (NullPointerException ex) {
                        plugin.getLogger().info("World not running any Disco Night time manipulation or not found.");
                        return true;
                    }
                } else {
                    plugin.getLogger().info("Please include only the world name to use this command from the console. EX [dn stop world]");
                    return true;
                }
            } else if (args[0].equalsIgnoreCase("list")) {
                // Each name is appended after ", " and the first ", " is then removed. Worlds a, b
                // and c give "a, b, c", and no worlds give an empty string.
                String message = "";
                for (World world : plugin.getServer().getWorlds()) {
                    message = message + ", " + world.getName();
                }
                plugin.getLogger().info(message.replaceFirst(", ", ""));
                return true;
            } else if (args[0].equalsIgnoreCase("reload")) {
                // Running tasks reread config and save data on every run, so new values apply at
                // their next run. The period and the frozen time of time type 2 were fixed when
                // the task was created, and only a fresh start changes them.
                plugin.reloadConfig();
                plugin.reloadSaveData();
                return true;
            } else if (args[0].equalsIgnoreCase("update")) {
                plugin.getLogger().info("Getting newest file from Bukkit (this may cause lag).");
                plugin.getLogger().info("Please reload/restart server when download is done!");
                plugin.update();
                return true;
            } else {
                plugin.getLogger().info("Command not found! Use [dn help] for a list of commands");
                return true;
            }
        }
        // Player Commands
        Player player = ((Player) sender);
        // The pickup sound plays for every player command before any permission check, even when
        // the command is then denied or unknown.
        player.playSound(player.getLocation(), Sound.ORB_PICKUP, 1, 1);
        if (args.length == 0 || args[0].equalsIgnoreCase("help")) {
            if (sender.hasPermission("disconight.help")) {

                sender.sendMessage(ChatColor.GOLD + "----- Disco Night Console Help -----");
                sender.sendMessage(ChatColor.DARK_GREEN + "[/dn, /dn help] Display this help message");
                sender.sendMessage(ChatColor.DARK_GREEN + "[/dn start <world name>] Start Disco Night in current or specified world");
                sender.sendMessage(ChatColor.DARK_GREEN + "[/dn stop <world name>] Stop Disco Night in current or specified world");
                sender.sendMessage(ChatColor.DARK_GREEN + "[/dn list] List all worlds in the server");
                sender.sendMessage(ChatColor.DARK_GREEN + "[/dn reload] Reload Disco Night's config and save files");
                sender.sendMessage(ChatColor.DARK_GREEN + "[/dn update] Download the latest Disco Night file from Bukkit");
                return true;
            } else if (plugin.getConfig().getBoolean("show_perm_message") && plugin.getConfig().getBoolean("show_perm_help")) {
                // The first character of color_code (default &) marks color codes in the
                // configured message, and <!!!SENDER!!!> is replaced with the sender's name.
                sender.sendMessage(ChatColor.translateAlternateColorCodes(plugin.getConfig().getString("color_code", "&").charAt(0), plugin.getConfig().getString("perm_help_message").replace("<!!!SENDER!!!>", sender.getName())));
                return true;
            } else {
                return true;
            }
        } else if (args[0].equalsIgnoreCase("start")) {
            if (sender.hasPermission("disconight.party")) {
                // With exactly one extra argument the named world is used; with none, or more than
                // one, the player's current world is used.
                if (args.length == 2) {
                    for (World world : plugin.getServer().getWorlds()) {
                        if (world.getName().equals(args[1])) {
                            Optional.ofNullable(tasks.put(world.getName(), new DiscoNightTask(plugin, world).runTaskTimer(plugin, 0, plugin.getSaveData().getInt(world.getName() + ".tick_check_delay", 2)))).ifPresent(BukkitTask::cancel);
                            sender.sendMessage(ChatColor.DARK_GREEN + "[Disco Night] " + ChatColor.RESET + "Disco Night started in world: " + args[1]);
                            plugin.getLogger().info("Disco Night started in world: " + args[1]);
                            return true;
                        }
                    }
                    sender.sendMessage(ChatColor.DARK_GREEN + "[Disco Night] " + ChatColor.RESET + "World Not Found! use /dn list to see a list of worlds.");
                    return true;
                } else {
                    // Unlike the named-world start, this waits 1 tick before the first run and
                    // takes its period from config.yml tick_check_delay rather than the world's
                    // save.yml value. Both default to 2.
                    Optional.ofNullable(tasks.put(player.getWorld().getName(), new DiscoNightTask(plugin, player.getWorld()).runTaskTimer(plugin, 1, plugin.getConfig().getInt("tick_check_delay", 2)))).ifPresent(BukkitTask::cancel);
                    sender.sendMessage(ChatColor.DARK_GREEN + "[Disco Night] " + ChatColor.RESET + "Disco Night started in world: " + player.getWorld().getName());
                    plugin.getLogger().info("Disco Night started in world: " + player.getWorld().getName());
                    return true;
                }
            } else if (plugin.getConfig().getBoolean("show_perm_message") && plugin.getConfig().getBoolean("show_perm_start")) {
                // Same denial pattern as help, using the start flag and message.
                sender.sendMessage(ChatColor.translateAlternateColorCodes(plugin.getConfig().getString("color_code", "&").charAt(0), plugin.getConfig().getString("perm_start_message").replace("<!!!SENDER!!!>", sender.getName())));
                return true;
            } else {
                return true;
            }
        } else if (args[0].equalsIgnoreCase("stop")) {
            if (sender.hasPermission("disconight.party")) {
                if (args.length == 2) {
                    try {
                        // remove returns null when no task is stored under that name, so the
                        // NullPointerException from cancel reports the failure. A stored task is
                        // removed and cancelled in one step.
                        tasks.remove(args[1]).cancel();
                        sender.sendMessage(ChatColor.DARK_GREEN + "[Disco Night] " + ChatColor.RESET + "Disco Night stopped in world: " + args[1]);
                        plugin.getLogger().info("Disco Night stopped in world: " + args[1]);
                        return true;
                    } catch (NullPointerException e) {
                        sender.sendMessage(ChatColor.DARK_GREEN + "[Disco Night] " + ChatColor.RESET + "Failed to stop Disco Night in world: " + args[1]);
                        sender.sendMessage(ChatColor.DARK_GREEN + "[Disco Night] " + ChatColor.RESET + "Are you sure Disco Night is running in that world?");
                        return true;
                    }
                } else {
                    try {
                        // Uses the player's current world name, with the same null handling as the
                        // named-world stop.
                        tasks.remove(player.getWorld().getName()).cancel();
                        sender.sendMessage(ChatColor.DARK_GREEN + "[Disco Night] " + ChatColor.RESET + "Disco Night stopped in world: " + player.getWorld().getName());
                        plugin.getLogger().info("Disco Night stopped in world: " + player.getWorld().getName());
                        return true;
                    } catch (NullPointerException e) {
                        sender.sendMessage(ChatColor.DARK_GREEN + "[Disco Night] " + ChatColor.RESET + "Failed to stop Disco Night in world: " + player.getWorld().getName());
                        sender.sendMessage(ChatColor.DARK_GREEN + "[Disco Night] " + ChatColor.RESET + "Are you sure Dsco Night is running in that world?");
                        return true;
                    }
                }
            } else if (plugin.getConfig().getBoolean("show_perm_message") && plugin.getConfig().getBoolean("show_perm_stop")) {
                // Same denial pattern, using the stop flag and message.
                sender.sendMessage(ChatColor.translateAlternateColorCodes(plugin.getConfig().getString("color_code", "&").charAt(0), plugin.getConfig().getString("perm_stop_message").replace("<!!!SENDER!!!>", sender.getName())));
                return true;
            } else {
                return true;
            }
        } else if (args[0].equalsIgnoreCase("list")) {
            if (sender.hasPermission("disconight.list")) {
                String message = "";
                for (World world : plugin.getServer().getWorlds()) {
                    message = message + ", " + world.getName();
                }
                // The names are joined the same way as in the console list.
                sender.sendMessage(message.replaceFirst(", ", ""));
                return true;
            } else if (plugin.getConfig().getBoolean("show_perm_message") && plugin.getConfig().getBoolean("show_perm_list")) {
                sender.sendMessage(ChatColor.translateAlternateColorCodes(plugin.getConfig().getString("color_code", "&").charAt(0), plugin.getConfig().getString("perm_list_message").replace("<!!!SENDER!!!>", sender.getName())));
                return true;
            } else {
                return true;
            }
        } else if (args[0].equalsIgnoreCase("reload")) {
            if (sender.hasPermission("disconight.reload")) {
                // Reloads without sending the player any confirmation.
                plugin.reloadConfig();
                plugin.reloadSaveData();
                return true;
            } else if (plugin.getConfig().getBoolean("show_perm_message") && plugin.getConfig().getBoolean("show_perm_reload")) {
                sender.sendMessage(ChatColor.translateAlternateColorCodes(plugin.getConfig().getString("color_code", "&").charAt(0), plugin.getConfig().getString("perm_reload_message").replace("<!!!SENDER!!!>", sender.getName())));
                return true;
            } else {
                return true;
            }
        } else if (args[0].equalsIgnoreCase("update")) {
            if (sender.hasPermission("disconight.update")) {
                sender.sendMessage(ChatColor.DARK_GREEN + "[Disco Night] " + ChatColor.RESET + "Getting newest file from Bukkit (this may cause lag).");
                sender.sendMessage(ChatColor.DARK_GREEN + "[Disco Night] " + ChatColor.RESET + "Please reload/restart server when download is done!");
                // Runs the download through DiscoNight.update, which also clears the hasUpdate
                // flag read by the join listener.
                plugin.update();
                return true;
            } else if (plugin.getConfig().getBoolean("show_perm_message") && plugin.getConfig().getBoolean("show_perm_update")) {
                sender.sendMessage(ChatColor.translateAlternateColorCodes(plugin.getConfig().getString("color_code", "&").charAt(0), plugin.getConfig().getString("perm_update_message").replace("<!!!SENDER!!!>", sender.getName())));
                return true;
            } else {
                return true;
            }
        } else {
            // Unknown subcommands reuse the help permission and the help denial message.
            if (sender.hasPermission("disconight.help")) {
                sender.sendMessage(ChatColor.DARK_GREEN + "[Disco Night] " + ChatColor.RESET + "Command Not Found! Use /dn help for command list.");
                return true;
            } else if (plugin.getConfig().getBoolean("show_perm_message") && plugin.getConfig().getBoolean("show_perm_help")) {
                sender.sendMessage(ChatColor.translateAlternateColorCodes(plugin.getConfig().getString("color_code", "&").charAt(0), plugin.getConfig().getString("perm_help_message").replace("<!!!SENDER!!!>", sender.getName())));
                return true;
            } else {
                return true;
            }
        }
    }

}
