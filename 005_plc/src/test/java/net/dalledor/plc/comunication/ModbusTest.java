package net.dalledor.plc.comunication;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.dalledor.variables.ComVariable;
import stubs.ModbusDevice;

/**
 * Modbus RTU (driver 3) and TCP (driver 7) through Comunication against the device stand-in.
 */
class ModbusTest {

	@TempDir
	Path dir;

	/**
	 * Writes connections.csv and tags.csv, one tag per line, into the test's folder and builds
	 * Comunication on that folder.
	 */
	static Comunication comunication(Path dir, String connections, String... tags) throws Exception {
		Files.writeString(dir.resolve("connections.csv"), connections);
		Files.write(dir.resolve("tags.csv"), List.of(tags));
		return new Comunication(dir.toString());
	}

	/**
	 * Sets the text value on the variable and sends it alone through WriteVariables.
	 */
	static void write(Comunication c, String name, String value) {
		ComVariable variable = c.getVariable(name);
		variable.setValue(value);
		ArrayList<ComVariable> list = new ArrayList<>();
		list.add(variable);
		c.WriteVariables(list, new AtomicBoolean(false));
	}

	/**
	 * Stops the scheduling, waits until its timers and the supervisor that destroys the masters
	 * have seen the stop, then starts it again.
	 */
	static void restart(Comunication c) throws Exception {
		c.stopSchedulinig();
		// Polls for at most 200 × 10 ms = 2 s, then waits a fixed 200 ms more.
		for (int i = 0; i < 200 && c.isRunning(); i++) {
			Thread.sleep(10);
		}
		Thread.sleep(200);
		c.startScheduling(20);
	}

	@Test
	void rtuReadsIntDintAndBitAndWritesIntAndDint() throws Exception {
		Process socat = ModbusDevice.startPtyPair(dir + "/ttyA", dir + "/ttyB");
		ModbusDevice device = new ModbusDevice("1:10=7", "1:11=1", "1:12=2", "1:13=8");
		device.openRtu(dir + "/ttyB");
		// a second device on its own serial port
		Process otherSocat = ModbusDevice.startPtyPair(dir + "/ttyC", dir + "/ttyD");
		ModbusDevice otherDevice = new ModbusDevice("1:10=5");
		otherDevice.openRtu(dir + "/ttyD");
		Comunication c = comunication(dir, "Dev,3," + dir + "/ttyA,19200_n_8_1,1,\nOther,3," + dir + "/ttyC,19200_n_8_1,1,",
				"A,Dev,MW 10,Int,0,,", "A2,Other,MW 10,Int,0,,", "B,Dev,MD 11,DInt,0,,", "C,Dev,MW 13X:3,Bool,0,,", "W,Dev,MW 20,Int,0.00,,",
				"DW,Dev,MD 21,DInt,0,,");
		try {
			c.startScheduling(20);
			// MD 11 spans registers 11 and 12: 1 × 65536 + 2 = 65538. Bit 3 of register 13 (value
			// 8) is set, so C reads 1.
			assertArrayEquals(new String[] {"7", "65538", "1", "5"}, c.readVariables(c.getVariables(new String[] {"A", "B", "C", "A2"}), new AtomicBoolean(false)));
			// the deprecated write scales 12.34 by the mask before rounding
			c.writeVariables(c.geVariablesId(new String[] {"W"}), new String[] {"12.34"}, false);
			write(c, "DW", "70000");
			// 70000 = 1 × 65536 + 4464, so register 21 gets the high word and register 22 the low
			// one.
			assertEquals(List.of("1:20=1234", "1:21=1", "1:22=4464"), device.getWrites());
			// the master destroyed by the stop is opened again
			restart(c);
			// This is read back from the device after the restart, so it shows the RTU port was
			// opened again.
			assertArrayEquals(new String[] {"70000"}, c.readVariables(c.getVariables(new String[] {"DW"}), new AtomicBoolean(false)));
		} finally {
			c.stopSchedulinig();
			device.close();
			otherDevice.close();
			socat.destroy();
			otherSocat.destroy();
		}
	}

	@Test
	void tcpReadsOneBatchWithSwapWordAndWritesReadBackAsWritten() throws Exception {
		int port;
		int swapPort;
		// Both sockets are open at once so the two ports differ, and both are closed before the
		// devices bind them.
		try (ServerSocket free = new ServerSocket(0); ServerSocket other = new ServerSocket(0)) {
			port = free.getLocalPort();
			swapPort = other.getLocalPort();
		}
		ModbusDevice device = new ModbusDevice("1:10=1", "1:11=0", "1:12=70", "1:13=3", "1:14=4", "1:30=9", "1:40=16706", "1:41=12594");
		device.openTcp(port);
		// the SWAP_WORD connection is another device, on its own port
		ModbusDevice swapDevice = new ModbusDevice("1:30=2", "1:31=1");
		swapDevice.openTcp(swapPort);
		Comunication c = comunication(dir, "Plc,7,127.0.0.1," + port + ",1,\nSwap,7,127.0.0.1," + swapPort + ",1,SWAP_WORD",
				"I1,Plc,MW 10,Int,0,,", "D,Plc,MD 11,DInt,0,,", "I2,Plc,MW 13,Int,0,,", "I3,Plc,MW 14,Int,0,,",
				"S,Swap,MD 30,DInt,0,,", "Missing,Plc,MW 12000,Int,0,,", "T,Plc,MC4 40,String,,,", "R,Swap,MD 32,Real,,,");
		try {
			// flagged before the first tick, so the four contiguous registers go in one request
			ComVariable[] batch = c.getVariables(new String[] {"I1", "D", "I2", "I3"});
			c.seteReadVariables(batch, true);
			c.startScheduling(20);
			// Waits at most 200 × 10 ms = 2 s for the scheduling to read the batch.
			for (int i = 0; i < 200 && !c.getVariablesRead(batch); i++) {
				Thread.sleep(10);
			}
			// D is MD 11: register 11 = 0 and register 12 = 70 give 70.
			assertArrayEquals(new String[] {"1", "70", "3", "4"}, c.getFormattedValues(batch));
			// SWAP_WORD: low word first
			// a string's first character is in each register's high byte: 0x4142 0x3132
			assertArrayEquals(new String[] {"65538", "####", "AB12"}, c.readVariables(c.getVariables(new String[] {"S", "Missing", "T"}), new AtomicBoolean(false)));
			write(c, "I3", "300");
			// This checks the device's register directly, not through a read.
			assertEquals(300, device.getRegister(1, 14));
			write(c, "D", "99999");
			write(c, "R", "-2500.5");
			write(c, "T", "PUMP");
			// the master destroyed by the stop is connected again
			restart(c);
			// These values are read after the reconnect, so they come from the registers the
			// writes set.
			assertArrayEquals(new String[] {"99999", "-2500.5", "PUMP"}, c.readVariables(c.getVariables(new String[] {"D", "R", "T"}), new AtomicBoolean(false)));
			// T has no mask, so the deprecated write gives text that reads back as given.
			c.writeVariables(c.geVariablesId(new String[] {"T"}), new String[] {"VALV"}, false);
			assertArrayEquals(new String[] {"VALV"}, c.readVariables(c.getVariables(new String[] {"T"}), new AtomicBoolean(false)));
		} finally {
			c.stopSchedulinig();
			device.close();
			swapDevice.close();
		}
	}
}
