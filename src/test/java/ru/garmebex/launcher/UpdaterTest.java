/*
 * Checks on disk what the updater does with a source folder and a work folder passed as arguments,
 * both when run alone and when the launcher calls it before each child start. The update runs in
 * this order: apply the delete list, copy the rest, then rename the source to <work>/<source>Last,
 * replacing the previous copy. One file that cannot be deleted is expected to stop the whole
 * update. Each test builds its own AppFolder, since only the launcher test needs the stubs.
 */
package ru.garmebex.launcher;

import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

class UpdaterTest {
    private static final String UPDATER = "ru.garmebex.launcher.Updater";

    @TempDir
    Path tmp;
    AppFolder app;

    @AfterEach
    void tearDown() {
        app.killAll();
    }

    private boolean exists(String file) {
        return Files.exists(app.dir.resolve(file));
    }

    @Test
    void updaterOnItsOwnDeletesThenCopiesAndKeepsTheUpdateAsLast() throws Exception {
        app = new AppFolder(tmp, false);
        // stale.txt sits in the previous UpdatesLast, so it shows whether the old copy is replaced
        // or merged.
        for (String file : new String[]{"old1.txt", "old2.txt", "old.dat", "sub/literal.dat", "wf/UpdatesLast/stale.txt"}) {
            app.write(file, "old");
        }
        // The glob old*.txt removes old1 and old2 but not old.dat. The empty line is expected to
        // be skipped, and sub/literal.dat is a plain relative path.
        app.write("Updates/delete.txt", "old*.txt\n\nsub/literal.dat\n");
        app.write("Updates/delete2.txt", "x");
        app.write("Updates/lib/extra.txt", "new");
        // The copy of run.sh is expected to be executable afterwards.
        app.write("Updates/run.sh", "echo");
        app.finish(app.start(UPDATER, "Updates", "wf"));

        assertFalse(exists("old1.txt") || exists("old2.txt") || exists("sub/literal.dat"));
        assertTrue(exists("old.dat"));
        assertEquals("new", Files.readString(app.dir.resolve("lib/extra.txt")));
        assertTrue(Files.isExecutable(app.dir.resolve("run.sh")));
        // Neither delete list is expected to be copied into the app folder.
        assertFalse(exists("delete.txt") || exists("delete2.txt") || exists("Updates"));
        assertTrue(exists("wf/UpdatesLast/lib/extra.txt"));
        assertFalse(exists("wf/UpdatesLast/stale.txt"));
        assertTrue(app.log("wf", "updater").contains("Renamed Updates to wf/UpdatesLast"));

        // An empty Updates folder is expected only to be removed, leaving the earlier UpdatesLast
        // in place.
        Files.createDirectory(app.dir.resolve("Updates"));
        app.finish(app.start(UPDATER, "Updates", "wf"));
        assertFalse(exists("Updates"));
        // With no Updates folder at all the updater reports it and changes nothing.
        assertTrue(app.finish(app.start(UPDATER, "Updates", "wf")).contains("sourceDir not found Updates"));
        assertTrue(exists("wf/UpdatesLast/lib/extra.txt"));
    }

    @Test
    void fileThatCannotBeDeletedStopsTheWholeUpdate() throws Exception {
        app = new AppFolder(tmp, false);
        app.write("Updates/delete.txt", "locked.txt\n");
        app.write("Updates/new.txt", "new");
        File locked = app.write("locked.txt", "old").toFile();
        locked.setWritable(false);
        // After setWritable(false), canWrite still returning true means the test runs as root. In
        // that case the immutable flag is used instead.
        boolean immutable = locked.canWrite(); // root may still write it: make it immutable instead
        if (immutable) new ProcessBuilder("chattr", "+i", locked.toString()).start().waitFor();
        try {
            // Skips the test where neither way made the file protected.
            assumeFalse(locked.canWrite(), "no way here to make a file undeletable");
            app.finish(app.start(UPDATER, "Updates", "wf"));
        } finally {
            // Clears the flag so the temporary folder can be deleted afterwards.
            if (immutable) new ProcessBuilder("chattr", "-i", locked.toString()).start().waitFor();
        }
        assertTrue(app.console().contains("In delete.text found undeletable files."), app.console());
        assertTrue(locked.exists());
        // Because the delete list failed, nothing is copied and Updates keeps its list, so the
        // update can run again later.
        assertFalse(exists("new.txt"));
        assertTrue(exists("Updates/delete.txt"));
    }

    @Test
    void launcherAppliesUpdatesBeforeEveryStartAndKeepsItsLog() throws Exception {
        app = new AppFolder(tmp, true);
        app.write("Updates/s1.txt", "1");
        app.write("UpdatesClient/c1.txt", "1");
        // The server runs 4 s and then asks for a restart with 100. The client exits at once.
        app.props("stub.server.run.ms=4000", "stub.server.exit.code=100", "stub.client.run.ms=0");
        Process launcher = app.start("ru.garmebex.launcher.Launcher");
        // Once the port answers, the first server run is up, so s2.txt arrives after the first
        // update was applied and must be picked up before the restart.
        waitForServerPort();
        app.write("Updates/s2.txt", "2");
        app.props("stub.server.run.ms=0", "stub.client.run.ms=0");
        app.finish(launcher);

        assertTrue(exists("s1.txt") && exists("s2.txt") && exists("c1.txt"));
        assertTrue(exists(AppFolder.WORK + "/UpdatesLast/s2.txt") && exists(AppFolder.WORK + "/UpdatesClientLast/c1.txt"));
        String log = app.log(AppFolder.WORK, "launcher");
        assertTrue(log.contains("Renamed UpdatesClient to " + AppFolder.WORK + "/UpdatesClientLast"), log);
        assertTrue(log.contains("[Client] process exit with code 0"), log);
        // server 2 being logged after the last rename shows that updates are applied before a
        // restart, not only at start-up.
        assertTrue(log.indexOf("[Server] callProc server 2") > log.lastIndexOf("Renamed Updates to "), log);
        assertTrue(log.contains("[Server] process exit with code 0"), log);
    }

    /** The stand-in server listens only after it has read app.properties. */
    private void waitForServerPort() throws InterruptedException {
        // Tries every 100 ms for about 30 s. If the port never opens, the method returns anyway
        // and later assertions fail.
        for (int i = 0; i < 300; i++) {
            try (Socket socket = new Socket("127.0.0.1", app.port)) {
                return;
            } catch (IOException e) {
                Thread.sleep(100);
            }
        }
    }
}
