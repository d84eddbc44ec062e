/*
 * Holds static state shared across the program: the license flag and check counter, the launch
 * mode, and AppData. AppData gives the library Application class this program's code, name, empty
 * description and classpath icon. GUI and GUImanager read their title, version, language and stop
 * flag from it.
 */
package net.dalledor.o17036;

import java.net.URL;

public class Application {
    public static boolean licensed = false;     // licenza
    public static int licenseCounter = 0;       // counter per verifica licenza (in validità)
    
    public final static int FROM_COMMAND_LINE = 0;
    public final static int FROM_OTHER_APP = 1;
    public static int type = FROM_COMMAND_LINE;

    public static net.dalledor.application.Application AppData = new net.dalledor.application.Application("https://vendor.example/datalogger") {
        @Override
        protected String initCODE() {
            return "O17036";
        }

        @Override
        protected String initNAME() {
            return "HT DataBasic";
        }
        
        @Override
        protected String initDESCRIPTION() {
            return "";
        }
        
        @Override
        protected URL initFAVICON_URL() {
            return this.getClass().getResource("/net/dalledor/o17036/img/logo.png");
        }
               
    };
    
}
