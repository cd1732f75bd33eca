/*
 * Builds a throwaway application folder for one test and runs the launcher or updater in it as
 * child processes, the way a user would. The constructor picks a free port. It optionally compiles
 * the stub modules into lib and libClient, then writes app.properties, so that file exists before
 * any child starts. start launches a class from target/classes with the folder as working
 * directory and sends its output to console.txt, which finish, console and awaitConsole read back.
 * Every started process is recorded so killAll can end it, and anything it spawned, after the
 * test.
 */
package ru.garmebex.launcher;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import javax.tools.ToolProvider;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

/**
 * An application folder with the stand-ins of stubs/ compiled into it, in which the launcher and
 * the updater run as child processes from target/classes, as a user runs them.
 */
class AppFolder {
    /** Run from target/classes, the work folder is named after the checkout's folder. */
    static final String WORK = Paths.get("").toAbsolutePath().getFileName().toString();

    /**
     * Working directory of every child, so the relative names the children use, such as
     * app.properties, lib or Updates, resolve inside it.
     */
    final Path dir;
    /**
     * Written into every app.properties as rmi.port.service, so the stub server and the launcher
     * agree on one port.
     */
    final int port;
    private final List<Process> processes = new ArrayList<>();

    AppFolder(Path dir, boolean withStubs) throws IOException {
        this.dir = dir;
        // Binding port 0 lets the OS pick a free port. The socket closes at once so a child can
        // bind the port, though another program could take it in between.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        // Updater tests pass false since they start no server or client. providers is left empty
        // because the launcher's server module path names lib:providers.
        if (withStubs) {
            compileStub("ru.garmebex.core", "lib");
            compileStub("ru.garmebex.client", "libClient");
            Files.createDirectories(dir.resolve("providers"));
        }
        props();
    }

    private void compileStub(String module, String libDir) {
        // Compiles module sources found under stubs, relative to the test's working directory,
        // into dir/libDir. Any compile error makes run return nonzero and fails the test here.
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "--module-source-path", "stubs",
                "-d", dir.resolve(libDir).toString(), "--module", module));
    }

    /** Rewrites app.properties in one move, so a stand-in starting meanwhile never reads half a file. */
    void props(String... lines) throws IOException {
        // The port line comes first on every call, and the whole file is replaced. Any setting
        // left out of a call is therefore gone; props("stub.server.run.ms=0") leaves only the port
        // line and that one line.
        Path tmp = write("app.properties.tmp", "rmi.port.service=" + port + "\n" + String.join("\n", lines) + "\n");
        // The move replaces the old file in one step inside the same folder, so a child reading it
        // sees either the old or the new content.
        Files.move(tmp, dir.resolve("app.properties"), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
    }

    Path write(String file, String text) throws IOException {
        Path path = dir.resolve(file);
        // Creating parent folders lets callers write nested names like Updates/lib/extra.txt into
        // a fresh folder.
        Files.createDirectories(path.getParent());
        return Files.writeString(path, text);
    }

    Process start(String mainClass, String... args) throws IOException {
        // Uses the test JVM's own java binary. The class path is absolute because the child's
        // working directory is dir, not the project.
        List<String> command = new ArrayList<>(List.of(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", Paths.get("target/classes").toAbsolutePath().toString(), mainClass));
        command.addAll(List.of(args));
        // Redirecting to a file truncates it, so console.txt holds only the output of the latest
        // started process.
        Process process = new ProcessBuilder(command).directory(dir.toFile()).redirectErrorStream(true)
                .redirectOutput(dir.resolve("console.txt").toFile()).start();
        processes.add(process);
        return process;
    }

    /** Runs the launcher to its end and returns what it printed on its console. */
    String launch(String... args) throws Exception {
        return finish(start("ru.garmebex.launcher.Launcher", args));
    }

    String finish(Process process) throws Exception {
        // Waits at most 90 seconds. On timeout the process keeps running, the assertion fails with
        // the console so far, and killAll ends the process later.
        assertTrue(process.waitFor(90, TimeUnit.SECONDS), "still running:\n" + console());
        return console();
    }

    String console() throws IOException {
        return Files.readString(dir.resolve("console.txt"), StandardCharsets.UTF_8);
    }

    void awaitConsole(String text) throws Exception {
        // Polls every 100 ms up to 600 times, about a minute, rereading the whole file each pass.
        for (int i = 0; i < 600 && !console().contains(text); i++) {
            Thread.sleep(100);
        }
        assertTrue(console().contains(text), "no '" + text + "' in:\n" + console());
    }

    /** The one log file of the given kind (launcher or updater) in the given work folder. */
    String log(String workFolder, String kind) throws IOException {
        // Only names like launcher_123.log match; launcher.log or launcher_1.txt do not. listFiles
        // gives null when the log folder does not exist.
        File[] logs = dir.resolve(workFolder + "/log").toFile().listFiles((d, name) -> name.matches(kind + "_\\d+\\.log"));
        // fail throws, so logs[0] is reached only with exactly one match.
        if (logs == null || logs.length != 1) fail("expected one " + kind + " log");
        return Files.readString(logs[0].toPath(), StandardCharsets.UTF_8);
    }

    /** Ends whatever a failed test left running. */
    void killAll() {
        processes.forEach(p -> {
            // Descendants are ended before the parent, while they can still be found through it.
            p.descendants().forEach(ProcessHandle::destroyForcibly);
            p.destroyForcibly();
        });
    }
}
