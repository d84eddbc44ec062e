package net.dalledor.application.test;

import net.dalledor.application.SplashScreen;

public class NewMain {

    public static void main(String[] args) {
        try {
        	// Any exception during splash setup is swallowed, so failures leave no trace.
        	SplashScreen splash = new SplashScreen(Application.AppData);
        	splash.setVisible(true);
        	
        	
        	
        	
            
        } catch (Exception ex) {
            
        }
    }
    
   
    
    

    
}
