/*
 * Static helpers for reading and writing key-value and line-based text files, showing Swing
 * choosers to pick a file or folder, finding a per-user data folder, holding a single-instance
 * lock, and cleaning file names. The methods share no state, and each call stands alone. Key reads
 * and writes go through java.util.Properties, while the line readers use Files.readAllLines with
 * UTF-8. Every searchFile overload forwards to the four-argument form, filling in null for the
 * folder, an empty title, or FILES_AND_DIRECTORIES.
 */
package net.dalledor.fileutils;

import java.awt.Component;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileLock;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Properties;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;

public class FileUtils {

    /**
     * Loads the whole file into Properties on every call, so repeated lookups reread the file. A
     * missing file or a read error propagates as an exception; only a missing key falls back to
     * defaultValue, after printing a message.
     */
    public static String readIniKey(String fileName, String key, String defaultValue) throws Exception {
        String rst;
        Properties p = new Properties();
        try (FileInputStream in = new FileInputStream(fileName)) {
            p.load(in);
        }

        String value = p.getProperty(key);
        if (value == null) {
            System.out.println("Error " + FileUtils.class.getCanonicalName() + ".readIniKey --> Key \"" + key + "\" not found");
            value = defaultValue;
        }
        rst = value;

        return rst;
    }

    public static List<String> readIni(String fileName) throws Exception {
        List<String> rst;
        File file = new File(fileName);
        // The path is made canonical before reading, and getCanonicalPath can itself throw
        // IOException.
        fileName = file.getCanonicalPath();
        Path filePath = new File(fileName).toPath();
        Charset charset = Charset.forName("UTF-8");
        rst = Files.readAllLines(filePath, charset);

        return rst;
    }

    /**
     * Returns an array of exactly length slots. For length 3 and a five-line file, the first three
     * lines are kept; for a one-line file, slots 1 and 2 stay null. On IOException it returns null
     * instead, optionally after a modal error dialog.
     */
    public static String[] readDes(String fileName, int length, boolean showErrorDialog) {
        String[] rst;
        try {
            // A negative length throws NegativeArraySizeException, which the IOException handler
            // does not catch.
            rst = new String[length];
            Path filePath = new File(fileName).toPath();
            Charset charset = Charset.forName("UTF-8");
            List<String> lines = Files.readAllLines(filePath, charset);
            for (int i = 0; i < Math.min(lines.size(), rst.length); i++) {
                rst[i] = lines.get(i);
            }
        } catch (IOException e) {
            rst = null;
            System.out.println("Error " + FileUtils.class.getCanonicalName() + ".readDes --> " + e);
            if (showErrorDialog) {
                JOptionPane.showMessageDialog(null, "Could not open file: " + fileName, "Error opening file", JOptionPane.ERROR_MESSAGE);
            }
        }
        return rst;
    }

    /**
     * Works as read-modify-write: all existing keys are loaded, the one key is set, and the whole
     * set is stored back. Other keys survive, but the file's own comments and key order do not,
     * because Properties.store writes its own header and timestamp. Returns true on success, or
     * false after printing the error.
     */
    public static boolean writeIniKey(String fileName, String key, String value) {
        boolean rst;
        Properties p = new Properties();
        try {
            try (FileInputStream in = new FileInputStream(fileName)) {
                p.load(in);
            }
            p.setProperty(key, value);
            // The output stream is opened only after the input stream is closed, because opening
            // it truncates the file.
            try (FileOutputStream out = new FileOutputStream(fileName)) {
                p.store(out, "File updated");
                rst = true;
            }
        } catch (FileNotFoundException e) {
            // File does not exist yet: create it with just this key
            p.setProperty(key, value);
            try (FileOutputStream out = new FileOutputStream(fileName)) {
                p.store(out, "File updated");
                rst = true;
            } catch (Exception ex) {
                System.out.println(ex.toString());
                rst = false;
            }
        } catch (Exception e) {
            System.out.println("Error " + FileUtils.class.getCanonicalName() + ".writeIniKey --> " + e);
            rst = false;
        }
        return rst;
    }

    /**
     * Returns the chosen File when the user approves. Cancelling, closing the dialog or a dialog
     * error all throw a plain Exception, so callers must catch it to detect that nothing was
     * selected. fileType goes to setFileSelectionMode and must be one of FILES_ONLY,
     * DIRECTORIES_ONLY or FILES_AND_DIRECTORIES.
     */
    public static File searchFile(Component parent, File directory, String title, int fileType) throws Exception {

        JFileChooser fc = new JFileChooser();
        // An empty title keeps the chooser's default title. A null title throws
        // NullPointerException here.
        if (!title.equals("")) {
            fc.setDialogTitle(title);
        }

        if (directory != null) {
            fc.setCurrentDirectory(directory);
        }

        fc.setFileSelectionMode(fileType);
        int returnVal = fc.showOpenDialog(parent);

        if (returnVal == JFileChooser.APPROVE_OPTION) {
            File file = fc.getSelectedFile();
            return file;
        } else {
            throw new Exception("No correct file selected");
        }
    }

    public static File searchFile(Component parent, String title, int fileType) throws Exception {
        return searchFile(parent, null, title, fileType);
    }

    public static File searchFile(Component parent, File directory, String title) throws Exception {
        return searchFile(parent, directory, title, JFileChooser.FILES_AND_DIRECTORIES);
    }

    public static File searchFile(Component parent, String title) throws Exception {
        return searchFile(parent, null, title, JFileChooser.FILES_AND_DIRECTORIES);
    }

    public static File searchFile(Component parent, File directory) throws Exception {
        return searchFile(parent, directory, "", JFileChooser.FILES_AND_DIRECTORIES);
    }

    /**
     * Returns the absolute path of the chosen file, or an empty string when the dialog is not
     * approved. A non-empty sFilter makes the custom filter the only choice, removing the
     * accept-all filter, and sRoot sets the starting folder.
     */
    public static String openFile(String sTitle, String sRoot, String sDescription, String sFilter) {

        String sReturn = "";
        JFileChooser fc = new JFileChooser();
        fc.setDialogTitle(sTitle);

        if (!sFilter.equals("")) {
            CustomFileFilter apFilter
                    = new CustomFileFilter(sDescription, sFilter);
            fc.addChoosableFileFilter(apFilter);
            fc.setAcceptAllFileFilterUsed(false);
        }

        fc.setCurrentDirectory(new File(sRoot));

        int returnVal = fc.showOpenDialog(null);

        if (returnVal == JFileChooser.APPROVE_OPTION) {
            sReturn = fc.getSelectedFile().getAbsolutePath();
        }
        return sReturn;
    }

    /**
     * Mirrors openFile but shows a save dialog, so the returned path may name a file that does not
     * exist yet.
     */
    public static String saveFile(String sTitle, String sRoot, String sDescription, String sFilter) {

        String sReturn = "";
        JFileChooser fc = new JFileChooser();
        fc.setDialogTitle(sTitle);

        if (!sFilter.equals("")) {
            CustomFileFilter apFilter
                    = new CustomFileFilter(sDescription, sFilter);
            fc.addChoosableFileFilter(apFilter);
            fc.setAcceptAllFileFilterUsed(false);
        }

        fc.setCurrentDirectory(new File(sRoot));

        int returnVal = fc.showSaveDialog(null);

        if (returnVal == JFileChooser.APPROVE_OPTION) {
            sReturn = fc.getSelectedFile().getAbsolutePath();
        }
        return sReturn;
    }

    public static String getUserWorkingDirectory() {
        String userWorkingDirectory;
        // Upper-casing lets the WIN check match names such as "Windows 10". On Windows the AppData
        // environment variable is returned, which is null if unset.
        String OS = (System.getProperty("os.name")).toUpperCase();
        if (OS.contains("WIN")) {
            userWorkingDirectory = System.getenv("AppData");
        } else {
            userWorkingDirectory = System.getProperty("user.home");
        }
        return userWorkingDirectory;
    }

    // Locks the given file so that only one instance can run; the lock is released on shutdown
    public static boolean lockInstance(String lockFile) {
        // rst stays false unless a lock is obtained, so both a held lock and an exception lead to
        // the already-running message below.
        boolean rst = false;
        try {
            File file = new File(lockFile);
            // The rw mode creates the file if it is absent. On success the file stays open, since
            // closing it would release the lock.
            RandomAccessFile randomAccessFile = new RandomAccessFile(file, "rw");
            // tryLock returns null at once, without waiting, when another process already holds
            // the lock.
            FileLock fileLock = randomAccessFile.getChannel().tryLock();
            if (fileLock != null) {
                Runtime.getRuntime().addShutdownHook(new Thread() {
                    @Override
                    public void run() {
                        try {
                            // The steps run in order: release, close, then delete, so the file is
                            // deleted only after its handle is closed.
                            fileLock.release();
                            randomAccessFile.close();
                            file.delete();
                        } catch (Exception e) {
                            System.out.println("Unable to remove lock file: " + lockFile + " --> " + e);
                        }

                    }
                });
                rst = true;
            } else {
                // Closing here leaves no open handle behind when the lock was not obtained.
                randomAccessFile.close();
            }
        } catch (Exception e) {
            System.out.println("Unable to create and/or lock file: " + lockFile + " --> " + e);
        }
        if (!rst) {
            System.out.println("App already running see lock file: " + lockFile);
        }
        return rst;

    }

    /**
     * Trims surrounding whitespace, then replaces each backslash, slash, colon, asterisk, question
     * mark, double quote, angle bracket, pipe and comma with an underscore. For example, "
     * a/b:c.txt " becomes "a_b_c.txt". All other characters pass through unchanged, and a null
     * input throws NullPointerException.
     */
    public static String sanitizeFileName(String fileName) {
        String rst = fileName.trim();
        rst = rst.replace("\\", "_");
        rst = rst.replace("/", "_");
        rst = rst.replace(":", "_");
        rst = rst.replace("*", "_");
        rst = rst.replace("?", "_");
        rst = rst.replace("\"", "_");
        rst = rst.replace("<", "_");
        rst = rst.replace(">", "_");
        rst = rst.replace("|", "_");
        rst = rst.replace(",", "_");
        return rst;
    }
}
