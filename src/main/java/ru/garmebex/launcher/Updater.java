/*
 * Applies a staged update to the working directory: when the updates directory holds entries, it
 * first deletes the files listed in its delete.txt, but only if every one of them passes a
 * writability check. It then copies the update tree over the current directory and replaces the
 * previous backup by moving the updates directory into the work folder under a "Last" suffix. A
 * timestamped log in the work folder records each step, unless the caller passes its own Logger,
 * which is used instead and left open. Every path resolves against the process working directory.
 */
package ru.garmebex.launcher;

import java.io.File;
import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

public class Updater {
    private static final String DELETE_FILE_NAME = "delete.txt";
    private static final String LOG_FILE_NAME_FORMAT = "%s/log/updater_%d.log";
    /**
     * Together with RETRY_INTERVAL_MS this bounds checkWritable to one probe per second for about
     * 60 seconds.
     */
    private static final long DELETE_RETRY_SECONDS = 60;
    private static final long RETRY_INTERVAL_MS = 1000;
    public static final int LOG_FILE_SIZE_MAX_B = 1024 * 1024;
    public static final String DATE_TIME_FORMAT = "yyyy-MM-dd HH:mm:ss.SSS";

    public static void main(String[] args) throws Exception {
        String updatesDir = args.length > 0 ? args[0] : "Updates";
        String workFolderName = "launcher";
        if (args.length > 1) workFolderName = args[1];
        else {
            // Without a second argument the work folder takes the name of the directory holding
            // the running code, e.g. a jar at /opt/app/launcher/u.jar gives "launcher". Only that
            // name is kept, so the folder is still resolved against the working directory.
            File jarFile = new File(Updater.class.getProtectionDomain().getCodeSource().getLocation().toURI());
            workFolderName = jarFile.getParentFile().getName();
        }
        update(updatesDir, workFolderName, null);
    }

    /**
     * Being synchronized, concurrent calls within one JVM run one after another.
     */
    public static synchronized void update(String updatesDir, String workFolderName, Logger loggerMain) throws Exception {
        // E.g. updatesDir "Updates" with work folder "launcher" gives "launcher/UpdatesLast",
        // which is also where the source directory ends up.
        String updatesDirLast = workFolderName + "/" + updatesDir + "Last";

        File workFolder = new File(workFolderName);
        if (!workFolder.exists()) workFolder.mkdir();
        Path sourceDir = Paths.get(updatesDir);
        Path targetDir = Paths.get(".");
        Path backupDir = Paths.get(updatesDirLast);
        if (Files.exists(sourceDir) && Files.isDirectory(sourceDir)) {
            File sourceDirFile = sourceDir.toFile();
            File[] files = sourceDirFile.listFiles();
            // An empty updates directory is removed without logging. A missing one only prints a
            // message.
            if (files != null && files.length != 0) {
                File logFile = new File(String.format(LOG_FILE_NAME_FORMAT, workFolderName, System.currentTimeMillis()));
                ArrayList<File> logFiles = new ArrayList<File>();
                logFiles.add(logFile);
                // The new log file does not exist yet, so this check passes after its one-second
                // wait. It fails only if the file exists and stays unwritable for the whole retry
                // period.
                if (!checkWritable(logFiles)) return;
                Logger logger = loggerMain != null ? loggerMain : new Logger(logFile, DATE_TIME_FORMAT, LOG_FILE_SIZE_MAX_B, 20);
                logger.info("=== Updater started ===");
                logger.info(String.format("Source dir: %s", updatesDir));

                try {
                    Path deleteTxtPath = sourceDir.resolve(DELETE_FILE_NAME);
                    if (Files.exists(deleteTxtPath)) {
                        List<String> lines = Files.readAllLines(deleteTxtPath);
                        logger.info(String.format("Reading delete.txt, found %d line(s):", lines.size()));
                        List<File> filesForDelete = new ArrayList<File>();
                        for (String line : lines) {
                            line = line.trim();
                            if (line.isEmpty()) continue;
                            logger.info(line);
                            // Each non-blank line is a path relative to the working directory,
                            // optionally with a glob in its last segment.
                            filesForDelete.addAll(findFiles(line));
                        }
                        //Проверяем если вдруг нельзя удалить хоть один файл из списка, то не удаляем не одного и выходим
                        if (!checkWritable(filesForDelete)) {
                            logger.error("In delete.text found undeletable files.");
                            // Nothing is deleted or copied and the source directory stays, so the
                            // next run tries again; a logger created here is still closed by
                            // the outer finally.
                            return;
                        }
                        // The boolean result of each delete is ignored. A line naming a directory
                        // only removes it if it is empty.
                        filesForDelete.forEach(file -> {
                            logger.info("Delete file: " + file.getAbsoluteFile());
                            file.delete();
                        });
                        //В sourceDir удаляем с название delete*.txt
                        List<File> deleteTxtFiles = findFiles(updatesDir + "/delete*.txt");
                        // These control files are removed so that copyDirectory does not copy them
                        // into the target.
                        deleteTxtFiles.forEach(file -> {
                            logger.info("Delete file: " + file.getAbsoluteFile());
                            file.delete();
                        });
                    } else {
                        logger.info("delete.txt not found, skipping.");
                    }

                    //Копируем из updates в корневую папку
                    try {
                        // copyDirectory logs per-file copy failures and goes on, so a partial copy
                        // still reaches the log line below.
                        copyDirectory(logger, sourceDir, targetDir);
                        logger.info(String.format("Copied contents of %s to current directory.", updatesDir));
                    } finally {
                        //Удаляем updatesLast
                        if (Files.exists(backupDir)) {
                            // This finally block runs even when the copy threw, so the old backup
                            // is removed and the updates directory is rotated in either case.
                            deleteDirectory(logger, backupDir);
                            logger.info("Deleted old backup directory: " + updatesDirLast);
                        } else logger.info("Old backup directory not found, nothing to delete.");
                        //Переименовываем updates в updatesLast
                        if (Files.exists(sourceDir)) {
                            // ATOMIC_MOVE makes Files.move throw AtomicMoveNotSupportedException
                            // when the rename cannot be atomic, for example across file stores.
                            // The target's parent is the work folder created above.
                            Files.move(sourceDir, backupDir, StandardCopyOption.ATOMIC_MOVE);
                            logger.info(String.format("Renamed %s to %s", updatesDir, updatesDirLast));
                        } else logger.warn(String.format("Cannot rename %s – directory does not exist.", updatesDir));
                    }
                } catch (Exception e) {
                    // The exception is logged and then rethrown, so main ends with it after the
                    // finally block closes an own logger.
                    logger.error("Fatal error: " + e.getMessage(), e);
                    throw e;
                } finally {
                    // A logger passed in by the caller stays open for the caller.
                    if (loggerMain == null) logger.close();
                }
            } else {
                System.out.println("sourceDir is empty " + sourceDir);
                // This works as a plain File.delete because listFiles found no entries.
                sourceDirFile.delete();
                return;
            }
        } else {
            System.out.println("sourceDir not found " + sourceDir);
            return;
        }
    }

    /**
     * With a wildcard, the text after the last '/' or '\' is the glob and the part before it is
     * the directory to list. For example, "plugins/old-*.jar" lists "plugins" for "old-*.jar", and
     * "*.tmp" lists ".". Only regular files match. A missing directory yields an empty list.
     */
    private static List<File> findFiles(String line) throws IOException, InterruptedException {
        List<File> result = new ArrayList<File>();
        if (line.contains("*") || line.contains("?")) {
            int lastSep = Math.max(line.lastIndexOf('/'), line.lastIndexOf('\\'));
            String parentPath;
            String fileNamePattern;
            if (lastSep == -1) {
                parentPath = ".";
                fileNamePattern = line;
            } else {
                parentPath = line.substring(0, lastSep);
                fileNamePattern = line.substring(lastSep + 1);
            }
            Path searchDir = Paths.get(parentPath);
            if (Files.isDirectory(searchDir)) {
                try (DirectoryStream<Path> stream = Files.newDirectoryStream(searchDir, fileNamePattern)) {
                    for (Path entry : stream) {
                        if (Files.isRegularFile(entry)) {
                            File file = entry.toFile();
                            if (file.exists()) result.add(entry.toFile());
                        }
                    }
                }
            }
        } else {
            Path path = Paths.get(line);
            File file = path.toFile();
            // Without a wildcard, any existing path is returned, including a directory.
            if (file.exists()) result.add(file);
        }
        return result;
    }

    /**
     * Проверяет, есть ли возмножность записи в файлы
     */
    public static boolean checkWritable(List<File> files) {
        // An empty list returns at once, skipping the one-second wait.
        if (files.isEmpty()) return true;
        long deadline = System.currentTimeMillis() + TimeUnit.SECONDS.toMillis(DELETE_RETRY_SECONDS);
        while (true) {
            try {
                // The sleep comes before each probe, so even a passing check costs at least one
                // second. An interrupt is swallowed and the loop continues.
                Thread.sleep(RETRY_INTERVAL_MS);
            } catch (InterruptedException ignored) {
            }
            //Проверяем есть ли возмножность записи в файлы
            boolean allDeletable = files.stream().allMatch(file -> {
                // A missing file counts as deletable. An existing one must be writable and also
                // accept a rename onto its own name, which serves as a probe that the file can be
                // moved right now.
                return !file.exists() || (file.canWrite() && file.renameTo(file));
            });
            if (allDeletable) return true;
            // The deadline is tested only after a failed probe, so one last check always runs once
            // the 60 seconds pass.
            if (System.currentTimeMillis() >= deadline) return false;
        }
    }

    /**
     * Удаляет файлы из каталога по шаблону
     */
    private static void deletePatternFiles(Logger logger, Path dir, String pattern) throws IOException {
        // A missing directory is skipped. A file that cannot be deleted is logged and the rest are
        // still tried.
        if (!Files.isDirectory(dir)) return;
        try (DirectoryStream<Path> stream = Files.newDirectoryStream(dir, pattern)) {
            for (Path p : stream) {
                try {
                    Files.deleteIfExists(p);
                    logger.info("Deleted pattern file: " + p.getFileName());
                } catch (IOException e) {
                    logger.warn("Failed to delete pattern file " + p + ": " + e.getMessage());
                }
            }
        }
    }

    private static void copyDirectory(Logger logger, Path source, Path target) throws IOException {
        if (!Files.isDirectory(source)) {
            throw new IllegalArgumentException("Source must be a directory: " + source);
        }
        Files.createDirectories(target);
        // Files.walk returns the source itself first. Its empty relative path resolves to the
        // target, which createDirectories accepts.
        try (Stream<Path> walk = Files.walk(source)) {
            walk.forEach(sourcePath -> {
                // E.g. source "Updates" and entry "Updates/lib/a.jar" give "lib/a.jar", copied to
                // "./lib/a.jar".
                Path relativePath = source.relativize(sourcePath);
                Path destPath = target.resolve(relativePath);
                try {
                    if (Files.isDirectory(sourcePath)) {
                        Files.createDirectories(destPath);
                    } else {
                        Files.createDirectories(destPath.getParent());
                        // REPLACE_EXISTING overwrites files already present in the target, while
                        // target files absent from the update are left in place.
                        Files.copy(sourcePath, destPath, StandardCopyOption.REPLACE_EXISTING);
                        if (destPath.toString().endsWith(".sh")) {
                            File file = destPath.toFile();
                            if (file.exists() && file.isFile())
                                try {
                                    // Copied ".sh" files are marked executable, and any failure to
                                    // do so is swallowed.
                                    file.setExecutable(true);
                                } catch (Throwable e) {
                                }
                        }
                    }
                } catch (IOException e) {
                    logger.warn("Failed to copy " + sourcePath + " -> " + destPath + ": " + e.getMessage());
                }
            });
        }
    }

    private static void deleteDirectory(Logger logger, Path dir) throws IOException {
        // Reverse path order lists children before their parents, e.g. "a/b/c" before "a/b" before
        // "a", so each directory is empty when its turn comes. A failed entry is logged and the
        // walk goes on. A non-directory path is simply deleted if present.
        if (Files.isDirectory(dir)) {
            try (Stream<Path> walk = Files.walk(dir)) {
                walk.sorted(Comparator.reverseOrder())
                        .forEach(p -> {
                            try {
                                Files.deleteIfExists(p);
                            } catch (IOException e) {
                                logger.warn("Failed to delete " + p + ": " + e.getMessage());
                            }
                        });
            }
        } else Files.deleteIfExists(dir);
    }
}
