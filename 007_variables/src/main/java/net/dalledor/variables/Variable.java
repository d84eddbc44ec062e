package net.dalledor.variables;

/**
 * Base of every variable: a name, a type, a display mask, bounds and the current value, kept as
 * text.
 */
public class Variable
{

	/**
	 * Every field starts as an empty string, so the getters give "" until set.
	 */
	protected String name = "";
	private String type = "";
	private String mask = "";
	private String lowerBound = "";
	private String upperBound = "";
	private String value = "";

	public String getName()
	{
		return this.name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public String getType()
	{
		return this.type;
	}

	public void setType(String type)
	{
		this.type = type;
	}

	public String getMask()
	{
		return this.mask;
	}

	public void setMask(String mask)
	{
		this.mask = mask;
	}

	public void setLowerBound(String lowerBound)
	{
		this.lowerBound = lowerBound;
	}

	public void setUpperBound(String upperBound)
	{
		this.upperBound = upperBound;
	}

	public String getValue()
	{
		return this.value;
	}

	public void setValue(String value)
	{
		this.value = value;
	}

	/**
	 * Stores the text "true" or "false".
	 */
	public void setValue(boolean value)
	{
		this.value = String.valueOf(value);
	}

	/**
	 * The plain value; subclasses format it by type and mask.
	 */
	public String getFormattedValue()
	{
		return this.value;
	}

}
