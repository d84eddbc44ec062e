package net.dalledor.o17036;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;

/**
 * Start-up writes the driver files from the preset and polls the devices; a report
 * requested in data/IN is written to data/OUT and its reset line reaches the counter.
 */
class ReportTest {

    @AfterAll
    static void stop() throws Exception {
        Program.stop();
    }

    @Test
    void reportCarriesDeviceValuesAndResetWritesCounterCommand() throws Exception {
        Program.start(PresetConfigurations.N1TCT101N1STR561, new String[0], "1:601=1234", "2:1001=5678");
        // The driver files are written from the preset at start-up.
        assertTrue(Files.readString(Path.of("setup/connections.csv")).contains("Scale1,3,"));
        assertTrue(Files.readString(Path.of("setup/tags.csv")).contains("Counter1Value1,Counter1,MD 600,DInt,0,,"));

        // The first line names the report; the second asks to reset Counter1 to 0.
        Files.write(Path.of("data/IN/serialReportFileName.txt"), List.of("shift1", "set;Counter1;0"));
        Path report = Path.of("data/OUT/shift1.txt");
        assertTrue(Program.await(() -> Files.isRegularFile(report) && report.toFile().length() > 0));
        // Gives the reset writes time to arrive after the report is written.
        Thread.sleep(200);
        assertEquals(List.of("1234", "5678"), Files.readAllLines(report));
        // The reset reaches the counter as the writes 0, 1, 0.
        assertEquals(List.of("0", "1", "0"), Program.writes("1:620"));
    }
}
