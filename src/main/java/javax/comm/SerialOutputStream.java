package javax.comm;

import java.io.OutputStream;

// Provides an OutputStream over the native serial port calls.

class SerialOutputStream extends OutputStream {

   	int handle;

	SerialOutputStream(int handle) {
		this.handle=handle;
	}

	/**
	 * The whole int goes to the native call; OutputStream expects only its low byte to be used.
	 */
	public void write(int b) {
		writebyte(handle, b);
	}
    	    
	static native boolean writebyte(int handle, int b);
}
