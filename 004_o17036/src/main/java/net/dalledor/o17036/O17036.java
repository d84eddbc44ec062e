/*
 * Runs a polling loop that watches a request file and writes measured values from the connected
 * devices to report files. On startup the constructor reads the ini settings, writes the
 * connection and tag csv files, creates the Comunication object on the setup folder, starts its
 * scheduling, and then starts a timer that calls timerMaster every timerMasterInterval
 * milliseconds. Each tick may also pulse Counter1Command1 when the memory input is set. The tick
 * also reads a report name and an optional command from pathDataIn, and writes one value per line
 * to pathDataOut when a new name appears. The timer stops when Application.AppData.appEND() turns
 * true.
 */
package net.dalledor.o17036;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import javax.swing.JOptionPane;
import javax.swing.UIManager;

import net.dalledor.fileutils.FileUtils;
import net.dalledor.plc.comunication.Comunication;
import net.dalledor.testcode.TestCode;
import net.dalledor.testcode.TestCodeGUI;
import net.dalledor.variables.ComVariable;

public class O17036 {

    private final String className = this.getClass().getCanonicalName();

    // configuration
    private static boolean startVisible = false;

    /**
     * Cleared after the first timerMaster tick; it keeps a report file left over from a previous
     * run from being rewritten on startup.
     */
    private boolean firstScan = true;

    private int timerMasterInterval = 250;
    private int timerScheduling = 250;

    private String pathDataIn = "data/IN/";
    private String pathDataOut = "data/OUT/";

    /**
     * Lowest Counter1Value1, read as a double, at which the memory input triggers the command
     * pulse sequence in timerMaster.
     */
    private double ofsetMemo = 0.1;

    private Comunication communication;

    private int loadedVariables;

    /**
     * Report name seen on the previous tick; a report is written only when the name read from the
     * request file differs from this one.
     */
    private String lastReportFileName = "";

    // CONSTRUCTOR
    public O17036() {
        // initi system
        System.out.println(Application.AppData.getCODE() + " V" + Application.AppData.getVERSION());
        // read inizialitation data
        if (initData()) {
            // associate communications drivers to variables
            setCommunicationsDrivers();
            // start variables
            initVariables();
            // start timer master
            initTimerMaster();
            // start GUI
            new GUImanager(startVisible, communication).manageGUI();
        }
    }

    /**
     * Builds the path setup/<CODE>.ini and reads each setting with its current field value as the
     * default. Any parse failure returns false, and the constructor then starts nothing.
     */
    private boolean initData() {
        boolean rst = false;
        String setupFileName = "setup" + File.separatorChar + Application.AppData.getCODE() + ".ini";
        File setupFile = new File(setupFileName);

        try {
            setupFileName = setupFile.getCanonicalPath();
            // language and visibility are read from the ini only when not set by command line
            if (Application.type == Application.FROM_COMMAND_LINE) {
                // Main sets the type to FROM_OTHER_APP when it gets an argument, and these two
                // keys are then skipped so the arguments take priority over the ini.
                Application.AppData.language = FileUtils.readIniKey(setupFileName, "language", Application.AppData.language);
                startVisible = Boolean.parseBoolean(FileUtils.readIniKey(setupFileName, "startVisible", String.valueOf(startVisible)));
            }
            timerMasterInterval = Integer.parseInt(FileUtils.readIniKey(setupFileName, "timerMasterInterval", String.valueOf(timerMasterInterval)));
            timerScheduling = Integer.parseInt(FileUtils.readIniKey(setupFileName, "timerScheduling", String.valueOf(timerScheduling)));
            pathDataIn = FileUtils.readIniKey(setupFileName, "pathDataIn", pathDataIn);
            pathDataOut = FileUtils.readIniKey(setupFileName, "pathDataOut", pathDataOut);
            ofsetMemo = Double.parseDouble(FileUtils.readIniKey(setupFileName, "ofsetMemo", String.valueOf(ofsetMemo)));

            rst = true;
        } catch (Exception e) {
            System.out.println("Error " + this.getClass().getCanonicalName() + ".initData --> " + e);
        }

        return rst;
    }

    // format communications drivers
    private boolean setCommunicationsDrivers() {
        // Connections are rewritten on every start from the preset, but tags.csv is written only
        // when it is absent, so edits to an existing tags file are kept. Both files must exist
        // before initVariables builds Comunication from the setup folder.
        boolean rst = true;

        PresetConfigurations preConf = new PresetConfigurations();
        // open connections file
        String connectionsFile = "setup" + File.separatorChar + "connections.csv";
        try (PrintWriter writer = new PrintWriter(new BufferedWriter(new FileWriter(connectionsFile)))) {
            preConf.getConnections().forEach((connection) -> {
                writer.println(connection);
            });
            // close file
            writer.close();
        } catch (Exception e) {
            System.out.println("Error " + className + ".setCommunicationsDrivers --> " + e);
            rst = false;
        }
        // open tags file
        String tagsFile = "setup" + File.separatorChar + "tags.csv";
        // if not exis create it
        if (!(new File(tagsFile)).isFile()) {
            try (PrintWriter writer = new PrintWriter(new BufferedWriter(new FileWriter(tagsFile)))) {
                preConf.getTags().forEach((tag) -> {
                    writer.println(tag);
                });
                // close file
                writer.close();
            } catch (Exception e) {
                System.out.println("Error " + className + ".setCommunicationsDrivers --> " + e);
                rst = false;
            }
        }

        return rst;
    }

    // initializate variables
    private void initVariables() {
        // communications
        communication = new Comunication("setup");
        // start scheduling of comunications
        communication.startScheduling(timerScheduling);
    }

    private void initTimerMaster() {
        // new Timer() runs a non-daemon thread, so the process stays alive until the task cancels
        // it.
        Timer timer = new Timer();
        TimerTask task;

        task = new TimerTask() {
            @Override
            public void run() {
                // test ending of application
                if (!Application.AppData.appEND()) {
                    timerMaster();
                } else {
                    // Shutdown order: stop this timer, stop the communication scheduling, then
                    // clear the run flag.
                    timer.cancel(); // stop timer;
                    communication.stopSchedulinig();
                    Application.AppData.setAppRUN(false);
                    System.out.println(className + ".timerMaster STOP");
                }
            }
        };
        
        // First run is immediate, and later runs wait timerMasterInterval ms (default 250) after
        // each start with fixed delay.
        timer.schedule(task, 0, timerMasterInterval);
    }

    /**
     * Runs once per timer tick and always ends by storing the current file name and clearing
     * firstScan. Because an empty name is stored as well, the same name reported again after an
     * empty tick produces a new report.
     */
    private void timerMaster() {
        String[] variablesName;
        
        switch (PresetConfigurations.presetConfig) {
            case PresetConfigurations.N1TCT101MEMO:
            case PresetConfigurations.N1TCT101MEMON1STR561:
                
                // In the memo presets the report lists Counter1Hold1 instead of Counter1Value1.
                variablesName = new String[] {"Counter1Hold1","Scale1Value1"};
                // test memory buttons
                ComVariable[] variables = communication.getVariables(new String[] {"Counter1Input"});
                communication.readVariables(variables, Application.AppData.getAppEND());
                String[] input = communication.getFormattedValues(variables);
                try {
                    // Tests bit value 4 of Counter1Input, so input "6" gives 6 & 4 = 4 and passes,
                    // while "3" gives 0. A non-numeric value lands in the catch block and only
                    // logs the error.
                    if ((Integer.parseInt(input[0]) & 4) > 0) {
                        variables = communication.getVariables(new String[] {"Counter1Value1"});
                        communication.readVariables(variables, Application.AppData.getAppEND());
                        String[] inputVal = communication.getFormattedValues(variables);
                        // With ofsetMemo at 0.1, a reading of "0.25" runs the write sequence
                        // 0,3,0,3,0,1,0 on Counter1Command1. A reading of "0.05" writes nothing.
                        // Each value is written as a separate WriteVariables call, in order.
                        if (Double.parseDouble(inputVal[0]) >= ofsetMemo ) {
                            ComVariable cvar = communication.getVariable("Counter1Command1");
                            if (cvar != null) {
                                ArrayList<ComVariable> commandV = new ArrayList<>();
                                commandV.add(cvar);
                                cvar.setValue("0");
                                communication.WriteVariables(commandV, Application.AppData.getAppEND());
                                cvar.setValue("3");
                                communication.WriteVariables(commandV, Application.AppData.getAppEND());
                                cvar.setValue("0");
                                communication.WriteVariables(commandV, Application.AppData.getAppEND());
                                cvar.setValue("3");
                                communication.WriteVariables(commandV, Application.AppData.getAppEND());
                                cvar.setValue("0");
                                communication.WriteVariables(commandV, Application.AppData.getAppEND());
                                cvar.setValue("1");
                                communication.WriteVariables(commandV, Application.AppData.getAppEND());
                                cvar.setValue("0");
                                communication.WriteVariables(commandV, Application.AppData.getAppEND());
                            }
                        }
                    }
                    
                } catch (Exception ex) {
                    System.out.println("Error " + className + ".timerMaster --> " + ex);
                }
                break;
            default:
                variablesName = new String[] {"Counter1Value1","Scale1Value1"};
                break;
        }

        String fileName = "";
        String command = "";
        String variable = "";
        String value = "";
        // read serial port report file name
        String sDir = pathDataIn;
        String sFile = sDir + File.separatorChar + "serialReportFileName.txt";
        // Line one of the request file is the report name, and line two is an optional command.
        // With no request file the name stays empty and no report is written.
        if ((new File(sFile)).isFile()) {
            try (BufferedReader br = new BufferedReader(new FileReader(sFile))) {
                String line;
                // read report file name
                if ((line = br.readLine()) != null) {
                    fileName = line;
                    // Appends the extension only when ".txt" appears nowhere in the name, so
                    // "batch7" becomes "batch7.txt" and "a.txt.bak" is kept as it is.
                    if (!fileName.contains(".txt")) {
                    fileName = fileName + ".txt";
                }
                }
                // read comand
                if ((line = br.readLine()) != null) {
                    String[] commands = line.split(";");
                    // A command line must have exactly three fields, for example "set;Counter1;0".
                    // Any other count leaves command, variable and value empty.
                    if (commands.length == 3) {
                        command = commands[0];
                        variable = commands[1];
                        value = commands[2];
                    }
                }
            } catch (Exception e) {
                System.out.println("Error " + this.getClass().getCanonicalName() + ".timerMaster --> " + e);
            }
        }
        // produce report
        sDir = pathDataOut;
        sFile = sDir + File.separatorChar + fileName;
        // A report is written when the name is non-empty and differs from the previous tick. On
        // the first tick the target file must also not exist yet, so a report already in
        // pathDataOut at startup is not overwritten.
        if ((!fileName.equals("")) && ((!fileName.equals(lastReportFileName)) && (!firstScan || !((new File(sFile)).isFile())))) {
            // check license
            Application.licenseCounter++;
            // Counts written reports, and on every 20th report resets the counter to 0 and repeats
            // the license check.
            if (Application.licenseCounter >= 20) {
                Application.licenseCounter = 0;
                checkLicense();
            }
            // check report command for reset
            if (command.equalsIgnoreCase("set")) {
                if (variable.equals("Counter1")) {
                    if (value.equals("0")) {
                        switch (PresetConfigurations.presetConfig) {
                            case PresetConfigurations.N1TCT101N1STR561:
                            case PresetConfigurations.N1TCT101:
                            case PresetConfigurations.N1TCT101MEMON1STR561:
                            case PresetConfigurations.N1TCT101MEMO:
                                ComVariable cvar = communication.getVariable("Counter1Command1");
                                if (cvar != null) {
                                    ArrayList<ComVariable> commandV = new ArrayList<>();
                                    commandV.add(cvar);
                                    cvar.setValue("0");
                                    communication.WriteVariables(commandV, Application.AppData.getAppEND());
                                    cvar.setValue("1");
                                    communication.WriteVariables(commandV, Application.AppData.getAppEND());
                                    cvar.setValue("0");
                                    communication.WriteVariables(commandV, Application.AppData.getAppEND());
                                }
                                break;
                            default:
                                break;
                        }
                    }
                }
            }
            // get variabiles objects from variables names 
            ComVariable[] variables = communication.getVariables(variablesName);
            // request update values to communications
            communication.readVariables(variables, Application.AppData.getAppEND());

            // get variables' values formatted
            String[] variablesValue = communication.getFormattedValues(variables);
            // FileWriter replaces any existing file, and values are written in the order of
            // variablesName, one per line.
            try (PrintWriter writer = new PrintWriter(new BufferedWriter(new FileWriter(sFile)))) {
                // write values of data on the report file
                for (String variableValue : variablesValue) {
                    writer.println(variableValue);
                }
                // close file
                writer.close();
            } catch (Exception e) {
                System.out.println("Error " + this.getClass().getCanonicalName() + ".timerMaster --> " + e);
            }
        }
        
        lastReportFileName = fileName;
        firstScan = false;
    }

    /**
     * Optional arguments are the language first and then startVisible, as "true" or "false".
     */
    public static void main(String[] args) {
        try {
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
        } catch (Exception e) {
            System.err.println("Couldn't use system look and feel.");
        }
        // Startup continues only when FileUtils.lockInstance returns true; otherwise main returns
        // without creating the application.
        if (FileUtils.lockInstance("Lock.txt")) {
            // arguments: [lang] [startVisible]
            checkLicense();
            if (args.length > 0) {
                Application.type = Application.FROM_OTHER_APP;
                Application.AppData.language = args[0];
            }
            if (args.length > 1) {
                startVisible = Boolean.parseBoolean(args[1]);
            }
            new O17036();
        }
    }

    /**
     * When the stored code fails, the passkey dialog repeats until a code is accepted or the user
     * answers No. The returned value is the result of the first test, taken before any dialog.
     */
    public static boolean checkLicense() {
        // test for valid license
        TestCode testCode = new TestCode(Application.AppData.getCODE());
        boolean rst = testCode.getValue();
        if (!rst) {
            // show gui to input passkey
            boolean end;
            TestCodeGUI testCodeGUI = new TestCodeGUI(testCode.getCodes());
            do {
                testCodeGUI.showGui();
                boolean accepted = testCode.getValue(testCodeGUI.getCodeInputed());
                if (accepted) {
                    end = accepted;
                } else {
                    end = JOptionPane.showConfirmDialog(null, "License registration failed. Try again?", "HT Code", JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION;
                }
            } while (!end);
        }
        return rst;
    }
}
