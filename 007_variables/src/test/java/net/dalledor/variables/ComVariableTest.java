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
		// The same seven fields as a line of tags.csv.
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
		// Mask 0.00 implies two decimals, so 1234 shows as 12.34.
		assertEquals("12.34", read("Int", "0.00", "1234"));
		// 250 / 10 - 5 = 20, shown with one decimal.
		assertEquals("20.0", read("Real", "0.0K10Q5", "250"));
		// A raw value that is not a number shows as ####, but a String type shows it as it is.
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
		assertEquals("PUMP", write("String", "", "PUMP"));
		// implied decimals go in before Q and K: 250 shows as 24.5 and as 2.0
		assertEquals("250", write("Int", "0.0Q5", read("Int", "0.0Q5", "250")));
		assertEquals("250", write("Int", "0.0K10Q5", read("Int", "0.0K10Q5", "250")));
		// Real 10.00 shows as 10.00 / 2.5 = 4.00 and writes back as 4.00 × 2.5.
		assertEquals("10.00", write("Real", "0.00K2.5", read("Real", "0.00K2.5", "10.00")));
		// a non-numeric input sends the last raw read unchanged
		ComVariable variable = variable("Int", "0.00");
		variable.setValueRead("1234");
		variable.setFormattedValue("abc");
		assertEquals("1234", variable.getValue());
	}

	@Test
	void invalidRecordShowsHashes()
	{
		// An empty connection field makes the record invalid.
		ComVariable variable = new ComVariable(new String[] {"V", "", "MW 1", "Int", "0", "", ""});
		variable.setValueRead("5");
		assertEquals("####", variable.getFormattedValue());
	}
}
