package javax.comm;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Names one serial port. The ports are the serial devices under /dev, or the paths given in the
 * system property cysatec.ports, separated by ':'.
 */
public class CommPortIdentifier {

	String name;

	public CommPortIdentifier(String name) {
		this.name=name;
	}

	public static Enumeration getPortIdentifiers() {
		Vector names=new Vector();
		String list=System.getProperty("cysatec.ports");
		if (list!=null) {
			// With cysatec.ports set, "" or "a::b" leaves empty entries after split. They are
			// removed, so an empty property gives no ports.
			names.addAll(Arrays.asList(list.split(":")));
			names.removeAll(Collections.singleton(""));
		} else {
			// list() gives null when /dev cannot be read, which leaves the list empty.
			String[] devs=new File("/dev").list();
			if (devs!=null) {
				// Sorted because File.list has no fixed order, and the port menu order follows
				// this list.
				Arrays.sort(devs);
				for (int i=0; i<devs.length; i++)
					if (devs[i].matches("tty(S|USB|ACM)[0-9]+"))
						names.addElement("/dev/"+devs[i]);
			}
		}
		String[] a=new String[names.size()];
		names.copyInto(a);
		return new PortIdentifierEnumeration(a);
	}

	public String getName() {
		return name;
	}

	public SerialPort open() throws PortInUseException {
		int handle=SerialPort.openport(name);
		// Any negative handle is reported as PortInUseException naming the port.
		if (handle<0) throw new PortInUseException(name);
		return new SerialPort(handle);
	}
}
