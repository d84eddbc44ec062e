package net.dalledor.o17036;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.io.File;

import org.junit.jupiter.api.Test;

/**
 * Without a stored key the dialog asks for one; a wrong key is refused, "Try again?"
 * follows, and nothing is stored.
 */
class LicenceTest {

    @Test
    void wrongKeyIsRefusedAndNotStored() throws Exception {
        // Set before start, so the answering thread types this key into the licence dialog.
        Program.licenceKey = "12345-6789-ABCD-EF01";
        Program.start(PresetConfigurations.N1TCT101, new String[0]);
        Program.stop();
        // Exactly one "Try again?" dialog was shown and answered No.
        assertEquals(1, Program.refusals.get());
        // A refused key leaves no activation file in the user's home folder.
        assertFalse(new File(System.getProperty("user.home"), "DalleDor/HTactivationKey.ini").exists());
    }
}
