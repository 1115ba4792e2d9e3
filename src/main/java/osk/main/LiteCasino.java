/*
 * Runs a chest-menu gambling game on a Bukkit server, paid through a Vault economy. The casino
 * command builds a 54-slot menu for each player from config.yml. The menu has nine chance panes,
 * nine bet panes, an info sheet, a close button and an apply button whose lore shows the payout.
 * Clicks in that menu go through handle. A pane click stores a new chance or bet and reruns the
 * command to rebuild the menu, and apply withdraws the bet and rolls against the chance. The
 * holders, bet and chance maps are shared by every handler: join and enable seed bet and chance
 * with the first configured values, while close and quit drop entries.
 */
package osk.main;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

import net.milkbowl.vault.economy.Economy;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.RegisteredServiceProvider;
import org.bukkit.plugin.java.JavaPlugin;

public class LiteCasino extends JavaPlugin implements CommandExecutor, Listener
{
    /**
     * Menu inventory per player, present only while that player's casino menu is open; handle uses
     * its presence to decide whether a click belongs to the casino.
     */
    private Map<Player, Inventory> holders = new HashMap<>();
    /**
     * Each online player's selected stake, always one of the configured bets values once set by
     * join, enable or a pane click.
     */
    public HashMap<Player, Double> bet = new HashMap<Player, Double>();
    /**
     * Each online player's selected win chance in percent (for example 25 means 25%), read by both
     * the payout lore and the roll.
     */
    public HashMap<Player, Double> chance = new HashMap<Player, Double>();

    private static final Logger log = Logger.getLogger("Minecraft");
    /**
     * Filled by setupEconomy during enable; handle calls it directly, so the plugin stays enabled
     * only when a provider was found.
     */
    private static Economy econ = null;

    /**
     * Sets up listeners, config and command, seeds selections, then checks for an economy and
     * disables itself if none is available.
     */
    public void onEnable()
    {
        // The plugin is its own listener, so the join, quit, close and click handlers below all
        // run from this one registration.
        Bukkit.getPluginManager().registerEvents(this, this);

        //Creating New Config
        File config = new File(this.getDataFolder() + File.separator + "config.yml");
        // The default config is copied to the data folder only when no config.yml exists yet, so
        // an edited file is never overwritten.
        if (!config.exists())
        {
            getLogger().info("Creating new config.yml");
            getConfig().options().copyDefaults(true);
            saveDefaultConfig();
        }

        // Routes the casino command to onCommand in this class.
        this.getCommand("casino").setExecutor(this);

        // Players already online (for example after a reload) never fire a join event, so they get
        // the same starting bet and chance here.
        for (Player p : Bukkit.getOnlinePlayers())
        {
            chance.put(p, getConfig().getDouble("chances.first"));
            bet.put(p, getConfig().getDouble("bets.first"));
        }

        // The economy check runs after the seeding above, so those map entries exist even when the
        // plugin then disables itself.
        if (!setupEconomy())
        {
            log.severe(String.format("[%s] - Disabled due to no Vault dependency found!", getDescription().getName()));
            getServer().getPluginManager().disablePlugin(this);
            return;
        }

        getLogger().info("LiteCasino enabled!");
    }

    public void onDisable() {
        getLogger().info("LiteCasino disabled!");
    }

    /**
     * Returns true only when the Vault plugin is loaded and some plugin has registered an Economy
     * service; the provider found is stored in econ.
     */
    private boolean setupEconomy()
    {
        // Without Vault loaded, the Economy class has no registration to look up, so the check
        // stops here.
        if (getServer().getPluginManager().getPlugin("Vault") == null)
        {
            return false;
        }
        RegisteredServiceProvider<Economy> rsp = getServer().getServicesManager().getRegistration(Economy.class);
        if (rsp == null)
        {
            return false;
        }
        econ = rsp.getProvider();
        return econ != null;
    }

    /**
     * Gives each joining player the first configured chance and bet, so onCommand and handle
     * always find entries to unbox.
     */
    @EventHandler
    public void join(PlayerJoinEvent e)
    {
        Player p = e.getPlayer();
        chance.put(p, getConfig().getDouble("chances.first"));
        bet.put(p, getConfig().getDouble("bets.first"));
    }

    /**
     * A player's entries are dropped on quit, so the maps hold only online players.
     */
    @EventHandler
    public void quit(PlayerQuitEvent e)
    {
        Player p = e.getPlayer();
        holders.remove(p);
        chance.remove(p);
        bet.remove(p);
    }

    /**
     * Builds or refreshes the player's casino menu from current config values and opens it; it
     * always returns true, so no usage message is shown.
     */
    @Override
    public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args) {

        // The menu and the economy calls need a Player, so console and other senders get only a
        // message.
        if (!(sender instanceof Player))
        {
            sender.sendMessage("This command is only available to players!");
            return true;
        }

        Player p = (Player) sender;

        // Reuses the inventory still registered for this player; after any close, onClose has
        // removed it, so a fresh one is created.
        Inventory i = holders.get(p);

        if (i == null)
        {
            // A 54-slot inventory is six rows of nine: row 0 holds info, row 1 the chances, row 3
            // the bets, and row 5 the close and apply buttons.
            i = Bukkit.createInventory(null, 54, getConfig().getString("language.menu.menu-name"));
            holders.put(p, i);
        }

        // All items are rebuilt on every call, so names, lore and highlighting always reflect the
        // current config and the player's current selections.
        ItemStack apply = new ItemStack(Material.SLIME_BLOCK);
        ItemStack info = new ItemStack(Material.PAPER);
        ItemStack close = new ItemStack(Material.BARRIER);

        // Each pane starts with data value 15; the pane matching the player's selection is changed
        // to 5 further down.
        ItemStack bet1 = new ItemStack(Material.STAINED_GLASS_PANE,1, (short) 15);
        ItemStack bet2 = new ItemStack(Material.STAINED_GLASS_PANE,1, (short) 15);
        ItemStack bet3 = new ItemStack(Material.STAINED_GLASS_PANE,1, (short) 15);
        ItemStack bet4 = new ItemStack(Material.STAINED_GLASS_PANE,1, (short) 15);
        ItemStack bet5 = new ItemStack(Material.STAINED_GLASS_PANE,1, (short) 15);
        ItemStack bet6 = new ItemStack(Material.STAINED_GLASS_PANE,1, (short) 15);
        ItemStack bet7 = new ItemStack(Material.STAINED_GLASS_PANE,1, (short) 15);
        ItemStack bet8 = new ItemStack(Material.STAINED_GLASS_PANE,1, (short) 15);
        ItemStack bet9 = new ItemStack(Material.STAINED_GLASS_PANE,1, (short) 15);

        ItemStack chance1 = new ItemStack(Material.STAINED_GLASS_PANE,1, (short) 15);
        ItemStack chance2 = new ItemStack(Material.STAINED_GLASS_PANE,1, (short) 15);
        ItemStack chance3 = new ItemStack(Material.STAINED_GLASS_PANE,1, (short) 15);
        ItemStack chance4 = new ItemStack(Material.STAINED_GLASS_PANE,1, (short) 15);
        ItemStack chance5 = new ItemStack(Material.STAINED_GLASS_PANE,1, (short) 15);
        ItemStack chance6 = new ItemStack(Material.STAINED_GLASS_PANE,1, (short) 15);
        ItemStack chance7 = new ItemStack(Material.STAINED_GLASS_PANE,1, (short) 15);
        ItemStack chance8 = new ItemStack(Material.STAINED_GLASS_PANE,1, (short) 15);
        ItemStack chance9 = new ItemStack(Material.STAINED_GLASS_PANE,1, (short) 15);

        // The item metas are edited as separate objects and only take effect when written back
        // with setItemMeta below.
        ItemMeta metainfo = info.getItemMeta();
        ItemMeta metaclose = close.getItemMeta();
        ItemMeta metaapply = apply.getItemMeta();

        ItemMeta metabet1 = bet1.getItemMeta();
        ItemMeta metabet2 = bet2.getItemMeta();
        ItemMeta metabet3 = bet3.getItemMeta();
        ItemMeta metabet4 = bet4.getItemMeta();
        ItemMeta metabet5 = bet5.getItemMeta();
        ItemMeta metabet6 = bet6.getItemMeta();
        ItemMeta metabet7 = bet7.getItemMeta();
        ItemMeta metabet8 = bet8.getItemMeta();
        ItemMeta metabet9 = bet9.getItemMeta();

        ItemMeta metachance1 = chance1.getItemMeta();
        ItemMeta metachance2 = chance2.getItemMeta();
        ItemMeta metachance3 = chance3.getItemMeta();
        ItemMeta metachance4 = chance4.getItemMeta();
        ItemMeta metachance5 = chance5.getItemMeta();
        ItemMeta metachance6 = chance6.getItemMeta();
        ItemMeta metachance7 = chance7.getItemMeta();
        ItemMeta metachance8 = chance8.getItemMeta();
        ItemMeta metachance9 = chance9.getItemMeta();

        metainfo.setDisplayName(getConfig().getString("language.menu.info.name"));
        metainfo.setLore(getConfig().getStringList("language.menu.info.lore"));

        metaclose.setDisplayName(getConfig().getString("language.menu.close"));

        metaapply.setDisplayName(getConfig().getString("language.menu.apply.name"));

        // The apply lore shows the payout the player would receive on a win with the current bet
        // and chance.
        ArrayList<String> applylore = new ArrayList<String>();
        applylore.add(getConfig().getString("language.menu.apply.you-will-get"));
        // Payout is bet + (bet - chance% of bet), i.e. bet × (2 - chance/100); with bet 100 and
        // chance 25 it is 100 + (100 - 25) = 175.
        double win = bet.get(p) + (bet.get(p)-(chance.get(p)*bet.get(p)/100));
        applylore.add(ChatColor.GREEN + "" + win);
        metaapply.setLore(applylore);

        // The display names come from the same config keys that handle stores on click, so the
        // shown value matches the value that is applied.
        metachance1.setDisplayName(ChatColor.YELLOW + "" + getConfig().getDouble("chances.first") + "%");
        metachance2.setDisplayName(ChatColor.YELLOW + "" + getConfig().getDouble("chances.second") + "%");
        metachance3.setDisplayName(ChatColor.YELLOW + "" + getConfig().getDouble("chances.third") + "%");
        metachance4.setDisplayName(ChatColor.YELLOW + "" + getConfig().getDouble("chances.fourth") + "%");
        metachance5.setDisplayName(ChatColor.YELLOW + "" + getConfig().getDouble("chances.fifth") + "%");
        metachance6.setDisplayName(ChatColor.YELLOW + "" + getConfig().getDouble("chances.sixth") + "%");
        metachance7.setDisplayName(ChatColor.YELLOW + "" + getConfig().getDouble("chances.seventh") + "%");
        metachance8.setDisplayName(ChatColor.YELLOW + "" + getConfig().getDouble("chances.eighth") + "%");
        metachance9.setDisplayName(ChatColor.YELLOW + "" + getConfig().getDouble("chances.ninth") + "%");

        // Display names only label the panes; the amount actually used is read from the same
        // config key in handle.
        metabet1.setDisplayName(ChatColor.YELLOW + "Bet: " + ChatColor.GREEN + getConfig().getDouble("bets.first") + "$");
        metabet2.setDisplayName(ChatColor.YELLOW + "Bet: " + ChatColor.GREEN + getConfig().getDouble("bets.second") + "$");
        metabet3.setDisplayName(ChatColor.YELLOW + "Bet: " + ChatColor.GREEN + getConfig().getDouble("bets.third") + "$");
        metabet4.setDisplayName(ChatColor.YELLOW + "Bet: " + ChatColor.GREEN + getConfig().getDouble("bets.fourth") + "$");
        metabet5.setDisplayName(ChatColor.YELLOW + "Bet: " + ChatColor.GREEN + getConfig().getDouble("bets.fifth") + "$");
        metabet6.setDisplayName(ChatColor.YELLOW + "Bet: " + ChatColor.GREEN + getConfig().getDouble("bets.sixth") + "$");
        metabet7.setDisplayName(ChatColor.YELLOW + "Bet: " + ChatColor.GREEN + getConfig().getDouble("bets.seventh") + "$");
        metabet8.setDisplayName(ChatColor.YELLOW + "Bet: " + ChatColor.GREEN + getConfig().getDouble("bets.eighth") + "$");
        metabet9.setDisplayName(ChatColor.YELLOW + "Bet: " + ChatColor.GREEN + getConfig().getDouble("bets.ninth") + "$");

        // Exact double comparison against the configured values; only the first matching pane is
        // marked, and none is marked if the stored bet matches no key.
        if (bet.get(p) == getConfig().getDouble("bets.first"))
        {
            bet1.setDurability((short) 5);
        }
        else if (bet.get(p) == getConfig().getDouble("bets.second"))
        {
            bet2.setDurability((short) 5);
        }
        else if (bet.get(p) == getConfig().getDouble("bets.third"))
        {
            bet3.setDurability((short) 5);
        }
        else if (bet.get(p) == getConfig().getDouble("bets.fourth"))
        {
            bet4.setDurability((short) 5);
        }
        else if (bet.get(p) == getConfig().getDouble("bets.fifth"))
        {
            bet5.setDurability((short) 5);
        }
        else if (bet.get(p) == getConfig().getDouble("bets.sixth"))
        {
            bet6.setDurability((short) 5);
        }
        else if (bet.get(p) == getConfig().getDouble("bets.seventh"))
        {
            bet7.setDurability((short) 5);
        }
        else if (bet.get(p) == getConfig().getDouble("bets.eighth"))
        {
            bet8.setDurability((short) 5);
        }
        else if (bet.get(p) == getConfig().getDouble("bets.ninth"))
        {
            bet9.setDurability((short) 5);
        }

        // The selected chance pane is marked the same way, so with two equal configured chances
        // only the earlier pane is highlighted.
        if (chance.get(p) == getConfig().getDouble("chances.first"))
        {
            chance1.setDurability((short) 5);
        }
        else if (chance.get(p) == getConfig().getDouble("chances.second"))
        {
            chance2.setDurability((short) 5);
        }
        else if (chance.get(p) == getConfig().getDouble("chances.third"))
        {
            chance3.setDurability((short) 5);
        }
        else if (chance.get(p) == getConfig().getDouble("chances.fourth"))
        {
            chance4.setDurability((short) 5);
        }
        else if (chance.get(p) == getConfig().getDouble("chances.fifth"))
        {
            chance5.setDurability((short) 5);
        }
        else if (chance.get(p) == getConfig().getDouble("chances.sixth"))
        {
            chance6.setDurability((short) 5);
        }
        else if (chance.get(p) == getConfig().getDouble("chances.seventh"))
        {
            chance7.setDurability((short) 5);
        }
        else if (chance.get(p) == getConfig().getDouble("chances.eighth"))
        {
            chance8.setDurability((short) 5);
        }
        else if (chance.get(p) == getConfig().getDouble("chances.ninth"))
        {
            chance9.setDurability((short) 5);
        }

        // Writing the metas back after the data value changes keeps both the new names and the
        // highlighting on the final stacks.
        info.setItemMeta(metainfo);
        close.setItemMeta(metaclose);
        apply.setItemMeta(metaapply);

        chance1.setItemMeta(metachance1);
        chance2.setItemMeta(metachance2);
        chance3.setItemMeta(metachance3);
        chance4.setItemMeta(metachance4);
        chance5.setItemMeta(metachance5);
        chance6.setItemMeta(metachance6);
        chance7.setItemMeta(metachance7);
        chance8.setItemMeta(metachance8);
        chance9.setItemMeta(metachance9);

        bet1.setItemMeta(metabet1);
        bet2.setItemMeta(metabet2);
        bet3.setItemMeta(metabet3);
        bet4.setItemMeta(metabet4);
        bet5.setItemMeta(metabet5);
        bet6.setItemMeta(metabet6);
        bet7.setItemMeta(metabet7);
        bet8.setItemMeta(metabet8);
        bet9.setItemMeta(metabet9);

        // These slot numbers are the contract with handle, which reacts to exactly these indexes;
        // moving an item here requires the matching change there.
        i.setItem(4, info);
        i.setItem(45, close);
        i.setItem(53, apply);

        // Chance panes fill slots 9 to 17 in config order first to ninth.
        i.setItem(9, chance1);
        i.setItem(10, chance2);
        i.setItem(11, chance3);
        i.setItem(12, chance4);
        i.setItem(13, chance5);
        i.setItem(14, chance6);
        i.setItem(15, chance7);
        i.setItem(16, chance8);
        i.setItem(17, chance9);

        // Bet panes fill slots 27 to 35 in config order first to ninth.
        i.setItem(27, bet1);
        i.setItem(28, bet2);
        i.setItem(29, bet3);
        i.setItem(30, bet4);
        i.setItem(31, bet5);
        i.setItem(32, bet6);
        i.setItem(33, bet7);
        i.setItem(34, bet8);
        i.setItem(35, bet9);

        // Opening the menu fires no close event here, so the holders entry created above stays in
        // place for the click handler.
        p.openInventory(i);

        return true;
    }

    /**
     * Dropping the entry on every close means later clicks in other inventories are ignored by
     * handle until the menu is opened again.
     */
    @EventHandler
    public void onClose(InventoryCloseEvent e)
    {
        holders.remove(e.getPlayer());
    }

    /**
     * Handles clicks while a casino menu is open: it blocks item movement, then acts on the close,
     * apply, chance or bet slot clicked in the menu.
     */
    @EventHandler
    public void handle(InventoryClickEvent e)
    {
        // A player without a holders entry has no casino menu open, so the click is left
        // untouched.
        Inventory i = holders.get(e.getWhoClicked());

        if (i == null)
        {
            return;
        }

        Player p  = (Player) e.getWhoClicked();

        // Cancelled before the slot checks, so every click while the menu is open is blocked,
        // including clicks in the player's own inventory.
        e.setCancelled(true);

        // Requiring the clicked inventory to be the menu keeps equal slot numbers in the player's
        // own inventory from triggering buttons.
        if (i.equals(e.getClickedInventory()) && e.getSlot() == 45)
        {
            p.closeInventory();
        }

        // Apply button: it plays one round with the player's current bet and chance.
        if (i.equals(e.getClickedInventory()) && e.getSlot() == 53)
        {
            // The balance is checked before any money moves, so a player who cannot cover the bet
            // loses nothing and just gets the configured message.
            if (econ.getBalance(p) < bet.get(p))
            {
                p.closeInventory();
                p.sendMessage(getConfig().getString("language.messages.not-enough-money"));
            }

            else
            {
                // The stake is taken before the roll, so the losing branch only reports it, and a
                // win deposits the full payout including the stake.
                econ.withdrawPlayer(p, bet.get(p));
                // Math.random returns a value in [0, 1); with chance 25 the roll wins when it is
                // at most 0.25, about one round in four, and a chance of 100 always wins.
                if (Math.random() <= chance.get(p)/100)
                {
                    // Same formula as the menu lore: stake 100 at chance 25 pays 175, a net gain
                    // of 75 after the withdrawal, while chance 100 only returns the stake.
                    double win = bet.get(p) + (bet.get(p)-(chance.get(p)*bet.get(p)/100));
                    p.sendMessage(getConfig().getString("language.messages.win") + " +" + win + "$");
                    econ.depositPlayer(p, win);
                    p.closeInventory();
                }

                else
                {
                    p.sendMessage(getConfig().getString("language.messages.lose") + " -" + bet.get(p) + "$");
                    p.closeInventory();
                }
            }
        }

        // A chance pane stores its configured value, then closes and reruns the command so the
        // menu reopens with the new highlight and payout.
        if (i.equals(e.getClickedInventory()) && e.getSlot() == 9)
        {
            // Closing fires onClose, which removes the holders entry, so performCommand builds a
            // new inventory instead of reusing this one.
            p.closeInventory();
            chance.put(p, getConfig().getDouble("chances.first"));
            // performCommand goes through the server's normal command dispatch and lands in
            // onCommand for this player.
            p.performCommand("casino");
        }

        if (i.equals(e.getClickedInventory()) && e.getSlot() == 10)
        {
            p.closeInventory();
            chance.put(p, getConfig().getDouble("chances.second"));
            p.performCommand("casino");
        }

        if (i.equals(e.getClickedInventory()) && e.getSlot() == 11)
        {
            p.closeInventory();
            chance.put(p, getConfig().getDouble("chances.third"));
            p.performCommand("casino");
        }

        if (i.equals(e.getClickedInventory()) && e.getSlot() == 12)
        {
            p.closeInventory();
            chance.put(p, getConfig().getDouble("chances.fourth"));
            p.performCommand("casino");
        }

        if (i.equals(e.getClickedInventory()) && e.getSlot() == 13)
        {
            p.closeInventory();
            chance.put(p, getConfig().getDouble("chances.fifth"));
            p.performCommand("casino");
        }

        if (i.equals(e.getClickedInventory()) && e.getSlot() == 14)
        {
            p.closeInventory();
            chance.put(p, getConfig().getDouble("chances.sixth"));
            p.performCommand("casino");
        }

        if (i.equals(e.getClickedInventory()) && e.getSlot() == 15)
        {
            p.closeInventory();
            chance.put(p, getConfig().getDouble("chances.seventh"));
            p.performCommand("casino");
        }

        if (i.equals(e.getClickedInventory()) && e.getSlot() == 16)
        {
            p.closeInventory();
            chance.put(p, getConfig().getDouble("chances.eighth"));
            p.performCommand("casino");
        }

        if (i.equals(e.getClickedInventory()) && e.getSlot() == 17)
        {
            p.closeInventory();
            chance.put(p, getConfig().getDouble("chances.ninth"));
            p.performCommand("casino");
        }

        // Bet panes mirror the chance panes: slot 27 stores the first configured bet, and each
        // slot to the right stores the next key.
        if (i.equals(e.getClickedInventory()) && e.getSlot() == 27)
        {
            p.closeInventory();
            bet.put(p, getConfig().getDouble("bets.first"));
            p.performCommand("casino");
        }

        if (i.equals(e.getClickedInventory()) && e.getSlot() == 28)
        {
            p.closeInventory();
            bet.put(p, getConfig().getDouble("bets.second"));
            p.performCommand("casino");
        }

        if (i.equals(e.getClickedInventory()) && e.getSlot() == 29)
        {
            p.closeInventory();
            bet.put(p, getConfig().getDouble("bets.third"));
            p.performCommand("casino");
        }

        if (i.equals(e.getClickedInventory()) && e.getSlot() == 30)
        {
            p.closeInventory();
            bet.put(p, getConfig().getDouble("bets.fourth"));
            p.performCommand("casino");
        }

        if (i.equals(e.getClickedInventory()) && e.getSlot() == 31)
        {
            p.closeInventory();
            bet.put(p, getConfig().getDouble("bets.fifth"));
            p.performCommand("casino");
        }

        if (i.equals(e.getClickedInventory()) && e.getSlot() == 32)
        {
            p.closeInventory();
            bet.put(p, getConfig().getDouble("bets.sixth"));
            p.performCommand("casino");
        }

        if (i.equals(e.getClickedInventory()) && e.getSlot() == 33)
        {
            p.closeInventory();
            bet.put(p, getConfig().getDouble("bets.seventh"));
            p.performCommand("casino");
        }

        if (i.equals(e.getClickedInventory()) && e.getSlot() == 34)
        {
            p.closeInventory();
            bet.put(p, getConfig().getDouble("bets.eighth"));
            p.performCommand("casino");
        }

        // Last bet pane; the checks that follow it in this method compare the clicked slot, not
        // the old inventory, so a reopened menu does not fire a second action.
        if (i.equals(e.getClickedInventory()) && e.getSlot() == 35)
        {
            p.closeInventory();
            bet.put(p, getConfig().getDouble("bets.ninth"));
            p.performCommand("casino");
        }
    }
}
