/*
 * Starts the program by showing a splash screen built from the shared application descriptor.
 */
package net.dalledor.application.test;

import net.dalledor.application.SplashScreen;

public class NewMain {

    public static void main(String[] args) {
        try {
        	SplashScreen splash = new SplashScreen(Application.AppData);
        	splash.setVisible(true);
        	
        	
        	
        	
            
        } catch (Exception ex) {
            // Any exception while building or showing the splash is only printed to standard
            // output, and main then returns normally.
            System.out.println("Error " + NewMain.class.getCanonicalName() + ".main --> " + ex);
        }
    }
    
   
    
    

    
}
