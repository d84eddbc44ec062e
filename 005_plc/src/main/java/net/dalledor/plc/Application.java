/*
 * Holds the application name, its manifest version and global mutable flags shared through static
 * fields.
 */
package net.dalledor.plc;

public class Application {

	private final static Package PACKAGE = Application.class.getPackage();
	
	public final static String NAME    = "PLC";
	public final static String VERSION = PACKAGE.getImplementationVersion();
	
	public static boolean  AppEND=false;
	public static boolean  AppRUN=true;
	public static String language="ENG";
}
