package net.dalledor.o17036;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;

/**
 * With a memo preset, the memory bit (4) in Counter1Input and Counter1Value1 at or above
 * ofsetMemo send the memo sequence; reports carry the held value. Run in the tray, so no window
 * polls the counter.
 */
class MemoTest {

    /**
     * The program runs once for the whole class and is stopped after the last test.
     */
    @AfterAll
    static void stop() throws Exception {
        Program.stop();
    }

    @Test
    void memoryBitSendsMemoSequenceAndReportCarriesHeldValue() throws Exception {
        assertTrue(Program.startTrayHost());
        // 101=6 has the bit of value 4 set (6 = 4 + 2); 609=77 is the value the report must hold.
        Program.start(PresetConfigurations.N1TCT101MEMO, new String[0], "1:101=6", "1:601=5", "1:609=77");
        assertTrue(Program.await(() -> Program.writes("1:620").size() >= 7));
        // Only the first seven writes are compared, since more can follow.
        assertEquals(List.of("0", "3", "0", "3", "0", "1", "0"), Program.writes("1:620").subList(0, 7));

        Files.write(Path.of("data/IN/serialReportFileName.txt"), List.of("memo"));
        Path report = Path.of("data/OUT/memo.txt");
        // Waits for content as well, because the report file can exist before it is written.
        assertTrue(Program.await(() -> Files.isRegularFile(report) && report.toFile().length() > 0));
        assertEquals(List.of("77"), Files.readAllLines(report));
    }
}
