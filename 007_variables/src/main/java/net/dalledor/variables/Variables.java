package net.dalledor.variables;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;

import net.dalledor.fileutils.FileUtils;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * A collection of {@link Variable} objects, with the possibility to read/write
 * variables by name or id, save/load variables values from ini files, etc...
 */
public class Variables<T extends Variable>
{

	private final static Logger LOG = LogManager.getLogger();

	/**
	 * Variables are held by reference; copies of the collection share the same objects.
	 */
	private final ArrayList<T> variables;

	public Variables()
	{
		this.variables = new ArrayList<>();
	}

	public Variables(ArrayList<T> variables)
	{
		this();
		// Copies the list, not the elements.
		this.variables.addAll(variables);
	}

	public Variables(Variables<T> variables)
	{
		this();
		this.variables.addAll(variables.variables);
	}

	public void addVariable(T variable)
	{
		this.variables.add(variable);
	}

	public void addVariables(ArrayList<T> variables)
	{
		this.variables.addAll(variables);
	}

	public void addVariables(Variables<T> variables)
	{
		this.variables.addAll(variables.variables);
	}

	public void addVariables(T[] variables)
	{
		this.variables.addAll(Arrays.asList(variables));
	}

	/**
	 * get the size of the variables
	 *
	 * @return number of variables in this collection
	 */
	public int getSize()
	{
		return this.variables.size();
	}

	/**
	 * returns the variable at the given id
	 *
	 * @param id the id (in the collection)
	 * @return THE REFERENCE TO THE VARIABLE
	 */
	public T getVariable(int id)
	{
		return this.variables.get(id);
	}

	/**
	 * returns the variable with the given name
	 *
	 * @param name the name of the variable (must be unique)
	 * @return THE REFERENCE TO THE VARIABLE
	 * @throws Exception if there is no variable with the given name
	 */
	public T getVariable(String name) throws Exception
	{
		for (T variable : this.variables)
		{
			// First match wins when names repeat; a null name in the list throws
			// NullPointerException.
			if (variable.getName().equals(name))
			{
				return variable;
			}
		}
		throw new Exception("Variable not found");
	}

	/**
	 * get the variable by the given name, like
	 * {@link Variables#getVariable(java.lang.String)} but without exception
	 *
	 * @param name the name of the variable (must be unique)
	 * @return THE REFERENCE TO THE VARIABLE if found, else null
	 */
	public T getVariableUnsafe(String name)
	{
		try
		{
			return this.getVariable(name);
		} catch (Exception e)
		{
			return null;
		}
	}

	/**
	 * get the value of the variable at the given id
	 *
	 * @param id the id of the variable
	 * @return the value of the variable
	 */
	public String getValue(int id)
	{
		return (this.getVariable(id)).getValue();
	}

	/**
	 * get the value of the variable with given name
	 *
	 * @param name the name of the variable (must be unique)
	 * @return the value of the variable
	 * @throws Exception if there is no variable with the given name
	 */
	public String getValue(String name) throws Exception
	{
		return this.getVariable(name).getValue();
	}

	public String getValueUnsafe(String name)
	{
		try
		{
			return getValue(name);
		} catch (Exception e)
		{
			return "";
		}
	}

	/**
	 * set the values of some variables
	 *
	 * @param variablesName the names of variables to set the value
	 * @param variablesValue the new values
	 * @return true if all the variables have been set
	 * @throws Exception if a name was not found or two arrays have not
	 * same sizes
	 */
	public boolean setValues(String[] variablesName, String[] variablesValue) throws Exception
	{
		// Always returns true or throws; never false. A missing name throws before any value is
		// set, but a shorter values array throws ArrayIndexOutOfBounds after the earlier ones are
		// already set.
		boolean rst = false;
		final ArrayList<T> vars = this.getVariables(variablesName);
		for (int i = 0; i < variablesName.length; i++)
		{
			vars.get(i).setValue(variablesValue[i]);
		}
		rst = true;
		return rst;
	}

	public boolean setValuesUnsafe(String[] variablesName, String[] variablesValue)
	{
		try
		{
			return this.setValues(variablesName, variablesValue);
		} catch (Exception e)
		{
			return false;
		}
	}

	/**
	 * set the value of a variable given name and value
	 *
	 * @param name name of variabile to set the value
	 * @param value the new value
	 * @return true if the value was set, false if the variable has an empty name
	 * @throws Exception if there is no variable with the given name
	 */
	public boolean setValue(String name, String value) throws Exception
	{
		boolean rst = false;
		final Variable variabile = this.getVariable(name);
		// getVariable only returns a matching name, so this is false only when looking up "".
		if (!variabile.getName().equals(""))
		{
			variabile.setValue(value);
			rst = true;
		}
		return rst;
	}

	/**
	 * return the iterator to read all the variables in a for/foreach loop
	 *
	 * @return the iterator
	 */
	public Iterator<T> getIterator()
	{
		return this.variables.iterator();
	}

	/**
	 * returns the names of all the variables
	 *
	 * @return as said above
	 */
	public String[] getNames()
	{
		String[] ret = new String[this.variables.size()];
		for (int i = 0; i < this.variables.size(); i++)
		{
			ret[i] = this.variables.get(i).getName();
		}
		return ret;
	}

	/**
	 * returns the whole collection of variables
	 *
	 * @return THE REFERENCE TO THE ARRAY LIST
	 */
	public ArrayList<T> getVariables()
	{
		return this.variables;
	}

	public ArrayList<T> getVariables(String[] variablesName) throws Exception
	{
		final ArrayList<T> rst = new ArrayList<>();
		for (String variableName : variablesName)
		{
			final T variable = this.getVariable(variableName);
			// Never null here, since getVariable throws instead; one missing name aborts the whole
			// list.
			if (variable != null)
			{
				rst.add(variable);
			}
		}
		return rst;
	}

	/**
	 * loads the values of all the variables from an ini file
	 *
	 * @param fileName the path to the ini file
	 */
	public void loadValues(String fileName)
	{
		final File fileSetup = new File(fileName);
		try
		{
			fileName = fileSetup.getCanonicalPath();
			//scanning all the variables
			final Iterator<T> variabiliIterator = this.getIterator();
			while (variabiliIterator.hasNext())
			{
				final Variable current = variabiliIterator.next();
				// The current value is the default, so keys missing from the file keep their
				// value. The first failure stops the loop, leaving later variables unloaded.
				current.setValue(FileUtils.readIniKey(fileName, current.getName(), current.getValue()));
			}
		} catch (Exception e)
		{
			LOG.error(e);
		}
	}

	/**
	 * saves the values of the variables to an ini file
	 *
	 * @param fileName the path to the ini file
	 * @return true if no error
	 */
	public boolean saveValues(String fileName)
	{
		boolean rst = true;
		final File fileSetup = new File(fileName);
		try
		{
			fileName = fileSetup.getCanonicalPath();
			//scanning all the variables
			final Iterator<T> variabiliIterator = this.getIterator();
			while (variabiliIterator.hasNext())
			{
				final Variable current = variabiliIterator.next();
				// Writes one key per call; a failure stops the loop part way, so earlier keys stay
				// written.
				FileUtils.writeIniKey(fileName, current.getName(), current.getValue());
			}
		} catch (Exception e)
		{
			rst = false;
			LOG.error(e);
		}
		return rst;
	}

}
