/*
 * Each test starts a StandInServer in a fresh temporary folder, may write the plugin's config.yml,
 * loads the plugin from target/classes and drives it with console lines, checking what they print.
 * The assertions fix the menu layout (chance tiers at slots 9 to 17, bet tiers at 27 to 35, help
 * at 4, close at 45, bet at 53), the selected tier shown as pane damage 5 and the others as 15,
 * config handling, the need for Vault, payouts and the cleanup of per-player state.
 */
package osk.main;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

import org.bukkit.plugin.java.JavaPlugin;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import standin.StandInServer;

/** Runs LiteCasino as the stand-in server loads it, in a fresh server folder for each test. */
public class LiteCasinoTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    private StandInServer server;

    private void server(boolean vault, String config) throws IOException {
        // Autoflush puts each println into bytes at once, and the constructor makes this the
        // server that the Bukkit class hands out.
        server = new StandInServer(folder.getRoot(), new PrintStream(bytes, true, "UTF-8"), vault);
        if (config != null) {
            config().getParentFile().mkdirs();
            Files.write(config().toPath(), config.getBytes(StandardCharsets.UTF_8));
        }
    }

    private File config() {
        // The server names the data folder "plugins/" plus the name in plugin.yml, so this path
        // assumes that name is LiteCasino.
        return new File(folder.getRoot(), "plugins/LiteCasino/config.yml");
    }

    private JavaPlugin load() throws Exception {
        // The path is relative to the working directory, so the tests must run from the project
        // root after the classes and resources are built.
        return server.load(new File("target/classes"));
    }

    /** Carries out console actions and returns what they printed. */
    private String run(String... lines) throws IOException {
        bytes.reset();
        for (String line : lines) {
            server.run(line);
        }
        return bytes.toString("UTF-8");
    }

    private String casino() throws Exception {
        server(true, null);
        load();
        return run("join alice", "alice /casino");
    }

    @Test
    public void enableWritesTheConfigAndGivesOnlinePlayersTheFirstTiers() throws Exception {
        server(true, null);
        // alice joins before load, so the menu check below covers a player who is already online
        // when the plugin is enabled.
        run("join alice");
        assertTrue(load().isEnabled());
        assertArrayEquals(Files.readAllBytes(new File("target/classes/config.yml").toPath()), Files.readAllBytes(config().toPath()));
        String menu = run("alice /casino");
        assertTrue(menu.contains("\n   9 STAINED_GLASS_PANE:5 ") && menu.contains("\n  27 STAINED_GLASS_PANE:5 "));
    }

    @Test
    public void enableLeavesAnExistingConfigAsItIs() throws Exception {
        String mine = "language:\n  menu:\n    menu-name: Mine\n";
        server(true, mine);
        load();
        assertEquals(mine, new String(Files.readAllBytes(config().toPath()), StandardCharsets.UTF_8));
        // The title comes from this file, while the 54 slots are still expected even though the
        // file gives no size.
        assertTrue(run("join alice", "alice /casino").startsWith("alice sees Mine, 54 slots:"));
    }

    @Test
    public void withoutVaultThePluginDisablesItself() throws Exception {
        server(false, null);
        assertFalse(load().isEnabled());
        assertEquals("", run("join alice", "alice /casino"));
    }

    @Test
    public void joinResetsChanceAndBetToTheFirstTiersAndQuitDropsThePlayer() throws Exception {
        server(true, null);
        JavaPlugin plugin = load();
        // Clicks 10 and 28 select the second chance tier and the second bet tier. The second join
        // fires again for the same online player and must reset both to the first tier.
        String menu = run("join alice", "alice /casino", "click alice 10", "click alice 28", "close alice", "join alice", "alice /casino");
        // Only the menu printed by the last /casino counts.
        menu = menu.substring(menu.lastIndexOf("alice sees"));
        assertTrue(menu.contains("\n   9 STAINED_GLASS_PANE:5 ") && menu.contains("\n  27 STAINED_GLASS_PANE:5 "));
        run("quit alice");
        // This reads the plugin's private maps by field name, so renaming any of them makes this
        // test fail with NoSuchFieldException. After quit, each map must be empty.
        for (String name : new String[] {"holders", "bet", "chance"}) {
            Field map = plugin.getClass().getDeclaredField(name);
            map.setAccessible(true);
            assertEquals(name, 0, ((Map<?, ?>) map.get(plugin)).size());
        }
    }

    @Test
    public void theConsoleGetsNoMenu() throws Exception {
        server(true, null);
        load();
        assertEquals("This command is only available to players!", run("/casino").trim());
    }

    @Test
    public void theMenuShowsTheConfiguredItemsAndTheSelectedTiers() throws Exception {
        String[] lines = casino().trim().split("\n");
        assertEquals("alice sees Casino, 54 slots:", lines[0]);
        assertEquals("   4 PAPER:0 How to play [Pick a win chance in the second row, and a bet in the fourth row,,"
                + " then press the slime block., The lower the chance, the more you win.]", lines[1]);
        double[] chances = {10, 20, 30, 40, 50, 60, 70, 80, 90};
        double[] bets = {10, 20, 50, 100, 200, 500, 1000, 2000, 5000};
        // Tier t sits at slot 9 + t for chances and at 27 + t for bets. A double prints with ".0",
        // so tier 0 gives "   9 STAINED_GLASS_PANE:5 §e10.0%".
        for (int tier = 0; tier < 9; tier++) {
            int damage = tier == 0 ? 5 : 15;
            assertEquals(String.format("%4d STAINED_GLASS_PANE:%d \u00A7e", 9 + tier, damage) + chances[tier] + "%", lines[2 + tier]);
            assertEquals(String.format("%4d STAINED_GLASS_PANE:%d \u00A7eBet: \u00A7a", 27 + tier, damage) + bets[tier] + "$", lines[11 + tier]);
        }
        assertEquals("  45 BARRIER:0 Close", lines[20]);
        // Both promised wins fit bet × (2 − chance / 100): 10 × 1.9 = 19.0 here, and 50 × 1.5 =
        // 75.0 for 50% and 50$ in the next test.
        assertEquals("  53 SLIME_BLOCK:0 Place the bet [If you win, you get:, \u00A7a19.0]", lines[21]);
        assertEquals(22, lines.length);
    }

    @Test
    public void aChanceClickAndABetClickReopenTheMenuWithTheNewSelection() throws Exception {
        casino();
        String menu = run("click alice 13", "click alice 29");
        menu = menu.substring(menu.lastIndexOf("alice sees"));
        assertTrue(menu.contains("\n   9 STAINED_GLASS_PANE:15 ") && menu.contains("\n  13 STAINED_GLASS_PANE:5 "));
        assertTrue(menu.contains("\n  27 STAINED_GLASS_PANE:15 ") && menu.contains("\n  29 STAINED_GLASS_PANE:5 "));
        assertTrue(menu.contains(" [If you win, you get:, \u00A7a75.0]"));
    }

    @Test
    public void applyNeedsTheStakeThenPaysAWinAndKeepsALoss() throws Exception {
        // Setting chance tier 0 to 100 and tier 1 to 0 makes every outcome certain.
        server(true, "chances:\n  first: 100\n  second: 0\n");
        load();
        run("join alice", "alice /casino");
        assertEquals("alice closes Casino\n[alice] You do not have enough money for this bet.\n"
                + "alice's click on 53 was cancelled\nalice has 0.0", run("click alice 53", "balance alice").trim());
        run("pay alice 100", "alice /casino");
        // At a sure 100% the shown win of 10.0 equals the 10 stake, so the balance stays at 100.0.
        assertEquals("[alice] You won! +10.0$\nalice closes Casino\nalice's click on 53 was cancelled\nalice has 100.0",
                run("click alice 53", "balance alice").trim());
        run("alice /casino", "click alice 10");
        assertEquals("[alice] You lost! -10.0$\nalice closes Casino\nalice's click on 53 was cancelled\nalice has 90.0",
                run("click alice 53", "balance alice").trim());
    }

    @Test
    public void theMenuCancelsEveryClickUntilItIsClosed() throws Exception {
        casino();
        run("pay alice 100");
        // A click in alice's own inventory while the menu is open is cancelled and places no bet.
        assertEquals("alice's click on 53 was cancelled\nalice has 100.0", run("click alice own 53", "balance alice").trim());
        assertEquals("alice closes Casino\nalice's click on 45 was cancelled", run("click alice 45").trim());
        // With no menu open the clicked inventory is null, and the click must go through.
        assertEquals("alice's click on 9 went through", run("click alice 9").trim());
        assertTrue(run("alice /casino", "click alice 53").contains("\n[alice] You "));
    }
}
