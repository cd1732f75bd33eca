/*
 * Writes timestamped log lines to a file, mirrors them to the console, and prunes old .log files
 * in the same folder when a logger is created. The constructor sets defaults, opens the file for
 * append or truncation by size, and deletes the oldest files over the limit. info, warn and error
 * all pass through log and lock the instance, so several threads can share one logger; close ends
 * the file writer.
 */
package ru.garmebex.launcher;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Objects;

public class Logger implements Closeable {
    private final FileOutputStream fos;
    private final PrintWriter writer;
    private final DateTimeFormatter formatter;

    /**
     * A null file falls back to log/update.log and a blank pattern to "yyyy-MM-dd HH:mm:ss.SSS";
     * missing parent folders are created.
     */
    public Logger(File logFile, String dateTimeFormat, Integer logFileMaxB, int maxCountFiles) throws IOException {
        if (logFile == null) {
            logFile = new File("log/update.log");
        }
        if (dateTimeFormat == null || dateTimeFormat.trim().isEmpty()) {
            dateTimeFormat = "yyyy-MM-dd HH:mm:ss.SSS";
        }
        formatter = DateTimeFormatter.ofPattern(dateTimeFormat);
        File logFileFolder = logFile.getParentFile();
        if (!logFileFolder.exists()) {
            logFileFolder.mkdirs();
        }
        // Appends only to an existing file smaller than logFileMaxB. Otherwise the file is
        // truncated.
        fos = new FileOutputStream(logFile, logFile.exists() && logFile.length() < logFileMaxB);
        writer = new PrintWriter(fos);

        // Pruning runs after the new file is opened, so that file is counted too. Only names
        // ending in ".log" (any case) count. Over maxCountFiles, the oldest by modification time
        // are deleted until ten remain; for example, maxCountFiles 20 and 21 files means 11
        // deletions.
        File[] logFiles = logFileFolder.listFiles((f) -> f.isFile() && f.getName().toLowerCase().endsWith(".log"));
        if (logFiles != null && logFiles.length > maxCountFiles) {
            System.out.println("Найдено .log файлов: " + logFiles.length);
            Arrays.sort(logFiles, Comparator.comparingLong(File::lastModified));
            int toDelete = logFiles.length - 10;
            System.out.println("Будет удалено " + toDelete + " старых .log файлов:");
            for (int i = 0; i < toDelete; i++) {
                File f = logFiles[i];
                long lastModified = f.lastModified();
                boolean deleted = f.delete();
                if (deleted) {
                    System.out.println("  Удалён: " + f.getName() + " (последнее изменение: " + lastModified + ")");
                } else {
                    System.err.println("  Не удалось удалить: " + f.getName());
                }
            }
        }
    }

    /**
     * Every public logging method locks this instance, so threads sharing the logger write whole
     * lines.
     */
    public synchronized void info(String msg) {
        log("INFO", msg);
    }

    public synchronized void warn(String msg) {
        log("WARN", msg);
    }

    public synchronized void error(String msg) {
        log("ERROR", msg);
    }

    /**
     * The message line is written first, then the stack trace goes to the file and to stderr.
     */
    public synchronized void error(String msg, Throwable t) {
        log("ERROR", msg + " - " + t.toString());
        if (writer != null) {
            t.printStackTrace(writer);
            writer.flush();
        }
        t.printStackTrace(System.err);
    }

    private void log(String level, String msg) {
        String timestamp = LocalDateTime.now().format(formatter);
        // The line layout is [timestamp] [LEVEL] [thread name] message, with thread names such as
        // Launcher, Client or Server set by the launcher.
        String logLine = String.format("[%s] [%s] [%s] %s", timestamp, level, Thread.currentThread().getName(), msg);

        // Each line is flushed at once, so the file stays current even if the process is killed.
        if (writer != null) {
            writer.println(logLine);
            writer.flush();
        }
        // WARN and ERROR go to stderr, everything else to stdout.
        if (Objects.equals(level, "ERROR") || Objects.equals(level, "WARN")) {
            System.err.println(logLine);
        } else {
            System.out.println(logLine);
        }
    }

    @Override
    public void close() {
        if (writer != null) {
            writer.close();
        }
    }
}
