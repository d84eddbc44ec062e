package net.dalledor.plc.azionamenti;

public class Azionamento {
	
	public static enum DriveType { STANDARD, INVERTER };

	/* Tipologia dell'azionamento (standard o ad inverter)*/
	private final DriveType TipoAzionamento;   

	private boolean Condizioni_Generali = false;      /*Bit che indica le condizioni sotto il quale è possibile azionare l'azionamento*/
	private boolean Comando_AUTO = false;             /*Comando di movimento in AUTO da PLC*/
	private boolean Condizioni_AUTO = false;          /*Condizioni sotto le quali è consentito un movimento in AUTO da PLC*/
	private boolean OK_AUTO = false;                  /*Bit di consenso al movimento in AUTO (Comando_AUTO + Condizioni_AUTO)*/
	private boolean Comando_AN = false;               /*Comando di movimento su AN (o Avanti) di un azionamento ad inverter*/
	private boolean Condizioni_AN = false;            /*Condizioni sotto le quali è consentito un movimento su AN (o Avanti) di un azionamento ad inverter*/
	private boolean OK_AN = false;                    /*Bit di consenso al movimento su AN (Comando_AN + Condizioni_AN) di un azionamento ad inverter*/
	private boolean Comando_IN = false;    
	/*Comando di movimento su IN (Indietro) di un azionamento standard o su ritorno in Indietro (o WireBack) di un azionamento ad inverter*/
	private boolean Condizioni_IN = false;            /*Condizioni di abilitazione al movimento su IN (o Indietro) dell' azionamento ad inverter*/
	private boolean OK_IN = false;                    /*Bit di consenso al movimento su IN (Comando_IN + Condizioni_IN)*/
	private boolean Abilitazione_MOV = false;
	private boolean AUTO = false;                     /*Bobina di un azionamento Standard sulla quale "saltare" in caso di movimento in AUTO da PLC*/
	private boolean AVANTI = false;                   /*Bobina AN o Avanti*/
	private boolean INDIETRO = false;                 /*Bobina IN o Indietro*/
	private boolean PulsanteOPAN = false;             /*Bit al quale deve corrispondere la bobina AN o Avanti del drive*/
	private boolean PulsanteOPIN = false;             /*Bit al quale deve corrispondere la bobina IN o Indietro del drive*/
	private boolean Comando_e_abilitazione = false;   /*Bit di comando e abilitazione*/

	public Azionamento(DriveType TipoAzionamento) {
		this.TipoAzionamento = TipoAzionamento;
	}

	public void setCondizioni_Generali(boolean bit) {
		this.Condizioni_Generali = bit;
	}

	public boolean getCondizioni_Generali() {
		return Condizioni_Generali;
	}

	public void setComando_AUTO(boolean bit) {
		this.Comando_AUTO = bit;
	}

	public void setCondizioni_AUTO(boolean bit) {
		this.Condizioni_AUTO = bit;
	}

	public void setComando_AN(boolean bit) {
		this.Comando_AN = bit;
	}

	public void setCondizioni_AN(boolean bit) {
		this.Condizioni_AN = bit;
	}

	public void setComando_IN(boolean bit) {
		this.Comando_IN = bit;
	}

	public void setCondizioni_IN(boolean bit) {
		this.Condizioni_IN = bit;
	}

	public void setPulsanteOPAN(boolean bit) {
		this.PulsanteOPAN = bit;
	}

	public boolean getPulsanteOPAN() {
		return PulsanteOPAN;
	}

	public boolean getAUTO() {
		return AUTO;
	}

	public boolean getAVANTI() {
		return AVANTI;
	}

	public boolean getINDIETRO() {
		return INDIETRO;
	}

	public void setPulsanteOPIN(boolean bit) {
		this.PulsanteOPIN = bit;
	}

	public boolean getPulsanteOPIN() {
		return PulsanteOPIN;
	}

	public void Condizioni() {
		if (TipoAzionamento == DriveType.INVERTER) {
			OK_AN = Comando_AN && Condizioni_AN;
			OK_IN = Comando_IN && Condizioni_IN;
			// Motion is enabled only when exactly one direction is requested and the opposite coil
			// is not still latched, so reversing requires the running coil to drop first.
			Abilitazione_MOV = ((OK_AN && !OK_IN && !INDIETRO)
				|| (OK_IN && !OK_AN && !AVANTI));
		} else {
			OK_AUTO = Comando_AUTO && Condizioni_AUTO;
			OK_AN = Comando_AN && Condizioni_AN;
			OK_IN = Comando_IN && Condizioni_IN;
			// Exactly one of AUTO, AN and IN must be granted; two or three requests at once
			// disable every output.
			Abilitazione_MOV = (OK_AUTO && !OK_AN && !OK_IN)
				|| (OK_AN && !OK_IN && !OK_AUTO)
				|| (OK_IN && !OK_AUTO && !OK_AN);
		}
		// No motion is enabled while the general conditions are not met.
		Abilitazione_MOV = Abilitazione_MOV && Condizioni_Generali;
		Comando_e_abilitazione = Abilitazione_MOV;
	}
	/**
	 * Call after Condizioni() each cycle, since outputs read the OK_ and Abilitazione_MOV values
	 * it computes.
	 */
	public void Uscite(boolean VelSuperioreZero) 
	{
		if (TipoAzionamento == DriveType.INVERTER) 
		{
			AUTO = false;
			// Self-holding: once AVANTI is on it stays on while speed is above zero, even after
			// the command drops; it only releases when VelSuperioreZero goes false.
			AVANTI = VelSuperioreZero && (OK_AN && Abilitazione_MOV || AVANTI);
			// Same latch as AVANTI; with both latched coils off, a new direction needs OK_ and
			// Abilitazione_MOV together.
			INDIETRO = VelSuperioreZero && (OK_IN && Abilitazione_MOV  || INDIETRO);
		} 
		else 
		{
			// Standard drives have no latch: each coil follows its OK_ bit gated by the exclusive
			// enable on every cycle.
			AUTO = OK_AUTO && Abilitazione_MOV;
			AVANTI = OK_AN && Abilitazione_MOV;
			INDIETRO = OK_IN && Abilitazione_MOV;
		}
	}

}
