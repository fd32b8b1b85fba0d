/*
 * Plugin entry point that loads config.yml, builds the per-world save.yml store, registers the
 * /disconight executor and the event listener, then runs an optional update check and starts
 * metrics. The command and listener objects get this instance and reach settings through getConfig
 * and getSaveData. addSaveData seeds one save.yml section per world from the config values.
 * hasUpdate is set by the startup check, cleared by update() and read by the listener when a
 * player joins.
 */
package us.renvelix.disconight.main;

import java.io.IOException;

import net.gravitydevelopment.updater.Updater;

import org.bukkit.World;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

public class DiscoNight extends JavaPlugin {

    /**
     * Holds the save.yml wrapper and stays null until onEnable, so getSaveData, reloadSaveData,
     * saveCustomFile and addSaveData depend on onEnable having run.
     */
    private SaveData saveData = null;

    /**
     * True only after an auto_update value of 3 finds a newer file; update() resets it.
     */
    private boolean hasUpdate = false;

    @Override
    public void onEnable() {
        // Creates and loads config.yml
        this.saveDefaultConfig();
        this.reloadConfig();

        // Creates, and loads default save.yml
        saveData = new SaveData(this, "save.yml");
        // saveData must be assigned above because addSaveData reads through getSaveData. Worlds
        // loaded at enable are seeded here, and later worlds through the world-load listener.
        for (World world : getServer().getWorlds()) {
            addSaveData(world.getName());
        }
        saveData.saveDefaultFile();
        saveData.reloadCustomFile();

        // Starts command listener
        this.getCommand("disconight").setExecutor(new DiscoNightCommands(this));

        // Start event listener
        this.getServer().getPluginManager().registerEvents(new DiscoNightListener(this), this);

        // Auto updater
        if (this.getConfig().getInt("auto_update") == 1) {
            // auto_update values 1 and 2 both run a DEFAULT update and differ only in the final
            // boolean passed to Updater; any value other than 1, 2 or 3 skips the check.
            new Updater(this, 55507, this.getFile(), Updater.UpdateType.DEFAULT, true);
        } else if (this.getConfig().getInt("auto_update") == 2) {
            new Updater(this, 55507, this.getFile(), Updater.UpdateType.DEFAULT, false);
        } else if (this.getConfig().getInt("auto_update") == 3) {
            // Value 3 only checks (NO_DOWNLOAD), and when an update is available it raises
            // hasUpdate so joining players with disconight.update are told.
            Updater updater = new Updater(this, 55507, this.getFile(), Updater.UpdateType.NO_DOWNLOAD, true);
            if (updater.getResult() == Updater.UpdateResult.UPDATE_AVAILABLE) {
                this.getLogger().info(updater.getLatestName() + " is ready for download!");
                hasUpdate = true;
            }
        } else {
            this.getLogger().info("Update check skipped!");
        }

        // Metrics
        try {
            // An IOException from creating or starting Metrics is caught below and only logged, so
            // enabling still completes.
            Metrics metrics = new Metrics(this);
            metrics.start();
            this.getLogger().info("[Metrics] Started!");
        } catch (IOException e) {
            this.getLogger().info("[Metrics] IOExceptios, not submitting stats");
        }
    }

    public void reloadSaveData() {
        saveData.reloadCustomFile();
    }

    public void saveCustomFile() {
        saveData.saveCustomConfig();
    }

    public FileConfiguration getSaveData() {
        return saveData.getCustomFile();
    }

    public void update() {
        // Skips the version check and downloads, then clears hasUpdate so the join notice stops
        // even before the server restarts.
        new Updater(this, 55507, this.getFile(), Updater.UpdateType.NO_VERSION_CHECK, true);
        hasUpdate = false;
    }

    /**
     * Copies the current config.yml values into a save.yml section named after the world.
     * use_defaults starts false, so DiscoNightTask reads these per-world values whenever
     * use_save_file is on.
     */
    public void addSaveData(String worldName) {
        // The presence of "<world>.time_type" marks a world as seeded, and when it exists nothing
        // is written, so edited per-world values survive restarts and repeated world loads.
        // Example: world "lobby" without lobby.time_type gets lobby.status, lobby.time_type and
        // the rest.
        if (!getSaveData().contains(worldName + ".time_type")) {
            this.getLogger().info("Adding world: " + worldName + " to save.yml");

            getSaveData().set(worldName + ".use_defaults", false);
            // status and start_on_load are both taken from the config's start_on_load.
            getSaveData().set(worldName + ".status", this.getConfig().getBoolean("start_on_load"));
            getSaveData().set(worldName + ".start_on_load", this.getConfig().getBoolean("start_on_load"));

            getSaveData().set(worldName + ".time_type", this.getConfig().getInt("time_type"));

            getSaveData().set(worldName + ".time_shift", this.getConfig().getInt("time_shift"));

            getSaveData().set(worldName + ".play_disk", this.getConfig().getBoolean("play_disk"));
            getSaveData().set(worldName + ".time_between", this.getConfig().getInt("time_between"));
            getSaveData().set(worldName + ".music_disk_id", this.getConfig().getInt("music_disk_id"));

            getSaveData().set(worldName + ".set_time", this.getConfig().getLong("set_time"));
            getSaveData().set(worldName + ".tick_check_delay", this.getConfig().getInt("tick_check_delay"));
            getSaveData().set(worldName + ".night_start", this.getConfig().getInt("night_start"));
            getSaveData().set(worldName + ".night_end", this.getConfig().getInt("night_end"));
            getSaveData().set(worldName + ".day_start", this.getConfig().getInt("day_start"));
            getSaveData().set(worldName + ".day_end", this.getConfig().getLong("day_end"));

            // Each newly seeded world is saved and reloaded at once rather than in a batch.
            saveData.saveCustomConfig();
            saveData.reloadCustomFile();
        }
    }

    public boolean getHasUpdate() {
        return hasUpdate;
    }
}
