/*
 * Tests the file helpers against a JUnit temporary folder. It covers writing INI keys and reading
 * them back with a default for missing keys, reading a text file as a list and as a fixed-size
 * array, cleaning file names, and single-instance locking. The dialog helpers block until their
 * chooser is closed, so each one is started on a pool thread through CompletableFuture. Meanwhile
 * onChooser polls the open windows for the JFileChooser and inspects or answers it on the event
 * thread. The test then collects the helper's result, waiting at most ten seconds.
 */
package net.dalledor.fileutils;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.stream.Stream;

import javax.swing.JFileChooser;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FileUtilsTest {

    @TempDir
    Path dir;

    @Test
    void iniKeysAndTextFiles() throws Exception {
        String ini = dir.resolve("new.ini").toString();
        // writeIniKey answers true even when the file does not exist yet; the read of "a" after
        // "b" is written shows a second key leaves the first in place.
        assertTrue(FileUtils.writeIniKey(ini, "a", "1"));
        assertTrue(FileUtils.writeIniKey(ini, "b", "2"));
        assertEquals("1", FileUtils.readIniKey(ini, "a", "x"));
        assertEquals("x", FileUtils.readIniKey(ini, "missing", "x"));

        Path text = Files.write(dir.resolve("des.txt"), List.of("one", "two", "three"));
        assertEquals(List.of("one", "two", "three"), FileUtils.readIni(text.toString()));
        // readDes returns exactly the count asked for: two of three lines cuts the rest off, four
        // pads the missing entry with null, and a missing file gives null instead of an array.
        assertArrayEquals(new String[] {"one", "two"}, FileUtils.readDes(text.toString(), 2, false));
        assertArrayEquals(new String[] {"one", "two", "three", null}, FileUtils.readDes(text.toString(), 4, false));
        assertNull(FileUtils.readDes(dir.resolve("none.txt").toString(), 4, false));

        // Surrounding spaces are trimmed, and each of "/", ":", "," and "?" becomes an underscore:
        // " a/b:c,d?.txt " gives "a_b_c_d_.txt".
        assertEquals("a_b_c_d_.txt", FileUtils.sanitizeFileName(" a/b:c,d?.txt "));
    }

    @Test
    void secondLockOnSameFileIsRefused() {
        String lock = dir.resolve("Lock.txt").toString();
        // The first lock on a path succeeds; a second attempt on the same path in the same JVM is
        // refused.
        assertTrue(FileUtils.lockInstance(lock));
        assertFalse(FileUtils.lockInstance(lock));
    }

    /**
     * Waits for the file chooser that a dialog call opened, and acts on it on the event thread.
     */
    static void onChooser(Consumer<JFileChooser> action) throws Exception {
        // Polls up to 100 times at 100 ms, so a chooser must appear within about ten seconds or
        // the test fails.
        for (int i = 0; i < 100; i++) {
            // Only showing windows are searched, and the first chooser found in their component
            // trees is used.
            JFileChooser chooser = Stream.of(Window.getWindows()).filter(Window::isShowing).flatMap(w -> find(w)).findFirst().orElse(null);
            if (chooser != null) {
                SwingUtilities.invokeAndWait(() -> action.accept(chooser));
                return;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("no file chooser shown");
    }

    static Stream<JFileChooser> find(Component c) {
        Stream<JFileChooser> self = c instanceof JFileChooser ? Stream.of((JFileChooser) c) : Stream.empty();
        // A leaf yields only itself if it is a chooser; a container adds the choosers found among
        // all its descendants.
        return c instanceof Container ? Stream.concat(self, Stream.of(((Container) c).getComponents()).flatMap(FileUtilsTest::find)) : self;
    }

    @Test
    void openAndSaveListOnlyFilteredFilesAndFolders() throws Exception {
        File csv = Files.createFile(dir.resolve("data.CSV")).toFile();
        File txt = Files.createFile(dir.resolve("notes.txt")).toFile();
        // openFile runs off the test thread because it blocks until onChooser below answers the
        // dialog.
        Future<String> opened = CompletableFuture.supplyAsync(() -> FileUtils.openFile("Open", dir.toString(), "CSV files", ".csv"));
        onChooser(chooser -> {
            // With the accept-all filter off, only the custom filter decides: the upper-case
            // ".CSV" name matches the lower-case filter text, the .txt file does not, and folders
            // stay listed for navigation.
            assertFalse(chooser.isAcceptAllFileFilterUsed());
            assertTrue(chooser.accept(csv));
            assertFalse(chooser.accept(txt));
            assertTrue(chooser.accept(dir.toFile()));
            assertEquals("CSV files", chooser.getFileFilter().getDescription());
            chooser.setSelectedFile(csv);
            chooser.approveSelection();
        });
        // Approving the selection makes openFile return the absolute path of the chosen file.
        assertEquals(csv.getAbsolutePath(), opened.get(10, TimeUnit.SECONDS));

        Future<String> saved = CompletableFuture.supplyAsync(() -> FileUtils.saveFile("Save", dir.toString(), "CSV files", ".csv"));
        onChooser(chooser -> {
            assertFalse(chooser.accept(txt));
            chooser.cancelSelection();
        });
        // Cancelling the save dialog makes saveFile return an empty string instead of a path.
        assertEquals("", saved.get(10, TimeUnit.SECONDS));
    }

    @Test
    void searchFileCancelThrows() throws Exception {
        // assertThrows runs inside the async task, so the exception from the cancelled search is
        // caught there and handed back as the future's value.
        Future<Exception> searched = CompletableFuture.supplyAsync(() -> assertThrows(Exception.class, () -> FileUtils.searchFile(null, dir.toFile(), "Search")));
        onChooser(JFileChooser::cancelSelection);
        assertEquals("No correct file selected", searched.get(10, TimeUnit.SECONDS).getMessage());
    }
}
