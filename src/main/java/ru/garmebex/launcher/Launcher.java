/*
 * Starts the application server, the client or both as separate Java child processes and keeps
 * them running. main turns the command-line flags into a mode, opens a new log, reads
 * launcher.properties, checks whether the server's RMI port is already taken, builds the java
 * command lines, then starts one worker thread per child and joins them. Each worker runs execute,
 * which loops: it runs Updater.update, starts the child, polls it every second while collecting
 * its output into small tail buffers, and relaunches it on exit code 100 or, if allowed, after a
 * late failure. Shutdown hooks in main and in each worker stop the children when the JVM is
 * stopped.
 */
package ru.garmebex.launcher;

import java.awt.SplashScreen;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

public class Launcher {

    /**
     * The slots take the work folder name and the start time in milliseconds, so each launch
     * writes a new file, resolved against the current directory.
     */
    private static final String LOG_FILE_NAME_FORMAT = "%s/log/launcher_%d.log";
    private static final String PROPS_CLIENT_PARAMS_OTHER = "client.params.other";
    private static final String PROPS_CLIENT_RESTART_ON_FAIL = "client.restart.on.fail";
    private static final String PROPS_SERVER_PARAMS_OTHER = "server.params.other";
    private static final String PROPS_SERVER_RESTART_ON_FAIL = "server.restart.on.fail";
    private static final int SLEEP_TIME_INTERVAL = 1000;
    /**
     * A child exits with this code to ask for a relaunch; execute restarts on it even when
     * restart-on-fail is off.
     */
    private static final int RESULT_CODE_FOR_RESTART = 100;
    private static final String CLIENT_PARAMS_CLASS = "--add-reads ru.garmebex.client=ALL-UNNAMED --add-exports java.rmi/sun.rmi.server=ru.garmebex.remote.api --add-exports java.rmi/sun.rmi.transport=ru.garmebex.remote.api --add-exports java.rmi/sun.rmi.transport.tcp=ru.garmebex.remote.api";
    private static final String CLIENT_PARAMS_FORMAT = "{0} --module-path libClient -Dfile.encoding=UTF-8 -splash:logo.jpg {1} -m ru.garmebex.client/ru.garmebex.client.Main";
    private static final String CLIENT_PARAMS_FORMAT_NOLOGO = "{0} --module-path libClient -Dfile.encoding=UTF-8 {1} -m ru.garmebex.client/ru.garmebex.client.Main";
    private static final String SERVER_PARAMS_CLASS = "--add-exports java.rmi/sun.rmi.server=ru.garmebex.core --add-exports java.rmi/sun.rmi.transport=ru.garmebex.core --add-exports java.rmi/sun.rmi.transport.tcp=ru.garmebex.core --add-exports java.rmi/sun.rmi.server=ru.garmebex.remote.api --add-exports java.rmi/sun.rmi.transport=ru.garmebex.remote.api --add-exports java.rmi/sun.rmi.transport.tcp=ru.garmebex.remote.api";
    /**
     * Off Windows, "lib;providers" becomes "lib:providers" before the command is split.
     */
    private static final String SERVER_PARAMS_FORMAT = "{0} --module-path lib;providers -Dfile.encoding=UTF-8 {1} -m ru.garmebex.core/ru.garmebex.core.MainClass";

    /**
     * CLIENT starts only the client child, SERVER only the server child, and CLIENT_AND_SERVER
     * starts both.
     */
    private enum Type {
        CLIENT, SERVER, CLIENT_AND_SERVER
    }

    //запускается и управляет запуском клиента приложения и сервера приложений ядра
    //клиент запускается модуль ru.garmebex.client, ru.garmebex.client.Main
    //сервер запускается модуль ru.garmebex.core, ru.garmebex.core.MainClass
    //запускается сначала сервер приложерний, потом клиент
    //на-вход поддерживаются параметры: нет параметров - запуск клиента и сервера, --server - запуск только клиента, --serveronly - запуск только сервера, --nologo - запуск клиента без logo
    //--stop, --executeApp, --executeAppFile, --executeCode, --executeContext - одноразовое выполнение действий в сервере приложений и выход
    static public void main(String[] args) throws Exception {
        // All raw arguments except one exact "--serveronly" are appended after the main module on
        // every child command line, so flags like --nologo or --stop reach the child as program
        // arguments.
        List<String> argsLst = Arrays.stream(args).collect(Collectors.toList());
        Type type = Type.CLIENT_AND_SERVER; //CLIENT, SERVER, CLIENT_AND_SERVER
        // Flags are compared lower-cased and without any "=value" part, so "--executeApp=foo" and
        // "--EXECUTEAPP" both count as "--executeapp".
        Set<String> argNames = argsLst.stream()
                .map(s -> s.contains("=") ? s.split("=")[0] : s) // берем только имя параметра до "="
                .map(s -> s.trim().toLowerCase()) // убираем пробелы и приводим к нижнему регистру
                .filter(s -> !s.isEmpty())
                .collect(Collectors.toSet());

        boolean clientStartWithoutLogo = false; //запуск жава с клиетом без Splash Logo
        // "--server" is checked first and wins over the other mode flags; for example "--server
        // --stop" gives CLIENT.
        if (argNames.contains("--server")) {
            type = Type.CLIENT;
        } else if (argNames.contains("--serveronly") || argNames.contains("--stop") || argNames.contains("--executeapp") ||
                argNames.contains("--executeappfile") || argNames.contains("--executecode") || argNames.contains("--executecontext")) {
            type = Type.SERVER;  //однократовый сеанс действий в сервере приложений, выход из жава приложения после завершения
        }
        if (argNames.contains("--nologo")) {
            clientStartWithoutLogo = true;  //запуск клиента без logo
        }

        // main passes this as true to every worker, so workers block until their child exits and
        // their shutdown hooks stop live children.
        boolean needWait = true;
        // List.remove drops only the first element equal to this exact string; other spellings
        // such as "--ServerOnly" stay in the list.
        argsLst.remove("--serveronly");

        // Locates the folder that holds the jar containing Updater.
        File jarFile = new File(Updater.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        File jarFolder = jarFile.getParentFile();
        // Example: a jar at /opt/app/target/launcher.jar or at /opt/app/launcher.jar both give
        // "app"; only the name is kept, so later paths like "app/log" resolve against the current
        // directory.
        String workFolderName = jarFolder.getName().equals("target") ? jarFolder.getParentFile().getName() : jarFolder.getName(); //рабочая папка, без иерархии target, где находится jar
        File logFile = new File(String.format(LOG_FILE_NAME_FORMAT, workFolderName, System.currentTimeMillis()));
        ArrayList<File> logFiles = new ArrayList<>();
        logFiles.add(logFile);
        // Nothing is started when Updater.checkWritable returns false for the new log file.
        if (!Updater.checkWritable(logFiles)) return;

        // The limit of 20 makes the logger prune the log folder once it holds more than 20 .log
        // files.
        Logger logger = new Logger(logFile, Updater.DATE_TIME_FORMAT, Updater.LOG_FILE_SIZE_MAX_B, 20);
        logger.info("=== Launcher started ===");
        logger.info(String.format("Mode: %s", type));

        // читаем на-входе файл свойств или из ресурсов внутри jar
        Properties properties = new Properties();
        // The work-folder copy of launcher.properties comes first; on any IOException, such as a
        // missing file, the copy packed in the jar is read instead. Both are decoded with the
        // platform default charset.
        try (FileInputStream fis = new FileInputStream(workFolderName + "/launcher.properties");
             Reader reader = new InputStreamReader(  fis)) {
            properties.load(reader);
        } catch (IOException e) {
            try (InputStream is = Launcher.class.getResourceAsStream("/launcher.properties");
                 Reader reader = new InputStreamReader(  is)) {
                properties.load(reader);
            }
        }
        //проверяем что порт для сервиса не занят - нельзя запустить повторно
        if (type == Type.CLIENT_AND_SERVER || type == Type.SERVER){
            Properties propertiesApp = new Properties();
            // app.properties is read from the current directory; if it can't be read, port 40002
            // is used. A non-numeric value makes parseInt throw out of main.
            try (FileInputStream fis = new FileInputStream("app.properties");
                 Reader reader = new InputStreamReader(  fis)) {
                propertiesApp.load(reader);
            } catch (IOException ignored) {
            }
            int port = Integer.parseInt(propertiesApp.getProperty("rmi.port.service", "40002"));
            if (!available("127.0.0.1", port)) {
                // One-shot server runs (--serveronly, --stop, --execute...) end here, since they
                // would start their own server on this port.
                if (type != Type.CLIENT_AND_SERVER){//однократовая отработка сеанса в сервере приложений
                    logger.error(String.format("Port %d not available", port));
                    return;
                }
                //если запуск клиента, то запускаем только его
                logger.warn(String.format("Port %d not available, launch only client", port));
                // In the combined mode the server already on the port is used and only the client
                // is launched.
                type = Type.CLIENT;
            }
        }

        //читаем свойства для запуска
        String clientParamsOther = properties.getProperty(PROPS_CLIENT_PARAMS_OTHER, "");
        // Boolean.parseBoolean returns false for a missing property, so restart after failure
        // stays off unless the property is "true".
        Boolean clientRestartOnFail = Boolean.parseBoolean(properties.getProperty(PROPS_CLIENT_RESTART_ON_FAIL));
        // An unset extra-params property leaves a double space, which the whitespace split in
        // execute absorbs.
        String clientParamsResultTmp = MessageFormat.format(CLIENT_PARAMS_FORMAT, CLIENT_PARAMS_CLASS, clientParamsOther);
        String clientParamsResultNoLogoTmp = MessageFormat.format(CLIENT_PARAMS_FORMAT_NOLOGO, CLIENT_PARAMS_CLASS, clientParamsOther);

        String serverParamsOther = properties.getProperty(PROPS_SERVER_PARAMS_OTHER, "");
        Boolean serverRestartOnFail = Boolean.parseBoolean(properties.getProperty(PROPS_SERVER_RESTART_ON_FAIL));
        String serverParamsResultTmp = MessageFormat.format(SERVER_PARAMS_FORMAT, SERVER_PARAMS_CLASS, serverParamsOther);

        String osName = System.getProperty("os.name");
        boolean isWin = osName != null && osName.trim().startsWith("Windows");
        // Every ";" becomes ":", the module-path separator off Windows; this also changes any ";"
        // inside the extra params.
        String clientParamsResult = !isWin ? clientParamsResultTmp.replace(";", ":") : clientParamsResultTmp;
        String serverParamsResult = !isWin ? serverParamsResultTmp.replace(";", ":") : serverParamsResultTmp;

        // Only the first client start honours --nologo; restarts always use the variant with
        // -splash:logo.jpg.
        String clientParamsResultFirstStart = clientStartWithoutLogo ?
                !isWin ? clientParamsResultNoLogoTmp.replace(";", ":") : clientParamsResultNoLogoTmp : clientParamsResult;

        // Uses the executable running this launcher; failing that, java.home/bin/java (with .exe
        // on Windows), and last "java" looked up on the PATH.
        String javaCommand = ProcessHandle.current()
                .info()
                .command()
                .orElseGet(() -> {
                    String javaHome = System.getProperty("java.home");
                    if (javaHome != null && !javaHome.trim().isEmpty()) {
                        String jvmExecutablePath = javaHome + File.separator + "bin" + File.separator + "java";
                        return isWin ? jvmExecutablePath + ".exe" : jvmExecutablePath;
                    } else {
                        return "java";
                    }
                });
        logger.info(String.format("javaCommand: %s", javaCommand));

        Thread.currentThread().setName("Launcher");

        //создаем потоки
        List<Thread> threads = new ArrayList<>();
        // Arrow cases don't fall through, so each mode adds only its own threads. Only SERVER mode
        // passes needLivePrint true, which keeps the child's stdout and echoes it to the console;
        // the others discard it.
        switch (type) {
            case CLIENT -> {
                threads.add(new Thread(
                        () -> execute(logger, javaCommand, clientParamsResultFirstStart, clientParamsResult, argsLst, true, needWait, SLEEP_TIME_INTERVAL, RESULT_CODE_FOR_RESTART,
                                workFolderName, false, clientRestartOnFail, 0), "Client"));
            }
            case SERVER -> {
                threads.add(new Thread(
                        () -> execute(logger, javaCommand, serverParamsResult, serverParamsResult, argsLst, false, needWait, SLEEP_TIME_INTERVAL, RESULT_CODE_FOR_RESTART,
                                workFolderName, true, serverRestartOnFail, 0), "Server"));
            }
            case CLIENT_AND_SERVER -> {
                threads.add(new Thread(
                        () -> execute(logger, javaCommand, serverParamsResult, serverParamsResult, argsLst, false, needWait, SLEEP_TIME_INTERVAL, RESULT_CODE_FOR_RESTART,
                                workFolderName, false, serverRestartOnFail, 0), "Server"));
                // The client worker waits 2000 ms before its first start, giving the server child
                // a head start.
                threads.add(new Thread(
                        () -> execute(logger, javaCommand, clientParamsResultFirstStart, clientParamsResult, argsLst, true, needWait, SLEEP_TIME_INTERVAL, RESULT_CODE_FOR_RESTART,
                                workFolderName, false, clientRestartOnFail, 2000), "Client"));
            }
        }
        threads.forEach(Thread::start); //запуск потоков с серверо и клиетом

        //контролируем интеррупт на всех потоках
        Thread.sleep(1000);

        // The hook interrupts the workers only while all of them are still alive; if one has
        // already ended it does nothing, and each worker's own hook still stops its child.
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            if (threads.stream().allMatch(Thread::isAlive)) {
                logger.warn("OS shutdown signal detected! Cleaning up resources...");
                threads.forEach(Thread::interrupt);
            }
        }));

        // No client worker runs in this mode, so main closes the launcher's splash screen itself.
        if (type == Type.SERVER){
            stopSplashScreen();  //закрываем Logo если есть
        }
        // Interrupts of main are swallowed and join is retried, so main returns only after every
        // worker has ended.
        threads.forEach(t -> {do {
            try {
                t.join();
            } catch(InterruptedException ie){}
        } while (t.isAlive());});
    }

    /**
     * Closes the splash shown by this JVM, if any; any exception, such as in a headless
     * environment, is ignored.
     */
    private static void stopSplashScreen(){
        try {
            SplashScreen splash = SplashScreen.getSplashScreen();
            if (splash != null) {
                splash.close();
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Runs one child in a loop until it exits with no restart condition, the thread is
     * interrupted, or the start fails. paramsResultFirstStart builds the first run and
     * paramsResultNextStart all later runs; waitInitMs delays the first run. The shared logger
     * records each command, exit code and output tail.
     */
    static private void execute(Logger logger, String javaCommand, String paramsResultFirstStart, String paramsResultNextStart, List<String> argParams,
                                boolean isClient, boolean needWait, int sleepTimeInterval, int resultCodeForRestart, String workFolderName, boolean needLivePrint,
                                Boolean restartOnFail, int waitInitMs) {

        //делаем команду запуска при первом запуске из переданных на-входе параметров
        List<String> commands = new ArrayList<>();
        commands.add(javaCommand);
        // Splitting on whitespace yields no empty first token, because each params string begins
        // with its option set rather than a blank.
        commands.addAll(Arrays.stream(paramsResultFirstStart.split("\\s+")).collect(Collectors.toList()));
        commands.addAll(argParams);
        ProcessBuilder processBuilderFirstStart = new ProcessBuilder(commands);
        // With DISCARD, getInputStream gives a stream with nothing available, so only stderr is
        // collected in these modes.
        if (!needLivePrint) {
            processBuilderFirstStart.redirectOutput(ProcessBuilder.Redirect.DISCARD);
        }

        //делаем команду запуска при повторном запуске из переданных на-входе параметров
        List<String> commandsNextStart = new ArrayList<>();
        commandsNextStart.add(javaCommand);
        commandsNextStart.addAll(Arrays.stream(paramsResultNextStart.split("\\s+")).collect(Collectors.toList()));
        commandsNextStart.addAll(argParams);
        ProcessBuilder processBuilderNextStart = new ProcessBuilder(commandsNextStart);
        if (!needLivePrint) {
            processBuilderNextStart.redirectOutput(ProcessBuilder.Redirect.DISCARD);
        }

        // One-element holder, so the shutdown-hook lambda sees whichever process the loop is
        // currently running.
        Process[] process = new Process[1];
        process[0] = null;

        // Shutdown Hook для завершения процесса при прерывании (если включено ожидание завершения)
        Thread stopProcessThread = new Thread(() -> {
            if (needWait && process[0] != null && process[0].isAlive()) {
                process[0].destroy(); // Попытка завершить процесс

                // Ждем 2 секунды для корректного завершения, если не вышел - уничтожаем принудительно
                try {
                    if (!process[0].waitFor(2, TimeUnit.SECONDS)) {
                        process[0].destroyForcibly();
                    }
                } catch (InterruptedException ie) {
                    process[0].destroyForcibly();
                }
            }
        });
        Runtime.getRuntime().addShutdownHook(stopProcessThread);
        if (waitInitMs > 0){  //пауза
            try {
                Thread.sleep(waitInitMs);
            } catch (InterruptedException ie) {
                // Keeping the interrupt flag set makes the polling loop below stop after one pass.
                Thread.currentThread().interrupt();
            }
        }
        // Closed after the initial wait, so in the combined mode the launcher's splash stays up
        // through the server's head start.
        if (isClient) {
            stopSplashScreen();  //закрываем Logo если есть
        }

        try {
            Integer exitValue = null;
            long lastProcessStart = -1;
            int startCounter = 0;
            long timeCheckMinWorkForRestart = -1;

            // Repeats only when the child returned an exit code and the thread isn't interrupted,
            // and either the code is 100 or restart-on-fail is set, the code is non-zero and the
            // child outlived the 7 s mark; exit code 0 always ends it.
            do {
                startCounter++;
                timeCheckMinWorkForRestart = -1;

                // Runs before every start, restarts included, with "UpdatesClient" for the client
                // and "Updates" for the server.
                Updater.update(isClient ? "UpdatesClient" : "Updates", workFolderName, logger);

                // exitValue is non-null only on a restart, so this 5 s pause never delays the
                // first client start.
                if (isClient && exitValue != null){
                    Thread.sleep(5000); //небольшая задержка перед повторным запуском клиента
                }

                exitValue = null;
                // startCounter is 1 on the first pass, so every later pass uses the next-start
                // command.
                ProcessBuilder processBuilder = startCounter <= 1 ? processBuilderFirstStart : processBuilderNextStart;
                logger.info(String.format("callProc %s %d: %s", isClient ? "client" : "server", startCounter, String.join(" ", processBuilder.command())));

                process[0] = null;
                // New buffers for each run; readProcessOut keeps only the last 1000 characters of
                // each.
                StringBuffer sbOut = new StringBuffer();
                StringBuffer sbErr = new StringBuffer();

                try {
                    process[0] = processBuilder.start();
                    lastProcessStart = System.currentTimeMillis();
                    // Example: started at t, exit code 1 at t+3000 ms gives no restart; exit code
                    // 1 at t+60000 ms with restart-on-fail on gives a restart.
                    timeCheckMinWorkForRestart = lastProcessStart + 7000; //минимум семь секунд ждем, если процесс быстро упал, то делаем остановку перезапусков, возможно проблема

                    do {
                        try {
                            Thread.sleep(sleepTimeInterval);
                        } catch (Exception e) {
                            Thread.currentThread().interrupt();
                        }
                        try {
                            // exitValue throws IllegalThreadStateException while the child runs,
                            // which leaves exitValue null.
                            exitValue = process[0].exitValue();
                        } catch (Exception e) {
                        }

                        if (needWait || exitValue != null) { //блочим выход и читаем out пока жава не завершится
                            // Reads what is available on every poll, so output is collected while
                            // the child runs, not only after it exits.
                            String output = readProcessOut(process, sbOut, sbErr);
                            if (needLivePrint && output != null && !output.trim().isEmpty()) {
                                System.out.println(output.trim());
                            }
                        }
                    } while (needWait && exitValue == null && !Thread.interrupted());

                    // A live child reaches this point only when the loop ended on an interrupt.
                    if (needWait && process[0].isAlive()) {
                        process[0].destroy();
                    }

                    if (needWait || exitValue != null) {
                        logger.info(String.format("process exit with code %s", exitValue));
                    }
                } catch (Exception e) {
                    // A failed start, such as a missing java executable, leaves exitValue null,
                    // which ends the outer loop.
                    logger.error("error", e);
                    if (process[0] != null && process[0].isAlive()) {
                        process[0].destroy();
                    }
                }

                if (needWait || exitValue != null) { //читаем out
                    // Collects output written between the last poll and the exit.
                    readProcessOut(process, sbOut, sbErr);
                }

                if (sbOut.length() > 0) {
                    logger.info("process output: " + sbOut);
                }
                if (sbErr.length() > 0) {
                    logger.info("process error: " + sbErr);
                }

            } while (exitValue != null && !Thread.interrupted() &&
                    (exitValue == resultCodeForRestart || (restartOnFail && exitValue != 0 && timeCheckMinWorkForRestart > 0 && timeCheckMinWorkForRestart < System.currentTimeMillis())) //если мы истратили прошли минимум 7 сек запуска, то всё ок и можем рестарт сделать
            );
        } catch (Throwable e){
            // Catches what the per-run catch doesn't, such as an interrupted 5 s pause or an
            // exception from Updater.update, and ends this worker.
            logger.error(String.format("execute error %s", isClient ? "client" : "server"), e);
        }
        // отключаем слушатель на прерывание jvm, больше не требуется
        try {
            Runtime.getRuntime().removeShutdownHook(stopProcessThread);
        } catch (IllegalStateException ignored) { // an interrupted worker gets here while the JVM shuts down
        }
    }

    /**
     * Doesn't block: reads at most what available() reports, capped at 10000 bytes per stream per
     * call. It returns only the stdout chunk, or null when nothing was read from stdout. Bytes are
     * decoded with the platform default charset.
     */
    private static String readProcessOut (Process[] process, StringBuffer sbOut, StringBuffer sbErr){
        String output = null;
        if (process[0] != null && sbOut != null && sbErr != null) {
            try {  //чтение основного out
                if (process[0].getInputStream() != null && process[0].getInputStream().available() > 0) {
                    InputStream stream = process[0].getInputStream();
                    byte[] buffer = new byte[Math.min(10000, stream.available())];
                    int bytesRead = stream.read(buffer);
                    output = new String(buffer, 0, bytesRead);
                    sbOut.append(output);
                    // Example: 1300 characters after appending means the first 300 are removed.
                    if (sbOut.length() > 1000) {
                        sbOut.delete(0, sbOut.length() - 1000); // буфер для последних 1000 символов
                    }
                }
            } catch (Exception ignored) {
            }
            try {  //чтение error out
                if (process[0].getErrorStream() != null && process[0].getErrorStream().available() > 0) {
                    InputStream stream = process[0].getErrorStream();
                    byte[] buffer = new byte[Math.min(10000, stream.available())];
                    int bytesRead = stream.read(buffer);
                    String errOutput = new String(buffer, 0, bytesRead);
                    sbErr.append(errOutput);
                    if (sbErr.length() > 1000) {
                        sbErr.delete(0, sbErr.length() - 1000); // буфер для последних 1000 символов
                    }
                }
            } catch (Exception ignored) {
            }
        }
        return output;
    }

    /**
     * Returns false when a TCP connect to the port succeeds within 1 s; refused, timed-out or
     * otherwise failing connects all count as free.
     */
    private static boolean available(String address, int port){
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(address, port), 1000);
            return false;
        } catch (IOException ignored) {
        }
        return true;
    }
}
