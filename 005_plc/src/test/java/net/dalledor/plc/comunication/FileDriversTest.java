/*
 * Tests the file drivers of Comunication, built by ModbusTest.comunication from connection and tag
 * lines. Driver 2 reads and writes a value by line number in a text file, both on local disk and
 * over SMB against a private smbd on the loopback. Driver 4 reads columns of the last line, using
 * the separator given on each connection. Each test starts scheduling with 20, reads through
 * readVariables with an unset flag, and stops scheduling in finally.
 */
package net.dalledor.plc.comunication;

import static net.dalledor.plc.comunication.ModbusTest.comunication;
import static net.dalledor.plc.comunication.ModbusTest.write;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.io.File;
import java.net.Socket;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Text files by row (driver 2), locally and on an SMB share, and by column (driver 4).
 */
class FileDriversTest {

	@TempDir
	Path dir;

	@Test
	void rowFileReadsLineAndWritePadsFile() throws Exception {
		Path data = dir.resolve("data.txt");
		Files.write(data, List.of("a", "b", "12"));
		// the driver's first connection has no variables, the second has
		Comunication c = comunication(dir, "Spare,2," + dir.resolve("spare.txt") + ",,,\nTxt,2," + data + ",,,", "R3,Txt,3,Int,0,,", "R5,Txt,5,Int,0,,");
		c.startScheduling(20);
		try {
			assertArrayEquals(new String[] {"12"}, c.readVariables(c.getVariables(new String[] {"R3"}), new AtomicBoolean(false)));
			write(c, "R5", "7");
			assertEquals(List.of("a", "b", "12", "", "7"), Files.readAllLines(data));
		} finally {
			c.stopSchedulinig();
		}
	}

	@Test
	void rowFileOnSmbShare() throws Exception {
		// The test is skipped, not failed, when no smbd binary is present.
		assumeTrue(new File("/usr/sbin/smbd").exists(), "samba is not installed");
		Path share = Files.createDirectories(dir.resolve("share"));
		Path state = Files.createDirectories(dir.resolve("state"));
		Files.write(share.resolve("data.txt"), List.of("1", "2", "3"));
		// A minimal smbd listening only on the loopback, with a guest-writable share in the
		// temporary folder and all its state kept there too; NT1 as the minimum protocol allows
		// the older SMB dialect.
		Files.write(dir.resolve("smb.conf"), List.of("[global]", "server min protocol = NT1", "ntlm auth = yes", "map to guest = Bad User",
				"interfaces = lo", "bind interfaces only = yes", "disable netbios = yes", "smb ports = 445",
				"lock directory = " + state, "state directory = " + state, "cache directory = " + state, "private dir = " + state,
				"pid directory = " + state, "log file = " + state + "/log",
				"[share]", "path = " + share, "guest ok = yes", "read only = no", "force user = root"));
		// -F keeps smbd in the foreground, so this Process is the server itself and destroy stops
		// it.
		Process smbd = new ProcessBuilder("/usr/sbin/smbd", "-F", "-s", dir.resolve("smb.conf").toString()).inheritIO().start();
		Comunication c = comunication(dir, "Smb,2,smb://127.0.0.1/share/data.txt,,,", "R2,Smb,2,Int,0,,", "R4,Smb,4,Int,0,,");
		try {
			// Waits up to ten seconds for port 445 to accept connections before scheduling starts.
			for (int i = 0; i < 100 && !listening(445); i++) {
				Thread.sleep(100);
			}
			c.startScheduling(20);
			assertArrayEquals(new String[] {"2"}, c.readVariables(c.getVariables(new String[] {"R2"}), new AtomicBoolean(false)));
			write(c, "R4", "9");
			assertEquals(List.of("1", "2", "3", "9"), Files.readAllLines(share.resolve("data.txt")));
			// the written file is closed again on the share
			assertFalse(holdsOpen(smbd, share.resolve("data.txt").toRealPath()));
		} finally {
			c.stopSchedulinig();
			smbd.destroy();
			// Waiting for the exit makes sure the server is gone before the test returns.
			smbd.waitFor();
		}
	}

	private static boolean holdsOpen(Process smbd, Path file) throws Exception {
		// Open files are looked for in smbd's child processes through their /proc fd links, which
		// point to real paths; hence toRealPath at the call.
		for (ProcessHandle process : smbd.descendants().toList()) {
			try (DirectoryStream<Path> handles = Files.newDirectoryStream(Path.of("/proc/" + process.pid() + "/fd"))) {
				for (Path handle : handles) {
					if (file.equals(Files.readSymbolicLink(handle))) {
						return true;
					}
				}
			}
		}
		return false;
	}

	private static boolean listening(int port) {
		// A successful TCP connect counts as smbd listening; any failure counts as not yet.
		try (Socket socket = new Socket("127.0.0.1", port)) {
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	@Test
	void columnFilesReadLastLineEachWithItsConnectionSeparator() throws Exception {
		Path data = dir.resolve("data.csv");
		Files.write(data, List.of("1;2;3", "4;5;6"));
		Path other = dir.resolve("other.csv");
		Files.write(other, List.of("7:8"));
		// Csv uses ";" and Colon uses ":" as the fourth field of their connection lines.
		Comunication c = comunication(dir, "Csv,4," + data + ",;,,\nColon,4," + other + ",:,,", "C2,Csv,2,Int,0,,", "C3,Csv,3,Real,0.0,,",
				"C9,Csv,9,Int,0,,", "O2,Colon,2,Int,0,,");
		c.startScheduling(20);
		try {
			assertArrayEquals(new String[] {"5", "6.0", "####", "8"},
					c.readVariables(c.getVariables(new String[] {"C2", "C3", "C9", "O2"}), new AtomicBoolean(false)));
		} finally {
			c.stopSchedulinig();
		}
	}
}
