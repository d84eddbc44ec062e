/*
 * Decides whether the program shows its window or lives as a system tray icon, and asks before
 * quitting. The static guiVisible, shared by every instance, records which of the two was shown
 * last: createAndShowGUI sets it true on the event thread and a successful tray add sets it false.
 * At startup manageGUI shows the window if asked, otherwise the tray, falling back to the window.
 * When a window closes it prefers the tray, then the exit prompt, and reopens the window if the
 * user declines. Confirming exit sets AppData's stop flag, which the window timer polls.
 */
package net.dalledor.o17036;

import java.awt.EventQueue;
import java.awt.SystemTray;
import java.awt.TrayIcon;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;

import javax.swing.ImageIcon;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JSeparator;

import net.dalledor.fileutils.FileUtils;
import net.dalledor.plc.comunication.Comunication;

public class GUImanager{
    private final boolean startVisible;
    private static boolean guiVisible = false;
    
    private final Comunication communication;
    
    private final String[] des = new String[60];
    
    public GUImanager(Comunication communication) {   
        this(false, communication);
    }

    /**
     * startVisible matters only in the first branch of manageGUI; the one-argument constructor,
     * used when a window closes, passes false.
     */
    public GUImanager(boolean startVisible, Comunication communication) {      
        this.startVisible = startVisible;
        this.communication = communication;
        
        initData(); 
    }
    
    private boolean initData() {

        initDes(Application.AppData.language, this.getClass().getSimpleName() + ".txt");
        
        boolean rst = true;
        return rst;
    }
    
    private void initDes(String language, String languageFile) {
        if (des[0] == null) {
            des[0] = "Do you really want to exit the application?";
            des[1] = "Attention";
            des[2] = "Show";
            des[3] = "About";
            des[4] = "Exit";
        }
        
        if (!language.equals("")) {
            String desFile = "LNG" + File.separatorChar + language.toUpperCase() + File.separatorChar + languageFile;
            String[] apDes = FileUtils.readDes(desFile, des.length, false);
            if (apDes != null)
                System.arraycopy(apDes, 0, des, 0, apDes.length);
        }
    }
        
    /**
     * For example, when started with startVisible false on a desktop without tray support,
     * createAndShowTray returns false and the window opens. Closing it later finds guiVisible
     * true, fails the tray again and goes to closeApp.
     */
    public void manageGUI() {
        if (!guiVisible) {
            if (startVisible || !createAndShowTray())
                createAndShowGUI();
        }
        else {
            if (!createAndShowTray() && !closeApp()) {
                createAndShowGUI();
            }
        }
    }
    
    /**
     * Returns true only when the icon was added to the tray. It returns false when SystemTray is
     * unsupported or add throws, for instance an AWTException when no tray is present, so the
     * caller can fall back to the window.
     */
    private boolean createAndShowTray() {
        boolean rst = false;
        
        if (SystemTray.isSupported()) {
            SystemTray systemTray = SystemTray.getSystemTray();
            
            // Create a popup menu components
                       
            final ImageIcon icon = new ImageIcon(Application.AppData.getFAVICON_URL());
            TrayIcon trayIcon = new TrayIcon(icon.getImage(), Application.AppData.getCODE() + " V" + Application.AppData.getVERSION());

            trayIcon.setImageAutoSize(true);

            final JPopupMenu popMenu = new JPopupMenu();
            JMenuItem show = new JMenuItem(des[2]);
            // Each Show builds a new GUI and removes this icon, so icon and window are not shown
            // together; the double-click branch below does the same.
            show.addActionListener((ActionEvent evt) -> {
                createAndShowGUI();
                systemTray.remove(trayIcon);
            });
            popMenu.add(show);
            JMenuItem about = new JMenuItem(des[3]);
            final ImageIcon logo = new ImageIcon(getClass().getResource("/net/dalledor/o17036/img/hive.png"));

            final String message ="<html><b>O17036 HT DataBasic</b><br><br>" +
                                "Example Vendor<br>" +
                                "<a href=\"www.vendor.example\">www.vendor.example</a><br><br>" +
                                "Via Esempio 1, 00000 Citta (XX) Italia&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;<br>" +
                                "C.F e P.Iva 00000000000<br><br>" +
                                "Copyright &copy; 2022 Example Vendor<br>" +
                                "V" + Application.AppData.getVERSION() +
                                "</html>";
            final String title = "About";
            about.addActionListener((ActionEvent evt) -> {
                JOptionPane.showMessageDialog(null, message, title, JOptionPane.PLAIN_MESSAGE, logo);
            });
            popMenu.add(about);

            popMenu.add(new JSeparator());
            JMenuItem exit = new JMenuItem(des[4]);
            // The icon is removed only on a confirmed exit; declining leaves the tray as it was.
            exit.addActionListener((ActionEvent evt) -> {
                if (closeApp()) {
                    systemTray.remove(trayIcon);
                }
            });
            popMenu.add(exit);

            MouseAdapter mouseAdapter = new MouseAdapter() {
                @Override
                public void mouseReleased(MouseEvent e) {
                    switch (e.getButton()) {
                        case MouseEvent.BUTTON1:           // Tasto sinistro premuto 
                            if (e.getClickCount() == 2) {
                                createAndShowGUI();
                                systemTray.remove(trayIcon);
                            }
                            break;
                        case MouseEvent.BUTTON3:            // Tasto destro premuto            
                            // The release opens the menu on every platform: on X11 the popup
                            // trigger is the press, so isPopupTrigger is false here.
                            popMenu.setLocation(e.getXOnScreen(), e.getYOnScreen());
                            popMenu.setInvoker(popMenu);
                            popMenu.setVisible(true);
                            break;
                        default:
                            break;
                        }
                } 
            };
            trayIcon.addMouseListener(mouseAdapter);

            try {
                systemTray.add(trayIcon);
                // This is set false only after add succeeds, so a failed add leaves the previous
                // value for the next manageGUI call.
                guiVisible = false;            // Tray (true in createAndShowGUI)
                rst = true;
            }
            catch (Exception e) {
                System.out.println("Error " + this.getClass().getCanonicalName() + ".createAndShowTray --> " + e);
            }

        }
        
        return rst; 
    }
    
    private void createAndShowGUI() {
        // Running inside invokeLater puts the GUI constructor, timer start included, on the event
        // thread. guiVisible turns true only after the frame is shown, so a manageGUI call before
        // then still sees the old value.
        EventQueue.invokeLater(() -> {
            new GUI(communication).setVisible(true);
            guiVisible = true;
        });
    }
    
    /**
     * Only a YES answer sets the stop flag and returns true; NO or closing the dialog returns
     * false and leaves the program running.
     */
    public boolean closeApp() {
        boolean rst = false;
        
        if (JOptionPane.showConfirmDialog(null, des[0], des[1], JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) {
            Application.AppData.setAppEND(true);    // verrà intercettata da AppData.appEND()
            rst = true;
        }
        
        return rst; 
    }
    
}
