/*
 * Tests how Variables saves values to an ini file by name and loads them back, and how Timer
 * behaves as an on-delay and as an off-delay with a 50 ms setting. The timer cases sleep 80 ms so
 * the delay has run out before the second call.
 */
package net.dalledor.variables;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class VariablesTest
{

	@TempDir
	Path dir;

	@Test
	void saveAndLoadValuesByName() throws Exception
	{
		String ini = dir.resolve("values.ini").toString();
		Variables<Timer> saved = new Variables<>(Timer.createTimers(new String[] {"t1", "t2"}));
		saved.setValues(new String[] {"t1", "t2"}, new String[] {"5", "7"});
		assertTrue(saved.saveValues(ini));

		// t3 is not in the saved file, so loading keeps its value; an unknown name throws.
		Variables<Timer> loaded = new Variables<>(Timer.createTimers(new String[] {"t1", "t2", "t3"}));
		loaded.setValue("t3", "keep");
		loaded.loadValues(ini);
		assertEquals("5", loaded.getValue("t1"));
		assertEquals("7", loaded.getVariable("t2").getValue());
		assertEquals("keep", loaded.getValue("t3"));
		assertThrows(Exception.class, () -> loaded.getVariable("none"));
	}

	@Test
	void onDelayTimer() throws Exception
	{
		Timer timer = new Timer(50);
		timer.tON(true);
		assertNotEquals("true", timer.getValue());
		Thread.sleep(80);
		timer.tON(true);
		assertEquals("true", timer.getValue());
		timer.tON(false);
		assertEquals("false", timer.getValue());
	}

	@Test
	void offDelayTimerPulses() throws Exception
	{
		Timer timer = new Timer(50);
		timer.tOFF(true);
		assertEquals("true", timer.getValue());
		// The input is still true, yet after 50 ms the output drops, so tOFF gives a pulse of the
		// set length.
		Thread.sleep(80);
		timer.tOFF(true);
		assertEquals("false", timer.getValue());
	}
}
