/*
 * Turns one string-array record into a connection name, driver number and four parameters, marking
 * it valid only when the driver parses into 1..8 and all six entries exist.
 */
package net.dalledor.plc.comunication;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

class Connection {

	private final static Logger LOG = LogManager.getLogger();
	private boolean validRecord = false;
	private String name;
	private int driver = 0;
	private String[] parameters = new String[4];

	/*
		Record: NAME, DRIVER (1..8), PARAM[1], PARAM[2], PARAM[3], PARAM[4]
	 */
	Connection(String[] data) {
		// A non-numeric driver or fewer than six entries throws; the error is logged and
		// validRecord stays false, though name may already be set.
		try {
			this.driver = Integer.parseInt(data[1]);
			if (driver > 0 && driver <= 8) {
				this.name = data[0];
				this.parameters[0] = data[2];
				this.parameters[1] = data[3];
				this.parameters[2] = data[4];
				this.parameters[3] = data[5];
				this.validRecord = true;
			}
		} catch (Exception e) {
			LOG.error(e);
		}
	}

	public boolean isValidRecord() {
		return validRecord;
	}

	public void setValidRecord(boolean validRecord) {
		this.validRecord = validRecord;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getDriver() {
		return driver;
	}

	public void setDriver(int driver) {
		this.driver = driver;
	}

	/**
	 * Returns the internal array itself, so changes by the caller alter this record.
	 */
	public String[] getParameters() {
		return parameters;
	}

	public void setParameters(String[] parameters) {
		this.parameters = parameters;
	}

}
