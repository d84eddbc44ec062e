/*
 * Checks how log lines are split over the files: Logs.initLOG is pointed at a JUnit temporary
 * folder at debug level with file output on, one line is written at each of three levels through
 * the Log4j logger, and each file is read back to see which lines it holds and which it lacks.
 */
package net.dalledor.application;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * With files at DEBUG, errors go to error.log, INFO and above to combined.log, everything to
 * debug.log.
 */
class LogsTest {

    /**
     * JUnit makes a fresh folder for the test, so the three log files hold only the lines written
     * here.
     */
    @TempDir
    Path dir;

    @Test
    void debugLevelWritesThreeFiles() throws Exception {
        // initLOG is expected to answer the folder it was given, here the temporary one.
        assertEquals(dir.toString(), Logs.initLOG("debug", true, dir.toString()));
        Logger log = LogManager.getLogger();
        log.debug("a debug line");
        log.info("an info line");
        log.error("an error line");

        String error = Files.readString(dir.resolve("error.log"));
        String combined = Files.readString(dir.resolve("combined.log"));
        String debug = Files.readString(dir.resolve("debug.log"));
        assertTrue(error.contains("an error line"));
        // The info line must be missing here, which shows error.log keeps only ERROR and above.
        assertFalse(error.contains("an info line"));
        assertTrue(combined.contains("an info line") && combined.contains("an error line"));
        assertFalse(combined.contains("a debug line"));
        assertTrue(debug.contains("a debug line"));
    }
}
