/*
 * Checks what a Logger does to its folder when it opens a file: pruning old .log files and either
 * appending to or truncating the chosen file, using the Updater's date format and size limit.
 */
package ru.garmebex.launcher;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class LoggerTest {
    @TempDir
    Path tmp;

    private static void logOnce(Path file) throws Exception {
        try (Logger logger = new Logger(file.toFile(), Updater.DATE_TIME_FORMAT, Updater.LOG_FILE_SIZE_MAX_B, 20)) {
            logger.info("line");
        }
    }

    @Test
    void moreThan20LogFilesArePrunedToTheNewest10() throws Exception {
        long now = System.currentTimeMillis();
        for (int i = 0; i < 21; i++) {
            // Modification times one second apart make old0 the oldest and old20 the newest. With
            // new.log that gives 22 .log files.
            Files.writeString(tmp.resolve("old" + i + ".log"), "x").toFile().setLastModified(now - 100_000 + i * 1000);
        }
        // A file that does not end in .log is expected to survive the pruning.
        Files.writeString(tmp.resolve("other.txt"), "x");
        logOnce(tmp.resolve("new.log"));
        String[] left = tmp.toFile().list();
        Arrays.sort(left);
        // old0 to old11 are expected gone. The list is in sorted order to match the sorted
        // directory listing.
        assertEquals(Arrays.asList("new.log", "old12.log", "old13.log", "old14.log", "old15.log", "old16.log",
                "old17.log", "old18.log", "old19.log", "old20.log", "other.txt"), Arrays.asList(left));
    }

    @Test
    void logUnder1MiBIsAppendedToAndALargerOneTruncated() throws Exception {
        Path small = Files.writeString(tmp.resolve("small.log"), "before\n");
        logOnce(small);
        // The earlier text is kept, followed by one line of time, level, thread and message.
        assertTrue(Files.readString(small).matches("before\n.* \\[INFO\\] \\[.*\\] line\n"));

        // A file exactly at the size limit counts as too large, so one logged line is expected to
        // replace its content.
        Path large = Files.write(tmp.resolve("large.log"), new byte[Updater.LOG_FILE_SIZE_MAX_B]);
        logOnce(large);
        assertTrue(Files.size(large) < 100);
    }
}
