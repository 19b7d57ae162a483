/* Stand-in for the Bukkit API: a boss bar keeps its title, progress and the players who see it. */
package org.bukkit.boss;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.entity.Player;

public class BossBar {

    private final List<Player> players = new ArrayList<>();
    private String title;
    private double progress = 1.0;

    public BossBar(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public double getProgress() {
        return progress;
    }

    public void setProgress(double progress) {
        this.progress = progress;
    }

    public void addPlayer(Player player) {
        players.add(player);
        player.bossBars.add(this);
    }

    public void removeAll() {
        for (Player player : players) {
            player.bossBars.remove(this);
        }
        players.clear();
    }
}
