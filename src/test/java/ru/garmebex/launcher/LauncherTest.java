/*
 * Runs the launcher end to end against the stub server and client in a fresh folder per test,
 * steering the stubs through run times and exit codes in app.properties. The tests check the
 * command lines, exit codes and restarts that the launcher prints or logs. Tests that change
 * behaviour mid-run follow one order: start the launcher, wait for a console line, rewrite
 * app.properties, then wait for the end.
 */
package ru.garmebex.launcher;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class LauncherTest {
    private static final String LAUNCHER = "ru.garmebex.launcher.Launcher";
    /**
     * The leading space makes endsWith and contains match a whole word of the logged command line.
     */
    private static final String SERVER_MAIN = " -m ru.garmebex.core/ru.garmebex.core.MainClass";
    private static final String CLIENT_MAIN = " -m ru.garmebex.client/ru.garmebex.client.Main";

    @TempDir
    Path tmp;
    AppFolder app;

    @BeforeEach
    void setUp() throws Exception {
        // @TempDir gives each test its own folder, so each test recompiles the stubs and gets a
        // new port.
        app = new AppFolder(tmp, true);
    }

    @AfterEach
    void tearDown() {
        // Kills whatever the test left running, including after a failed assertion.
        app.killAll();
    }

    /** The line that the launcher logs when it starts a child, up to its end. */
    private static String callProc(String console, String thread, String what) {
        // For example, with thread Server and what "server 1" this finds "[Server] callProc server
        // 1 ..." up to the end of the line. A missing line gives "", which then fails the caller's
        // endsWith or contains check.
        int start = console.indexOf("[" + thread + "] callProc " + what);
        return start < 0 ? "" : console.substring(start, console.indexOf('\n', start));
    }

    @Test
    void noArgumentsStartsServerThenClientAndEndsWithBoth() throws Exception {
        // The client ends after 0.5 s while the server still runs for 3 s. The launch therefore
        // returns only if the launcher waits for both.
        app.props("stub.server.run.ms=3000", "stub.client.run.ms=500");
        // Both arguments are expected to reach the server and the client unchanged and in order.
        app.launch("a1", "--k=v");
        String log = app.log(AppFolder.WORK, "launcher");
        String server = callProc(log, "Server", "server 1");
        String client = callProc(log, "Client", "client 1");
        assertTrue(server.endsWith(" --module-path lib:providers -Dfile.encoding=UTF-8" + SERVER_MAIN + " a1 --k=v"), server);
        assertTrue(client.endsWith(" --module-path libClient -Dfile.encoding=UTF-8 -splash:logo.jpg" + CLIENT_MAIN + " a1 --k=v"), client);
        assertTrue(log.indexOf(server) < log.indexOf(client));
        assertTrue(log.contains("[Client] process exit with code 0"), log);
        // The client stub's stderr line is expected in the launcher log, tagged as a process
        // error.
        assertTrue(log.contains("[Client] process error: ") && log.contains("client stand-in started"), log);
        assertTrue(log.contains("[Server] process exit with code 0"), log);
    }

    @Test
    void serverStartsClientOnlyAndServerOnlyStartsServerOnly() throws Exception {
        app.props("stub.server.run.ms=500", "stub.client.run.ms=500");
        String console = app.launch("--server");
        assertTrue(console.contains("[Client] process exit with code 0"), console);
        assertFalse(console.contains("callProc server"), console);

        // This second launch truncates console.txt, so the checks below see only this run.
        console = app.launch("--serveronly", "b1");
        assertTrue(callProc(console, "Server", "server 1").endsWith(SERVER_MAIN + " b1"), console);
        // The server stub prints its arguments, so this shows that --serveronly itself is not
        // passed on and only b1 is.
        assertTrue(console.contains("server args: b1\n"), console);
        assertFalse(console.contains("callProc client"), console);
    }

    @Test
    void noLogoLeavesOutTheSplashOnTheClientsFirstStartOnly() throws Exception {
        // Exit code 100 makes the launcher start the client again. The second start needs props
        // rewritten to stop the loop.
        app.props("stub.client.run.ms=0", "stub.client.exit.code=100");
        Process launcher = app.start(LAUNCHER, "--server", "--nologo");
        app.awaitConsole("[Client] process exit with code 100");
        // Once the first exit is seen, the client's exit code falls back to 0, so the restarted
        // client ends the run.
        app.props("stub.client.run.ms=0");
        String console = app.finish(launcher);
        // With --nologo the first start has no -splash, so the encoding flag is followed directly
        // by the main module.
        assertTrue(callProc(console, "Client", "client 1").contains(" -Dfile.encoding=UTF-8" + CLIENT_MAIN), console);
        assertTrue(callProc(console, "Client", "client 2").contains(" -splash:logo.jpg" + CLIENT_MAIN), console);
    }

    @Test
    void oneShotCommandReachesTheServerUnlessThePortIsTaken() throws Exception {
        // No server is running here, so the server stub answers the command and exits. It matches
        // the name case-insensitively but prints it as given.
        String console = app.launch("--executeCode=x");
        assertTrue(console.contains("server command --executeCode value x"), console);

        app.props("stub.client.run.ms=0");
        // Binds the same address the server stub uses, so the launcher finds the service port
        // busy.
        try (ServerSocket taken = new ServerSocket(app.port, 50, InetAddress.getByName("127.0.0.1"))) {
            console = app.launch("--executeCode=x");
            assertTrue(console.contains("Port " + app.port + " not available"), console);
            assertFalse(console.contains("callProc"), console);

            // A plain launch with the port busy is expected to start only the client.
            console = app.launch();
            assertTrue(console.contains("[Client] callProc client 1"), console);
            assertFalse(console.contains("callProc server"), console);
        }
    }

    @Test
    void exitCode100Restarts() throws Exception {
        app.props("stub.server.run.ms=0", "stub.server.exit.code=100");
        Process launcher = app.start(LAUNCHER, "--serveronly");
        app.awaitConsole("[Server] process exit with code 100");
        // The second server run exits with the default 0, ending the restart loop.
        app.props("stub.server.run.ms=0");
        String console = app.finish(launcher);
        assertTrue(console.contains("[Server] callProc server 2"), console);
        assertTrue(console.contains("[Server] process exit with code 0"), console);
    }

    @Test
    void workFolderPropertiesWinAndFailuresRestartOnlyAfterALongRunWithRestartOnFail() throws Exception {
        // The work folder's launcher.properties adds -Dx=y to the server command and turns on
        // restart on failure for the server only.
        app.write(AppFolder.WORK + "/launcher.properties",
                "server.params.other=-Dx=y\nserver.restart.on.fail=true\nclient.params.other=\n");
        String longRuns = "stub.client.run.ms=7500";
        // Both children fail with code 1, but only after 7.5 s, which counts as a long run.
        app.props("stub.server.run.ms=7500", "stub.server.exit.code=1", longRuns, "stub.client.exit.code=1");
        Process launcher = app.start(LAUNCHER);
        app.awaitConsole("[Server] process exit with code 1");
        // Because props replaces the whole file, the client settings are repeated. The restarted
        // server now fails at once, a short run, so the server is not expected to restart again.
        app.props("stub.server.run.ms=0", "stub.server.exit.code=1", longRuns, "stub.client.exit.code=1");
        String console = app.finish(launcher);
        assertTrue(callProc(console, "Server", "server 1").contains(" -Dfile.encoding=UTF-8 -Dx=y" + SERVER_MAIN), console);
        assertTrue(console.contains("[Server] callProc server 2"), console);
        assertTrue(console.contains("[Client] process exit with code 1"), console);
        // The client also failed after a long run, but without client restart on failure it is not
        // started again.
        assertFalse(console.contains("callProc client 2"), console);
    }

    @Test
    void osStopOfTheLauncherEndsItsChildren() throws Exception {
        Process launcher = app.start(LAUNCHER);
        app.awaitConsole("[Client] callProc client 1");
        // Waits up to 10 s until the launcher has both children, the server and the client.
        for (int i = 0; i < 100 && launcher.descendants().count() < 2; i++) {
            Thread.sleep(100);
        }
        List<ProcessHandle> children = launcher.descendants().toList();
        assertEquals(2, children.size());
        // destroy asks for a normal stop rather than a forcible one. get then throws a
        // TimeoutException if a child outlives the launcher by 10 s.
        launcher.destroy();
        app.finish(launcher);
        for (ProcessHandle child : children) {
            child.onExit().get(10, TimeUnit.SECONDS);
        }
    }
}
