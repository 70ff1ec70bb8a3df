package javax.comm;

import java.io.IOException;
import java.io.OutputStream;

// Provides an OutputStream over the native serial port calls.

class SerialOutputStream extends OutputStream {

   	int handle;

	SerialOutputStream(int handle) {
		this.handle=handle;
	}

	/**
	 * The whole int goes to the native call; OutputStream expects only its low byte to be used.
	 * A byte the port did not take is an IOException.
	 */
	public void write(int b) throws IOException {
		if (!writebyte(handle, b))
			throw new IOException("Cannot write to the serial port");
	}
    	    
	static native boolean writebyte(int handle, int b);
}
