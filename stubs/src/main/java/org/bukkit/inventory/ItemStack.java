// Stand-in for the Bukkit API.
package org.bukkit.inventory;

import java.util.List;

import org.bukkit.Material;
import org.bukkit.inventory.meta.ItemMeta;

public class ItemStack {
    private final Material type;
    private short durability;
    private ItemMeta meta = new Meta();

    public ItemStack(Material type) {
        this(type, 1, (short) 0);
    }

    /**
     * Ignores amount, which Bukkit keeps as the stack size.
     */
    public ItemStack(Material type, int amount, short damage) {
        this.type = type;
        durability = damage;
    }

    public Material getType() {
        return type;
    }

    public short getDurability() {
        return durability;
    }

    public void setDurability(short durability) {
        this.durability = durability;
    }

    /** A copy: changes to it reach the item only through setItemMeta. */
    public ItemMeta getItemMeta() {
        return copy(meta);
    }

    public boolean setItemMeta(ItemMeta itemMeta) {
        meta = copy(itemMeta);
        return true;
    }

    private static ItemMeta copy(ItemMeta from) {
        Meta to = new Meta();
        to.displayName = from.getDisplayName();
        to.lore = from.getLore();
        return to;
    }

    private static class Meta implements ItemMeta {
        private String displayName;
        private List<String> lore;

        public String getDisplayName() {
            return displayName;
        }

        public void setDisplayName(String name) {
            displayName = name;
        }

        public List<String> getLore() {
            return lore;
        }

        public void setLore(List<String> lore) {
            this.lore = lore;
        }
    }
}
