/*
 * Passes two server events to the plugin. On join, players with disconight.update are told when
 * the startup check found a newer version. On world load, addSaveData seeds the world's save.yml
 * section unless it already exists.
 */
package us.renvelix.disconight.main;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.world.WorldLoadEvent;

public class DiscoNightListener implements Listener {

    private DiscoNight plugin;

    public DiscoNightListener(DiscoNight plugin) {
        this.plugin = plugin;
    }

    @EventHandler
    public void onPlayerJoin(PlayerJoinEvent event) {
        if (plugin.getHasUpdate() && event.getPlayer().hasPermission("disconight.update")) {
            event.getPlayer().sendMessage("A new Version of Disco Night is avalible use [/dn update]");
        }
    }

    @EventHandler
    public void onWorldLoad(WorldLoadEvent event) {
        plugin.addSaveData(event.getWorld().getName());
    }

}
