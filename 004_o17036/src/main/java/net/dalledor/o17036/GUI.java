/*
 * Shows a small fixed-size window with two read-only values that a java.util.Timer refreshes from
 * the PLC communication object. The constructor order matters: initData loads the setup INI and
 * language texts, initTimerMaster schedules polling with the loaded interval, and initForm builds
 * the components with the loaded font and size. Each tick reads on the timer thread and posts the
 * text updates to the event thread. Closing sets guiEND, so the next tick cancels the timer and
 * disposes the frame, while a new GUImanager picks the tray, the exit prompt or a new window.
 */
package net.dalledor.o17036;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.util.Timer;
import java.util.TimerTask;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.UIManager;

import net.dalledor.fileutils.FileUtils;
import net.dalledor.plc.comunication.Comunication;
import net.dalledor.variables.ComVariable;

public class GUI extends JFrame {
    private final String className = getClass().getCanonicalName();
    
    /**
     * Text table read by position: 0 is the title, 3 the counter label, 4 the Exit caption and 5
     * the scale label; its length is the entry count initDes asks readDes for.
     */
    private final String[] des = new String[60];
    
    // parametri esterni (leggibili dal file di configurazione)
    private int[] windowPosition = {200, 200};      // {left, top}
    private int windowWidth = 360;
    private int windowHeight = 120;
    private boolean alwaysOnTop = true;
    private boolean undecorated = true;             // applicata in initForm
    private Font fontPredefinito;
    /**
     * Polling period in milliseconds; with the default 250 and a license check every 20 ticks, the
     * check runs about every 5 seconds.
     */
    private int timerMasterInterval = 250;          // ms
    
    private final Comunication communication;
    /**
     * Volatile because it is set on the event thread and read by the timer thread.
     */
    private volatile boolean guiEND = false;
    
    // campi della classe perchè modificati sia in timerMaster sia in initForm
    private JTextField jtfCounter1Value1  = new JTextField();
    private JTextField jtfScale1Value1  = new JTextField();
    
    public GUI(Comunication communication) {
        this.communication = communication;
        
        initData();
        initTimerMaster();
        initForm();
    }
    
    /**
     * Each key defaults to the current field value, so a missing key keeps the built-in setting.
     * An exception, such as a windowPosition without a comma, is printed and ends parsing: keys
     * read before it stay applied, and later ones keep their defaults.
     */
    private boolean initData() {
        String setupFileName = "setup" + File.separatorChar + Application.AppData.getCODE() + ".ini";
        File setupFile = new File(setupFileName);
        boolean rst = false;
        
        try {
            setupFileName = setupFile.getCanonicalPath();
        
            initDes(Application.AppData.language, this.getClass().getSimpleName() + ".txt");
                                            
            String[] apWindowPosition = FileUtils.readIniKey(setupFileName, "windowPosition", windowPosition[0] + "," + windowPosition[1]).split(",");
            windowPosition = new int[] {Integer.parseInt(apWindowPosition[0]), Integer.parseInt(apWindowPosition[1])};
            windowWidth = Integer.parseInt(FileUtils.readIniKey(setupFileName, "windowWidth", String.valueOf(windowWidth)));
            windowHeight = Integer.parseInt(FileUtils.readIniKey(setupFileName, "windowHeight", String.valueOf(windowHeight)));
            alwaysOnTop = Boolean.parseBoolean(FileUtils.readIniKey(setupFileName, "alwaysOnTop", String.valueOf(alwaysOnTop)));
            undecorated = Boolean.parseBoolean(FileUtils.readIniKey(setupFileName, "undecorated", String.valueOf(undecorated)));
            // Format is family,style,size, with style following the java.awt.Font constants: the
            // default Tahoma,0,16 gives a plain 16-point Tahoma.
            String[] apFont = FileUtils.readIniKey(setupFileName, "font", "Tahoma,0,16").split(",");
            fontPredefinito = new Font(apFont[0], Integer.parseInt(apFont[1]), Integer.parseInt(apFont[2]));    
            timerMasterInterval = Integer.parseInt(FileUtils.readIniKey(setupFileName, "timerMasterInterval", String.valueOf(timerMasterInterval)));
            
            rst = true;
        }
        catch (Exception e) {   
            System.out.println("Error " + this.getClass().getCanonicalName() + ".initData --> " + e);
        }

        return rst;
        
    }
    
    /**
     * Built-in texts are filled only once, tested on des[0]. For a non-empty language such as
     * "it", the file LNG/IT/GUI.txt (with the platform separator) overwrites des from index 0, so
     * a shorter file replaces only the first entries and a null result keeps the defaults.
     */
    private void initDes(String language, String languageFile) {
        if (des[0] == null) {
            des[0] = Application.AppData.getCODE();     // title            
            des[1] = "Directory: \"";           // directory not found
            des[2] = "\" not found";           // directory not found
            
            // my app            
            des[3] = "Counter value:";
            des[4] = "Exit";
            des[5] = "Scale value:";
        }
            
        if (!language.equals("")) {
            String desFile = "LNG" + File.separatorChar + language.toUpperCase() + File.separatorChar + languageFile;
            String[] apDes = FileUtils.readDes(desFile, des.length, false);
            if (apDes != null)
                System.arraycopy(apDes, 0, des, 0, apDes.length);
        }
    }
    
    /**
     * Delay 0 runs the first tick at once and later ones every timerMasterInterval ms on the
     * timer's own thread; the task cancels the captured timer itself when it stops.
     */
    private void initTimerMaster() {
        Timer timer = new Timer();

        final TimerTask task = new TimerTask() {           
            @Override
            public void run() {
                // appEND is the app-wide stop set by GUImanager.closeApp, guiEND this window's
                // stop set by closeGUI; either one ends polling here.
                if (!Application.AppData.appEND() && !guiEND) {
                    timerMaster();           
                }
                else {
                    timer.cancel();
                    GUI.this.dispose();
                    
                    System.out.println(className + ".timerMaster STOP");
                }
                
            }
        };

        timer.schedule(task, 0, timerMasterInterval);

    }
    
    private void timerMaster() {
        String[] variablesName = new String[] {
            "Counter1Value1",
            "Scale1Value1"
        };
        ComVariable[] variables;
        
        // controllo scadenza licenza
        if (Application.licenseCounter >= 20) {     // ogni 20 cicli del timer
            Application.licenseCounter = 0;
            O17036.checkLicense();
        }
        
        variables = this.communication.getVariables(variablesName);
        
        this.communication.readVariables(variables, Application.AppData.getAppEND());
 
        Application.licenseCounter++;
        
         
        String[] variablesValue;
        // Values follow the order of variablesName: index 0 is the counter, index 1 is the scale,
        // which presets without a scale leave out.
        variablesValue = this.communication.getFormattedValues(variables);
        
        // update GUI
        EventQueue.invokeLater(() -> {
            jtfCounter1Value1.setText(variablesValue[0]);
            jtfScale1Value1.setText(variablesValue.length > 1 ? variablesValue[1] : "");
 
        });
        
    }
    
    private void initForm() {
        // With JFrame's default hide-on-close behaviour, closing the frame goes through closeGUI
        // like Exit, so the timer still stops and disposes it.
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                closeGUI();
            }
        });

        // Create Swing components

        UIManager.put("Label.font", fontPredefinito);
        UIManager.put("Button.font", fontPredefinito);
        UIManager.put("TextField.font", fontPredefinito);
                        
        JPanel jpInner = new JPanel();
        JLabel jlCounter1Value1 = new JLabel();
                // The fields are recreated after the font defaults are set so they get the
                // configured font; these new instances are the ones added to the panel.
                jtfCounter1Value1 = new JTextField();
        JLabel jlScale1Value1 = new JLabel();
                jtfScale1Value1 = new JTextField();
        JButton jbExit = new JButton();         

               
        // form inner


        jpInner.setLayout(new GridBagLayout());

        // Counter
        jlCounter1Value1.setText(des[3]);
        // Labels take columns 0 and 1 and values columns 2 and 3, where weightx 1.0 gives the
        // fields any spare width; this first label keeps RELATIVE gridx and gridy, which places it
        // at row 0, column 0.
        GridBagConstraints gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridwidth = 2;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(8, 8, 0, 0);
        jpInner.add(jlCounter1Value1, gridBagConstraints);

        jtfCounter1Value1.setEditable(false);
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 2;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.gridwidth = 2;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(8, 16, 0, 8);
        jpInner.add(jtfCounter1Value1, gridBagConstraints);
        
        // Scale
        jlScale1Value1.setText(des[5]);
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.gridwidth = 2;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(8, 8, 0, 0);
        jpInner.add(jlScale1Value1, gridBagConstraints);

        jtfScale1Value1.setEditable(false);
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 2;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.gridwidth = 2;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(8, 16, 0, 8);
        jpInner.add(jtfScale1Value1, gridBagConstraints);                           
        
        //informativa
        JLabel jlVersion = new JLabel();
        jlVersion.setText(Application.AppData.getCODE() + " V" + Application.AppData.getVERSION());
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 3;
        gridBagConstraints.gridwidth = 3;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.insets = new Insets(8, 8, 0, 0);
        jpInner.add(jlVersion, gridBagConstraints);
        
        // button
        jbExit.setText(des[4]);
        jbExit.setName("exit");
        jbExit.addActionListener((ActionEvent evt) -> {
            jbMouseClicked(evt);
        });
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 3;
        gridBagConstraints.gridy = 3;
        gridBagConstraints.anchor = GridBagConstraints.EAST;
        gridBagConstraints.insets = new Insets(8, 16, 0, 8);
        jpInner.add(jbExit, gridBagConstraints);
        
        

        // form

        getContentPane().add(jpInner, BorderLayout.CENTER);

        setTitle(des[0] + " (www.vendor.example)");
        setIconImage(Application.AppData.getFAVICON_IMG());
        setAlwaysOnTop(alwaysOnTop);
        setLocation(windowPosition[0], windowPosition[1]);
        setResizable(false);
        setPreferredSize(new Dimension(windowWidth, windowHeight));
        // This must precede pack, because setUndecorated throws IllegalComponentStateException
        // once the frame is displayable.
        setUndecorated(undecorated);
        pack();
    }
   
    // Bottoni
    private void jbMouseClicked(ActionEvent evt) {
        JButton button = (JButton)evt.getSource();
        String apString = button.getName();
        
        if (apString.equals("exit")) {
            closeGUI();
        }
    }
    
    /**
     * guiVisible is true once a window has been shown, so manageGUI here tries the tray, then the
     * exit prompt, and opens a new window if the user declines; this frame is disposed by its
     * timer within one interval.
     */
    private void closeGUI() {
        guiEND = true;
                
        new GUImanager(this.communication).manageGUI();
        
    }
    
}
