/*
 * Wraps one YAML file in the plugin's data folder. getCustomFile() loads it lazily on first use,
 * and reloadCustomFile() rereads it from disk and puts the jar's resource of the same name under
 * it as defaults. saveCustomConfig() writes the in-memory copy back.
 */
package us.renvelix.disconight.main;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.logging.Level;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Keeps one YAML file in the plugin's data folder the way JavaPlugin keeps config.yml, with the
 * bundled resource of the same name as its defaults.
 */
public class SaveData {

    private JavaPlugin plugin;
    private String fileName;
    private File file;
    /**
     * Null until the first getCustomFile() or reloadCustomFile(); changes made on disk are not
     * seen until a reload.
     */
    private FileConfiguration customFile = null;

    public SaveData(JavaPlugin plugin, String fileName) {
        this.plugin = plugin;
        this.fileName = fileName;
        this.file = new File(plugin.getDataFolder(), fileName);
    }

    public void reloadCustomFile() {
        customFile = YamlConfiguration.loadConfiguration(file);
        InputStream defaults = plugin.getResource(fileName);
        // A missing resource is allowed; the file then has no defaults to fall back on.
        if (defaults != null) {
            customFile.setDefaults(YamlConfiguration.loadConfiguration(new InputStreamReader(defaults)));
        }
    }

    public FileConfiguration getCustomFile() {
        if (customFile == null) {
            reloadCustomFile();
        }
        return customFile;
    }

    public void saveCustomConfig() {
        try {
            // Failures are logged, not thrown, so callers cannot tell whether the write succeeded.
            getCustomFile().save(file);
        } catch (IOException e) {
            plugin.getLogger().log(Level.SEVERE, "Could not save " + file, e);
        }
    }

    public void saveDefaultFile() {
        // The bundled file is copied only when none exists, so an admin's edits survive restarts.
        if (!file.exists()) {
            plugin.saveResource(fileName, false);
        }
    }
}
