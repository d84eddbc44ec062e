/*
 * Loads connection definitions and tag definitions from two CSV files in one folder, checks each
 * tag against the driver of its connection, and then serves the tags through per-driver polling
 * timers. Callers set a variable's eRead or eWrite flag and wait; on each tick a driver's timer
 * task takes the next batch of adjacent flagged variables from its own rotating cursor, does one
 * file access, Modbus RTU or TCP request, HTTP GET or SOAP POST, stores the result and marks the
 * variables readOk or writeOk. The shared extRUN flag starts and stops every timer, and Modbus
 * masters are cached by serial port or host:port and destroyed when scheduling stops. Masks of the
 * form pattern, then optional K factor, then optional Q offset, scale and format values in the
 * deprecated id-based helpers.
 */
package net.dalledor.plc.comunication;

import com.serotonin.modbus4j.ModbusFactory;
import com.serotonin.modbus4j.ModbusMaster;
import com.serotonin.modbus4j.ip.IpParameters;
import com.serotonin.modbus4j.msg.ReadHoldingRegistersRequest;
import com.serotonin.modbus4j.msg.ReadHoldingRegistersResponse;
import com.serotonin.modbus4j.msg.WriteRegistersRequest;
import com.serotonin.modbus4j.msg.WriteRegistersResponse;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.xml.parsers.DocumentBuilderFactory;

import jcifs.smb.SmbFile;
import jcifs.smb.SmbFileInputStream;
import jcifs.smb.SmbFileOutputStream;

import net.dalledor.modbus.SerialPortWrapperImpl_jssc;
import net.dalledor.plc.Application;
import net.dalledor.variables.ComVariable;

import org.apache.commons.codec.binary.Base64;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.traversal.DocumentTraversal;
import org.w3c.dom.traversal.NodeFilter;
import org.w3c.dom.traversal.TreeWalker;
import org.xml.sax.InputSource;

/**
 * One instance owns the loaded connections and variables; caller threads and the timer threads
 * created by startScheduling both read and change them through the fields below.
 */
public class Comunication {
	private static final Logger LOG = LogManager.getLogger();
	/**
	 * Log prefix; the constructor appends the canonical class name to it.
	 */
	private String NAME = "PLC";
	/**
	 * Set by the constructor only when connections.csv exists in the folder; getConnections reads
	 * nothing while it is false.
	 */
	private boolean connectionFileOk = false;
	/**
	 * Set by the constructor only when tags.csv exists; getVariables and refreshVariablesMask read
	 * nothing while it is false.
	 */
	private boolean variablesFileOk = false;
	private String dir;

	/**
	 * A variable's connection id is its position in this list. Only getConnections adds to it, so
	 * positions stay stable once loaded.
	 */
	private final ArrayList<Connection> connections = new ArrayList<>();
	/**
	 * After getVariables it holds only valid variables; each driver's cursor is an index into this
	 * list.
	 */
	private final ArrayList<ComVariable> variables = new ArrayList<>();
	/**
	 * True from startScheduling until stopSchedulinig. Every timer task checks it on each tick and
	 * cancels its own timer once it is false.
	 */
	private boolean extRUN = false;
	/**
	 * Each running flag is set true on every tick while extRUN holds and false when that driver's
	 * timer cancels itself; isRunning ORs them.
	 */
	private boolean runningFileRow = false;
	private boolean runningFileCol = false;
	private boolean runningModbusRTU = false;
	private boolean runningModbusTCPIP = false;
	private boolean runningSavio = false;
	private boolean runningAPI = false;
	/**
	 * Per-driver cursor: the index where the next batch scan starts. A cursor at or past the end
	 * of the list wraps to 0 on the next tick.
	 */
	private int IndiceVariabileSchedulazioneFileTestoRow = 0;
	private int IndiceVariabileSchedulazioneFileTestoCol = 0;
	private int IndiceVariabileSchedulazioneModbusRTU = 0;
	private int IndiceVariabileSchedulazioneModbusTCPIP = 0;
	private int IndiceVariabileSchedulazioneSavio = 0;
	private int IndiceVariabileSchedulazioneAPI = 0;
	/**
	 * True only when connections.csv was read and at least one valid variable survived loading;
	 * startScheduling does nothing otherwise.
	 */
	private boolean schedulingCondition = false;
	// One master per serial port and per host and port, each made by the first batch that uses it.
	private final Map<String, ModbusMaster> ModbusMasters = new ConcurrentHashMap<>();
	/**
	 * Tick period in milliseconds, also the divisor of the wait loops (20000 / 10 gives 2000
	 * cycles). It must be positive: Timer.schedule rejects a period of 0 and the wait loops divide
	 * by it.
	 */
	int timerInterval = 10;

	/**
	 * Driver codes as read from the driver column of connections.csv; getVariables rejects code 1
	 * and any code not listed here.
	 */
	public final static int DRIVER_FILE_ROW = 2;
	public final static int DRIVER_MODBUS_RTU = 3;
	public final static int DRIVER_FILE_COLUMN = 4;
	public final static int DRIVER_SAVIO = 5;
	public final static int DRIVER_MODBUS_TCPIP = 7;
	public final static int DRIVER_API = 8;

	/**
	 * Only checks that both CSV files exist and then loads them; an empty folder name logs an
	 * error, leaves both file flags false and so loads nothing.
	 */
	public Comunication(String apDir) {
		NAME += " " + this.getClass().getCanonicalName();
		LOG.info(NAME + " V" + Application.VERSION);
		// A null apDir throws NullPointerException here.
		if (apDir.equals("")) {
			LOG.error("Main folder not set");
		} else {
			dir = apDir;
			File file = new File(dir + File.separatorChar + "connections.csv");
			if (file.exists()) {
				connectionFileOk = true;
			} else {
				LOG.error("File: " + file.getPath() + " not found");
			}
			file = new File(dir + File.separatorChar + "tags.csv");
			if (file.exists()) {
				variablesFileOk = true;
			} else {
				LOG.error("File: " + file.getPath() + " not found");
			}
		}
		// Runs even when the folder is missing; areDefinitionFilesOk inside it stops the load.
		initData();
	}

	/**
	 * Connections must be loaded before variables, because getVariables resolves each tag's
	 * connection name to a position in the connections list.
	 */
	private void initData() {
		if (areDefinitionFilesOk()) {
			boolean atLeastOneConnection = getConnections();
			boolean atLeastOneVariable = getVariables();
			// Scheduling is allowed only if both loads succeeded and at least one valid variable
			// remains.
			schedulingCondition = atLeastOneConnection && atLeastOneVariable;
		}
	}

	/**
	 * Returns true when some connection uses the given driver and at least one loaded variable
	 * is on a connection of that driver. This decides which per-driver timers startScheduling
	 * creates.
	 */
	private boolean schedulingConditions(int apDriver) {
		// A variable on a connection of this driver also shows that such a connection exists.
		return variables.stream().anyMatch(o -> connections.get(o.getConnectionId()).getDriver() == apDriver);
	}

	public boolean areDefinitionFilesOk() {
		return connectionFileOk && variablesFileOk;
	}

	/**
	 * Every line, including any header line, becomes a Connection; rows are kept even when invalid
	 * so that list positions match file rows. Returns true once the whole file is read, even when
	 * it is empty. Calling it again appends the rows a second time.
	 */
	public boolean getConnections() {
		boolean rst = false;
		if (connectionFileOk) {
			File file = new File(dir + File.separatorChar + "connections.csv");
			try (BufferedReader br = new BufferedReader(new FileReader(file))) {
				String line;

				while ((line = br.readLine()) != null) {
					// The limit -1 keeps trailing empty fields, so "a,b," yields three fields with
					// the last one empty.
					String[] row = line.split(",", -1);
					connections.add(new Connection(row));
				}
				rst = true;
			} catch (Exception ex) {
				LOG.error(ex);
			}
		}
		return rst;
	}

	/**
	 * Returns the live list, not a copy; callers see removals and changes made by the scheduler.
	 */
	public ArrayList<ComVariable> getAllVariables() {
		return variables;
	}

	/**
	 * A tag row is kept only if it is a valid record, names a valid connection, has a name not
	 * used by an earlier valid tag, and passes the check for its connection's driver. Invalid rows
	 * are appended too and all dropped in one pass at the end. Returns true when at least one
	 * variable remains.
	 */
	public boolean getVariables() {
		boolean rst = false;
		if (variablesFileOk) {
			File file = new File(dir + File.separatorChar + "tags.csv");
			try (BufferedReader br = new BufferedReader(new FileReader(file))) {
				String line;
				while ((line = br.readLine()) != null) {
					String[] row = line.split(",", -1);
					ComVariable variable = new ComVariable(row);

					if (variable.isValidRecord()) {
						// The first valid connection whose name matches wins; its list position
						// becomes the variable's connection id.
						for (int i = 0; i < connections.size(); i++) {
							if (connections.get(i).isValidRecord()
									&& connections.get(i).getName().equals(variable.getConnectionName())) {
								variable.setConnectionId(i);
								break;
							}
						}
						// No valid connection of that name matched, so the variable is dropped.
						if (variable.getConnectionId() == -1) {
							variable.setValidRecord(false);
							LOG.info(variable.getName() + " id connection problem");
						}
					}
					if (variable.isValidRecord()) {
						// Only earlier valid variables are compared, so the first valid row of a
						// name is kept and later rows with the same name are dropped.
						for (int i = 0; i < variables.size(); i++) {
							if (variables.get(i).isValidRecord() && variables.get(i).getName().equals(variable.getName())) {
								variable.setValidRecord(false);
								LOG.info(variable.getName() + " variable not unique");
								break;
							}
						}
					}
					if (variable.isValidRecord()) {
						// The connection id is known to be set here, because variables without one
						// were marked invalid above.
						int apCollegamentoDriver = connections.get(variable.getConnectionId()).getDriver();

						switch (apCollegamentoDriver) {
						// Driver code 1 is rejected without a log message.
						case 1:
							variable.setValidRecord(false);
							break;
						case DRIVER_FILE_ROW:
						case DRIVER_FILE_COLUMN:
							variable.setValidRecord(checkFileVariablesCoherence(variable));
							break;
						case DRIVER_MODBUS_RTU:
						case DRIVER_MODBUS_TCPIP:
							variable.setValidRecord(checkModbusVariablesCoherence(variable));
							break;
						case DRIVER_SAVIO:
							variable.setValidRecord(checkSavioVariablesCoherence(variable));
							break;
						case DRIVER_API:
							variable.setValidRecord(checkAPIVariablesCoherence(variable));
							break;
						// Any code not handled above, for example 6, makes the variable invalid.
						default:
							variable.setValidRecord(false);
							LOG.info(variable.getName() + " data consistency error");
							break;
						}
					}
					// Invalid variables are appended as well and removed right after the loop, so
					// positions in the list settle only once loading ends.
					variables.add(variable);
				}
				// After this call every variable in the list is valid, which the scheduling loops
				// rely on when they look up connections by id.
				removeInvalidVariables();
				rst = variables.size() > 0;
			} catch (Exception ex) {
				LOG.error(ex);
			}
		}
		return rst;
	}

	/**
	 * Re-reads only the mask column from tags.csv. Each row's mask is copied to the loaded
	 * variable of the same name; rows with no loaded variable are skipped.
	 */
	public void refreshVariablesMask() {
		// Each row is parsed into a throwaway ComVariable only to read its name and mask.
		if (variablesFileOk) {
			File file = new File(dir + File.separatorChar + "tags.csv");
			try (BufferedReader br = new BufferedReader(new FileReader(file))) {
				String line;
				while ((line = br.readLine()) != null) {
					String[] row = line.split(",", -1);
					ComVariable apVariable = new ComVariable(row);
					// getVariable returns the last variable with that name, or null; names are
					// unique after loading.
					ComVariable variable = getVariable(apVariable.getName());
					if (variable != null) {
						variable.setMask(apVariable.getMask());
					}
				}
			} catch (Exception ex) {
				LOG.error(ex);
			}
		}
	}

	/**
	 * Returns true when anything was removed. Removal shifts positions, so ids from geVariablesId
	 * taken before the call no longer match.
	 */
	public boolean removeInvalidVariables() {
		return variables.removeIf(variable -> !variable.isValidRecord());
	}

	public int getVariablesSize() {
		return variables.size();
	}

	/**
	 * For each stored variable, the first matching name in the array sets its eRead flag; names
	 * not loaded are ignored.
	 */
	@Deprecated
	public void seteReadVariables(String[] variablesName, boolean offOn) {
		for (int i = 0; i < variables.size(); i++) {
			for (String name : variablesName) {
				if (variables.get(i).getName().equals(name)) {
					variables.get(i).seteRead(offOn);
					break;
				}
			}
		}
	}

	@Deprecated
	public void seteReadVariables(int[] idVariables, boolean offOn) {
		for (int i = 0; i < idVariables.length; i++) {
			if (idVariables[i] >= 0) {
				variables.get(idVariables[i]).seteRead(offOn);
			}
		}
	}

	/**
	 * Sets eRead on the given objects directly; they need not come from this instance's list.
	 */
	public void seteReadVariables(ComVariable[] variables, boolean offOn) {
		for (ComVariable variable : variables) {
			variable.seteRead(offOn);
		}
	}

	/**
	 * A write is flagged only when valueToWrite parses as a double, or the variable is a STRING.
	 * Other non-numeric values are skipped silently and keep their previous eWrite flag.
	 */
	public void seteWriteVariables(ComVariable[] variables, boolean offOn) {
		// A prefix test, so STRING_U also skips the numeric check. For example "12.5" on an INT is
		// flagged, while "abc" on an INT is not.
		for (ComVariable variable : variables) {
			try {
				if (!variable.getType().toUpperCase().startsWith("STRING")) {
					// The parsed value is discarded; parsing only tests that the text is numeric.
					Double.parseDouble(variable.getValueToWrite());
				}
				variable.seteWrite(offOn);
			} catch (Exception ex) {
			}
		}
	}

	@Deprecated
	public void seteWriteVariables(String[] variablesName, boolean offOn) {
		for (int i = 0; i < variables.size(); i++) {
			for (String name : variablesName) {
				if (variables.get(i).getName().equals(name)) {
					variables.get(i).seteWrite(offOn);
					break;
				}
			}
		}
	}

	@Deprecated
	public void seteWriteVariables(int[] idVariables, boolean offOn) {
		for (int i = 0; i < idVariables.length; i++) {
			if (idVariables[i] >= 0) {
				try {
					if (!variables.get(idVariables[i]).getType().toUpperCase().startsWith("STRING")) {
						Double.parseDouble(variables.get(idVariables[i]).getValueToWrite());
					}
					variables.get(idVariables[i]).seteWrite(offOn);
				} catch (Exception ex) {
				}
			}
		}
	}

	/**
	 * Clears readOk on each variable, so a later true means a driver task has read it since this
	 * call.
	 */
	public void setReadOkVariables(ComVariable[] variables) {
		for (ComVariable variable : variables) {
			variable.setReadOk(false);
		}
	}

	/**
	 * Clears writeOk on each variable, so a later true means a driver task has handled the write
	 * since this call.
	 */
	public void setWriteOkVariables(ComVariable[] variables) {
		for (ComVariable variable : variables) {
			variable.setWriteOk(false);
		}
	}

	@Deprecated
	public void setReadOkVariables(int[] idVariables) {
		for (int i = 0; i < idVariables.length; i++) {
			if (idVariables[i] >= 0) {
				variables.get(idVariables[i]).setReadOk(false);
			}
		}
	}

	@Deprecated
	public int[] getnReadVariables(int[] idVariables) {
		int[] getnRead = new int[idVariables.length];
		for (int i = 0; i < idVariables.length; i++) {
			if (idVariables[i] >= 0) {
				getnRead[i] = variables.get(idVariables[i]).getnRead();
			}
		}
		return getnRead;
	}

	@Deprecated
	public void setWriteOkVariables(int[] idVariables) {
		for (int i = 0; i < idVariables.length; i++) {
			if (idVariables[i] >= 0) {
				variables.get(idVariables[i]).setWriteOk(false);
			}
		}
	}

	@Deprecated
	public boolean getVariablesRead(int[] idVariables) {
		boolean rst = true;
		for (int i = 0; i < idVariables.length; i++) {
			if ((idVariables[i] >= 0) && !variables.get(idVariables[i]).isReadOk()) {
				rst = false;
				break;
			}
		}
		return rst;
	}

	@Deprecated
	public boolean getVariablesRead(int[] idVariables, int[] old_nRead) {
		boolean rst = true;
		for (int i = 0; i < idVariables.length; i++) {
			if ((idVariables[i] >= 0) && !variables.get(idVariables[i]).isReadOk(old_nRead[i])) {
				rst = false;
				break;
			}
		}
		return rst;
	}

	@Deprecated
	public boolean getVariablesWritten(int[] idVariables) {
		boolean rst = true;
		for (int i = 0; i < idVariables.length; i++) {
			if (idVariables[i] >= 0) {
				if (!variables.get(idVariables[i]).isWriteOk()) {
					rst = false;
					break;
				}
			}
		}
		return rst;
	}

	@Deprecated
	public int[] geVariablesId(String[] variablesName) {
		int[] rst = new int[variablesName.length];

		for (int i = 0; i < rst.length; i++) {
			rst[i] = -1;
		}
		for (int j = 0; j < rst.length; j++) {
			int i = -1;
			for (ComVariable variable : variables) {
				i++;
				if (rst[j] == -1) {
					if (variable.isValidRecord() && variable.getName().equals(variablesName[j])) {
						rst[j] = i;
						break;
					}
				}
			}
		}
		return rst;
	}

	/**
	 * Linear scan that keeps the last match; returns null when the name is not loaded.
	 */
	public ComVariable getVariable(String variableName) {
		ComVariable rst = null;

		for (ComVariable variable : variables) {
			if (variable.getName().equals(variableName)) {
				rst = variable;
			}
		}

		return rst;
	}

	/**
	 * Unknown names are dropped, so the result can be shorter than the input and its positions
	 * need not line up with the names.
	 */
	public ComVariable[] getVariables(String[] variablesName) {
		ComVariable[] rst = null;
		List<ComVariable> listVariables = new ArrayList<>();
		for (String variableName : variablesName) {
			ComVariable variable = getVariable(variableName);
			if (variable != null) {
				listVariables.add(variable);
			}
		}
		rst = listVariables.toArray(new ComVariable[listVariables.size()]);
		return rst;
	}

	@Deprecated
	public String[] getFormattedValues(int[] idVariables) {
		String[] rst = new String[idVariables.length];

		for (int i = 0; i < idVariables.length; i++) {
			if (idVariables[i] >= 0) {
				ComVariable variable = variables.get(idVariables[i]);
				if (variable.isValidRecord()) {
					// Only an exact STRING type bypasses the mask; STRING_U goes down the numeric
					// path and, being non-numeric, ends up returned unformatted.
					if (variable.getType().toUpperCase().equals("STRING")) {
						rst[i] = variable.getValueRead();
					} else {
						String maschera;
						Double K;
						Double Q;
						int posizioneK = variable.getMask().indexOf("K");
						int posizioneQ = variable.getMask().indexOf("Q");
						// A K or Q marker at index 0 is not detected, and K must come before Q for
						// both to be parsed.
						if (posizioneK > 0) {
							maschera = variable.getMask().substring(0, posizioneK);
							if (posizioneQ > 0) {
								K = Double.parseDouble(variable.getMask().substring(posizioneK + 1, posizioneQ));
								Q = Double.parseDouble(variable.getMask().substring(posizioneQ + 1, variable.getMask().length()));
							} else {
								K = Double.parseDouble(variable.getMask().substring(posizioneK + 1, variable.getMask().length()));
								Q = 0.0;
							}
						} else if (posizioneQ > 0) {
							maschera = variable.getMask().substring(0, posizioneQ);
							K = 1.0;
							Q = Double.parseDouble(variable.getMask().substring(posizioneQ + 1, variable.getMask().length()));
						} else {
							maschera = variable.getMask();
							K = 1.0;
							Q = 0.0;
						}
						String dato;
						try {
							// Undoes the write scaling of setFormattedValues. A value that is not
							// numeric passes through unchanged.
							dato = Double.toString(Double.parseDouble(variable.getValueRead()) / K - Q);
						} catch (NumberFormatException ex) {
							dato = variable.getValueRead();
						}
						// The decimal separator is fixed to '.' whatever the default locale; the
						// apostrophe grouping separator is never seen because grouping is switched
						// off below.
						DecimalFormatSymbols decimalFormatSymbols = new DecimalFormatSymbols();
						decimalFormatSymbols.setGroupingSeparator('\'');
						decimalFormatSymbols.setDecimalSeparator('.');
						DecimalFormat formatter = new DecimalFormat(maschera);
						formatter.setDecimalFormatSymbols(decimalFormatSymbols);
						formatter.setGroupingUsed(false);
						// Integer types also drop the mask's decimal places: with pattern "0.00"
						// the value is divided by 10 to the power 2.
						if (variable.getType().toUpperCase().equals("INT") || variable.getType().toUpperCase().equals("DINT")) {
							int posizioneVirgola = maschera.lastIndexOf(".");
							// Converts the dot's index into a count of decimal places: "0.00"
							// gives 4 - 1 - 1 = 2. No dot gives -1, reset to 0 below; a dot at
							// index 0 stays 0.
							if (posizioneVirgola > 0) {
								posizioneVirgola = maschera.length() - posizioneVirgola - 1;
							}
							if (posizioneVirgola < 0) {
								posizioneVirgola = 0;
							}
							try {
								rst[i] = formatter.format(Double.parseDouble(dato) / Math.pow(10, posizioneVirgola));
							} catch (Exception ex) {
								// The same "####" marker the drivers store on a failed read.
								rst[i] = "####";
							}
						} else {
							try {
								// A non-numeric value is returned unformatted.
								rst[i] = formatter.format(Double.parseDouble(dato));
							} catch (Exception ex) {
								rst[i] = dato;
							}
						}
					}
				} else {
					// Variables that became invalid are shown as "####" rather than formatted.
					rst[i] = "####";
				}
			} else {
				rst[i] = "####";
			}
		}
		return rst;
	}

	/**
	 * Destroys every master made so far. An exception is swallowed so the other masters are still
	 * destroyed.
	 */
	private void endScheduling() {
		// Masters stay in the map after being destroyed; the Modbus scheduling methods call init
		// again when they next find one not initialised.
		for (ModbusMaster master : ModbusMasters.values()) {
			try {
				if (master.isInitialized()) {
					master.destroy();
				}
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Does nothing when schedulingCondition is false or scheduling already runs. Otherwise it
	 * starts a watchdog timer plus one timer per driver that has variables; all are daemon threads
	 * and stop on their own tick after stopSchedulinig.
	 */
	public void startScheduling(int timerInterval) {
		if (schedulingCondition) {
			this.timerInterval = timerInterval;
			// A second call while running only changes the interval used by the wait loops; the
			// running timers keep their original period.
			if (!extRUN) {
				extRUN = true;
				Timer timer = new Timer("Scheduling", true);
				TimerTask timerTask = new TimerTask() {
					@Override
					public void run() {
						// The watchdog's only work: once extRUN is false it destroys all cached
						// masters and cancels itself. Each driver timer cancels itself separately.
						if (!extRUN) {
							endScheduling();
							timer.cancel();
						}
					}
				};
				// Delay 0, so the first tick runs at once; later ticks follow the fixed-delay rule
				// of Timer.schedule.
				timer.schedule(timerTask, 0, timerInterval);

				// A driver timer is created only when some variable uses a connection of that
				// driver.
				if (schedulingConditions(DRIVER_FILE_ROW)) {
					startFileRowScheduling(timerInterval);
				}
				if (schedulingConditions(DRIVER_FILE_COLUMN)) {
					startFileColScheduling(timerInterval);
				}
				if (schedulingConditions(DRIVER_API)) {
					startAPIScheduling(timerInterval);
				}
				if (schedulingConditions(DRIVER_MODBUS_RTU)) {
					startModbusRTUScheduling(timerInterval);
				}
				if (schedulingConditions(DRIVER_MODBUS_TCPIP)) {
					startModbusTCPIPScheduling(timerInterval);
				}
				if (schedulingConditions(DRIVER_SAVIO)) {
					startSavioScheduling(timerInterval);
				}
			}
		}
	}

	/**
	 * Each tick runs one fileRowScheduling batch on this timer's single thread, so two batches of
	 * the same driver never overlap; a batch that runs longer than the period only delays the next
	 * tick.
	 */
	private void startFileRowScheduling(int timerInterval) {
		Timer timer = new Timer("FileRow", true);
		TimerTask timerTask = new TimerTask() {
			@Override
			public void run() {
				if (extRUN) {
					runningFileRow = true;
					fileRowScheduling();
				} else {
					timer.cancel();
					runningFileRow = false;
					LOG.info("STOP FileRow");
				}
			}
		};
		timer.schedule(timerTask, 0, timerInterval);
		LOG.info("START FileRow");
	}

	/**
	 * Same life cycle as the row timer, for DRIVER_FILE_COLUMN connections.
	 */
	private void startFileColScheduling(int timerInterval) {
		Timer timer = new Timer("FileCol", true);
		TimerTask timerTask = new TimerTask() {
			@Override
			public void run() {
				if (extRUN) {
					runningFileCol = true;
					fileColScheduling();
				} else {
					timer.cancel();
					runningFileCol = false;
					LOG.info("STOP FileCol");
				}
			}
		};
		timer.schedule(timerTask, 0, timerInterval);
		LOG.info("START FileCol");
	}

	/**
	 * Same life cycle as the row timer; each tick handles every flagged API variable.
	 */
	private void startAPIScheduling(int timerInterval) {
		Timer timer = new Timer("API", true);
		TimerTask timerTask = new TimerTask() {
			@Override
			public void run() {
				if (extRUN) {
					runningAPI = true;
					APIScheduling();
				} else {
					timer.cancel();
					runningAPI = false;
					LOG.info("STOP API");
				}
			}
		};
		timer.schedule(timerTask, 0, timerInterval);
		LOG.info("START API");
	}

	/**
	 * Same life cycle as the row timer, for serial Modbus connections.
	 */
	private void startModbusRTUScheduling(int timerInterval) {
		Timer timer = new Timer("ModbusRTU", true);
		TimerTask timerTask = new TimerTask() {
			@Override
			public void run() {
				if (extRUN) {
					runningModbusRTU = true;
					modbusRTUScheduling();
				} else {
					timer.cancel();
					runningModbusRTU = false;
					LOG.info("STOP ModbusRTU");
				}
			}
		};
		timer.schedule(timerTask, 0, timerInterval);
		LOG.info("START ModbusRTU");
	}

	/**
	 * Same life cycle as the row timer, for Modbus TCP connections.
	 */
	private void startModbusTCPIPScheduling(int timerInterval) {
		Timer timer = new Timer("ModbusTCPIP", true);
		TimerTask timerTask = new TimerTask() {
			@Override
			public void run() {
				if (extRUN) {
					runningModbusTCPIP = true;
					modbusTCPIPScheduling();
				} else {
					timer.cancel();
					runningModbusTCPIP = false;
					LOG.info("STOP ModbusTCPIP");
				}
			}
		};
		timer.schedule(timerTask, 0, timerInterval);
		LOG.info("START ModbusTCPIP");
	}

	/**
	 * Same life cycle as the row timer, for DRIVER_SAVIO connections.
	 */
	private void startSavioScheduling(int timerInterval) {
		Timer timer = new Timer("Savio", true);
		TimerTask timerTask = new TimerTask() {
			@Override
			public void run() {
				if (extRUN) {
					runningSavio = true;
					savioScheduling();
				} else {
					timer.cancel();
					runningSavio = false;
					LOG.info("STOP Savio");
				}
			}
		};
		timer.schedule(timerTask, 0, timerInterval);
		LOG.info("START Savio");
	}

	/**
	 * Only clears the flag; each timer stops on its next tick, so isRunning can stay true for up
	 * to one more period per driver. The watchdog destroys the masters, and startScheduling can
	 * run again afterwards.
	 */
	public void stopSchedulinig() {
		extRUN = false;
	}

	/**
	 * True while at least one driver timer has ticked since the last start and has not yet
	 * stopped.
	 */
	public boolean isRunning() {
		return (runningFileRow || runningFileCol || runningModbusRTU || runningModbusTCPIP || runningSavio || runningAPI);
	}

	/**
	 * File tags need an address that parses as a positive integer (a 1-based row or column) and
	 * one of the listed types; any other type, or a non-numeric address, gives false.
	 */
	private boolean checkFileVariablesCoherence(ComVariable variable) {
		boolean rst = false;

		try {
			if (Integer.parseInt(variable.getAddress()) > 0) {
				switch (variable.getType().toUpperCase()) {
					case "CHAR":
					case "BYTE":
						rst = true;
						break;
					case "INT":
					case "WORD":
						rst = true;
						break;
					case "DINT":
					case "DWORD":
					case "REAL":
						rst = true;
						break;
					case "BOOL":
						rst = true;
						break;
					case "STRING":
						rst = true;
						break;
				}
			}
		} catch (Exception ex) {

		}

		return rst;
	}

	/**
	 * Checks Modbus address text by substring: INT needs "QW ", "IW " or "MW "; DINT also accepts
	 * "MD "; BOOL needs a word area and a trailing bit "X:0" to "X:15", as in "MW 10X:3"; STRING
	 * and STRING_U need "MC" then byte count, a space and start register, as in "MC20 100"; REAL
	 * needs "MD ". Any other type gives false.
	 */
	private boolean checkModbusVariablesCoherence(ComVariable variable) {
		boolean rst = false;

		switch (variable.getType().toUpperCase()) {
			case "INT":
				if (variable.getAddress().contains("QW ") || variable.getAddress().contains("IW ") || variable.getAddress()
						.contains("MW ")) {
					rst = true;
				}
				break;
			case "DINT":
				if (variable.getAddress().contains("QW ") || variable.getAddress().contains("IW ") || variable.getAddress()
						.contains("MW ") || variable.getAddress().contains("MD ")) {
					rst = true;
				}
				break;
			case "BOOL":
				if (variable.getAddress().contains("QW ") || variable.getAddress().contains("IW ") || variable.getAddress()
						.contains("MW ")) {
					for (int i = 0; i < 16; i++) {
						if (variable.getAddress().endsWith("X:" + i)) {
							rst = true;
							break;
						}
					}
				}
				break;
			case "STRING":
			case "STRING_U":
				if (variable.getAddress().startsWith("MC")) {
					// find accepts the pattern anywhere in the address, so extra trailing text
					// does not fail the check.
					Pattern pattern = Pattern.compile("MC(\\d+)\\s(\\d+)");
					Matcher matcher = pattern.matcher(variable.getAddress());
					if (matcher.find()) {
						rst = true;
					}
				}
				break;
			case "REAL":
				if (variable.getAddress().contains("MD ")) {
					rst = true;
				}
				break;
		}

		return rst;
	}

	/**
	 * Type "3" needs a non-empty params[2]; type "1" needs params[0] between 1 and 11; any other
	 * type gives false. For type "1" params[0] must parse as an int, or the NumberFormatException
	 * reaches getVariables.
	 */
	private boolean checkSavioVariablesCoherence(ComVariable variable) {
		boolean rst = false;

		String[] params = variable.getParams();
		if (params[1].equals("3")) {
			if (!params[2].equals("")) {
				rst = true;
			}
		} else if (params[1].equals("1")) {
			if (Integer.parseInt(params[0]) > 0 && Integer.parseInt(params[0]) < 12) {
				rst = true;
			}
		}
		return rst;
	}

	/**
	 * The connection-level URL parts are not checked; only the tag's params[0] and params[1] must
	 * be non-empty. params[2], the JSON key path, may be empty.
	 */
	private boolean checkAPIVariablesCoherence(ComVariable variable) {
		boolean rst = false;

		String[] params = variable.getParams();
		if (params[0].length() > 0 && params[1].length() > 0) {
			rst = true;
		}

		return rst;
	}

	/**
	 * Picks one batch: adjacent flagged row-file variables on the same file, all reads or all
	 * writes, starting from the cursor. The file is read once; reads take the line whose 1-based
	 * number is the address, and writes replace lines and save the file once. The return value is
	 * always an empty string.
	 */
	private String fileRowScheduling() {
		String rst = "";
		int Nvariabili = 0;
		String fileName = "";
		int readWrite = -1; // -1: indifferente 0: scegliere read 1: scegliere write

		// Variables removed elsewhere, or a batch that ended at the list's end, can leave the
		// cursor past the end; it restarts from 0.
		if (IndiceVariabileSchedulazioneFileTestoRow >= variables.size()) {
			IndiceVariabileSchedulazioneFileTestoRow = 0;
		}

		int i;
		for (i = IndiceVariabileSchedulazioneFileTestoRow; i < variables.size(); i++) {
			ComVariable variable = variables.get(i);
			if (variable.isValidRecord()) {
				Connection connection = connections.get(variable.getConnectionId());
				if (connection.getDriver() == DRIVER_FILE_ROW) {
					if (variable.iseWrite() || variable.iseRead()) {
						int apReadWrite;

						// A write needs both eWrite and a non-empty valueToWrite; a variable with
						// eWrite but an empty value is treated as a read.
						if (!variable.getValueToWrite().equals("") && variable.iseWrite()) {
							apReadWrite = 1;
						} else {
							apReadWrite = 0;
						}
						// The first flagged variable fixes the mode. Before the batch starts, a
						// variable of the other mode is skipped; after it starts, one ends the
						// batch.
						if (readWrite == -1 || readWrite == apReadWrite) {
							readWrite = apReadWrite;
						} else {
							if (Nvariabili > 0) {
								break;
							} else {
								continue;
							}
						}
						// The first batch member fixes the file from connection parameter 0; later
						// members must name the same path, even if they belong to another
						// connection.
						if (Nvariabili <= 0) {
							fileName = connection.getParameters()[0];
							Nvariabili += 1;
						} else {
							if (fileName.equals(connection.getParameters()[0])) {
								Nvariabili += 1;
							} else {
								break;
							}
						}
					} else {
						// An unflagged variable ends a started batch, so only adjacent variables
						// are grouped.
						if (Nvariabili > 0) {
							break;
						}
					}
				} else {
					if (Nvariabili > 0) {
						break;
					}
				}
			} else {
				if (Nvariabili > 0) {
					break;
				}
			}
		}

		// Points the cursor at the batch's first member. Example: members at 4 and 5 and a break
		// at 6 give 6 - 2 = 4. With no batch, the cursor becomes the list size and wraps on the
		// next tick.
		IndiceVariabileSchedulazioneFileTestoRow = i - Nvariabili;

		if (Nvariabili > 0) {
			List<String> lines = new ArrayList<>();

			try {
				// Paths starting with "smb" are opened through jcifs SmbFile; any other path is
				// read as a local file. On a read error the error is logged and lines stays empty.
				if (fileName.startsWith("smb")) {
					SmbFile smbFile = new SmbFile(fileName);

					try (
							SmbFileInputStream smbFileInputStream = new SmbFileInputStream(smbFile);
							InputStreamReader isr = new InputStreamReader(smbFileInputStream);
							BufferedReader reader = new BufferedReader(isr)) {
						lines = reader.lines().collect(Collectors.toList());
					}
				} else {
					File file = new File(fileName);
					// Files.readAllLines decodes the file as UTF-8.
					lines = Files.readAllLines(file.toPath());
				}
			} catch (Exception ex) {
				LOG.error(ex);
			}

			for (i = 0; i < Nvariabili; i++) {
				if (readWrite == 0) {

					// In read mode the cursor itself walks the batch, one step per variable.
					ComVariable variable = variables.get(IndiceVariabileSchedulazioneFileTestoRow);
					try {
						// Address 1 reads lines.get(0); a missing row or a bad address gives
						// "####".
						variable.setValueRead(lines.get(Integer.parseInt(variable.getAddress()) - 1));
					} catch (Exception ex) {
						variable.setValueRead("####");
					} finally {
						variable.setReadOk(true);
						variable.incnRead();
						variable.seteRead(false);
					}
					IndiceVariabileSchedulazioneFileTestoRow++;
				} else {
					// In write mode the cursor is not moved here; it is advanced in the finally
					// block after the file is saved.
					ComVariable variable = variables.get(IndiceVariabileSchedulazioneFileTestoRow + i);
					Connection connection = connections.get(variable.getConnectionId());
					fileName = connection.getParameters()[0];
					int row = Integer.parseInt(variable.getAddress());
					// Pads the file with empty lines up to the target row. Example: a 2-line file
					// and row 5 add three empty lines, then line index 4 is replaced.
					for (int j = lines.size(); j < row; j++) {
						lines.add("");
					}
					lines.set(row - 1, variable.getValueToWrite());
				}
			}
			// The file is written once, after all the batch's lines have been changed.
			if (readWrite == 1) {
				try {
					if (fileName.startsWith("smb")) {
						// The SMB path joins lines with "\n" and no trailing newline, while
						// Files.write below ends every line with the platform line separator.
						String output = String.join("\n", lines);
						SmbFile smbFile = new SmbFile(fileName);
						try (SmbFileOutputStream smbFileOutPutStream = new SmbFileOutputStream(smbFile)) {
							smbFileOutPutStream.write(output.getBytes());
						}
					} else {
						Files.write(Paths.get(fileName), lines);
					}
					// Only after a successful save does valueRead take the written value and
					// valueToWrite get cleared.
					for (i = 0; i < Nvariabili; i++) {
						ComVariable variable = variables.get(IndiceVariabileSchedulazioneFileTestoRow + i);
						variable.setValueRead(variable.getValueToWrite());
						variable.setValueToWrite("");
					}
				} catch (Exception ex) {
					LOG.error(ex);
				} finally {
					// Runs even after a failed save: eWrite is cleared and writeOk set, so the
					// timer does not retry and valueToWrite keeps the unwritten value.
					for (i = 0; i < Nvariabili; i++) {
						ComVariable variable = variables.get(IndiceVariabileSchedulazioneFileTestoRow);
						variable.seteWrite(false);
						variable.setWriteOk(true);
						IndiceVariabileSchedulazioneFileTestoRow++;
					}
				}
			}
		}

		return rst;
	}

	/**
	 * Read-only driver: it groups adjacent variables with eRead and no eWrite on the same file,
	 * reads only the file's last line, splits it with the first member's separator and gives each
	 * variable the field at its 1-based column address.
	 */
	private String fileColScheduling() {
		String rst = "";
		int Nvariabili = 0;
		String fileName = "";

		if (IndiceVariabileSchedulazioneFileTestoCol >= variables.size()) {
			IndiceVariabileSchedulazioneFileTestoCol = 0;
		}

		int i;
		String splitSeparator = ",";
		for (i = IndiceVariabileSchedulazioneFileTestoCol; i < variables.size(); i++) {
			ComVariable variable = variables.get(i);
			if (variable.isValidRecord()) {
				Connection connection = connections.get(variable.getConnectionId());
				if (connection.getDriver() == DRIVER_FILE_COLUMN) {
					// A variable with eWrite set ends the batch; this driver never writes files.
					if (variable.iseRead() && !variable.iseWrite()) {
						if (Nvariabili > 0) {
							if (fileName.equals(connection.getParameters()[0])) {
								Nvariabili += 1;
							} else {
								break;
							}
						} else {
							fileName = connection.getParameters()[0];
							// The separator comes from the batch's own connection. An empty
							// separator falls back to a comma.
							splitSeparator = connection.getParameters()[1];
							Nvariabili += 1;
						}
					} else {
						if (Nvariabili > 0) {
							break;
						}
					}
				} else {
					if (Nvariabili > 0) {
						break;
					}
				}
			} else {
				if (Nvariabili > 0) {
					break;
				}
			}
		}
		// Same cursor rule as the row driver: it points at the batch's first member, or at the
		// list's end when no batch was found.
		IndiceVariabileSchedulazioneFileTestoCol = i - Nvariabili;

		if (Nvariabili > 0) {
			String lastLine = "";
			String[] var = null;

			try {
				if (fileName.startsWith("smb")) {
					SmbFile smbFile = new SmbFile(fileName);

					try (
							SmbFileInputStream smbFileInputStream = new SmbFileInputStream(smbFile);
							InputStreamReader isr = new InputStreamReader(smbFileInputStream);
							BufferedReader reader = new BufferedReader(isr)) {
						lastLine = getLastLine(reader);
					}
				} else {
					FileReader fr = new FileReader(fileName);
					try (BufferedReader reader = new BufferedReader(fr)) {
						lastLine = getLastLine(reader);
					}
				}
				// String.split treats the separator as a regular expression, so "|" or "." would
				// not split as a literal character.
				if (splitSeparator.equals("")) {
					splitSeparator = ",";
				}
				// Trailing empty fields are dropped: "1;2;;" with ";" gives ["1","2"], so column 3
				// reads "####".
				var = lastLine.split(splitSeparator);
			} catch (Exception ex) {
				LOG.error(ex);
			}

			for (i = 0; i < Nvariabili; i++) {
				ComVariable variable = variables.get(IndiceVariabileSchedulazioneFileTestoCol);
				try {
					// If the file could not be read, var is null and every variable in the batch
					// gets "####".
					variable.setValueRead(var[Integer.parseInt(variable.getAddress()) - 1]);
				} catch (Exception ex) {
					variable.setValueRead("####");
				} finally {
					variable.setReadOk(true);
					variable.incnRead();
					variable.seteRead(false);
				}
				IndiceVariabileSchedulazioneFileTestoCol++;
			}
		}
		return rst;
	}

	/**
	 * Reads the whole stream and keeps only its last line; an empty stream gives "".
	 */
	private String getLastLine(BufferedReader br) throws Exception {
		String line = "";
		String lineNew;
		while ((lineNew = br.readLine()) != null) {
			line = lineNew;
		}
		return line;
	}

	/**
	 * Groups adjacent flagged variables that share serial port, port settings, slave address and
	 * the two-letter area, with register addresses following one another without gaps. One
	 * read-holding-registers or write-registers request then serves the whole batch. INT and BOOL
	 * take one register; DINT and REAL take two.
	 */
	private String modbusRTUScheduling() {
		String rst = "";
		int Nvariabili = 0;
		String portAddress = "";
		String port = "";
		String portParameters = "";
		String variableType = "";
		int startAddress = 0;
		int offset = 0;
		ArrayList<Short> values = new ArrayList<>();
		int readWrite = -1; // -1: indifferente 0: scegliere read 1: scegliere write

		if (IndiceVariabileSchedulazioneModbusRTU >= variables.size()) {
			IndiceVariabileSchedulazioneModbusRTU = 0;
		}

		int i;
		for (i = IndiceVariabileSchedulazioneModbusRTU; i < variables.size(); i++) {
			ComVariable variable = variables.get(i);
			if (variable.isValidRecord()) {
				Connection connection = connections.get(variable.getConnectionId());
				if (connection.getDriver() == DRIVER_MODBUS_RTU) {
					if (variable.iseRead() || variable.iseWrite()) {
						int apReadWrite;

						// Same read or write choice and mode lock as in fileRowScheduling.
						if (!variable.getValueToWrite().equals("") && variable.iseWrite()) {
							apReadWrite = 1;
						} else {
							apReadWrite = 0;
						}
						if (readWrite == -1 || readWrite == apReadWrite) {
							readWrite = apReadWrite;
						} else {
							if (Nvariabili > 0) {
								break;
							} else {
								continue;
							}
						}

						// The first member fixes the batch: connection parameters are port name,
						// "baud_parity_dataBits_stopBits" and slave address, and the area is the
						// first two address characters. The start register is the number after the
						// area and its space, cut at "X:" when present: "MW 10X:3" gives 10.
						if (Nvariabili == 0) {
							port = connection.getParameters()[0];
							portParameters = connection.getParameters()[1];
							portAddress = connection.getParameters()[2];
							variableType = variable.getAddress().trim().substring(0, 2);
							int start = variable.getAddress().indexOf(variableType + " ");
							int end = variable.getAddress().indexOf("X:");
							if (end > -1) {
								startAddress = Integer.parseInt(variable.getAddress().substring(start + 3, end));
							} else {
								startAddress = Integer.parseInt(variable.getAddress().substring(start + 3));
							}
						}

						// Later members must match port, settings, slave address and area; the
						// first member matches trivially.
						if (port.equals(connection.getParameters()[0]) && portParameters.equals(connection.getParameters()[1]) && portAddress
								.equals(connection.getParameters()[2]) && variableType.equals(variable.getAddress().trim().substring(0, 2))) {

							int inizio = variable.getAddress().indexOf(variableType + " ");
							int fine = variable.getAddress().indexOf("X:");
							int address;
							if (fine > -1) {
								address = Integer.parseInt(variable.getAddress().substring(inizio + 3, fine));
							} else {
								address = Integer.parseInt(variable.getAddress().substring(inizio + 3));
							}

							// Contiguity test. Example: INT at MW 10 (offset 1), DINT at MW 11
							// (offset 3), INT at MW 13 (offset 4). Two bits of one word, "MW
							// 10X:3" then "MW 10X:4", fall into separate batches because the
							// second needs address 11.
							if (address == (startAddress + offset)) {
								offset += 1;
								if (variable.getType().toUpperCase().equals("DINT") || variable.getType().toUpperCase().equals("REAL")) {
									offset += 1;
								}
								if (readWrite == 0) {
									Nvariabili++;
								} else {
									// Values become 16-bit registers in send order. INT uses
									// Short.parseShort, so it must lie within -32768 to 32767.
									try {
										switch (variable.getType().toUpperCase()) {
											case "INT":
												values.add(Short.parseShort(variable.getValueToWrite()));
												break;
											case "DINT":
												// On RTU a DINT goes high word first, as the DINT read
												// below expects, and a REAL low word first.
												int bits = Integer.parseInt(variable.getValueToWrite());
												// Example: 70000 is 0x00011170, so the registers
												// sent are 1 then 4464.
												values.add((short) ((bits & 0xffff0000L) >> 16));
												values.add((short) (bits & 0xffffL));
												break;
											case "REAL":
												// Example: 1.0f has bits 0x3F800000, so 0x0000 is
												// sent first and then 0x3F80.
												bits = Float.floatToIntBits(Float.parseFloat(variable.getValueToWrite()));
												values.add((short) (bits & 0xffffL));
												values.add((short) ((bits & 0xffff0000L) >> 16));
												break;
										}
									} catch (Exception e) {
										LOG.error(e);
									}
									Nvariabili++;
								}
							} else {
								if (Nvariabili > 0) {
									break;
								}
							}
						} else {
							if (Nvariabili > 0) {
								break;
							}
						}
					} else {
						if (Nvariabili > 0) {
							break;
						}
					}
				} else {
					if (Nvariabili > 0) {
						break;
					}
				}
			} else {
				if (Nvariabili > 0) {
					break;
				}
			}
		}
		// Same cursor rule: it points at the batch's first member.
		IndiceVariabileSchedulazioneModbusRTU = i - Nvariabili;
		if (Nvariabili > 0) {
			// Fallback settings used when the settings text cannot be fully parsed. Example:
			// "19200_E" gives baud 19200 and parity 2, then fails on the missing data-bits field,
			// keeping 8 data bits and 1 stop bit. Parity letters n, o, e, m, s map to 0 to 4, and
			// any other letter keeps 0.
			int baudrate = 9600;
			int parity = 0;
			int dataBits = 8;
			int stopBits = 1;
			try {
				String[] parameters = portParameters.split("_");
				baudrate = Integer.parseInt(parameters[0]);
				if (parameters[1].equalsIgnoreCase("n")) {
					parity = 0;
				} else if (parameters[1].equalsIgnoreCase("o")) {
					parity = 1;
				} else if (parameters[1].equalsIgnoreCase("e")) {
					parity = 2;
				} else if (parameters[1].equalsIgnoreCase("m")) {
					parity = 3;
				} else if (parameters[1].equalsIgnoreCase("s")) {
					parity = 4;
				}
				dataBits = Integer.parseInt(parameters[2]);
				stopBits = Integer.parseInt(parameters[3]);
			} catch (Exception ex) {
				LOG.error(ex);
			}
			// Masters are keyed by port name only.
			ModbusMaster master = ModbusMasters.get(port);
			if (master == null) {
				ModbusFactory modbusFactory = new ModbusFactory();
				// The port's master is created once, from the settings of the first batch on that
				// port, and is reused for every later batch on it.
				SerialPortWrapperImpl_jssc spw = new SerialPortWrapperImpl_jssc(port, baudrate, 0, dataBits, stopBits, parity);
				master = modbusFactory.createRtuMaster(spw, 0, 0);
				ModbusMasters.put(port, master);
				// Retries and timeout are applied only when the master is created.
				master.setRetries(1);
				master.setTimeout(50);
			}
			// a new master, one destroyed by a stop, or one whose init failed, is initialised here
			if (!master.isInitialized()) {
				// An init failure is swallowed; the send below then fails and the batch's
				// variables end up with "####".
				try {
					master.init();
				} catch (Exception e) {
				}
			}

			if (readWrite == 0) {
				ArrayList<String> alRisposta = new ArrayList<>();
				try {
					// offset now equals the register count of the batch, 4 in the MW 10 example
					// above.
					ReadHoldingRegistersRequest request = new ReadHoldingRegistersRequest(Integer.parseInt(portAddress), startAddress, offset);

					ReadHoldingRegistersResponse response = (ReadHoldingRegistersResponse) master.send(request);

					// An exception response leaves the register list empty, so every variable in
					// the batch reads "####".
					if (response.isException()) {
						LOG.error("Exception response: message=" + response.getExceptionMessage());
					} else {
						short[] apShort = response.getShortData();

						for (i = 0; i < apShort.length; i++) {
							// Registers are kept as signed decimal text, for example 65535 on the
							// wire becomes "-1".
							alRisposta.add(String.valueOf(apShort[i]));

						}
					}
				} catch (Exception e) {
					LOG.error(e);
				}

				for (i = 0; i < Nvariabili; i++) {
					ComVariable apVariabile = variables.get(IndiceVariabileSchedulazioneModbusRTU);
					try {
						int iHig;
						int iLow;
						switch (apVariabile.getType().toUpperCase()) {
							case "INT":
								apVariabile.setValueRead(alRisposta.get(i));
								break;
							case "DINT":
								// Masking with 0xffff reads each signed short as unsigned.
								// Example: registers 1 and 4464 give (1 << 16) | 4464 = 70000.
								short sHig = Short.parseShort(alRisposta.get(i));
								i += 1;
								short sLow = Short.parseShort(alRisposta.get(i));
								iHig = (sHig & 0xffff) << 16;
								iLow = sLow & 0xffff;
								apVariabile.setValueRead(String.valueOf(iHig | iLow));
								break;
							case "REAL":
								// REAL is read low word first, the reverse of DINT, matching the
								// REAL write order above.
								sLow = Short.parseShort(alRisposta.get(i));
								i += 1;
								sHig = Short.parseShort(alRisposta.get(i));
								iHig = (sHig & 0xffff) << 16;
								iLow = sLow & 0xffff;
								apVariabile.setValueRead(String.valueOf(Float.intBitsToFloat(iHig | iLow)));
								break;
							case "BOOL":
								// Without "X:" the whole register is stored. With a bit, register
								// 8 and "X:3" give "1"; BigInteger.testBit uses two's complement,
								// so bit 15 of a negative register is 1.
								String value = alRisposta.get(i);
								int isBit = apVariabile.getAddress().indexOf("X:");
								if (isBit > -1) {
									int bit = Integer.parseInt(apVariabile.getAddress().substring(isBit + 2));
									value = BigInteger.valueOf(Long.parseLong(value)).testBit(bit) ? "1" : "0";
								}
								apVariabile.setValueRead(value);
								break;
						}
					} catch (Exception e) {
						// Any parse or index error, including a short or empty response, stores
						// "####".
						apVariabile.setValueRead("####");
					} finally {
						apVariabile.setReadOk(true);
						apVariabile.incnRead();
						apVariabile.seteRead(false);
					}
					IndiceVariabileSchedulazioneModbusRTU++;
				}
			} else {
				// The registers collected during batching go out in one write-registers request
				// starting at the batch's first address.
				try {
					short[] shValues = new short[values.size()];
					for (int j = 0; j < shValues.length; j++) {
						shValues[j] = values.get(j);
					}
					WriteRegistersRequest request = new WriteRegistersRequest(Integer.parseInt(portAddress), startAddress, shValues);
					WriteRegistersResponse response = (WriteRegistersResponse) master.send(request);

					// On an exception response valueRead is not updated, but the finally block
					// still marks the batch written.
					if (!response.isException()) {
						for (i = 0; i < Nvariabili; i++) {
							ComVariable apVariabile = variables.get(IndiceVariabileSchedulazioneModbusRTU + i);
							apVariabile.setValueRead(apVariabile.getValueToWrite());
							apVariabile.setValueToWrite("");
						}
					}
				} catch (Exception ex) {
					LOG.error(ex);
				} finally {
					// Runs on success and failure alike: eWrite is cleared, writeOk set and the
					// cursor moved past the batch.
					for (i = 0; i < Nvariabili; i++) {
						ComVariable variable = variables.get(IndiceVariabileSchedulazioneModbusRTU);
						variable.seteWrite(false);
						variable.setWriteOk(true);
						IndiceVariabileSchedulazioneModbusRTU++;
					}
				}
			}
		}
		return rst;
	}

	/**
	 * Like the RTU driver, but for a TCP server. Connection parameters are host, port, slave id
	 * and "|"-separated flags, and members are grouped by host, port and the first address
	 * character only, so MW, MD and MC addresses can share a batch. STRING variables with address
	 * "MCn start" take n / 2 registers.
	 */
	private String modbusTCPIPScheduling() {
		String rst = "";
		int Nvariabili = 0;
		String serverAddress = "";
		String port = "";
		int slaveId = 1;
		boolean swapw = false;
		boolean littleEndian = false;
		String variableType = "";
		int startAddress = 0;
		int offset = 0;
		ArrayList<Short> values = new ArrayList<>();
		int readWrite = -1; // -1: indifferente 0: scegliere read 1: scegliere write

		if (IndiceVariabileSchedulazioneModbusTCPIP >= variables.size()) {
			IndiceVariabileSchedulazioneModbusTCPIP = 0;
		}

		int i;
		for (i = IndiceVariabileSchedulazioneModbusTCPIP; i < variables.size(); i++) {
			ComVariable variable = variables.get(i);
			if (variable.isValidRecord()) {
				Connection connection = connections.get(variable.getConnectionId());
				if (connection.getDriver() == DRIVER_MODBUS_TCPIP) {
					if (variable.iseRead() || variable.iseWrite()) {
						int apReadWrite;

						if (!variable.getValueToWrite().equals("") && variable.iseWrite()) {
							apReadWrite = 1;
						} else {
							apReadWrite = 0;
						}
						if (readWrite == -1 || readWrite == apReadWrite) {
							readWrite = apReadWrite;
						} else {
							if (Nvariabili > 0) {
								break;
							} else {
								continue;
							}
						}

						if (Nvariabili == 0) {
							serverAddress = connection.getParameters()[0];
							port = connection.getParameters()[1];
							// slaveId keeps its initial 1 when parameter 2 is not a number.
							try {
								slaveId = Integer.parseInt(connection.getParameters()[2]);
							} catch (Exception ex) {
							}
							// Flags are separated by "|", escaped since String.split takes a regex.
							String[] flags = connection.getParameters()[3].split("\\|", -1);
							swapw = Arrays.asList(flags).contains("SWAP_WORD");
							littleEndian = Arrays.asList(flags).contains("LITTLE_ENDIAN");
							// Only the first character is kept as the batch area, for example "M".
							variableType = variable.getAddress().trim().substring(0, 1);
							String variablePrefix = variable.getAddress().trim().substring(0, 2);
							// For "MC20 100" the start register is group 2, that is 100.
							if (variablePrefix.equalsIgnoreCase("MC")) {
								Pattern pattern = Pattern.compile("MC(\\d+)\\s(\\d+)");
								Matcher matcher = pattern.matcher(variable.getAddress());
								matcher.find();
								startAddress = Integer.parseInt(matcher.group(2));
							} else {
								int start = variable.getAddress().indexOf(variablePrefix + " ");
								int end = variable.getAddress().indexOf("X:");
								if (end > -1) {
									startAddress = Integer.parseInt(variable.getAddress().substring(start + 3, end));
								} else {
									startAddress = Integer.parseInt(variable.getAddress().substring(start + 3));
								}
							}
						}
						// The slave id and flags of the batch come from the first member's
						// connection; later members are compared only on host, port and area
						// character.
						if (serverAddress.equals(connection.getParameters()[0]) && port.equals(connection.getParameters()[1]) && variableType
								.equals(variable.getAddress().trim().substring(0, 1))) {
							String prefissoVariabile = variable.getAddress().trim().substring(0, 2);
							int address;
							int nword = 0;
							if (prefissoVariabile.equalsIgnoreCase("MC")) {
								Pattern pattern = Pattern.compile("MC(\\d+)\\s(\\d+)");
								Matcher matcher = pattern.matcher(variable.getAddress());
								matcher.find();
								int inizio = Integer.parseInt(matcher.group(2));
								// Byte count halved, rounded down: "MC20 100" gives 10 registers
								// and "MC5 ..." gives 2.
								nword = Integer.parseInt(matcher.group(1)) / 2;
								address = inizio;
							} else {
								int inizio = variable.getAddress().indexOf(prefissoVariabile + " ");
								int fine = variable.getAddress().indexOf("X:");
								if (fine > -1) {
									address = Integer.parseInt(variable.getAddress().substring(inizio + 3, fine));
								} else {
									address = Integer.parseInt(variable.getAddress().substring(inizio + 3));
								}
							}
							// For STRING, offset grows by 1 and then by nword - 1, nword registers
							// in all: "MC20 100" moves the next expected address to 110.
							if (address == (startAddress + offset)) {
								offset += 1;
								if (variable.getType().toUpperCase().equals("DINT") || variable.getType().toUpperCase().equals("REAL")) {
									offset += 1;
								} else if (variable.getType().toUpperCase().equals("STRING")) {
									offset = offset + nword - 1;
								}
								if (readWrite == 0) {
									Nvariabili++;
								} else {
									try {
										int bits;
										switch (variable.getType().toUpperCase()) {
											case "INT":
												values.add(Short.parseShort(variable.getValueToWrite()));
												break;
											case "DINT":
												// Words go in the read's order: high first unless SWAP_WORD.
												bits = Integer.parseInt(variable.getValueToWrite());
												// With SWAP_WORD the low word is sent first.
												if (!swapw) {
													values.add((short) ((bits & 0xffff0000L) >> 16));
													values.add((short) (bits & 0xffffL));
												} else {
													values.add((short) (bits & 0xffffL));
													values.add((short) ((bits & 0xffff0000L) >> 16));
												}
												break;
											case "REAL":
												bits = Float.floatToIntBits(Float.parseFloat(variable.getValueToWrite()));
												if (!swapw) {
													values.add((short) ((bits & 0xffff0000L) >> 16));
													values.add((short) (bits & 0xffffL));
												} else {
													values.add((short) (bits & 0xffffL));
													values.add((short) ((bits & 0xffff0000L) >> 16));
												}
												break;
											// Two characters per register, first character in the
											// high byte; an odd length leaves the last low byte 0.
											// Example: "ABC" gives 0x4142 and 0x4300. The register
											// count here comes from the text length.
											case "STRING":
												String s = variable.getValueToWrite();
												for (int j = 0; j < s.length(); j += 2) {
													char c = s.charAt(j);
													short ascii = (short) c;
													ascii <<= 8;
													if (j + 1 < s.length()) {
														ascii = (short) (ascii | (short) s.charAt(j + 1));
													}
													values.add(ascii);
												}
												break;
											// One register per UTF-16 code unit, with no packing.
											case "STRING_U":
												s = variable.getValueToWrite();
												for (int j = 0; j < s.length(); j++) {
													char c = s.charAt(j);
													short ascii = (short) c;
													values.add(ascii);
												}
												break;
										}
									} catch (Exception e) {
										LOG.error(e);
									}
									Nvariabili++;
								}
							} else {
								if (Nvariabili > 0) {
									break;
								}
							}
						} else {
							if (Nvariabili > 0) {
								break;
							}
						}
					} else {
						if (Nvariabili > 0) {
							break;
						}
					}
				} else {
					if (Nvariabili > 0) {
						break;
					}
				}
			} else {
				if (Nvariabili > 0) {
					break;
				}
			}
		}
		IndiceVariabileSchedulazioneModbusTCPIP = i - Nvariabili;
		if (Nvariabili > 0) {
			// Masters are keyed by "host:port", so connections with different slave ids on one
			// server share a master.
			String hostPort = serverAddress + ":" + port;
			ModbusMaster master = ModbusMasters.get(hostPort);
			if (master == null) {
				// Each host and port has its own master, created once and reused for all later
				// batches to it.
				ModbusFactory modbusFactory = new ModbusFactory();
				IpParameters params = new IpParameters();
				params.setHost(serverAddress);
				params.setPort(Integer.parseInt(port));

				master = modbusFactory.createTcpMaster(params, true);
				ModbusMasters.put(hostPort, master);
				// Retries and timeout are applied only when the master is created.
				master.setRetries(0);
				master.setTimeout(2000);
			}
			// a new master, one destroyed by a stop, or one whose init failed, is initialised here
			if (!master.isInitialized()) {
				try {
					master.init();
				} catch (Exception e) {
				}
			}

			if (readWrite == 0) {
				ArrayList<String> alRisposta = new ArrayList<>();
				try {
					// offset holds the total register count, including the extra words of DINT,
					// REAL and STRING members.
					ReadHoldingRegistersRequest request = new ReadHoldingRegistersRequest(slaveId, startAddress, offset);

					ReadHoldingRegistersResponse response = (ReadHoldingRegistersResponse) master.send(request);
					if (response.isException()) {
						LOG.error("Exception response: message=" + response.getExceptionMessage());
					} else {
						short[] apShort = response.getShortData();
						for (i = 0; i < apShort.length; i++) {
							alRisposta.add(String.valueOf(apShort[i]));
						}
					}
				} catch (Exception e) {
					LOG.error(e);
				}
				// ofset adds the extra registers taken by multi-register variables on top of i,
				// which counts variables.
				int ofset = 0;
				// Register index is i + ofset. Example batch INT, DINT, "MC4": INT reads register
				// 0, DINT reads 1 and 2 (ofset 1), and the string reads registers 3 and 4 (ofset
				// ends at 2), five registers in all.
				for (i = 0; i < Nvariabili; i++) {
					ComVariable apVariabile = variables.get(IndiceVariabileSchedulazioneModbusTCPIP);
					try {
						int iHig, iLow;
						switch (apVariabile.getType().toUpperCase()) {
							case "INT":
								apVariabile.setValueRead(alRisposta.get(i + ofset));
								break;
							case "DINT":
								short sHig, sLow;
								// SWAP_WORD reads the low word first, matching the write order.
								if (swapw) {
									sLow = Short.parseShort(alRisposta.get(i + ofset));
									sHig = Short.parseShort(alRisposta.get(i + ofset + 1));
								} else {
									sHig = Short.parseShort(alRisposta.get(i + ofset));
									sLow = Short.parseShort(alRisposta.get(i + ofset + 1));
								}
								iHig = (sHig & 0xffff) << 16;
								iLow = sLow & 0xffff;
								apVariabile.setValueRead(String.valueOf(iHig | iLow));
								ofset += 1;
								break;
							case "REAL":
								if (swapw) {
									sLow = Short.parseShort(alRisposta.get(i + ofset));
									sHig = Short.parseShort(alRisposta.get(i + ofset + 1));
								} else {
									sHig = Short.parseShort(alRisposta.get(i + ofset));
									sLow = Short.parseShort(alRisposta.get(i + ofset + 1));
								}
								iHig = (sHig & 0xffff) << 16;
								iLow = sLow & 0xffff;
								apVariabile.setValueRead(String.valueOf(Float.intBitsToFloat(iHig | iLow)));
								ofset += 1;
								break;
							case "STRING":
								Pattern pattern = Pattern.compile("MC(\\d+)\\s(\\d+)");
								Matcher matcher = pattern.matcher(apVariabile.getAddress());
								matcher.find();
								int nword = Integer.parseInt(matcher.group(1)) / 2;
								String ap = "";
								for (int ii = 0; ii < nword; ii++) {
									// Each register's high byte comes first, as writes put it. For
									// example, 0x4142 reads as "AB".
									char cHig = (char) ((Short.parseShort(alRisposta.get(i + ofset)) >> 8) & 0xff);
									// A zero byte is kept as a NUL character: "ABC" written as
									// 0x4142 0x4300 reads back as "ABC" plus a NUL.
									char cLow = (char) (Short.parseShort(alRisposta.get(i + ofset)) & 0xff);
									ap += String.valueOf(cHig) + String.valueOf(cLow);
									ofset += 1;
								}
								// Takes back one register because the loop's i++ already advances
								// by one for this variable. Example: nword 2 adds a net 1.
								ofset -= 1;
								apVariabile.setValueRead(ap);
								break;
						}
					} catch (Exception e) {
						apVariabile.setValueRead("####");
					} finally {
						apVariabile.setReadOk(true);
						apVariabile.incnRead();
						apVariabile.seteRead(false);
					}
					IndiceVariabileSchedulazioneModbusTCPIP++;
				}
			} else {
				try {
					short[] shValues = new short[values.size()];
					for (int j = 0; j < shValues.length; j++) {
						shValues[j] = values.get(j);
					}
					// The write goes to the first member's slave id.
					WriteRegistersRequest request = new WriteRegistersRequest(slaveId, startAddress, shValues);
					WriteRegistersResponse response = (WriteRegistersResponse) master.send(request);

					if (!response.isException()) {
						for (i = 0; i < Nvariabili; i++) {
							ComVariable apVariabile = variables.get(IndiceVariabileSchedulazioneModbusTCPIP + i);
							apVariabile.setValueRead(apVariabile.getValueToWrite());
							apVariabile.setValueToWrite("");
						}
					}
				} catch (Exception ex) {
					LOG.error(ex);
				} finally {
					for (i = 0; i < Nvariabili; i++) {
						ComVariable variable = variables.get(IndiceVariabileSchedulazioneModbusTCPIP);
						variable.seteWrite(false);
						variable.setWriteOk(true);
						IndiceVariabileSchedulazioneModbusTCPIP++;
					}
				}
			}
		}
		return rst;
	}

	/**
	 * Unlike the other drivers, it walks from the cursor to the end of the list and does one HTTP
	 * GET for each flagged API variable. It then sets the cursor to the list size, so the next
	 * tick wraps to 0 and scans the whole list again.
	 */
	private void APIScheduling() {
		if (IndiceVariabileSchedulazioneAPI >= variables.size()) {
			IndiceVariabileSchedulazioneAPI = 0;
		}

		int i;
		for (i = IndiceVariabileSchedulazioneAPI; i < variables.size(); i++) {
			ComVariable variable = variables.get(i);
			String response = "";
			if (variable.isValidRecord()) {
				Connection connection = connections.get(variable.getConnectionId());
				if (connection.getDriver() == DRIVER_API) {
					// Only reads are served; a variable with eWrite set is skipped and its flags
					// stay as they are.
					if (variable.iseRead() && !variable.iseWrite()) {
						String[] params = connection.getParameters();
						String[] variableParams = variable.getParams();
						// Stays "####" if any step fails; the finally block stores it and marks
						// the variable read either way.
						String value = "####";
						try {
							// params[1] and [2] are sent as HTTP Basic credentials on each request.
							// The URL is connection params[0] + "/" + variable params[1].
							String authString = params[1] + ":" + params[2];
							// Base64 here is the Apache Commons Codec encoder; the credentials are
							// turned into bytes with the default charset.
							byte[] authEncBytes = Base64.encodeBase64(authString.getBytes());
							String authStringEnc = new String(authEncBytes);
							URL url = new URL(params[0] + "/" + variableParams[1]);
							URLConnection urlConnection = url.openConnection();
							urlConnection.setRequestProperty("Authorization", "Basic " + authStringEnc);
							urlConnection.setRequestProperty("Cache-Control", "no-cache");
							urlConnection.setUseCaches(false);
							// Response lines are joined with no separator between them.
							BufferedReader input = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
							StringBuffer APIResponse = new StringBuffer();
							String lines;
							while ((lines = input.readLine()) != null) {
								APIResponse.append(lines);
							}
							response = APIResponse.toString();
							input.close();
							value = parseAPIResponse(variable, response);

						} catch (Exception e) {
							LOG.error(e);
						} finally {
							variable.setValueRead(value);
							variable.setReadOk(true);
							variable.incnRead();
							variable.seteRead(false);
						}
					}
				}
			}
		}
		IndiceVariabileSchedulazioneAPI = i;
	}

	/**
	 * Walks every key except the last. Example: "data.sensor.temp" returns the data.sensor object
	 * and the caller reads "temp" from it. A single key returns obj itself, and a missing key
	 * throws a JSONException, which leaves "####".
	 */
	private JSONObject getFinalObject(JSONObject obj, String[] keys) {
		if (keys.length > 1) {
			String[] partialKeys = new String[keys.length - 1];
			System.arraycopy(keys, 1, partialKeys, 0, keys.length - 1);
			obj = getFinalObject(obj.getJSONObject(keys[0]), partialKeys);
		}
		return obj;
	}

	/**
	 * With an empty or null key path the whole response body is the value. Numbers, strings and
	 * booleans are read by type; any other type, such as WORD, keeps the whole body.
	 */
	private String parseAPIResponse(ComVariable variable, String response) throws Exception {
		String value = response;
		String fullKey = variable.getParams()[2];

		if (fullKey != null && !fullKey.isEmpty()) {
			String[] keys = fullKey.split("\\.");
			JSONObject obj = new JSONObject(response);
			obj = getFinalObject(obj, keys);
			switch (variable.getType().toUpperCase()) {
				case "INT":
				case "DINT":
				case "REAL":
					value = String.valueOf(obj.getNumber(keys[keys.length - 1]));
					break;
				case "STRING":
					value = obj.getString(keys[keys.length - 1]);
					break;
				case "BOOL":
					value = String.valueOf(obj.getBoolean(keys[keys.length - 1]));
					break;
			}
		}
		return value;
	}

	/**
	 * Groups flagged reads that share one Connection object and the same params[1] type as the
	 * first member. Variables of other connections are skipped rather than ending the batch; a
	 * type change on the same connection ends it. One SOAP request serves the batch, and the
	 * cursor stops at the break or the list's end.
	 */
	private String savioScheduling() {
		if (IndiceVariabileSchedulazioneSavio >= variables.size()) {
			IndiceVariabileSchedulazioneSavio = 0;
		}

		String rst = "";

		ArrayList<ComVariable> variablesToRead = new ArrayList<>();
		Connection connectionToRead = null;
		String savioType = "";
		int counter = 0;
		String soapResponse;
		ArrayList<String> tagsName = new ArrayList<>();
		ArrayList<String> indexList = new ArrayList<>();
		int firstNumber = 0;
		int lastNumber = 0;

		int i;
		for (i = IndiceVariabileSchedulazioneSavio; i < variables.size(); i++) {
			ComVariable variable = variables.get(i);
			if (variable.isValidRecord()) {
				Connection connection = connections.get(variable.getConnectionId());
				if (connection.getDriver() == DRIVER_SAVIO) {
					if (variable.iseRead() && !variable.iseWrite()) {
						// The comparison below is by object identity, that is the same entry of
						// the connections list.
						if (connectionToRead == null) {
							connectionToRead = connection;
							savioType = variable.getParams()[1];

							if (savioType.equals("3")) {
								firstNumber = Integer.parseInt(variable.getParams()[2]);
								lastNumber = Integer.parseInt(variable.getParams()[2]);
							}

							indexList.add(variable.getParams()[0]);
							variablesToRead.add(variable);
							counter += 1;
						} else {
							if (connectionToRead == connection) {

								if (variable.getParams()[1].equals(savioType)) {
									switch (savioType) {
										case "1":
											// Duplicate indexes are sent once, but each variable
											// still joins the batch.
											if (!indexList.stream().anyMatch(tag -> tag.equals(variable.getParams()[0]))) {
												indexList.add(variable.getParams()[0]);
											}
											variablesToRead.add(variable);
											counter += 1;
											break;
										case "3":
											int variableNumber = Integer.parseInt(variable.getParams()[2]);
											// The number range only grows upwards, one step at a
											// time. Example: first and last 5; number 6 extends
											// last to 6, while 8 or 4 are skipped and wait for a
											// later tick.
											if ((firstNumber <= variableNumber) && (variableNumber <= (lastNumber + 1))) {
												if (variableNumber > lastNumber) {
													lastNumber = variableNumber;
												}
												if (!indexList.stream().anyMatch(tag -> tag.equals(variable.getParams()[0]))) {
													indexList.add(variable.getParams()[0]);
												}
												variablesToRead.add(variable);
												counter += 1;
											}
											break;
									}
								} else {
									break;
								}
							}
						}
					}
				}
			}
		}
		IndiceVariabileSchedulazioneSavio = i;

		if (variablesToRead.size() > 0) {
			// Fixed request head and tail that wrap the index elements built below.
			String savioHead = "<sav:GetSavioData><sav:subscription><sav:code>-1</sav:code><sav:timeout>5000</sav:timeout></sav:subscription><sav:shift>0</sav:shift>";
			String savioFoot = "</sav:GetSavioData>";
			String savioXML = "";
			HashMap<String, String> machineData = new HashMap<>();

			// One index element goes out per distinct params[0]; type "1" also seeds machineData
			// with "0" for each index.
			for (int k = 0; k < indexList.size(); k++) {
				savioXML += "<sav:index>" + indexList.get(k) + "</sav:index>";

				if (savioType.equals("1")) {
					machineData.put(indexList.get(k), "0");
				}
			}

			// Type "3" also sends the type and the first and last numbers of the range.
			if (savioType.equals("3")) {
				savioXML += "<sav:type>" + savioType + "</sav:type><sav:number>" + firstNumber + "</sav:number><sav:number_last>" + lastNumber
						+ "</sav:number_last>";
			}

			savioXML = savioHead + savioXML + savioFoot;

			ArrayList<Map.Entry<String, String>> convertedResponse = new ArrayList<>();
			try {
				// sendSoapRequest returns "" after logging an HTTP error; parsing "" then throws,
				// so the batch ends with "####" values.
				soapResponse = sendSoapRequest(savioXML, connectionToRead);

				tagsName.add("mns:index");
				tagsName.add("mns:value");
				convertedResponse = soapResponseConverter(soapResponse, tagsName);
			} catch (Exception e) {
				// The per-variable loop below still runs afterwards; it finds an empty response
				// and marks each variable read with "####".
				for (int k = 0; k < variablesToRead.size(); k++) {
					variablesToRead.get(k).setValueRead("####");
				}
			}

			for (int k = 0; k < variablesToRead.size(); k++) {
				ComVariable variable = variablesToRead.get(k);

				try {
					if (savioType.equals("3")) {
						// Assumes the response holds one block per number, each with one (index,
						// value) pair per distinct index. Example: 2 indexes, first number 5 and
						// this variable at 7: base (7 - 5) * 2 * 2 = 8, so the pairs start at 8
						// and 10.
						int index = (Integer.parseInt(variable.getParams()[2]) - firstNumber) * indexList.size() * 2;
						boolean isValueSet = false;
						for (int j = 0; j < indexList.size(); j++) {
							if (!isValueSet) {
								if (variable.getParams()[0].equals(convertedResponse.get(index + j * 2).getValue()) && convertedResponse
										.get(index + j * 2).getKey().equals("mns:index") && convertedResponse.get(index + j * 2 + 1).getKey()
										.equals("mns:value")) {
									variable.setValueRead(convertedResponse.get(index + j * 2 + 1).getValue());
									isValueSet = true;
								}
							}
						}
					}
					if (savioType.equals("1")) {
						// Type "1" pairs the k-th variable with the k-th (index, value) pair. If
						// that pair has another index, valueRead stays unchanged but the variable
						// is still marked read.
						int index = k * 2;
						if (variable.getParams()[0].equals(convertedResponse.get(index).getValue()) && convertedResponse.get(index).getKey()
								.equals("mns:index") && convertedResponse.get(index + 1).getKey().equals("mns:value")) {
							// The value is stored in machineData and read straight back, so
							// machineData only passes it through.
							machineData.put(convertedResponse.get(index).getValue(), convertedResponse.get(index + 1).getValue());
							variable.setValueRead(machineData.get(convertedResponse.get(index).getValue()));
						}
					}
				} catch (Exception e) {
					variable.setValueRead("####");
				} finally {
					variable.setReadOk(true);
					variable.incnRead();
					variable.seteRead(false);
				}
			}
		}

		return rst;
	}

	/**
	 * Walks the whole DOM in document order and records each element named in tagsName with the
	 * value of the node right after it, usually its text. Example:
	 * <mns:index>3</mns:index><mns:value>12</mns:value> gives ("mns:index","3") then
	 * ("mns:value","12"). A SOAP-ENV:Fault element aborts with an exception.
	 */
	private ArrayList<Map.Entry<String, String>> soapResponseConverter(String soapResponse, ArrayList<String> tagsName) throws Exception {
		DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
		// SOAP responses carry no DTD, so doctype declarations are refused to keep external entities out
		documentBuilderFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		Document soapDoc = documentBuilderFactory.newDocumentBuilder().parse
				(new InputSource(new StringReader(soapResponse)));
		DocumentTraversal soapTraversal = (DocumentTraversal) soapDoc;
		// The factory is not namespace-aware by default, so getNodeName returns prefixed names
		// such as "mns:index" that match tagsName literally.
		TreeWalker docWalker = soapTraversal.createTreeWalker(soapDoc, NodeFilter.SHOW_ALL, null, true);

		ArrayList<Map.Entry<String, String>> convertedResponse = new ArrayList<>();

		Node lastVisitedNode;
		do {
			if (docWalker.getCurrentNode().getNodeName().equals("SOAP-ENV:Fault")) {
				LOG.error("Error on conversion: SOAP-ENV:Fault");
				throw new Exception("Error on conversion: SOAP-ENV:Fault");
			} else if (!(tagsName.stream().anyMatch(tag -> tag.equals(docWalker.getCurrentNode().getNodeName())))) {
				lastVisitedNode = docWalker.getCurrentNode();
				docWalker.nextNode();
			} else {
				lastVisitedNode = docWalker.getCurrentNode();
				// The second nextNode moves onto the element's first child; an empty element would
				// instead pair with whatever node follows it.
				Map.Entry<String, String> node = new AbstractMap.SimpleEntry<>(docWalker.getCurrentNode().getNodeName(), docWalker.nextNode()
						.getNodeValue());
				convertedResponse.add(node);
				docWalker.nextNode();
			}
		} while (docWalker.getCurrentNode() != lastVisitedNode);

		return convertedResponse;
	}

	private String sendSoapRequest(String xml, Connection connectionToRead) throws Exception {
		String soapHead = "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:sav=\"http://localhost/savio_data/savio_interface.wsdl\"><soapenv:Header/><soapenv:Body>";
		String soapFoot = "</soapenv:Body></soapenv:Envelope>";
		String request = soapHead + xml + soapFoot;
		String response = "";

		try {
			String url = "http://" + connectionToRead.getParameters()[0];
			URL soapUrl = new URL(url);
			HttpURLConnection soapConnection = (HttpURLConnection) soapUrl.openConnection();
			soapConnection.setRequestMethod("POST");
			soapConnection.setRequestProperty("Content-Type", "text/xml;charset=UTF-8");
			soapConnection.setRequestProperty("SOAPAction", "\"http://localhost/savio_data/savio_interface.wsdl/GetSavioData\"");
			soapConnection.setDoOutput(true);
			DataOutputStream output = new DataOutputStream(soapConnection.getOutputStream());
			// DataOutputStream.writeBytes keeps only the low byte of each char, so the request is
			// sent correctly only for single-byte text.
			output.writeBytes(request);
			output.flush();
			output.close();

			if (soapConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
				BufferedReader input = new BufferedReader(new InputStreamReader(soapConnection.getInputStream()));
				StringBuffer soapResponse = new StringBuffer();
				String lines;
				while ((lines = input.readLine()) != null) {
					soapResponse.append(lines);
				}
				response = soapResponse.toString();
				input.close();
			} else {
				throw new Exception("Soap response status error: " + soapConnection.getResponseMessage());
			}
		} catch (Exception e) {
			LOG.error(e);
		}

		return response;
	}

	@Deprecated
	public String[] readVariables(String[] variablesName, int timerInterval, boolean appEND) {
		int[] variablesId = geVariablesId(variablesName);
		return readVariables(variablesId, appEND);
	}

	@Deprecated
	public String[] readVariables(int[] variablesId, boolean appEND) {
		setReadOkVariables(variablesId);
		int[] nRead = getnReadVariables(variablesId);
		int iCicliTimeOut = 20000 / timerInterval;
		while (!getVariablesRead(variablesId, nRead) && (!appEND) && (iCicliTimeOut > 0)) {
			// eRead is set again each cycle because the driver clears it after every read.
			seteReadVariables(variablesId, true);
			iCicliTimeOut--;
			try {
				Thread.sleep(timerInterval);
			} catch (InterruptedException e) {
			}
		}
		return getFormattedValues(variablesId);
	}

	/**
	 * Copies each variable's value into valueToWrite without any mask scaling.
	 */
	private void setValuesToWrite(ArrayList<ComVariable> variables) {
		for (ComVariable variable : variables) {
			variable.setValueToWrite(variable.getValue());
		}
	}

	@Deprecated
	private void setValuesToWrite(int[] variablesId, String[] variablesValue) {
		for (int i = 0; i < variablesId.length; i++) {
			if (variablesId[i] >= 0) {
				ComVariable variable = variables.get(variablesId[i]);
				variable.setValueToWrite(variablesValue[i]);
			}
		}
	}

	@Deprecated
	public boolean checkVariablesWritten(int[] variablesId, boolean appEND) {
		boolean ret = true;
		int iCicliTimeOut = 20000 / timerInterval;
		while (!getVariablesWritten(variablesId) && (!appEND) && (iCicliTimeOut > 0)) {
			iCicliTimeOut--;
			try {
				Thread.sleep(timerInterval);
			} catch (InterruptedException e) {
			}
		}
		return ret;
	}

	@Deprecated
	public void writeVariables(String[] variablesName, String[] variablesValue) {
		int[] variablesId = geVariablesId(variablesName);
		writeVariables(variablesId, variablesValue);
	}

	@Deprecated
	public void writeVariables(int[] variablesId, String[] variablesValue) {
		setValuesToWrite(variablesId, setFormattedValues(variablesId, variablesValue));
		seteWriteVariables(variablesId, true);
	}

	@Deprecated
	public void writeVariables(int[] variablesId, String[] variablesValue, boolean AppEND) {
		setWriteOkVariables(variablesId);
		writeVariables(variablesId, variablesValue);
		checkVariablesWritten(variablesId, AppEND);
	}

	/**
	 * True when every variable has readOk set; an empty array gives true.
	 */
	public boolean getVariablesRead(ComVariable[] variables) {
		boolean rst = true;
		for (ComVariable variable : variables) {
			if (!variable.isReadOk()) {
				rst = false;
				break;
			}
		}
		return rst;
	}

	public boolean getVariablesWrite(ComVariable[] variables) {
		boolean rst = true;
		for (ComVariable variable : variables) {
			if (!variable.isWriteOk()) {
				rst = false;
				break;
			}
		}
		return rst;
	}

	/**
	 * Formatting is left to each variable's own getFormattedValue.
	 */
	public String[] getFormattedValues(ComVariable[] variables) {
		String[] rst = new String[variables.length];

		for (int i = 0; i < variables.length; i++) {
			rst[i] = variables[i].getFormattedValue();
		}
		return rst;
	}

	public void setFormattedValues(ComVariable[] variables, String[] variablesValue) {
		for (int i = 0; i < variables.length; i++) {
			variables[i].setFormattedValue(variablesValue[i]);
		}
	}

	@Deprecated
	public String[] readVariables(ComVariable[] variables, boolean appEND) {
		// The flag is wrapped in a new AtomicBoolean that no other thread holds, so only
		// completion or timeout ends the wait.
		AtomicBoolean ab = new AtomicBoolean(appEND);
		return readVariables(variables, ab);
	}

	/**
	 * Clears readOk, then sets eRead every cycle until all are read, appEND turns true from
	 * another thread, or 20000 / timerInterval cycles pass. It returns formatted values, stale or
	 * "####" after a timeout.
	 */
	public String[] readVariables(ComVariable[] variables, AtomicBoolean appEND) {
		setReadOkVariables(variables);
		int iCicliTimeOut = 20000 / timerInterval;
		while (!getVariablesRead(variables) && (!appEND.get()) && (iCicliTimeOut > 0)) {
			seteReadVariables(variables, true);
			iCicliTimeOut--;
			try {
				Thread.sleep(timerInterval);
			} catch (InterruptedException e) {
			}
		}
		return getFormattedValues(variables);
	}

	@Deprecated
	public void readVariables(ArrayList<ComVariable> variables, boolean appEND) {
		// Wrapping the flag as a new AtomicBoolean means nothing else can stop this wait early.
		AtomicBoolean ab = new AtomicBoolean(appEND);
		readVariables(variables, ab);
	}

	/**
	 * Read counters in list order, for getVariablesRead to compare against later.
	 */
	public ArrayList<Integer> getnReadVariables(ArrayList<ComVariable> variables) {
		return variables.stream().mapToInt(variable -> variable.getnRead()).collect(ArrayList::new, List::add, List::addAll);
	}

	public boolean getVariablesRead(ArrayList<ComVariable> variables, ArrayList<Integer> old_nRead) {
		boolean rst = true;
		for (int i = 0; i < variables.size(); i++) {
			if (!variables.get(i).isReadOk(old_nRead.get(i))) {
				rst = false;
				break;
			}
		}
		return rst;
	}

	public void seteReadVariables(ArrayList<ComVariable> variables, boolean offOn) {
		variables.forEach(variable -> variable.seteRead(offOn));
	}

	/**
	 * Waits on read counters rather than readOk, so readOk is not cleared first. Nothing is
	 * returned; callers read values from the objects.
	 */
	public void readVariables(ArrayList<ComVariable> variables, AtomicBoolean appEND) {
		ArrayList<Integer> nReads = getnReadVariables(variables);
		int iCicliTimeOut = 20000 / timerInterval;
		while (!getVariablesRead(variables, nReads) && (!appEND.get()) && (iCicliTimeOut > 0)) {
			seteReadVariables(variables, true);
			iCicliTimeOut--;
			try {
				Thread.sleep(timerInterval);
			} catch (InterruptedException e) {
			}
		}
	}

	@Deprecated
	public void WriteVariables(ArrayList<ComVariable> variables, boolean appEND) {
		// Wrapping the flag as a new AtomicBoolean means only completion or timeout ends this
		// wait.
		AtomicBoolean ab = new AtomicBoolean(appEND);
		WriteVariables(variables, ab);
	}

	/**
	 * Clears writeOk, copies each value into valueToWrite, then sets eWrite every cycle until all
	 * are written, appEND turns true or the budget runs out. A non-numeric value on a non-STRING
	 * variable is never flagged, so that case waits the full timeout.
	 */
	public void WriteVariables(ArrayList<ComVariable> variables, AtomicBoolean appEND) {
		ComVariable[] avariables = variables.stream().toArray(ComVariable[]::new);
		setWriteOkVariables(avariables);
		setValuesToWrite(variables);
		int iCicliTimeOut = 20000 / timerInterval;
		while (!getVariablesWrite(avariables) && (!appEND.get()) && (iCicliTimeOut > 0)) {
			seteWriteVariables(avariables, true);
			iCicliTimeOut--;
			try {
				Thread.sleep(timerInterval);
			} catch (InterruptedException e) {
			}
		}
		// Withdraws any write still pending after a timeout or abort; variables whose valueToWrite
		// no longer parses as a number keep their eWrite flag as it is.
		seteWriteVariables(avariables, false);
	}

	/**
	 * Pairs variables and values by position; the values array must be at least as long.
	 */
	private void setValuesToWrite(ComVariable[] variables, String[] variablesValue) {
		for (int i = 0; i < variables.length; i++) {
			variables[i].setValueToWrite(variablesValue[i]);
		}
	}

	@Deprecated
	public String[] setFormattedValues(int[] variablesId, String[] variablesValue) {
		String[] rst = new String[variablesId.length];

		for (int i = 0; i < variablesId.length; i++) {
			if (variablesId[i] >= 0) {
				ComVariable variabile = variables.get(variablesId[i]);
				// Only an exact STRING type skips scaling; STRING_U goes down the numeric path.
				if (variabile.isValidRecord() && variabile.getType().toUpperCase().equals("STRING")) {
					// Text is written as given.
					rst[i] = variablesValue[i];
				} else if (variabile.isValidRecord()) {
					String maschera;
					double K;
					double Q;
					int posizioneK = variabile.getMask().indexOf("K");
					int posizioneQ = variabile.getMask().indexOf("Q");
					if (posizioneK > 0) {
						maschera = variabile.getMask().substring(0, posizioneK);
						if (posizioneQ > 0) {
							K = Double.parseDouble(variabile.getMask().substring(posizioneK + 1, posizioneQ));
							Q = Double.parseDouble(variabile.getMask().substring(posizioneQ + 1, variabile.getMask().length()));
						} else {
							K = Double.parseDouble(variabile.getMask().substring(posizioneK + 1, variabile.getMask().length()));
							Q = 0;
						}
					} else if (posizioneQ > 0) {
						maschera = variabile.getMask().substring(0, posizioneQ);
						K = 1;
						Q = Double.parseDouble(variabile.getMask().substring(posizioneQ + 1, variabile.getMask().length()));
					} else {
						maschera = variabile.getMask();
						K = 1;
						Q = 0;
					}
					boolean intero = variabile.getType().toUpperCase().equals("INT") || variabile.getType().toUpperCase().equals("DINT");
					int posizioneVirgola = maschera.lastIndexOf(".");
					if (posizioneVirgola > 0) {
						posizioneVirgola = maschera.length() - posizioneVirgola - 1;
					}
					// Decimal shifting applies only to integer types; REAL keeps d at 0.
					if (posizioneVirgola < 0 || !intero) {
						posizioneVirgola = 0;
					}
					String dato;
					try {
						dato = Double.toString((Double.parseDouble(variablesValue[i]) * Math.pow(10, posizioneVirgola) + Q) * K);
					} catch (NumberFormatException ex) {
						// A non-numeric input falls back to the current read value.
						dato = variabile.getValueRead();
					}
					DecimalFormatSymbols decimalFormatSymbols = new DecimalFormatSymbols();
					decimalFormatSymbols.setGroupingSeparator('\'');
					decimalFormatSymbols.setDecimalSeparator('.');
					DecimalFormat formatter = new DecimalFormat(maschera);
					formatter.setDecimalFormatSymbols(decimalFormatSymbols);
					formatter.setGroupingUsed(false);
					if (intero) {
						try {
							// Integer types are rounded to the nearest int, so 249.99999 becomes
							// "250"; when dato is not numeric the entry stays null.
							rst[i] = Integer.toString((int) Math.round(Double.parseDouble(dato)));
						} catch (Exception ex) {
						}
					} else {
						try {
							rst[i] = formatter.format(Double.parseDouble(dato));

						} catch (Exception ex) {
							rst[i] = dato;
						}
					}
				}
			}
		}
		return rst;
	}
}
