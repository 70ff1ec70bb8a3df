package javax.comm;

/**
 * Keeps the port name so that toString can report which port failed to open.
 */
public class PortInUseException extends Exception {


	String portname;

	PortInUseException(String portname) {
		this.portname=portname;
	}

	public String toString() {
		return "Cannot open port "+portname;
	}
}
