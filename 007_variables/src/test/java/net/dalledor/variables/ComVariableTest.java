package net.dalledor.variables;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/**
 * Value masks: pattern, K and Q, and implied decimals for INT and DINT, read and write direction.
 */
class ComVariableTest
{

	static ComVariable variable(String type, String mask)
	{
		return new ComVariable(new String[] {"V", "Plc", "MW 1", type, mask, "", ""});
	}

	static String read(String type, String mask, String raw)
	{
		ComVariable variable = variable(type, mask);
		variable.setValueRead(raw);
		return variable.getFormattedValue();
	}

	static String write(String type, String mask, String shown)
	{
		ComVariable variable = variable(type, mask);
		variable.setFormattedValue(shown);
		return variable.getValue();
	}

	@Test
	void readDirection()
	{
		assertEquals("12.34", read("Int", "0.00", "1234"));
		assertEquals("20.0", read("Real", "0.0K10Q5", "250"));
		assertEquals("####", read("Int", "0", "abc"));
		assertEquals("abc", read("String", "0", "abc"));
	}

	@Test
	void writeGivesBackTheRawValueThatReadsAsWritten()
	{
		assertEquals("435", write("Int", "0.00", "4.35"));
		// raw 200 shows as 200 / 4 - 10 = 40, and 40 writes back (40 + 10) * 4
		assertEquals("200", write("DInt", "0K4Q10", read("DInt", "0K4Q10", "200")));
		assertEquals("2500.5", write("Real", "", "2500.5"));
	}

	@Test
	void invalidRecordShowsHashes()
	{
		ComVariable variable = new ComVariable(new String[] {"V", "", "MW 1", "Int", "0", "", ""});
		variable.setValueRead("5");
		assertEquals("####", variable.getFormattedValue());
	}
}
