/*
 * Each test starts a fresh TaltaRaServerStandIn on a free local port over its own temporary copy
 * of stubs/data, points can.service.serverUrl at it, and builds the shell through Bootstrap. Tests
 * drive the shell only through run, which captures what one command prints, and then check that
 * text, the prompt from prompt(), and the files written under the dumps folder. The system
 * property must be set before Bootstrap is built, so that the injected server URL names this
 * test's port. loginAndDump is the shared setup for the dump tests: it logs in, opens the seed
 * project, dumps it and returns the dump id.
 */
package com.taltara.tools.cli;

import com.taltara.stub.TaltaRaServerStandIn;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.stream.Stream;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.shell.Bootstrap;
import org.springframework.shell.core.JLineShellComponent;
import org.springframework.shell.plugin.BannerProvider;
import org.springframework.shell.plugin.PluginUtils;
import org.springframework.shell.plugin.PromptProvider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The shell's jobs as a user runs them: the shell that Bootstrap builds from the plugin XML,
 * against the server stand-in on a copy of stubs/data.
 */
public class ShellJobsTest {

    /**
     * Id of the seed project. It is used both as the project id in commands and as its folder name
     * under data and dumps.
     */
    private static final String SEED = "5a1f0c3e";

    /**
     * JUnit creates a new folder before each test and deletes it afterwards, so files changed by
     * one test never reach another.
     */
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /**
     * Copy of the seed data that the server reads. Tests overwrite files here to act as
     * server-side changes.
     */
    private File data;
    /**
     * Target of dumpMetadata. Dumps land in <dumps>/<project>/<dump>/<type>/<name>.json.
     */
    private File dumps;
    private TaltaRaServerStandIn server;
    private Bootstrap bootstrap;
    private JLineShellComponent shell;

    @Before
    public void start() throws Exception {
        data = temp.newFolder("data");
        dumps = temp.newFolder("dumps");
        Path seed = Paths.get("stubs/data");
        // Files.walk lists each directory before its contents, so a folder's copy exists before
        // any file is copied into it.
        try (Stream<Path> files = Files.walk(seed)) {
            for (Path file : (Iterable<Path>) files::iterator) {
                // The seed root relativizes to an empty path and maps to data itself. That folder
                // already exists, so the directory check below skips it instead of failing on an
                // existing target.
                Path copy = data.toPath().resolve(seed.relativize(file).toString());
                if (!Files.isDirectory(copy)) {
                    // For a directory this creates an empty folder. COPY_ATTRIBUTES keeps each
                    // file's modification time, which the server reports as the object's
                    // updatedAt.
                    Files.copy(file, copy, StandardCopyOption.COPY_ATTRIBUTES);
                }
            }
        }
        // Port 0 lets the system pick a free port. getPort then reads the port that was actually
        // bound.
        server = new TaltaRaServerStandIn(data, 0);
        System.setProperty("can.service.serverUrl", "http://localhost:" + server.getPort());
        bootstrap = new Bootstrap();
        shell = bootstrap.getJLineShellComponent();
    }

    @After
    public void stop() {
        server.stop();
        // Cleared so the next test's Bootstrap picks up that test's new port.
        System.clearProperty("can.service.serverUrl");
    }

    private String run(String command) {
        PrintStream console = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Autoflush makes every println reach the buffer before it is read.
        System.setOut(new PrintStream(out, true));
        try {
            shell.executeCommand(command);
        } finally {
            // Restored in finally so a throwing command does not leave System.out redirected for
            // later tests.
            System.setOut(console);
        }
        return out.toString();
    }

    /**
     * Reads the same highest-priority PromptProvider the shell uses. The tests read login, project
     * and dump state from it.
     */
    private String prompt() {
        return PluginUtils.getHighestPriorityProvider(bootstrap.getApplicationContext(), PromptProvider.class).getPrompt();
    }

    private String loginAndDump() {
        run("login --email ana@taltara.test --password secret");
        run("openProject --project " + SEED);
        run("dumpMetadata --directory " + dumps);
        // Picks the dump id from a prompt ending in "/dump:<id>$ ". For
        // "…/dump:yyyy-MM-dd_HH-mm-ss$ " it returns the timestamp. If no dump is open, nothing
        // matches and the whole prompt comes back unchanged.
        return prompt().replaceFirst(".*/dump:(.*)\\$ $", "$1");
    }

    @Test
    public void startShowsTheTaltaRaBannerAndPrompt() {
        BannerProvider banner = PluginUtils.getHighestPriorityProvider(bootstrap.getApplicationContext(), BannerProvider.class);
        assertTrue(banner.getBanner().contains("TaltaRa Shell"));
        assertTrue(banner.getWelcomeMessage().contains("login (--email --password)"));
        assertEquals("TaltaRa$ ", prompt());
    }

    @Test
    public void loginTakesOnlyTheRightPassword() {
        // A wrong password reaches the user as the server's 401. The prompt keeps its signed-out
        // form, showing nothing was stored.
        assertTrue(run("login --email ana@taltara.test --password wrong").contains("Error message=401"));
        assertEquals("TaltaRa$ ", prompt());

        run("login --email ana@taltara.test --password secret");
        assertEquals("ana@localhost:" + server.getPort() + "$ ", prompt());
    }

    @Test
    public void listProjectsShowsRolesAndVerboseDetails() {
        run("login --email ana@taltara.test --password secret");
        String list = run("listProjects");
        // The server sorts project folders by name, so the seed project comes before 9b27d4e1. The
        // plain listing has no Status lines.
        assertTrue(list.contains(SEED + "\n\tTitle: Forest inventory\n\tRole: owner\n\n9b27d4e1\n\tTitle: City rivers\n\tRole: viewer\n"));
        assertFalse(list.contains("Status:"));

        String verbose = run("listProjects --verbose");
        assertTrue(verbose.contains("Role: owner\n\tDescription: Tree stands and their plots\n\tStatus: enabled\n\tCreated at: 2016-02-08T10:36:19Z"));
        // The viewer project's entry has no Description line, so verbose output goes straight from
        // Role to Status.
        assertTrue(verbose.contains("Role: viewer\n\tStatus: enabled"));
    }

    @Test
    public void openProjectSetsOnlyAKnownProject() {
        run("login --email ana@taltara.test --password secret");
        assertTrue(run("openProject --project " + SEED).contains("(Forest inventory) successfully opened"));
        assertTrue(prompt().endsWith("/project:" + SEED + "$ "));

        // An id with no project folder, or one the user is not a member of, gets 404 from the
        // server. The previously opened project stays current.
        assertTrue(run("openProject --project missing").contains("Error message=404"));
        assertTrue(prompt().endsWith("/project:" + SEED + "$ "));
    }

    @Test
    public void createProjectStoresItAndMakesItCurrent() {
        run("login --email ana@taltara.test --password secret");
        // (?s) lets .* cross the line breaks around "Created project <id>". The server's id is
        // eight hex characters, which \w+ captures whole.
        String id = run("createProject --title \"Bird counts\" --desc Spring").replaceFirst("(?s).*Created project (\\w+).*", "$1");

        assertTrue(run("listProjects").contains(id + "\n\tTitle: Bird counts\n\tRole: owner"));
        assertTrue(prompt().endsWith("/project:" + id + "$ "));
    }

    @Test
    public void dumpMetadataWritesEveryObjectAndOpensTheDump() throws Exception {
        String dump = loginAndDump();
        File stands = new File(dumps, SEED + "/" + dump + "/datasets/stands.json");

        assertTrue(dump.matches("\\d{4}-\\d\\d-\\d\\d_\\d\\d-\\d\\d-\\d\\d"));
        assertTrue(new String(Files.readAllBytes(stands.toPath())).contains("\"eTag\""));
        // Compared in whole seconds because updatedAt carries no milliseconds, and the dumped
        // file's time is set from that updatedAt.
        assertEquals(new File(data, SEED + "/datasets/stands.json").lastModified() / 1000, stands.lastModified() / 1000);
        assertTrue(new File(dumps, SEED + "/" + dump + "/uicomponents/standTable.json").isFile());
    }

    @Test
    public void listMetadataDumpsCountsEachType() {
        String dump = loginAndDump();
        // A later-named dump holding only an empty datasets folder. It must list with zero counts.
        assertTrue(new File(dumps, SEED + "/2099-01-01_00-00-00/datasets").mkdirs());

        String list = run("listMetadataDumps --directory " + dumps);
        assertTrue(list.contains(dump + "\n\tDump date: "));
        assertTrue(list.contains("\tContent: 2 datasets, 1 featureCollections, 1 uicomponents, 0 details, 0 mapOptions\n"));
        assertTrue(list.contains("\tContent: 0 datasets, 0 featureCollections, 0 uicomponents, 0 details, 0 mapOptions\n"));

        File empty = new File(temp.getRoot(), "empty/" + SEED);
        assertTrue(empty.mkdirs());
        // --directory is the parent, yet the message names <parent>/<SEED>. The command looks
        // under the opened project's folder, which here holds no dumps.
        assertTrue(run("listMetadataDumps --directory " + empty.getParent()).contains("No valid dump directories found in: " + empty.getPath() + "\n"));
    }

    @Test
    public void openMetadataDumpOpensTheNamedOrTheLatest() {
        String dump = loginAndDump();
        assertTrue(new File(dumps, SEED + "/2016-01-01_00-00-00").mkdir());

        run("openMetadataDump --dump 2016-01-01_00-00-00");
        assertTrue(prompt().endsWith("/dump:2016-01-01_00-00-00$ "));
        // Without --dump, the latest dump opens. That is the real dump, not the earlier-named
        // empty one.
        run("openMetadataDump");
        assertTrue(prompt().endsWith("/dump:" + dump + "$ "));
        // A missing dump prints an error and leaves the current dump open.
        assertTrue(run("openMetadataDump --dump 2000-01-01_00-00-00").contains("Error message=Dump 2000-01-01_00-00-00 could not be found"));
        assertTrue(prompt().endsWith("/dump:" + dump + "$ "));

        // A name without zero padding must still be accepted and chosen as the latest.
        assertTrue(new File(dumps, SEED + "/2099-1-1_0-0-0").mkdir());
        run("openMetadataDump");
        assertTrue(prompt().endsWith("/dump:2099-1-1_0-0-0$ "));
    }

    @Test
    public void statusTellsNewLocalAndServerChangesApart() throws Exception {
        String dump = loginAndDump();
        assertTrue(run("status --local --server").contains("are up to date"));
        // Neither flag given is refused rather than treated as both.
        assertTrue(run("status").contains("Please specify either --local or --server"));

        File folder = new File(dumps, SEED + "/" + dump);
        File stands = new File(folder, "datasets/stands.json");
        // Five seconds past its updatedAt clears the one-second comparison, so the file counts as
        // locally modified.
        assertTrue(stands.setLastModified(stands.lastModified() + 5000));
        // Rewriting the server copy changes its bytes and hence the eTag the server sends.
        Files.write(new File(data, SEED + "/datasets/plots.json").toPath(), "{\"title\": \"Plots v2\"}".getBytes());
        File table = new File(folder, "uicomponents/standTable.json");
        assertTrue(table.setLastModified(table.lastModified() + 5000));
        // Changed on both sides, so status reports it as updated on the server by another user.
        Files.write(new File(data, SEED + "/uicomponents/standTable.json").toPath(), "{\"type\": \"grid\"}".getBytes());
        // A file with no eTag counts as new, not as modified.
        Files.write(new File(folder, "datasets/fresh.json").toPath(), "{\"title\": \"Fresh\"}".getBytes());

        String status = run("status --local --server");
        assertTrue(status.contains("2 files in project " + SEED + " dump " + dump + " were locally modified:"));
        assertTrue(status.contains("2 files in project " + SEED + " dump " + dump + " were modified on the server:"));
        assertTrue(status.contains("updated on the server by another user:\n\n\tstandTable.json\n"));
        assertTrue(status.contains("1 new file was detected: \n\t" + new File(folder, "datasets/fresh.json").getPath()));

        File sub = new File(folder, "datasets/sub");
        // A folder inside a type folder cannot be read as an object. status --local names its
        // path.
        assertTrue(sub.mkdir());
        assertTrue(run("status --local").contains("Could not read metadata object in " + dump + ": " + sub.getPath()));
    }
}
