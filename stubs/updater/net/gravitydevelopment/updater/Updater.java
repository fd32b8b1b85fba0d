/*
 * Stand-in for the outside Updater library, which no registry here serves: a small working
 * replacement with only what DiscoNight calls. The update server is read from the system property
 * updater.url; while it is unset nothing is contacted and the check fails.
 */
package net.gravitydevelopment.updater;

import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Objects;

import org.bukkit.plugin.Plugin;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

/**
 * Asks the update server for a project's files when it is built, and downloads the newest one into
 * the server's update folder, where Bukkit picks it up at the next start.
 */
public class Updater {

    public enum UpdateType { DEFAULT, NO_VERSION_CHECK, NO_DOWNLOAD }

    public enum UpdateResult { SUCCESS, NO_UPDATE, UPDATE_AVAILABLE, FAIL_SERVER, FAIL_DOWNLOAD }

    private UpdateResult result;
    private String latestName;

    /**
     * The check and download run here on the caller's thread, unlike the Updater library, which
     * runs them on its own thread that getResult waits for.
     */
    public Updater(Plugin plugin, int projectId, File file, UpdateType type, boolean announce) {
        String downloadUrl;
        String url = System.getProperty("updater.url");
        try (InputStream in = new URL(Objects.requireNonNull(url, "updater.url is not set") + "?projectIds=" + projectId).openStream()) {
            // The files are listed oldest first, so the last one is the latest.
            JSONArray files = (JSONArray) JSONValue.parseWithException(new InputStreamReader(in, "UTF-8"));
            JSONObject latest = (JSONObject) files.get(files.size() - 1);
            latestName = (String) latest.get("name");
            downloadUrl = (String) latest.get("downloadUrl");
        } catch (Exception e) {
            finish(plugin, announce, UpdateResult.FAIL_SERVER, e.toString());
            return;
        }
        String version = latestName.substring(latestName.lastIndexOf(' ') + 1).replaceFirst("^v", "");
        if (type != UpdateType.NO_VERSION_CHECK && version.equals(plugin.getDescription().getVersion())) {
            finish(plugin, announce, UpdateResult.NO_UPDATE, latestName);
        } else if (type == UpdateType.NO_DOWNLOAD) {
            finish(plugin, announce, UpdateResult.UPDATE_AVAILABLE, latestName);
        } else {
            File target = new File(plugin.getServer().getUpdateFolderFile(), file.getName());
            if (announce) {
                plugin.getLogger().info("Downloading " + latestName + " to " + target);
            }
            try (InputStream in = new URL(downloadUrl).openStream()) {
                target.getParentFile().mkdirs();
                Files.copy(in, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
                finish(plugin, announce, UpdateResult.SUCCESS, latestName);
            } catch (Exception e) {
                finish(plugin, announce, UpdateResult.FAIL_DOWNLOAD, e.toString());
            }
        }
    }

    private void finish(Plugin plugin, boolean announce, UpdateResult result, String detail) {
        this.result = result;
        if (announce) {
            plugin.getLogger().info("Update check: " + result + " (" + detail + ")");
        }
    }

    public UpdateResult getResult() {
        return result;
    }

    public String getLatestName() {
        return latestName;
    }
}
