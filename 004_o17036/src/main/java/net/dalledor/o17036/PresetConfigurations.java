/*
 * Builds the connection and tag csv lines for the device layout named by presetConfig, which is
 * read from the same ini file as the serial settings. O17036 creates one instance at startup,
 * writes getConnections and getTags to setup files, and later switches on the static presetConfig
 * during each tick. Any unknown preset name is replaced with N1TCT101 here, so later readers see
 * only one of the four names.
 */
package net.dalledor.o17036;

import java.io.File;
import java.util.ArrayList;

import net.dalledor.fileutils.FileUtils;

public class PresetConfigurations {

    private final String className = this.getClass().getCanonicalName();
    private final String classSimpleName = this.getClass().getSimpleName();

    public static final String N1TCT101 = "n1 TCT101";
    public static final String N1TCT101MEMO = "n1 TCT101_memo";
    public static final String N1TCT101N1STR561 = "n1 TCT101 & n1 STR561";
    public static final String N1TCT101MEMON1STR561 = "n1 TCT101_memo & n1 STR561";

    private String serialPort = "COM1";
    private String serialParameters = "19200,n,8,1";
    private String counterMask = "0";
    private String scaleMask = "0";

    /**
     * Static so that O17036.timerMaster can read the preset chosen here. initData and the default
     * branch both overwrite it.
     */
    public static String presetConfig = N1TCT101;

    private ArrayList<String> connections;
    private ArrayList<String> tags;

    // CONSTRUCTOR
    public PresetConfigurations() {
        // read inizialitation data
        if (initData()) {
            // associate communications drivers to variables
            setCommunicationsDrivers();
        }
    }

    public ArrayList<String> getConnections() {
        return connections;
    }

    public ArrayList<String> getTags() {
        return tags;
    }
    
    private boolean initData() {
        boolean rst = false;
        String setupFileName = "setup" + File.separatorChar + Application.AppData.getCODE() + ".ini";
        File setupFile = new File(setupFileName);

        try {
            setupFileName = setupFile.getCanonicalPath();
            serialPort = FileUtils.readIniKey(setupFileName, "serialPort", serialPort);
            serialParameters = FileUtils.readIniKey(setupFileName, "serialParameters", serialParameters);
            // The counter mask is read from the ini key "mask".
            counterMask = FileUtils.readIniKey(setupFileName, "mask", counterMask);
            scaleMask = FileUtils.readIniKey(setupFileName, "scaleMask", scaleMask);
            presetConfig = FileUtils.readIniKey(setupFileName, "presetConfig", presetConfig);

            rst = true;
        } catch (Exception e) {
            System.out.println("Error " + className + ".initData --> " + e);
        }

        return rst;
    }

    // format communications drivers
    private boolean setCommunicationsDrivers() {
        // The cases fall through, so each preset adds its own tags and then those of the simpler
        // layouts. N1TCT101MEMO adds the two memory tags, skips Scale1 because of the equals test,
        // and then adds Counter1 with its three tags. N1TCT101N1STR561 adds Scale1 and then
        // Counter1. Spaces are removed from the serial parameters and commas become underscores,
        // so "19200, n,8,1" becomes "19200_n_8_1".
        boolean rst = false;
        connections = new ArrayList<>();
        tags = new ArrayList<>();
        // format tags according to preset configuration
        switch (presetConfig) {
            case N1TCT101MEMON1STR561:
            case N1TCT101MEMO:
                // memory tags
                tags.add("Counter1Hold1,Counter1,MD 608,DInt," + counterMask + ",,");
                tags.add("Counter1Input,Counter1,MW 101,Int,,,");
                // falls through
            case N1TCT101N1STR561:
                if (!presetConfig.equals(N1TCT101MEMO)) {
                    connections.add("Scale1,3," + serialPort + "," + serialParameters.replace(" ", "").replace(",", "_") + ",2,");
                    tags.add("Scale1Value1,Scale1,MD 1000,DInt," + scaleMask + ",,");
                }
                // falls through
            case N1TCT101:
                // construct tags
                connections.add("Counter1,3," + serialPort + "," + serialParameters.replace(" ", "").replace(",", "_") + ",1,");
                tags.add("Counter1Value1,Counter1,MD 600,DInt," + counterMask + ",,");
                tags.add("Counter1Command1,Counter1,MW 620,Int,,,");
                tags.add("Counter1Load1,Counter1,MW 2024,Int," + counterMask+ ",,");
                rst = true;
                break;
            default:
                // An unknown name is replaced with N1TCT101 and the method recurses, which
                // rebuilds both lists. The outer call still returns false.
                presetConfig = N1TCT101;
                setCommunicationsDrivers();
                break;
        }

        return rst;
    }

}
