/*
 * Tests the drive interlocks of Azionamento and the control word and target velocity that Lexium32
 * derives from a drive. Each case builds a drive through the helper with every condition true,
 * then calls Condizioni and then Uscite before it reads the outputs. The inverter case repeats
 * that pair after each command change to show the latch. The Lexium32 cases compare control words
 * and velocities for an automatic, a backward and a disabled drive.
 */
package net.dalledor.plc.drive;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import net.dalledor.plc.azionamenti.Azionamento;
import net.dalledor.plc.azionamenti.Azionamento.DriveType;

/**
 * Drive interlocks and the Lexium32 control word and target velocity.
 */
class DriveTest {

	/**
	 * Sets every condition true, so only the three commands decide the outputs; Condizioni runs
	 * before Uscite, as every case below does.
	 */
	static Azionamento drive(DriveType type, boolean auto, boolean an, boolean in) {
		Azionamento az = new Azionamento(type);
		az.setCondizioni_Generali(true);
		az.setComando_AUTO(auto);
		az.setCondizioni_AUTO(true);
		az.setComando_AN(an);
		az.setCondizioni_AN(true);
		az.setComando_IN(in);
		az.setCondizioni_IN(true);
		az.Condizioni();
		az.Uscite(true);
		return az;
	}

	@Test
	void standardDriveMovesOnlyOnExactlyOneCommand() {
		Azionamento auto = drive(DriveType.STANDARD, true, false, false);
		assertTrue(auto.getAUTO() && !auto.getAVANTI() && !auto.getINDIETRO());
		assertTrue(drive(DriveType.STANDARD, false, false, true).getINDIETRO());
		Azionamento both = drive(DriveType.STANDARD, true, true, false);
		assertFalse(both.getAUTO() || both.getAVANTI() || both.getINDIETRO());
	}

	@Test
	void inverterLatchesWhileSpeedAboveZero() {
		Azionamento az = drive(DriveType.INVERTER, false, true, false);
		assertTrue(az.getAVANTI());
		// Switching from forward to backward while Uscite still gets true keeps AVANTI set and
		// INDIETRO clear.
		az.setComando_AN(false);
		az.setComando_IN(true);
		az.Condizioni();
		az.Uscite(true);
		assertTrue(az.getAVANTI());
		assertFalse(az.getINDIETRO());
		// Uscite(false) releases the latch, and the next Condizioni and Uscite(true) pair then
		// turns on the backward output.
		az.Uscite(false);
		assertFalse(az.getAVANTI());
		az.Condizioni();
		az.Uscite(true);
		assertTrue(az.getINDIETRO());
	}

	@Test
	void lexiumControlWordAndVelocity() {
		Azionamento auto = drive(DriveType.STANDARD, true, false, false);
		Lexium32 velocity = new Lexium32(auto, 1, 500, 0, 0, true, 0x004B, 3);
		assertEquals(0x008F, velocity.getControlWord());
		assertEquals(3, velocity.getOperationMode());
		assertEquals(500, velocity.getTergetVelocity());
		assertTrue(velocity.getReadyToSwitchOn() && velocity.getSwitchOn() && velocity.getFault() && velocity.getSwitchOnDisabled());

		// Same drive and velocity, but the last argument is 1 instead of 3: 0x005F here, while
		// 0x000F and velocity 0 come back below.
		assertEquals(0x005F, new Lexium32(auto, 2, 500, 100, 0, false, 0, 1).getControlWord());
		Lexium32 notActive = new Lexium32(auto, 2, 500, 100, 0, false, 0, 3);
		assertEquals(0x000F, notActive.getControlWord());
		assertEquals(0, notActive.getTergetVelocity());

		Azionamento back = drive(DriveType.STANDARD, false, false, true);
		// The backward drive gives the velocity argument 500 a negative sign.
		assertEquals(-500, new Lexium32(back, 0, 500, 0, 0, false, 0, 3).getTergetVelocity());
		// without the general conditions the drive is disabled and no coil is energized
		back.setCondizioni_Generali(false);
		back.Condizioni();
		back.Uscite(true);
		Lexium32 disabled = new Lexium32(back, 0, 500, 0, 0, false, 0, 3);
		assertEquals(0x0006, disabled.getControlWord());
		assertEquals(0, disabled.getTergetVelocity());
	}
}
