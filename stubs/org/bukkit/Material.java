/* Stand-in for the Bukkit API: only the materials the runs use. */
package org.bukkit;

public enum Material {
    BOW(false), CROSSBOW(false), BREAD(true), STONE(false);

    private final boolean edible;

    Material(boolean edible) {
        this.edible = edible;
    }

    public boolean isEdible() {
        return edible;
    }
}
