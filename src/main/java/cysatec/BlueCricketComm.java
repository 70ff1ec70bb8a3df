package cysatec;

/**
 * Talks to a cricket through a serial interface at 9600 baud, one handshaked byte at a time.
 */
public class BlueCricketComm extends SerialComm
{
	
        /** Location where tokenized code starts. */
        private static final int BLUECK_DATA_START = 0x500;
	
	// interface commands
	/** Set the data pointer */
	private static final int BLUECK_SETDP = 0x83;
        /** Read bytes from the device */
	private static final int BLUECK_READ_BYTE = 0x84;
        /** Write an individual byte */
	private static final int BLUECK_WRITE_BYTE = 0x84;
        /** Write a block of bytes */
	private static final int BLUECK_WRITE_LIST = 0x85;
        /** Execute cricket code */
	private static final int BLUECK_DOIT = 0x86;
        /** Verify interface and cricket */
        private static final int BLUECK_CHECK = 0x87;
        /** Cricket's reply in a handshake */
        private static final int BLUECK_CHECK_REPLY = 0x37;
        
        /**
         * Constructor; opens the requisite port.
         * @param port name of the serial port
         */
        public BlueCricketComm(String port) {
            super(port);
            init(9600);
        }

	public void deviceCheck() {
            clearcom();
            write(BLUECK_CHECK);
            // A -1 from read is taken as no answer. The first reply comes from the interface, and
            // the one after the padding byte must be the cricket's reply.
            if (read() != -1) {
                tyoHs(0);
                if (read() == BLUECK_CHECK_REPLY) {
                    return;
                }
                throw new SerialCommException("No cricket in sight");
            }
            throw new SerialCommException("No interface connected");
	}

        public void runCommand(int loc, int[] cmd) {
	    writeList(loc, cmd);
	    // The pointer is set again after writing so that DOIT starts at loc.
	    setPointer(loc);
	    tyoHs(BLUECK_DOIT);
	}

        public void downloadCode(int loc, int[] cmd) {
	    writeList(loc, cmd);
        }
	
	public boolean bytesEqual(int loc, int[] cmd) {
	    boolean result = true;
	    setPointer(loc);
            tyoHs(BLUECK_READ_BYTE);
	    // The length goes high byte first, for example 300 as 0x01 then 0x2C.
	    tyoHs((cmd.length >> 8) & 0xff);        
	    tyoHs(cmd.length & 0xff);        
	    for (int i=0; i<cmd.length; i++) {
		// All bytes are read even after a mismatch, so no reply is left behind.
		if (cmd[i] != read()) {
                    result = false;
                }
	    }
	    return result;
	}

	/** Does nothing */
	public void downloadFirmware(String filename, CysaTec lb) {}
	
        /**
         * Set the data pointer of the cricket
         * @param loc Address to which to set the pointer
         */
	private void setPointer(int loc) {
	    tyoHs(BLUECK_SETDP);
	    tyoHs(loc>>8);
	    tyoHs(loc & 0xff);
	}

        /**
         * Write a list of bytes to the target Cricket
         * @param loc Location of the list in the remote device
         * @param cmd Array of bytes to write
         */
	private void writeList(int loc, int[] cmd) {
            // A null or empty list sends nothing, not even the pointer.
            if (cmd == null) {
                return;
            }
            int length = cmd.length;
            if (length == 0) {
                return;
            }
            setPointer(loc);
            tyoHs(BLUECK_WRITE_LIST);
            tyoHs(length>>8);
            tyoHs(length & 0xff);
            for (int i=0; i<length; i++) {
                tyoHs(cmd[i]);
                // Each list byte expects a second reply after the one tyoHs consumes. If it is
                // missing, the error names the byte index.
                if (read() == -1) {
                    throw new SerialCommException("Cricket lost in download "
                            + "at byte " + i + " of " + cmd.length);
                }
            }
	}

        /**
         * Every byte sent must be answered; a single missing reply throws.
         */
        private void tyoHs(int p_ch) {
	    write(p_ch);
            if (read() == -1) {
                throw new SerialCommException("Lost sight of cricket");
            }
	}
}
