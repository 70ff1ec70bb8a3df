package javax.comm;

import java.io.InputStream;

// Provides an InputStream over the native serial port calls.

class SerialInputStream extends InputStream {

   	int handle;

	SerialInputStream(int handle) {
		this.handle=handle;
	}

	public int read() {
		return readbyte(handle);
	}

	/**
	 * Discards pending input through the native call and always reports zero skipped, whatever n
	 * is.
	 */
	public long skip(long n) {
		clearcom(handle);
		return 0;
	}

	public int available() {
		return 0;
	}
    	    
	static native int readbyte(int handle);
	static native boolean clearcom(int handle);
}
