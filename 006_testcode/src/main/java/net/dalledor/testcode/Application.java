/*
 * Holds process-wide static values: a name and version taken from the package's manifest
 * attributes, two mutable run-state flags and a language setting.
 */
package net.dalledor.testcode;

public class Application {
    
    private final static Package PACKAGE = Application.class.getPackage();
    /**
     * If the manifest has no title, getImplementationTitle returns null and the string
     * concatenation puts the text "null" after the package name.
     */
    public final static String NAME = PACKAGE.getName()+"."+PACKAGE.getImplementationTitle();
    public final static String VERSION = PACKAGE.getImplementationVersion();
    
    public static boolean AppEND = false;
    public static boolean AppRUN = true;
    
    public static String language = "ITA";
}
