/*
 * A repeating per-world task that changes a world's clock according to a numbered time_type; the
 * start commands schedule it and choose its tick period. Each run rereads its settings, from the
 * world's save.yml section when use_save_file is on and that world's use_defaults is false,
 * otherwise from config.yml. Reloads therefore take effect without restarting the task. The full
 * time captured at construction and the time of the last music play are the only state kept
 * between runs.
 */
package us.renvelix.disconight.main;

import java.util.Date;

import org.bukkit.Effect;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitRunnable;

public class DiscoNightTask extends BukkitRunnable {

    private DiscoNight plugin;
    private World world;
    /**
     * The world's full time when the task was built; time type 2 pins the world to it on every
     * run.
     */
    private long fullTime;

    // Play Disk
    private long lastMusicPlay = -1;

    public DiscoNightTask(DiscoNight plugin, World world) {
        this.plugin = plugin;
        this.world = world;
        this.fullTime = world.getFullTime();
    }

    @Override
    public void run() {

        // A missing use_defaults counts as true, so a world without a seeded section uses
        // config.yml. A time_type outside 1 to 5 leaves the world untouched.
        if (plugin.getConfig().getBoolean("use_save_file") && !plugin.getSaveData().getBoolean(world.getName() + ".use_defaults", true)) {
            switch (plugin.getSaveData().getInt(world.getName() +".time_type")) {
                case 1: {
                    // The two setTime calls net a shift of exactly time_shift per run: time 1000
                    // with time_shift 20 becomes 990, then 990 + 30 = 1020.
                    world.setTime(world.getTime() - 10);
                    world.setTime(world.getTime() + (plugin.getSaveData().getInt(world.getName() + ".time_shift") + 10));

                    // Plays again only when more than time_between seconds of wall-clock time have
                    // passed since the last play, independent of the tick period.
                    if (plugin.getSaveData().getBoolean(world.getName() + ".play_disk") && lastMusicPlay + (plugin.getSaveData().getInt(world.getName() + ".time_between") * 1000) < new Date().getTime()) {

                        for (Player player : world.getPlayers()) {
                            // RECORD_PLAY is sent with data 0 and then with the configured disk
                            // id, at each player's own location.
                            player.playEffect(player.getLocation(), Effect.RECORD_PLAY, 0);
                            player.playEffect(player.getLocation(), Effect.RECORD_PLAY, plugin.getSaveData().getInt(world.getName() + ".music_disk_id"));
                        }

                        lastMusicPlay = new Date().getTime();
                    }
                    break;
                }
                case 2: {
                    // setFullTime restores the captured absolute time, which includes the day
                    // count, rather than only the time of day.
                    world.setFullTime(fullTime);
                    break;
                }
                case 3: {
                    // Type 3 keeps the world in a day window: once time passes day_end it jumps
                    // back to day_start.
                    if (world.getTime() > plugin.getSaveData().getLong(world.getName() + ".day_end")) {
                        world.setTime(plugin.getSaveData().getLong(world.getName() + ".day_start"));
                    }
                    break;
                }

                case 4: {
                    // Type 4 jumps to night_start whenever time is below night_end. With
                    // night_start 14000 and night_end 22000, a time of 5000 becomes 14000.
                    if (world.getTime() < plugin.getSaveData().getLong(world.getName() + ".night_end")) {
                        world.setTime(plugin.getSaveData().getLong(world.getName() + ".night_start"));
                    }
                    break;
                }

                case 5: {
                    // Type 5 sets a fixed time of day on every run; as the last case it needs no
                    // break.
                    world.setTime(plugin.getSaveData().getLong(world.getName() + ".set_time"));
                }
            }
        } else {
            switch (plugin.getConfig().getInt("time_type")) {
                case 1: {
                    // Here the net change per run is time_shift minus 2: time 1000 with time_shift
                    // 20 becomes 998, then 1018.
                    world.setTime(world.getTime() - 2);
                    world.setTime(world.getTime() + plugin.getConfig().getInt("time_shift"));

                    if (plugin.getConfig().getBoolean("play_disk") && lastMusicPlay + (plugin.getConfig().getInt("time_between") * 1000) < new Date().getTime()) {

                        for (Player player : world.getPlayers()) {
                            player.playEffect(player.getLocation(), Effect.RECORD_PLAY, 0);
                            player.playEffect(player.getLocation(), Effect.RECORD_PLAY, plugin.getConfig().getInt("music_disk_id"));
                        }

                        lastMusicPlay = new Date().getTime();
                    }
                    break;
                }
                case 2: {
                    world.setFullTime(fullTime);
                    break;
                }
                case 3: {
                    if (world.getTime() > plugin.getConfig().getLong("day_end")) {
                        world.setTime(plugin.getConfig().getLong("day_start"));
                    }
                    break;
                }

                case 4: {
                    if (world.getTime() < plugin.getConfig().getLong("night_end")) {
                        world.setTime(plugin.getConfig().getLong("night_start"));
                    }
                    break;
                }

                case 5: {
                    world.setTime(plugin.getConfig().getLong("set_time"));
                }
            }

        }
    }
}
