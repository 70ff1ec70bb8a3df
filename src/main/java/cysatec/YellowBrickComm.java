package cysatec;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.StringReader;
import java.util.Vector;

/**
 * Talks to the RCX through the interface brick at 2400 baud. Firmware download runs on its own
 * thread through run().
 */
public class YellowBrickComm extends SerialComm implements Runnable
{
    private static final int YB_SYNC = 55; 
    private static final int YB_CHECK = '@';
    private static final int YB_CHECK_INTERFACE = '@';
    private static final int YB_CHECK_RCX = '+';
    private static final int YB_SETDP = '>';
    private static final int YB_ENTER_MONITOR = '#';
    private static final int YB_RUN_LOGO = '=';
    private static final int YB_SETREADP = '{';

    /**
     * Time of the last write. deviceCheck resyncs when more than 4000 ms have passed since then.
     */
    long time = System.currentTimeMillis(); 
    int[] memory;
    /**
     * Static so the download thread can reach it. It is shared by every instance.
     */
    static CysaTec lb;
    
    int blocksize = 200; // blocksize for firmware block transfer

    
    public YellowBrickComm(String id)
    {
        super(id);
        init(2400);
    }

    // sync with the rcx
    public void deviceCheck()
    {
        // resync after 4 seconds idle time
        if (System.currentTimeMillis() - time > 4000)
            syncRCX();
        
        // check for rcx
        clearcom();
        // A good reply is two bytes: '@' from the interface, then '+' from the RCX.
        write(YB_CHECK);
        int c = read();
        if (c != YB_CHECK_INTERFACE)
        {
            throw new SerialCommException("No interface connected: " + c);
        }
        int c2 = read();
        if ( c2 != YB_CHECK_RCX )
        {
            throw new SerialCommException("No RCX in sight: " + c2);
        }
    }
    
    public void waitForReady()
    {
        // tyoHs consumes the echo first. The byte after it must be '+'.
        tyoHs(YB_CHECK);
        int c = read();
        if ( c != YB_CHECK_RCX )
        {
            throw new SerialCommException("Wait for ready failed: " + c);
        }
    }
    
    public void runCommand(int adr, int[] codes)
    {
        System.out.println("run code start");

        tyoHs(YB_ENTER_MONITOR);

        // write logo code
        writeList(adr, codes);

        tyoHs(YB_RUN_LOGO);

        try {Thread.sleep(100);} catch (InterruptedException ie) {}

        System.out.println("run code end");
        return;
    }

    public void downloadCode(int adr, int[] codes)
    {
        System.out.println("download code start");
        
        tyoHs(YB_ENTER_MONITOR);

        // write logo code
        writeList(adr, codes);
        
        // initial command
        writeList(Compiler.commandCenter, new int[] { 0 });

        tyoHs(YB_RUN_LOGO);

        // wait for the rcx to finish compiling
        waitForReady();

        System.out.println("download code end");
        return;
    }

    public boolean bytesEqual(int adr, int[] codes)
    {
        boolean equal = true;

        // clear communication
        clearcom();

        tyoHs(YB_ENTER_MONITOR);
        tyoHs(YB_SETREADP);

        System.out.println("reading bytes from addr: $" + Integer.toString(adr, 16));

        // write address in hi lo byte order
        tyoHs( (adr>>8) & 0xff );
        // Address and length go high byte first, e.g. 0x1234 is sent as 0x12, 0x34. Values above
        // 0xffff lose their upper bits.
        tyoHs( adr & 0xff );
        // send length in hi lo byte order
        tyoHs( (codes.length>>8) & 0xff );
        tyoHs( codes.length & 0xff );

        // read data and compare with codes
        for ( int i=0; i<codes.length; i++)
        {
            // Keep reading after a mismatch so that all codes.length bytes are drained before the
            // next command.
            int in = read();
            if (codes[i] != in)
            {
                equal = false;
            }
        }

        // clear read address
        writeList(Compiler.commandCenter, new int[] { 0 });
        tyoHs(YB_RUN_LOGO);
        
        if (equal)
            System.out.println("hash equal");
        else
            System.out.println("hash not equal");
        
        // wait for the rcx to finish compiling
        waitForReady();
        
        return equal;
    }

    private void syncRCX()
    {
        // Up to seven tries. Success means the sync byte is echoed and nothing follows it. If all
        // tries fail, this returns without error.
        for (int i = 0; i<7; i++)
        {
            clearcom();
            write(YB_SYNC); 
            int c1 = read();
            int c2 = read();
            if (c1 == YB_SYNC && c2 == -1)
            {
                // have good connection
                return;
            }
        }
    }

    private void writeList(int adr, int c[])
    {
        // A null or empty list sends nothing and leaves time unchanged.
        if (c == null) return;
        int len = c.length;
        if (len == 0) return;

        tyoHs(YB_SETDP);

        // write address in hi lo byte order
        tyoHs(adr >> 8);
        tyoHs(adr & 0xff);

        // send length in hi lo byte order
        tyoHs((len >> 8) & 0xff);
        tyoHs(len & 0xff);

        // now write the bytes
        for (int i = 0; i < len; i++)
            tyoHs(c[i]);

        // update time
        time = System.currentTimeMillis();
    }

    /**
     * Every byte is echoed. Only the arrival of a reply is checked, not its value. -1 means
     * nothing came back.
     */
    private void tyoHs(int b)
    {
        write(b);
        int c = read();
        if (c == -1)
            throw new SerialCommException("Lost sight of yellow brick");
    }

    public void downloadFirmware(String arg, CysaTec lb)
    {
        // initialize memory
        memory = new int[0x8000];

        // read firmware file .S19
        int len = readFirmwareFile(arg);
        // No data, as from a file that could not be read: nothing is sent, so the brick keeps its
        // firmware.
        if (len == 0) return;

        System.out.println("memory length is " + len);
        int temp1[] = new int[len];
        // len is the value returned for the last data record in the file, not the largest one.
        // Records must therefore be in ascending address order, or the tail is cut off.
        System.arraycopy(memory, 0, temp1, 0, len);
        memory = temp1;

        YellowBrickComm.lb = lb;
        
		// Returns at once. Failures are reported by run() through a dialog.
		new Thread(this).start();
    }
    
    public void run()
    {
		try
		{
			// begin firmware download
			System.out.println("sync RCX");
			syncRCX();
			System.out.println("synced");

			// number of packets to download
			int nump = memory.length / blocksize + 3;
			int current = nump;

			ProgressBar pflash = new ProgressBar(lb, "Firmware Download", nump);
			try
			{
				pflash.update(nump);
		
				// firmware delete
				System.out.println("firmware delete");
				sendPacketCheckResponse(new int[]
					{ 101, 1, 3, 5, 7, 11 }, "firmware-delete");

				// start download
				int checksum = checksum(memory, 0x10000);
				System.out.println("start download");
				sendPacketCheckResponse(new int[]
					{ 117, 0, 0x80, (checksum & 0xff), (checksum >> 8 & 0xff), 0 }, "start-download");
				pflash.update(--current);

				// download blocks
				int blocknum = 0;
				for (int i = 0; i < memory.length; i += blocksize)
				{
					int thissize = memory.length - i;
					// Block numbers start at 1. The final block, even one of exactly blocksize
					// bytes, is sent as number 0. E.g. 450 bytes go as blocks 1, 2 and then 0 with
					// 50 bytes.
					if (thissize > blocksize)
					{
						thissize = blocksize;
					} else
					{
						// last odd block
						blocknum = -1;
					}
					System.out.println("download block at: " + i + " length: " + thissize + " num: " + (blocknum + 1));
					downloadBlock(i, thissize, blocknum + 1);
					pflash.update(--current);
					try
					{
						Thread.sleep(100);
					} catch (InterruptedException ie)
					{
					} // wait

					blocknum++;
				}

				try
				{
					Thread.sleep(100);
				} catch (InterruptedException ie)
				{
				} // wait

				// bless the firmware
				System.out.println("blessing firmware");
				// Sent without waiting for a reply.
				sendPacket(new int[]
				{ 165, 'L', 'E', 'G', 'O', 174 }, false);
				pflash.update(--current);
				try
				{
					Thread.sleep(500);
				} catch (InterruptedException ie)
				{
				} // wait

				// run command center to reset rcx
				write(YB_RUN_LOGO);

				System.out.println("Finished!");
			} finally
			{
				// Runs on failure too, so the bar always drops to zero.
				pflash.update(0);
			}
		} catch (SerialCommException sce)
		{
			sce.printStackTrace(System.err);
			CysaTec.lbDialog("Alert", sce.toString());
		}
    }


    private boolean sendPacketCheckResponse(int[] b, String expected)
    {
        String response = "";
        // parseRCXReply throws on a malformed or unknown reply. The loop therefore retries only
        // when a known reply of another kind arrives. After five tries it throws with the last
        // one.
        for (int i = 0; i < 5; i++)
        {
            sendPacket(b, true);
            response = parseRCXReply();
		    System.out.println("response is " + response);
            if (expected.equals(response))
            {
                return true;
            }
        }

        throw new SerialCommException("bad response from brick: "+ response); 
    }

    private void sendPacket(int[] b, boolean s)
    {
        // clear com
        clearcom();

        // header
        tyoHs(0x55);
        tyoHs(0xff);
        tyoHs(0x00);

        // payload bytes and complements
        for (int i = 0; i < b.length; i++)
        {
            tyoHs(b[i]);
            tyoHs(255 - b[i]);
        }

        // checksum and complement
        int b2 = checksum(b, 256);
        tyoHs(b2);
        tyoHs(255 - b2);

        if (!s)
            System.out.println("done");
    }

    /**
     * Plain sum reduced at the end. Assumes non-negative entries.
     */
    public int checksum(int[] arr, int modulus)
    {
        int checksum = 0;
        for (int i = 0; i < arr.length; i++)
            checksum += arr[i];

        return checksum % modulus;
    }

    // download firmware block
    public void downloadBlock(int i, int b_length, int blocknum)
    {
        int[] oldData = new int[b_length];
        System.arraycopy(memory, i, oldData, 0, oldData.length);

        // Five header bytes, the data, and one checksum byte.
        int[] data = new int[oldData.length + 6];

        // data format
        data[0] = 0x45;
        // The format byte is 0x45 for even block numbers and 0x4d for odd ones.
        if ((blocknum & 1) != 0)
        {
            data[0] |= 8;
        }

        // block number
        data[1] = blocknum & 0xff;
        data[2] = blocknum >> 8 & 0xff;

        // data length      
        data[3] = b_length & 0xff;
        data[4] = b_length >> 8 & 0xff;

        // data itself
        System.arraycopy(oldData, 0, data, 5, oldData.length);

        // checksum      
        data[data.length - 1] = checksum(oldData, 256);
        sendPacketCheckResponse(data, "block-transmit");
    }


    public String parseRCXReply()
    {
        int[] myPacket;

        // read the reply
        int[] reply = receivePacket();

        // parse response packet for word reply
        myPacket = parsePacket(reply);

        if (myPacket == null || myPacket.length == 0)
        {
            throw new SerialCommException("no brick response: take out the batteries from your brick while it's on, and then put them back in"); 
        }

        // 0x9a is accepted whatever follows. 0xba with status 0 or 4 and 0xb2 with status 0 both
        // count as block-transmit.
        if (myPacket[0] == 0x9a)
        {
            // delete older reply
            return "firmware-delete";
        }
        else if (myPacket[0] == 0x8a)
        {
            // start download reply
            if (myPacket.length > 1 && myPacket[1] == 0) 
                return "start-download";
        }
        else if (myPacket[0] == 0xba)
       	{
            // block transmit replies
            if (myPacket.length > 1)
            {
                if (myPacket[1] == 0 || myPacket[1] == 4)
                {
                    return "block-transmit";
                }
            }
        }
        else if (myPacket[0] == 0xb2)
       	{
            // download reply
            if (myPacket.length > 1)
            {
                if (myPacket[1] == 0) 
                {
                    return "block-transmit";
                }
            }
        }

        throw new SerialCommException(
        	"unknown brick response: " + Compiler.printIntArray(myPacket)
            + ". take out the batteries from your brick while it's on, and then put them back in"); 
        // unknown response packet
    }

    // parse byte packet to words
    public int[] parsePacket(int[] r)
    {
        System.out.println("parsing packet: " + Compiler.printIntArray(r));
        
        // Any fault returns null. On success the checksum byte is removed from the result.
        if (r.length < 5)
        {
            // not long enough to be a valid packet
            return null;
        }
        if (r[0] != 0x55)
        {
            // do not have valid header
            return null;
        }
        if (r[1] != 255)
        {
            // invalid header
            return null;
        }
        if (r[2] != 0)
        {
            // invalid header
            return null;
        }

        int[] r2 = new int[(r.length - 3) / 2];
        int count = 0;
        for (int i = 3; i + 1 < r.length; i += 2)
        {
            if (r[i] != 255 - r[i + 1])
            {
                // bad complement
                return null;
            }
            else
            {
                r2[count++] = r[i];
            }
        }

        // verify checksum
        int[] r3 = new int[r2.length - 1];
        System.arraycopy(r2, 0, r3, 0, r3.length);
        // E.g. values 0x8a, 0x00, 0x8a: 0x8a + 0x00 = 0x8a matches, so the result is 0x8a, 0x00.
        if (r2[r2.length - 1] == checksum(r3, 256))
        {
            // good checksum
            return r3;
        }
        else
        {
            return null;
        }
    }

    // receive packet response from the RCX
    public int[] receivePacket()
    {
        Vector v = new Vector();
        int i;

        // read response and save it into a vector
        while ((i = read()) != -1)
        {
            v.addElement(new Integer(i));
        }

        // convert response back to int[]
        int[] ir = new int[v.size()];
        for (int j = 0; j < ir.length; j++)
            ir[j] = ((Integer)v.elementAt(j)).intValue();

        // return packet
        return ir;
    }

    // read firmware S19 file
    private int readFirmwareFile(String filename)
    {
        String instr = "";

        // read the file
        try
        {
            // open specified resource file
            InputStream is =
                CysaTec.class.getResource("lib/" + filename).openStream();
    
            // read file
            instr = CysaTec.readStream(new InputStreamReader(is), -1);
        }
        catch (Exception e)
        {
            e.printStackTrace(System.err);
            CysaTec.lbDialog("Alert", "Cannot read firmware file " + filename);
        }

        // parse the buffer
        LineNumberReader in = new LineNumberReader(new StringReader(instr));
        int mx = 0;
        try
        {
            String line = in.readLine();
            while (line != null)
            {
                int m = readS19Line(line);
                if (m > 0)
                {
                    mx = m;
                }
                line = in.readLine();
            }
            return mx; // return length of buffer
        }
        catch (IOException e)
        {
            e.printStackTrace(System.err);
            return 0;
        }
    }

    // read a S19 line and intepret it depending on the type of record
    int readS19Line(String instr)
    {
        // get record type
        char c = instr.charAt(1);
        // Only S1 records are used: type, two count digits, four address digits, the data, and two
        // checksum digits that are dropped.
        if (c == '1')
        {
            // read address
            int adr = Integer.parseInt(instr.substring(4, 8), 16);
            // read data
            return readS19Record(adr, instr.substring(8, instr.length() - 2));
        }

        // not a data record
        return 0;
    }

    int readS19Record(int adr, String instr)
    {
        // store s19 data into memory (32k)
        adr -= 0x8000;
        int count = 0;
        for (int i = 0; i < instr.length() / 2; i++)
        {
            memory[adr++] = Integer.parseInt(instr.substring(count, count+2), 16);
            count += 2;
        }
        return adr;
    }

}
