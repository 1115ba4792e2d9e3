// Stand-in for the Bukkit API.
package org.bukkit;

public enum Material {
    SLIME_BLOCK, PAPER, BARRIER, STAINED_GLASS_PANE
}
