/*
 * Sends the plugin's name and version, the server version and the online player count as a JSON
 * POST to the address in metrics.url. The constructor loads the shared opt-out file beside the
 * plugin's data folder and writes it back, and start() then reads the flag from it, so the
 * constructor must run first. When not opted out, start() schedules post() on a repeating async
 * task.
 */
package us.renvelix.disconight.main;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.logging.Level;

import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;
import org.json.simple.JSONObject;

/**
 * Plugin-statistics client. Server owners opt out in plugins/PluginMetrics/config.yml. The stats
 * server is read from the system property metrics.url, and while it is unset nothing is sent.
 */
public class Metrics {

    private Plugin plugin;
    private YamlConfiguration configuration;

    public Metrics(Plugin plugin) throws IOException {
        this.plugin = plugin;
        File file = new File(plugin.getDataFolder().getParentFile(), "PluginMetrics" + File.separator + "config.yml");
        configuration = YamlConfiguration.loadConfiguration(file);
        configuration.addDefault("opt-out", false);
        configuration.options().copyDefaults(true);
        // Saving at once writes the opt-out: false default into a new or incomplete file, so
        // owners find the key to edit.
        configuration.save(file);
    }

    /**
     * Posts the stats at once and then every 10 minutes, off the main thread, unless opted out.
     */
    public boolean start() {
        if (configuration.getBoolean("opt-out")) {
            return false;
        }
        // A delay of 0 and a period of 20 * 60 * 10 = 12000 ticks, which is 10 minutes at 20 ticks
        // a second. The task belongs to the plugin, so disabling the plugin stops the posts.
        plugin.getServer().getScheduler().runTaskTimerAsynchronously(plugin, new Runnable() {
            public void run() {
                post();
            }
        }, 0, 20 * 60 * 10);
        return true;
    }

    @SuppressWarnings("unchecked")
    private void post() {
        if (System.getProperty("metrics.url") == null) {
            return;
        }
        JSONObject data = new JSONObject();
        data.put("plugin", plugin.getDescription().getName());
        data.put("version", plugin.getDescription().getVersion());
        data.put("server", plugin.getServer().getVersion());
        data.put("players", plugin.getServer().getOnlinePlayers().size());
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(System.getProperty("metrics.url")).openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(data.toJSONString().getBytes("UTF-8"));
            }
            // Reading the response code makes the connection send the body and wait for the reply;
            // the code itself is ignored.
            connection.getResponseCode();
            connection.disconnect();
        } catch (IOException e) {
            // Failures are logged at FINE only, below the default INFO level, so an unreachable
            // stats server stays quiet.
            plugin.getLogger().log(Level.FINE, "[Metrics] Could not post stats", e);
        }
    }
}
