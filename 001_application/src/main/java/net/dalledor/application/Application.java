/*
 * Holds the identity and run-state data that the splash and about windows read. Package name and
 * version come from the package metadata, while code, name, description and icon come from
 * abstract hooks a subclass supplies. Fixed author and credit strings, an optional documentation
 * link and the JVM runtime name sit alongside them. Two atomic flags let threads share whether the
 * application is still running or has ended.
 */
package net.dalledor.application;

import java.awt.Image;
import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;
import java.net.URL;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.ImageIcon;

abstract public class Application {
    //<editor-fold defaultstate="collapsed" desc="VAR ">
        private Package PACKAGE;
        private String PACKAGE_NAME;
        private String VERSION;
        
        private final String AUTHOR = "Example Labs";
        private final String AUTHOR_URL = "https://examplelabs.example";
        private final String CREDITS = "examplelabs.example";
        
        private final String PID;
        
        private String CODE;
        private String NAME;
        private String DESCRIPTION;
        
        private String DOCUMENT_LINK;
    //</editor-fold>
    
    private final AtomicBoolean appEND = new AtomicBoolean( false );
    private final AtomicBoolean appRUN = new AtomicBoolean( true );
        
    private URL FAVICON_URL;
    private Image FAVICON_IMG;
    
    public String language = "ENG";
    
    /**
     * The init hooks are called from this constructor, before any subclass constructor body or
     * field initialiser has run, so an override can rely only on constants or its own local work.
     */
    public Application () {
        if ( PACKAGE == null ) {
            PACKAGE = this.getClass().getPackage();
        
            PACKAGE_NAME = PACKAGE.getName();
            // Null when the package manifest carries no implementation version.
            VERSION = PACKAGE.getImplementationVersion();
        }
        
        if ( CODE == null )
            CODE = initCODE();

        if ( NAME == null )
            NAME = initNAME();
            
        if ( DESCRIPTION == null )
            DESCRIPTION = initDESCRIPTION();
        
        if ( FAVICON_URL == null ) {
            FAVICON_URL = initFAVICON_URL();
            // The icon image is loaded from the same URL that the windows later read again for
            // their background.
            FAVICON_IMG = new ImageIcon ( FAVICON_URL ).getImage();
        }
        
        RuntimeMXBean runtimeMXBean = ManagementFactory.getRuntimeMXBean();
        // The JVM's runtime name, whose format depends on the JVM.
        PID = runtimeMXBean.getName();
    }
    
    public Application ( String DOCUMENT_LINK ) {
        this();
        
        // Runs after this() so the link is stored once every other value is set; the link may be
        // null, which leaves the about window without its documents entry.
        setDOCUMENT_LINK( DOCUMENT_LINK );
    }
    
    abstract protected String initCODE();
    abstract protected String initNAME();
    abstract protected String initDESCRIPTION();
    abstract protected URL initFAVICON_URL();
    
    private void setDOCUMENT_LINK( String DOCUMENT_LINK ) {
        if ( this.DOCUMENT_LINK == null ) {
            this.DOCUMENT_LINK = DOCUMENT_LINK;
        }
    }
    
    public String getAUTHOR() {
        return AUTHOR;
    }
    
    public String getAUTHOR_URL() {
        return AUTHOR_URL;
    }

    public String getCREDITS() {
        return CREDITS;
    }
    
    public String getPACKAGE_NAME() {
        return PACKAGE_NAME;
    }

    public String getVERSION() {
        return VERSION;
    }

    public String getCODE() {
        return CODE;
    }

    public String getNAME() {
        return NAME;
    }
    
    public String getDESCRIPTION() {
        return DESCRIPTION;
    }

    public URL getFAVICON_URL() {
        return FAVICON_URL;
    }

    public Image getFAVICON_IMG() {
        return FAVICON_IMG;
    }

    public String getDOCUMENT_LINK() {
        return DOCUMENT_LINK;
    }
    
    public String getPID() {
        return PID;
    }
    
    /**
     * Returns the flag object itself, so a caller holding it sees later changes made through
     * setAppEND.
     */
    public AtomicBoolean getAppEND() {
        return appEND;
    }

    public boolean appEND() {
        return appEND.get();
    }

    public void setAppEND( boolean appEND ) {
        this.appEND.set( appEND );
    }
    
    public AtomicBoolean getAppRUN() {
        return appRUN;
    }

    public boolean appRUN() {
        return appRUN.get();
    }

    public void setAppRUN( boolean appRUN ) {
        this.appRUN.set( appRUN );
    }
}
