// Stand-in for a Bukkit server with Vault, not a Minecraft server: it loads a plugin and plays
// its players, menus, events, commands and an in-memory economy from a console.
package standin;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import net.milkbowl.vault.economy.Economy;
import net.milkbowl.vault.economy.EconomyResponse;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.RegisteredServiceProvider;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.plugin.java.JavaPlugin;

public class StandInServer implements Server, PluginManager, ServicesManager {
    private final File folder;
    private final PrintStream out;
    private final CommandSender console;
    private final List<JavaPlugin> plugins = new ArrayList<JavaPlugin>();
    private final Map<Plugin, List<Consumer<Object>>> listeners = new HashMap<Plugin, List<Consumer<Object>>>();
    private final Map<Class<?>, RegisteredServiceProvider<?>> services = new HashMap<Class<?>, RegisteredServiceProvider<?>>();
    private final Map<String, StandInPlayer> players = new LinkedHashMap<String, StandInPlayer>();
    private final Accounts economy = new Accounts();

    /** Starts a server in folder, with a Vault plugin and its economy unless vault is false. */
    public StandInServer(File folder, PrintStream out, boolean vault) {
        this.folder = folder;
        this.out = out;
        console = out::println;
        Bukkit.setServer(this);
        if (vault) {
            JavaPlugin plugin = new JavaPlugin() {
            };
            plugin.init(this, new PluginDescriptionFile(new ByteArrayInputStream("name: Vault".getBytes())), new File(folder, "plugins/Vault"));
            plugins.add(plugin);
            plugin.setEnabled(true);
            services.put(Economy.class, new RegisteredServiceProvider<Economy>(economy));
        }
    }

    /** Loads a plugin from its jar or classes folder, in a class loader of its own, and enables it. */
    public JavaPlugin load(File file) throws Exception {
        URLClassLoader loader = new URLClassLoader(new URL[] {file.toURI().toURL()}, getClass().getClassLoader()) {
            // The plugin's classes come from its own file, even where the server's class path has them too.
            @Override
            protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
                Class<?> loaded = findLoadedClass(name);
                try {
                    return loaded != null ? loaded : findClass(name);
                } catch (ClassNotFoundException e) {
                    return super.loadClass(name, resolve);
                }
            }
        };
        PluginDescriptionFile description = new PluginDescriptionFile(loader.findResource("plugin.yml").openStream());
        JavaPlugin plugin = (JavaPlugin) loader.loadClass(description.getMain()).getDeclaredConstructor().newInstance();
        plugin.init(this, description, new File(folder, "plugins/" + description.getName()));
        plugins.add(plugin);
        plugin.setEnabled(true);
        return plugin;
    }

    public PluginManager getPluginManager() {
        return this;
    }

    public ServicesManager getServicesManager() {
        return this;
    }

    public Collection<? extends Player> getOnlinePlayers() {
        return players.values();
    }

    public Inventory createInventory(InventoryHolder owner, int size, String title) {
        // Ignores owner, which Bukkit returns from the inventory's getHolder.
        return new Menu(size, title);
    }

    public void registerEvents(Listener listener, Plugin plugin) {
        List<Consumer<Object>> handlers = listeners.computeIfAbsent(plugin, key -> new ArrayList<Consumer<Object>>());
        for (Method method : listener.getClass().getMethods()) {
            if (method.isAnnotationPresent(EventHandler.class)) {
                // Handlers run in getMethods order with no priorities, where Bukkit orders them by
                // EventPriority.
                handlers.add(event -> {
                    if (method.getParameterTypes()[0].isInstance(event)) {
                        try {
                            method.invoke(listener, event);
                        } catch (ReflectiveOperationException e) {
                            // A handler's exception stops the event and reaches the caller, where
                            // Bukkit logs it and goes on to the remaining handlers.
                            throw new IllegalStateException(e);
                        }
                    }
                });
            }
        }
    }

    public Plugin getPlugin(String name) {
        for (JavaPlugin plugin : plugins) {
            if (plugin.getDescription().getName().equals(name)) {
                return plugin;
            }
        }
        return null;
    }

    public void disablePlugin(Plugin plugin) {
        // Services stay registered here, where Bukkit unregisters them. Listeners are also dropped
        // before onDisable runs here, where Bukkit drops them after it.
        listeners.remove(plugin);
        ((JavaPlugin) plugin).setEnabled(false);
    }

    @SuppressWarnings("unchecked")
    public <T> RegisteredServiceProvider<T> getRegistration(Class<T> service) {
        return (RegisteredServiceProvider<T>) services.get(service);
    }

    private void callEvent(Object event) {
        for (List<Consumer<Object>> handlers : listeners.values()) {
            for (Consumer<Object> handler : handlers) {
                handler.accept(event);
            }
        }
    }

    /** Runs a command line, given without its slash, as the sender. */
    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        String[] words = commandLine.split(" +");
        // Matches the exact name from plugin.yml, in load order, without Bukkit's aliases or case
        // folding.
        for (JavaPlugin plugin : plugins) {
            PluginCommand command = plugin.getCommand(words[0]);
            if (command != null) {
                // A false result sends no usage text, and a disabled owner just gives false, where
                // Bukkit sends the usage and throws a CommandException respectively.
                return command.execute(sender, words[0], Arrays.copyOfRange(words, 1, words.length));
            }
        }
        sender.sendMessage("Unknown command: " + words[0]);
        return false;
    }

    /** Carries out one console action: join, quit, click, close, pay, balance, or a command. */
    public void run(String line) {
        line = line.trim();
        String[] words = line.split(" +");
        StandInPlayer player = players.get(words.length > 1 ? words[1] : "");
        switch (words[0]) {
            case "join":
                callEvent(new PlayerJoinEvent(players.computeIfAbsent(words[1], StandInPlayer::new)));
                break;
            case "quit":
                // The player leaves the online list before the event, while Bukkit still lists it
                // during PlayerQuitEvent.
                callEvent(new PlayerQuitEvent(players.remove(words[1])));
                break;
            case "click":
                player.click(words[2].equals("own") ? player.own : player.open, Integer.parseInt(words[words.length - 1]));
                break;
            case "close":
                player.closeInventory();
                break;
            case "pay":
                economy.depositPlayer(player, Double.parseDouble(words[2]));
                // and prints the new balance
            case "balance":
                out.println(words[1] + " has " + economy.getBalance(player));
                break;
            default:
                if (line.startsWith("/")) {
                    dispatchCommand(console, line.substring(1));
                } else if (words.length > 1 && words[1].startsWith("/")) {
                    players.get(words[0]).performCommand(line.substring(line.indexOf('/') + 1));
                } else {
                    out.println("Unknown action: " + line);
                }
        }
    }

    /** Disables the plugins. */
    public void stop() {
        for (JavaPlugin plugin : plugins) {
            disablePlugin(plugin);
        }
    }

    /** Arguments: the plugin jar, and --no-vault to start without Vault. Reads actions from standard input. */
    public static void main(String[] args) throws Exception {
        System.setProperty("java.util.logging.SimpleFormatter.format", "%4$s [%3$s] %5$s%n");
        StandInServer server = new StandInServer(new File("."), new PrintStream(System.out, true, "UTF-8"), !Arrays.asList(args).contains("--no-vault"));
        for (String arg : args) {
            if (!arg.startsWith("--")) {
                server.load(new File(arg));
            }
        }
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = in.readLine(); line != null && !line.trim().equals("stop"); line = in.readLine()) {
            try {
                server.run(line);
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        }
        server.stop();
    }

    private class StandInPlayer implements Player {
        private final String name;
        private final Menu own = new Menu(36, "Inventory");
        private Menu open;

        StandInPlayer(String name) {
            this.name = name;
        }

        public void sendMessage(String message) {
            out.println("[" + name + "] " + message);
        }

        public InventoryView openInventory(Inventory inventory) {
            // Replaces an open menu without an InventoryCloseEvent, where Bukkit closes the old
            // one and fires that event first.
            open = (Menu) inventory;
            out.println(name + " sees " + open);
            return new InventoryView();
        }

        public void closeInventory() {
            if (open != null) {
                out.println(name + " closes " + open.title);
                open = null;
                callEvent(new InventoryCloseEvent(this));
            }
        }

        public boolean performCommand(String command) {
            return dispatchCommand(this, command);
        }

        void click(Menu inventory, int slot) {
            InventoryClickEvent event = new InventoryClickEvent(this, inventory, slot);
            callEvent(event);
            out.println(name + "'s click on " + slot + (event.isCancelled() ? " was cancelled" : " went through"));
        }
    }

    private static class Menu implements Inventory {
        private final ItemStack[] items;
        private final String title;

        Menu(int size, String title) {
            // Any size is taken, where Bukkit requires a multiple of 9.
            items = new ItemStack[size];
            this.title = title;
        }

        public void setItem(int index, ItemStack item) {
            items[index] = item;
        }

        @Override
        public String toString() {
            StringBuilder text = new StringBuilder(title + ", " + items.length + " slots:");
            for (int slot = 0; slot < items.length; slot++) {
                if (items[slot] != null) {
                    ItemMeta meta = items[slot].getItemMeta();
                    text.append(String.format("%n%4d %s:%d %s", slot, items[slot].getType(), items[slot].getDurability(), meta.getDisplayName()));
                    if (meta.getLore() != null) {
                        text.append(" ").append(meta.getLore());
                    }
                }
            }
            return text.toString();
        }
    }

    private static class Accounts implements Economy {
        // Kept by name, as a player who joins again is a new player object.
        private final Map<String, Double> balances = new HashMap<String, Double>();

        public double getBalance(OfflinePlayer player) {
            return balances.getOrDefault(((StandInPlayer) player).name, 0.0);
        }

        public EconomyResponse withdrawPlayer(OfflinePlayer player, double amount) {
            return new EconomyResponse(amount, balances.merge(((StandInPlayer) player).name, -amount, Double::sum));
        }

        public EconomyResponse depositPlayer(OfflinePlayer player, double amount) {
            return new EconomyResponse(amount, balances.merge(((StandInPlayer) player).name, amount, Double::sum));
        }
    }
}
