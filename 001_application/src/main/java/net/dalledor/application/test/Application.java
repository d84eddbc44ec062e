/*
 * Holds one statically created application descriptor, shared by the program, that supplies its
 * code, name, description and icon through overridden init methods.
 */
package net.dalledor.application.test;

import java.net.URL;

public class Application {
	
        public static boolean licensed = false;
        public static int licenseCounter = 0;
	
	public static net.dalledor.application.Application AppData = new net.dalledor.application.Application("http://google.com"){
		@Override
		protected String initCODE() {
			return "Code";
		}

		@Override
		protected String initNAME() {
			return "Very very very long Application name";
		}

		@Override
		protected String initDESCRIPTION() {
			return "Description of the application";
		}

		@Override
		protected URL initFAVICON_URL() {
			// The leading slash resolves the path from the classpath root; the icon URL is null if
			// the image is not packaged.
			return this.getClass().getResource("/img/icon.png");
		}
	};
}
