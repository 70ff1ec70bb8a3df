/*
 * Opens a named serial port when constructed and keeps its byte streams for subclasses. Subclasses
 * set the speed with init, then exchange single bytes through write and read to speak a device's
 * protocol. A port already in use, a speed the port refuses, and I/O failures in write and read
 * all surface as SerialCommException, which the constructor throws without a throws clause, so it
 * is unchecked.
 */
package cysatec;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;
import javax.comm.CommPortIdentifier;
import javax.comm.PortInUseException;
import javax.comm.SerialPort;

/**
 * Owns the serial port a device talks through; the device classes fill in the protocol.
 */
public abstract class SerialComm
{
    SerialPort port;
    InputStream in;
    OutputStream out;

    SerialComm(String portname)
    {
        try {
            port = new CommPortIdentifier(portname).open();
        } catch (PortInUseException e) {
            throw new SerialCommException(e.toString());
        }
        in = port.getInputStream();
        out = port.getOutputStream();
    }

    /**
     * Copies the names CommPortIdentifier reports into an array, in the order reported; the array
     * is empty when no port is found.
     */
    static String[] availablePorts()
    {
        Vector v = new Vector();
        Enumeration e = CommPortIdentifier.getPortIdentifiers();
        while (e.hasMoreElements())
            v.addElement(((CommPortIdentifier)e.nextElement()).getName());
        String[] names = new String[v.size()];
        v.copyInto(names);
        return names;
    }

    // 8 data bits, no parity, 1 stop bit
    void init(int baud)
    {
        // setSpeed reports a refused speed by returning false rather than by throwing, so the
        // check turns that into an exception.
        if (!port.setSpeed(baud))
            throw new SerialCommException("Cannot set the speed of the serial port");
    }

    void clearcom()
    {
        try {
            in.skip(0);
        } catch (IOException e) {}
    }

    void write(int b)
    {
        try {
            out.write(b);
        } catch (IOException e) {
            throw new SerialCommException(e.toString());
        }
    }

    // -1 when no byte arrives within a tenth of a second
    int read()
    {
        try {
            return in.read();
        } catch (IOException e) {
            throw new SerialCommException(e.toString());
        }
    }

    void close()
    {
        port.close();
    }

    public abstract void deviceCheck();
    public abstract boolean bytesEqual(int loc, int[] cmd);
    public abstract void downloadCode(int loc, int[] cmd);
    public abstract void runCommand(int loc, int[] cmd);
    public abstract void downloadFirmware(String filename, CysaTec lb);
}
