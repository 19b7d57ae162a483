/* Stand-in for the Bukkit API: a task run on the stand-in server's ticks. */
package org.bukkit.scheduler;

import org.bukkit.Bukkit;
import org.bukkit.plugin.java.JavaPlugin;

public abstract class BukkitRunnable implements Runnable {

    /** The tick of the next run, and the ticks between runs. */
    public long nextTick, period;

    public void runTaskTimer(JavaPlugin plugin, long delay, long period) {
        this.nextTick = Bukkit.getServer().tick + delay;
        this.period = period;
        Bukkit.getServer().tasks.add(this);
    }
}
