package net.dalledor.keyboard;

/**
 * Gestione delle versioni
 */
public class Application {
    /**
     * The version comes from the jar manifest's Implementation-Version, so it is null when the
     * class runs outside a packaged jar.
     */
    private static final Package PACKAGE = Application.class.getPackage();

    /**
     * Nome dell'applicazione
     */
    public static final String NAME = "Keyboard";
    
    /**
     * Versione corrente del jar
     */
    public static final String VERSION 	= PACKAGE.getImplementationVersion();

    /**
     * Linguaggio
     */
    public static String language = "ITA";
}
