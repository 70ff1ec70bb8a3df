package javax.comm;

import java.util.Enumeration;

/**
 * Steps through port names, creating a new CommPortIdentifier for each name as it is requested.
 */
class PortIdentifierEnumeration implements Enumeration
{
	int elemno=0;
	String[] names;

	PortIdentifierEnumeration(String[] names) {
		this.names=names;
	}
     
	public boolean hasMoreElements() {
		return (elemno < names.length);
	}

	public Object nextElement() {
		return new CommPortIdentifier(names[elemno++]);
	}
}
