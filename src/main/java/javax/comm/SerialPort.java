package javax.comm;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * An open serial port: raw 8N1, reads give -1 after about a tenth of a second without a byte.
 */
public class SerialPort {

	static {
		// Loaded on first use of the class. A missing library fails there with
		// UnsatisfiedLinkError.
		System.loadLibrary("cysateccomm");
	}

	int handle;

	SerialPort(int handle) {
		this.handle=handle;
	}

	public InputStream getInputStream() {
		// Each call makes a new stream object over the same handle.
		return new SerialInputStream(handle);
	}

	public OutputStream getOutputStream() {
		return new SerialOutputStream(handle);
	}

	public boolean setSpeed(int baud) {
		return setspeed(handle, baud);
	}

	public void close() {
		closeport(handle);
	}

	static native int openport(String name);
	static native boolean setspeed(int handle, int baud);
	static native void closeport(int handle);
}
