package net.dalledor.fileutils;

import java.io.File;

import javax.swing.filechooser.FileFilter;

/**
 * File chooser filter: directories, and files whose name ends with the filter text (e.g. ".csv"),
 * ignoring case.
 */
public class CustomFileFilter extends FileFilter {

    private final String description;
    private final String filter;

    public CustomFileFilter(String description, String filter) {
        this.description = description;
        // Lowercased once here and the name in accept, so ".CSV" and ".csv" match either way; a
        // null filter throws here.
        this.filter = filter.toLowerCase();
    }

    @Override
    public boolean accept(File file) {
        // Directories always pass, so the user can still move between folders.
        return file.isDirectory() || file.getName().toLowerCase().endsWith(filter);
    }

    @Override
    public String getDescription() {
        return description;
    }
}
