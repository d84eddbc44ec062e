/*
 * Tests drivers 5 and 8 of Comunication against MachineDataServer, an HttpServer on a free port
 * with credentials user:secret. The server holds a map of values keyed by index and number, plus
 * one JSON document under /api/machine. Each test gets a fresh server and a Comunication with
 * three connections scheduled with 20, and both are stopped after the test.
 */
package net.dalledor.plc.comunication;

import static net.dalledor.plc.comunication.ModbusTest.comunication;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpServer;

import stubs.MachineDataServer;

/**
 * The machine-data SOAP driver (5) and the JSON API driver (8) against the HTTP stand-in.
 */
class MachineDataTest {

	@TempDir
	java.nio.file.Path dir;

	HttpServer server;
	Comunication c;

	@BeforeEach
	void start() throws Exception {
		// Port 0 lets the system pick a free port, which is read back below to build the
		// connection addresses.
		server = MachineDataServer.start(0, "user:secret", Map.of("2:0", "150", "5:0", "33", "2:10", "100", "2:11", "110", "5:10", "7", "5:11", "8"),
				Map.of("/api/machine", "{\"status\":{\"temperature\":21.5,\"state\":\"RUN\"}}"));
		String host = "127.0.0.1:" + server.getAddress().getPort();
		// Bad points at the same API with the wrong password, so its tag shows what a refused
		// login reads.
		c = comunication(dir, "Sav,5," + host + "/savio,,,\nApi,8,http://" + host + "/api,user,secret,\nBad,8,http://" + host + "/api,user,wrong,",
				"Speed,Sav,,Int,0,,,2,1,", "Count,Sav,,Int,0,,,5,1,", "Lot10,Sav,,Int,0,,,5,3,10", "Lot11,Sav,,Int,0,,,2,3,11",
				"Temp,Api,,Real,0.0,,,x,machine,status.temperature", "State,Api,,String,,,,x,machine,status.state",
				"Denied,Bad,,Real,0.0,,,x,machine,status.temperature");
		c.startScheduling(20);
	}

	@AfterEach
	void stop() {
		c.stopSchedulinig();
		server.stop(0);
	}

	@Test
	void soapTypeOneReadsEachIndex() {
		// Type 1 tags read number 0 of their index: Speed on index 2 gives 150, and Count on index
		// 5 gives 33.
		assertArrayEquals(new String[] {"150", "33"}, c.readVariables(c.getVariables(new String[] {"Speed", "Count"}), new AtomicBoolean(false)));
	}

	@Test
	void soapTypeThreeReadsIndexAtEachNumber() {
		// Type 3 tags take the number from their last field: Lot10 reads 5:10, which is 7, and
		// Lot11 reads 2:11, which is 110.
		assertArrayEquals(new String[] {"7", "110"}, c.readVariables(c.getVariables(new String[] {"Lot10", "Lot11"}), new AtomicBoolean(false)));
	}

	@Test
	void apiReadsNestedKeysWithBasicAuth() {
		// The last tag field is a dotted path into the JSON, so status.temperature gives 21.5 and
		// status.state gives RUN, while the connection with the wrong password reads ####.
		assertArrayEquals(new String[] {"21.5", "RUN", "####"}, c.readVariables(c.getVariables(new String[] {"Temp", "State", "Denied"}), new AtomicBoolean(false)));
	}
}
