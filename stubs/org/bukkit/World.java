/* Stand-in for the Bukkit API: a world is only its time of day here. */
package org.bukkit;

public class World {

    /** Ticks from 0 to 23999. */
    public long time;

    public long getTime() {
        return time;
    }
}
