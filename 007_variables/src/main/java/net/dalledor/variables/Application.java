package net.dalledor.variables;

public class Application {

	public static final String AUTHOR = "Hive Technology";
	public static final String CREDITS = "dalledor.net";
	public static final String CODE = "Variables";
	private final static Package PACKAGE = Application.class.getPackage();
	/**
	 * Null when the classes are not loaded from a jar whose manifest sets Implementation-Version.
	 */
	public static final String VERSION = PACKAGE.getImplementationVersion();
	public static final String NAME = "Variables";
	public static final String DESCRIPTION = "";
	/**
     * if true the application will be closed..
     */
    public static boolean appEND = false;
    /**
     * if true the application will run, else pause..
     */
    public static boolean appRUN = true;
    public final static int FROM_COMMAND_LINE = 0;
    public final static int FROM_OTHER_APP = 1;
    /**
     * the way the application is called, see
     * {@link #FROM_COMMAND_LINE} or
     * {@link #FROM_OTHER_APP}
     */
    public static int type = FROM_COMMAND_LINE;
    /**
     * Holds no value beyond the zero it starts with; any limit or check lives elsewhere.
     */
    public static int licenseCounter = 0;
	public static String language = "ENG";

}
