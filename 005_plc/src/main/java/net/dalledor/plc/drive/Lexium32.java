package net.dalledor.plc.drive;

import net.dalledor.plc.azionamenti.Azionamento;

/**
 * Driver for Lexium32
 */
public class Lexium32 {

	int ControlWord = 0;
	int OperationMode = 3;
	int HomingMetod = 35;
	int TergetVelocity = 0;
	int TargetPosition = 0;
	int ProfileVelocity = 0;
	int PositionHome = 0;

	int StatusWord = 0;

	/*Funzione di controllo per azionamenti Lexium32*/
	public Lexium32(Azionamento Az, int ModoAUTO, int SpeedDes, int PosDes, int PosHome, boolean ResetAlarm, int StatusWord, int ActiveOpMode) {
		this.StatusWord = StatusWord;
		//Controllo Operation Mode
		if (Az.getCondizioni_Generali() && ModoAUTO != 4) {
			// ModoAUTO 4 keeps the drive at 0x0006 even when general conditions are met.
			ControlWord = 0x000F;//15//Stato 6(Operation enabled) + AUTO
		} else {
			ControlWord = 0x0006;//6
		}
		//Inserimento bit 7 su controlword per il reset allarme
		if (ResetAlarm) {
			// Bit 7 is ORed onto either base value, e.g. 0x000F becomes 0x008F.
			ControlWord |= 0x0080;//128//Reset Allarme
		}

		//Controllo bobine OpMode per settare OpMode VAI e PDA:
		if (Az.getAVANTI() || Az.getINDIETRO() || (Az.getAUTO() && ModoAUTO == 1)) {
			OperationMode = 3; // 3 = Operation Mode: Profile Velocity (Vai in posizione)
		} else if ((Az.getAUTO() && (ModoAUTO == 2 || ModoAUTO == 3))) {
			OperationMode = 1; // 1 = Operation Mode: Profile Position (PDA)
		} else if (Az.getAUTO() && ModoAUTO == 4) {
			OperationMode = 6;
		}
		//Controllo bobine OpMode per settare TVel e CW sulla base di ModoAUTO:
		if ((Az.getAUTO() || Az.getAVANTI() || Az.getINDIETRO()) && OperationMode == ActiveOpMode) {
			if (Az.getAUTO()) {
				switch (ModoAUTO) {
					case 0: //Manuale
						break;
					case 1:
						TergetVelocity = SpeedDes;
						//Operation Mode: Profile velocty
						break;
					case 2:
						TergetVelocity = 0;
						// 0x0050 sets bits 4 and 6 together, e.g. 0x000F | 0x0050 = 0x005F.
						ControlWord |= 0x0050;
						break;
					case 3:
						TergetVelocity = 0;
						ControlWord |= 0x0010; //0001 0000 XXX0
						break;
					case 4: //Autoset parameter
						TergetVelocity = 0;
						ControlWord |= 0x0010; //0001 0000 XXX0
				}
			} else if (Az.getAVANTI()) {
				TergetVelocity = SpeedDes;
			} else if (Az.getINDIETRO()) {
				// Backward motion is expressed as a negative target velocity, e.g. SpeedDes 500
				// gives -500.
				TergetVelocity = SpeedDes * -1;
			}
		} else {
			TergetVelocity = 0;
			// Clears bits 4 to 6 and keeps the rest, including the reset bit: 0x00DF becomes
			// 0x008F.
			ControlWord &= 0x7F8F;
		}
		// These three are copied unconditionally, even when motion is disabled.
		ProfileVelocity = SpeedDes;
		TargetPosition = PosDes;
		PositionHome = PosHome;
	}

	public int getOperationMode() {
		return OperationMode;
	}

	public int getControlWord() {
		return ControlWord;
	}

	public int getTergetVelocity() {
		return TergetVelocity;
	}

	public int getTargetPosition() {
		return TargetPosition;
	}

	public int getHomingMetod() {
		return HomingMetod;
	}

	public int getProfileVelocity() {
		return ProfileVelocity;
	}

	public int getPositionHome() {
		return PositionHome;
	}

	public boolean getReadyToSwitchOn() {
		return (this.StatusWord & 0x0001) > 0;
	}

	public boolean getSwitchOn() {
		return (this.StatusWord & 0x0002) > 0;
	}

	public boolean getFault() {
		return (this.StatusWord & 0x0008) > 0;
	}

	public boolean getSwitchOnDisabled() {
		return (this.StatusWord & 0x0040) > 0;
	}
}
