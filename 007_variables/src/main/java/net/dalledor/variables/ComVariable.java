/*
 * Holds one variable's definition, taken from a record of strings (name, connection, address,
 * type, mask, bounds and up to three extra parameters), together with the read and write state
 * exchanged with a device. The array constructor marks the record valid only when both name and
 * connection are non-empty, and both formatting methods return "####" for records that are not
 * valid. setValueRead stores a raw device value and copies it into the inherited value.
 * getFormattedValue turns the raw value into display text using the mask's K and Q suffixes, and
 * setFormattedValue runs the inverse on a display value and stores the result as the inherited
 * value.
 */
package net.dalledor.variables;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Arrays;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * A class containing the variable description, like the name, type, mask...and the value read and to write to
 * the serial/tcp-ip device...all-in-one :)
 */
public class ComVariable extends Variable
{

	private final static Logger LOG = LogManager.getLogger();
	private final String className = this.getClass().getCanonicalName();
	//universal fields
	private boolean validRecord = false;
	//serial data
	private String connectionName = "";
	/**
	 * Stays -1 until setConnectionId assigns a number.
	 */
	private int connectionId = -1;
	private String address = "";
	//serial-reading change flags
	private boolean eRead = false;
	/**
	 * Touched only by the deprecated accessors; isReadOk(int) uses nRead instead.
	 */
	private boolean readOk = false;
	/**
	 * Count of reads, raised by incnRead; isReadOk(int) compares it with a value the caller kept
	 * from an earlier call.
	 */
	private int nRead = 0;
	//serial-writing change flags
	private boolean eWrite = false;
	private boolean writeOk = false;
	//serial write-read variables
	private String valueToWrite = "";
	private String valueRead = "";
	//device-specific fields
	private String[] params = new String[3];

	/**
	 * Leaves validRecord false, so getFormattedValue returns "####" until setValidRecord(true) is
	 * called.
	 */
	public ComVariable()
	{
	}

	/**
	 * Indexes 0 to 6 are required for a usable record and 7 to 9 are optional. Any exception, such
	 * as a record with fewer than seven entries but a non-empty name and connection, is logged
	 * with the whole record, and the fields set before the failure are kept.
	 */
	public ComVariable(String[] data)
	{
		try
		{
			super.setName(data[0]);
			this.connectionName = data[1];
			// If the name or the connection is empty, the remaining fields keep their defaults and
			// the record stays invalid, but the optional parameters below are still read.
			if (!super.getName().equals("") && !this.connectionName.equals(""))
			{
				this.address = data[2];
				super.setType(data[3]);
				super.setMask(data[4]);
				super.setLowerBound(data[5]);
				super.setUpperBound(data[6]);
				// Reached only after every setter above has returned without throwing.
				this.validRecord = true;
			}
			// An empty entry leaves that slot null.
			if (data.length > 7)
			{
				if (!data[7].equals(""))
				{
					this.params[0] = data[7];
				}
			}
			if (data.length > 8)
			{
				if (!data[8].equals(""))
				{
					this.params[1] = data[8];
				}
			}
			if (data.length > 9)
			{
				if (!data[9].equals(""))
				{
					this.params[2] = data[9];
				}
			}
		} catch (Exception e)
		{
			LOG.error(e + " --> " + Arrays.toString(data));
		}
	}

	/**
	 * Copies this class's connection and read/write state field by field.
	 */
	public ComVariable(ComVariable variable)
	{
		this.validRecord = variable.validRecord;  //universal fields
		this.connectionName = variable.connectionName;  //serial data
		this.connectionId = variable.connectionId;
		this.address = variable.address;
		this.eRead = variable.eRead;
		this.readOk = variable.readOk; //serial-reading change flags
		this.nRead = variable.nRead;
		this.eWrite = variable.eWrite;
		this.writeOk = variable.writeOk; //serial-writing change flags
		this.valueToWrite = variable.valueToWrite;
		this.valueRead = variable.valueRead; //serial write-read variables
	}

	public boolean isValidRecord()
	{
		return this.validRecord;
	}

	public void setValidRecord(boolean validRecord)
	{
		this.validRecord = validRecord;
	}

	public String getConnectionName()
	{
		return this.connectionName;
	}

	public void setConnectionName(String connectionName)
	{
		this.connectionName = connectionName;
	}

	public int getConnectionId()
	{
		return this.connectionId;
	}

	public void setConnectionId(int connectionId)
	{
		this.connectionId = connectionId;
	}

	public String getAddress()
	{
		return this.address;
	}

	public void setAddress(String address)
	{
		this.address = address;
	}

	public boolean iseRead()
	{
		return this.eRead;
	}

	public void seteRead(boolean eRead)
	{
		this.eRead = eRead;
	}

	@Deprecated
	public boolean isReadOk()
	{
		return this.readOk;
	}

	/**
	 * For example, with old_nread 3 and nRead 4 the result is true; with nRead still 3, or with
	 * nRead 0, it is false.
	 */
	public boolean isReadOk(int old_nread)
	{
		return (this.nRead > 0 && this.nRead != old_nread);
	}

	public int getnRead()
	{
		return this.nRead;
	}
	
	/**
	 * increase the number of total read of the variable!.
	 */
	public void incnRead()
	{
		try
		{
			this.nRead++;
		} catch (Exception e)
		{
			this.nRead = 1;
		}
	}

	/**
	 * Returns the internal array itself, so any change the caller makes shows up in this object.
	 */
	public String[] getParams()
	{
		return this.params;
	}

	@Deprecated
	public void setReadOk(boolean readOk)
	{
		this.readOk = readOk;
	}

	public boolean iseWrite()
	{
		return this.eWrite;
	}

	public void seteWrite(boolean eWrite)
	{
		this.eWrite = eWrite;
	}

	public boolean isWriteOk()
	{
		return this.writeOk;
	}

	public void setWriteOk(boolean writeOk)
	{
		this.writeOk = writeOk;
	}

	public String getValueToWrite()
	{
		return this.valueToWrite;
	}

	public void setValueToWrite(String valueToWrite)
	{
		this.valueToWrite = valueToWrite;
	}

	public String getValueRead()
	{
		return this.valueRead;
	}

	public void setValueRead(String valueRead)
	{
		this.valueRead = valueRead;
		// Keeps the inherited value in step with the raw read.
		this.setValue(this.valueRead);
	}

	@Override
	public String getFormattedValue()
	{
		String rst;
		if (this.isValidRecord())
		{
			// STRING types return the raw read text unchanged.
			if (this.getType().toUpperCase().equals("STRING"))
			{
				rst = this.getValueRead();
			} else
			{
				//the field "K" in the mask in form <mask>K<number>Q<number> means  value/K-Q
				//the field "Q" in the mask in form <mask>K<number>Q<number> means  value/K-Q
				final String maschera;
				double K, Q;
				int posizioneK = this.getMask().indexOf("K");
				int posizioneQ = this.getMask().indexOf("Q");

				// K or Q only counts as a suffix at an index above 0, so a mask that starts with
				// either letter is used whole as the pattern.
				if (posizioneK > 0)
				{
					maschera = this.getMask().substring(0, posizioneK);
					if (posizioneQ > 0)
					{
						K = Double.parseDouble(this.getMask().substring(posizioneK + 1, posizioneQ));
						Q = Double.parseDouble(this.getMask().substring(posizioneQ + 1, this.getMask().length()));
					} else
					{
						K = Double.parseDouble(this.getMask().substring(posizioneK + 1, this.getMask().length()));
						Q = 0;
					}
				} else
				{
					if (posizioneQ > 0)
					{
						maschera = this.getMask().substring(0, posizioneQ);
						K = 1;
						Q = Double.parseDouble(this.getMask().substring(posizioneQ + 1, this.getMask().length()));
					} else
					{
						maschera = this.getMask();
						K = 1;
						Q = 0;
					}
				}
				String dato;
				try
				{
					// Example: mask "0.0K10Q5" and read "250" give 250/10 - 5 = 20.0. Non-numeric
					// text is kept as it is and fails to parse further down.
					dato = Double.toString((Double.parseDouble(this.getValueRead()) / K - Q));
				} catch (NumberFormatException e)
				{
					dato = this.getValueRead();
				}				//second try with normal formatting
				final DecimalFormatSymbols decimalFormatSymbols = new DecimalFormatSymbols();
				// Fixed symbols make the output use '.' for decimals whatever the default locale
				// is, and grouping is turned off.
				decimalFormatSymbols.setGroupingSeparator('\'');
				decimalFormatSymbols.setDecimalSeparator('.');
				final DecimalFormat formatter = new DecimalFormat(maschera);
				formatter.setDecimalFormatSymbols(decimalFormatSymbols);
				formatter.setGroupingUsed(false);

				if (this.getType().toUpperCase().equals("INT") || this.getType().toUpperCase().equals("DINT"))
				{
					// Counts the digits after the pattern's last '.', which gives how many
					// decimals the device integer carries.
					int posizioneVirgola = maschera.lastIndexOf(".");
					if (posizioneVirgola > 0)
					{
						// Example: pattern "0.00" has its '.' at index 1, so 4 - 1 - 1 = 2. Read
						// 1234 then becomes 1234 / 100 = 12.34 and shows as "12.34".
						posizioneVirgola = maschera.length() - posizioneVirgola - 1;
					}
					if (posizioneVirgola < 0)
					{
						posizioneVirgola = 0;
					}
					try
					{
						rst = formatter.format(Double.parseDouble(dato) / Math.pow(10, posizioneVirgola));
					} catch (Exception e)
					{
						// Shown when dato is not a number.
						rst = "####";
					}
				} else
				{
					try
					{
						rst = formatter.format(Double.parseDouble(dato));
					} catch (Exception e)
					{
						// Other types show dato unformatted when it is not numeric.
						rst = dato;
					}
				} //end second try
			}
		} else
		{
			rst = "####";
		}
		return rst;
	}

	/**
	 * set the string value to display into a formatted string, according to
	 * type and mask
	 *
	 * @param value the string to set
	 */
	public void setFormattedValue(String value)
	{
		// The value stays "####" for records that are not valid.
		String rst = "####";
		if (this.isValidRecord() && this.getType().toUpperCase().equals("STRING"))
		{
			// Text is written as given, as getFormattedValue shows it as read.
			rst = value;
		} else if (this.isValidRecord())
		{

			final String maschera;
			double K = 1, Q = 0;
			final int posizioneK = this.getMask().indexOf("K");
			final int posizioneQ = this.getMask().indexOf("Q");

			if (posizioneK > 0)
			{
				maschera = this.getMask().substring(0, posizioneK);
				if (posizioneQ > 0)
				{
					K = Double.parseDouble(this.getMask().substring(posizioneK + 1, posizioneQ));
					Q = Double.parseDouble(this.getMask().substring(posizioneQ + 1, this.getMask().length()));
				} else
				{
					K = Double.parseDouble(this.getMask().substring(posizioneK + 1, this.getMask().length()));
					Q = 0;
				}
			} else
			{
				if (posizioneQ > 0)
				{
					maschera = this.getMask().substring(0, posizioneQ);
					K = 1;
					Q = Double.parseDouble(this.getMask().substring(posizioneQ + 1, this.getMask().length()));
				} else
				{
					maschera = this.getMask();
					K = 1;
					Q = 0;
				}
			}
			// The inverse of getFormattedValue: for INT/DINT the mask's implied decimals go in before Q and K.
			final boolean intero = this.getType().toUpperCase().equals("INT") || this.getType().toUpperCase().equals("DINT");
			int posizioneVirgola = maschera.lastIndexOf(".");
			if (posizioneVirgola > 0)
			{
				posizioneVirgola = maschera.length() - posizioneVirgola - 1;
			}
			// Only INT and DINT shift decimals; every other type uses a factor of 10^0.
			if (posizioneVirgola < 0 || !intero)
			{
				posizioneVirgola = 0;
			}
			String dato;
			try
			{
				// Example: INT with mask "0.00K10Q5" and input "12.34": 12.34 * 100 = 1234, plus 5
				// gives 1239, times 10 gives 12390. Running getFormattedValue on 12390 gives
				// 12390/10 - 5 = 1234, then 12.34.
				dato = Double.toString(((Double.parseDouble(value) * Math.pow(10, posizioneVirgola) + Q) * K));
			} catch (NumberFormatException e)
			{
				// A non-numeric input falls back to the last raw read, sent unchanged.
				dato = this.getValueRead();
			}				//second try with normal formatting

			if (intero)
			{
				try
				{
					// Rounds to the nearest integer; rst stays "####" if parsing fails.
					final int valueInt = (int) Math.round(Double.parseDouble(dato));
					rst = Integer.toString(valueInt);
				} catch (Exception e)
				{
				}
			} else
			{
				try
				{
					final DecimalFormatSymbols decimalFormatSymbols = new DecimalFormatSymbols();
					decimalFormatSymbols.setGroupingSeparator('\'');
					decimalFormatSymbols.setDecimalSeparator('.');
					final DecimalFormat formatter = new DecimalFormat(maschera);
					formatter.setDecimalFormatSymbols(decimalFormatSymbols);
					formatter.setGroupingUsed(false);
					// Example: REAL with mask "0.0K10Q5" and input "20": (20 + 5) * 10 = 250,
					// formatted as "250.0".
					rst = formatter.format(Double.parseDouble(dato));
				} catch (Exception e)
				{
					rst = dato;
				}

			} //end second try
		}
		// The result goes into the inherited value; valueToWrite is left unchanged.
		this.setValue(rst);
	}

}
