package cysatec;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

class Compiler {

    /* reference to the main app */
    static CysaTec lb;

    /* the library code to be downloaded to the device */
    static int[] libraryBytes;

    /* These remember where on device we're storing the proc and lib code */
    static int proceduresHash;
    static int proceduresPage;
    static int libraryHash;
    static int libraryPage;

    static int runButton;
    static int runButtonVector;
    static int commandCenter;

    /* some byte vectors */
    static int thing1;
    static int thing2;

    static short procHash = -1; // -1 means uninitialized //

    static short libHash = -1;

    static Hashtable procList = new Hashtable();

    static Hashtable libList = new Hashtable();

    static String[] BCprims;

    static String[] YBprims;

    /* To reset on computer and device */
    static void reset(){
	// Clears only procedure state; the library hash and libList stay as they are.
	procHash = -1;
	procList = new Hashtable();
    }

    static void download(Vector expression){

	if (CysaTec.bc == null) {
	    CysaTec.lbDialog("Alert",
	                        "Please pick a serial port from the menu");
	    return;
	}

	System.out.println();

	try{
	    /* check if device is still there and on */
	    CysaTec.bc.deviceCheck();

	    maybeDownloadLibrary();
	    maybeDownloadProcs(expression);
	}
	catch(CysaTecException e){
	    e.printStackTrace(System.err);
	    CysaTec.lbDialog("Alert", e.toString());
	}
    }

    /* This can be called for running blocks starting at any block. */
    static void run(String action, Vector expression, BlockCanvas canvas){

	if (CysaTec.bc == null) {
	    CysaTec.lbDialog("Alert",
	                        "Please pick a serial port from the menu");
	    return;
	}

	System.out.println();

	try{
	    /* check if device is still there and on */
	    CysaTec.bc.deviceCheck();

	    maybeDownloadLibrary();

	    /* see if this block calls any procedures */
	    boolean s = procedureCall(expression);
	    if(s)
		/* may need to download new set of proc code */
		maybeDownloadProcs(canvas.getCodeForProcedures());

	    /* call the named procedure, otherwise run the expression itself */
	    if (s && !action.equals("")) {
		// Runs only a call to the named procedure, ended by %done, so its code must already be on
		// the device from the download above.
		Vector ex = new Vector(3);
		ex.addElement("ufun");
		ex.addElement(action);
		ex.addElement("%done");
		System.out.println("Compiling procedure call: " +
				   printVector(ex));
		int[] code = compile(ex, false);
		CysaTec.bc.runCommand(commandCenter, code);
	    } else {
		// Appends to the caller's own vector, so passing the same vector twice leaves two %done
		// tokens.
		expression.addElement("%done");
		System.out.println("run this code: " +
				   printVector(expression));
		int[] code = compile(expression, false);
		CysaTec.bc.runCommand(commandCenter, code);
	    }
	} catch(CysaTecException e){
	    e.printStackTrace(System.err);
	    CysaTec.lbDialog("Alert", e.toString());
	}
    }

	/**
	 * XORs the data as big-endian 16-bit words, then XORs a trailing odd byte into the low half;
	 * each step is narrowed to short. Example: {1, 2, 3} gives 0x0102 ^ 0x03 = 0x0101.
	 */
	static short computeHash(int[] data) {
		short hash = 0;
		int i;
		for (i = 0; i < data.length - 1; i += 2) {
			hash ^= ((data[i] << 8) | data[i + 1]);
		}
		if (i != data.length) { /* odd number of bytes */
			hash ^= data[i];
		}
		return hash;
	}

    static boolean sameProcHash(){
	int[] p = new int[2];
	// Compares the two bytes at proceduresHash with procHash, high byte first, the same order
	// maybeDownloadProcs writes them.
	p[0] = (procHash >> 8) & 0xff;
	p[1] = procHash & 0xff;
	return (CysaTec.bc.bytesEqual(proceduresHash, p));
    }

    static boolean sameLibHash(){
	int[] l = new int[2];
	l[0] = (libHash >> 8) & 0xff;
	l[1] = libHash & 0xff;
	return (CysaTec.bc.bytesEqual(libraryHash, l));
    }

    /* stores the library code and computes its hash */
    static void setLibraryBytes(int[] bytes){
	libraryBytes = bytes;

	System.out.println("library bytes go from $" +
			   Integer.toString(libraryPage, 16) + " to $" +
			   Integer.toString(libraryPage + libraryBytes.length - 1,
					    16));

	libHash = computeHash(libraryBytes);
	System.out.println("libHash = " + libHash);

	if (CysaTec.logotype == CysaTec.BLUECRICKET) {
	    /* Just in case someone wrote a library that's so big that
	     * it extends beyond where currently the command center is.
	     * Let's move the command center then to avoid hosing. */
	    if (libraryPage + libraryBytes.length > commandCenter) {
		commandCenter = libraryPage + libraryBytes.length;
		System.out.println
		    ("Library overlaps command center. Moving command center up to $"
		     + Integer.toString(commandCenter, 16) +
		     " to avoid overlap.");
	    }
	} else if (CysaTec.logotype == CysaTec.YELLOWBRICK) {
	    // handleProc bases procedure addresses on proceduresPage, so this must run before
	    // procedures are compiled. Example: a 100-byte library at 0xa004 puts procedures at
	    // 0xa068.
	    proceduresPage = libraryPage + libraryBytes.length;
	    System.out.println("procedures page put at " +
			       Integer.toString(proceduresPage, 16));
	}
    }

    /* remember the address of a library procedure */
    static void addLibraryProc(String name, int addr){
	libList.put(name, new Integer(addr));
    }

    /* true if the expression calls a user procedure outside of
       procedure definitions */
    static boolean procedureCall(Vector expression){
	Enumeration e = expression.elements();
	while (e.hasMoreElements())
	    {
	    Object tok = e.nextElement();
	    // The name and id after proc are skipped so they are not read as tokens. Any ufun returns
	    // true, inside a procedure body or not. A proc without both tokens after it makes
	    // nextElement throw.
	    if (tok.equals("proc"))
		{
		e.nextElement(); // discard name //
		e.nextElement(); // discard id //
		}
	    else if (tok.equals("ufun"))
		return true;
	    }
	return false;
    }

    /* compile to byte codes */
    /* when computing proc addresses, start with an empty procList */
    static int[] compile(Vector prims, boolean computeProcAddrs){
	// Clears procList so it holds only the procedures from this compile.
	if (computeProcAddrs) {
	    procList = new Hashtable();
	}
	Vector pic = compilePrimsToPICByteCodes(prims);
	System.out.println(printVector(pic));
	int[] bytes = linkByteCodes(pic);
	return bytes;
    }

    /* returns a vector of bytecodes.  ufun calls are still represented as
       symbols so that we can see what blocks we have code for yet. */
    static Vector compilePrimsToPICByteCodes(Vector prims){

	Vector pic = new Vector();
	Vector localIndexNos = new Vector();
	Enumeration e = prims.elements();

	// Lists nest: "[" pushes the index of its length slot onto localIndexNos, and "]" or "]r" pops
	// it. A "]" with no open list reads from an empty vector.
	while (e.hasMoreElements())
	    {
	    Object tok = e.nextElement();
	    // Integer tokens and numeric strings both become literals. proc consumes a name and an
	    // Integer argument count. Any other token must be a String, or the cast throws.
	    if (tok instanceof Integer) /* a number */
		handleNumber(((Number)tok).intValue(), pic);
	    else if (tok.equals("proc"))
		handleProc((String)e.nextElement(),
			   ((Integer)e.nextElement()).intValue(), pic);
	    else if (tok.equals("ufun"))
                handleUfun((String)e.nextElement(), pic);
	    else if (isNumber((String)tok))
		handleNumber(getNumber((String)tok), pic);
	    else if (tok.equals("[")) /* start of list */
		handleStartOfList(pic, localIndexNos);
	    else if (tok.equals("]")) /* end of list */
		handleEndOfList(4, pic, popInt(localIndexNos));
	    else if (tok.equals("]r")) /* end of list, code 5 */
		handleEndOfList(5, pic, popInt(localIndexNos));
	    else
		addInt(pic, primNo((String)tok));
	    }

	return pic;
    }

    /* This iterates over a vector of bytecodes, replaces procedure name
       references with address of the corresponding code.
       Here the code changes for the Yellow Brick case. */
    static int[] linkByteCodes(Vector pic){
	Vector bytes = new Vector();
	Enumeration e = pic.elements();
	while (e.hasMoreElements()) {
	    Object tok = e.nextElement();
	    // Only call entries are Strings: a call type followed by its procedure name, as handleUfun
	    // adds them.
	    if (!(tok instanceof String)) {
		bytes.addElement(tok);
		continue;
	    }
	    String ufunType = (String)tok;
	    String procName = (String)e.nextElement();
	    System.out.println("found ufun call to " + procName);

	    // Procedures from the screen are looked up before library ones, so a user procedure hides
	    // a library procedure of the same name.
	    Object proc = procList.get(procName);
	    if (proc == null) {
		proc = libList.get(procName);
		if (proc == null) {
		    // Thrown like "missing block", so download and run show the alert and send nothing.
		    throw new CompileException("Trying to call undefined procedure "
					+ procName + ".\nPlease recompile the entire screen.");
		}
	    }
	    int addr = ((Integer)proc).intValue();
	    System.out.println("ufun address is " + addr);
	    // Two bytes: 0x80 for ufun, or 0xc0 for any other call type, is OR'd into the address high
	    // byte, so addresses must stay below 0x4000 to keep those flag bits. Example: ufun to
	    // 0x0812 gives 0x88, 0x12.
	    if (CysaTec.logotype == CysaTec.BLUECRICKET) {
		if (ufunType.equals("ufun")) {
		    addInt(bytes, 0x80 | ((addr>>8) & 0xff));
		} else {
		    addInt(bytes, 0xc0 | ((addr>>8) & 0xff));
		}
		addInt(bytes, addr & 0xff);
	    } else
	    if (CysaTec.logotype == CysaTec.YELLOWBRICK) {
		// Three bytes: the call type's own opcode, which handleUfun put before the name so that
		// procedure addresses and list lengths count it, then the address, high byte first.
		// Example: ufun to 0xb010 gives 6, 0xb0, 0x10.
		addInt(bytes, (addr>>8) & 0xff);
		addInt(bytes, addr & 0xff);
	    }
	}
	return vectorOfIntsToIntArray(bytes);
    }

    static int[] vectorOfIntsToIntArray(Vector vectorOfIntegers){
	// One slot longer than the vector; the last slot stays 0, which is "%done" in both primitive
	// tables.
	int[] result = new int[vectorOfIntegers.size()+1];
	int i = 0;
	Enumeration e = vectorOfIntegers.elements();
	while(e.hasMoreElements()){
	    result[i] = ((Integer)e.nextElement()).intValue();
	    System.out.print(result[i] + " ");
	    i++;
	}
	System.out.println();
	return result;
    }

    static void maybeDownloadLibrary(){
	if (sameLibHash()) return;

	// The hash is written only after the code download returns, so if that download throws, the
	// device keeps its old hash and the next call tries again.
	System.out.println("downloading library");
	CysaTec.bc.downloadCode(libraryPage, libraryBytes);

	int[] l = new int[2];
	l[0] = (libHash >> 8) & 0xff;
	l[1] = libHash & 0xff;
	System.out.println("downloading new library hash: " + libHash);
	CysaTec.bc.downloadCode(libraryHash, l);
    }

    static void maybeDownloadProcs(Vector expressions){

	/* always compile procs so that procList holds the current addresses */
	int[] bytes = compile(expressions, true);

	procHash = computeHash(bytes);
	// Sent on every call, before the hash check, so the run button follows the current "start"
	// address even when the procedure code is unchanged.
	downloadRunButton();

	if (sameProcHash()) return;

	System.out.println("downloading procedures");
	printIntArray(bytes);
	CysaTec.bc.downloadCode(proceduresPage, bytes);
	// The hash goes down last, so a failed code download leaves the old hash and forces a retry.
	int[] p = new int[2];
	p[0] = (procHash >> 8) & 0xff;
	p[1] = procHash & 0xff;
	System.out.println("downloading new hash: " + procHash);
	CysaTec.bc.downloadCode(proceduresHash, p);
    }

    static void downloadRunButton(){
	if (CysaTec.logotype == CysaTec.BLUECRICKET) {
	    int[] p = new int[2];
	    p[0] = (runButtonVector >> 8) & 0xff;
	    p[1] = runButtonVector & 0xff;
	    int[] runCode = new int[1];
	    Object proc = procList.get("start");
	    if (proc != null) {
		// runButton gets runButtonVector's address, high byte first. The vector holds a call to
		// start followed by 0 (%done), or just 0 when there is no start.
		runCode = new int[3];
		int addr = ((Integer)proc).intValue();
		runCode[0] = 0x80 | ((addr>>8) & 0xff);
		runCode[1] = addr & 0xff;
		runCode[2] = 0;
	    }
	    System.out.println("downloading run button code");
	    CysaTec.bc.downloadCode(runButton, p);
	    CysaTec.bc.downloadCode(runButtonVector, runCode);
	} else
	if (CysaTec.logotype == CysaTec.YELLOWBRICK) {
	    /* call the "start" procedure if there is one */
	    int[] runCode = new int[1];
	    Object proc = procList.get("start");
	    if (proc != null) {
		// 6 is "ufun" in YBprims, followed by the address high byte first, then 0 (%done). Without
		// start, only 0 is written.
		runCode = new int[4];
		int addr = ((Integer)proc).intValue();
		runCode[0] = 6;
		runCode[1] = (addr>>8) & 0xff;
		runCode[2] = addr & 0xff;
		runCode[3] = 0;
	    }
	    System.out.println("downloading run button code");
	    CysaTec.bc.downloadCode(runButton, runCode);
	}
    }

    /* called by compilePrimsToPICByteCodes */
    static void handleProc(String name, int argCount, Vector pic){
	/* stick this procedure addr in procList for later lookup */
	int addr = pic.size() + proceduresPage;
	// The address is this point's offset in pic plus proceduresPage.
	System.out.println("adding " + name + " with addr = " + addr);
	procList.put(name, new Integer(addr));
	// argCount is the procedure's first byte; the Yellow Brick adds a maxstk byte written as 0.
	addInt(pic, argCount);
	if (CysaTec.logotype == CysaTec.YELLOWBRICK)
	    addInt(pic, 0); // maxstk //
    }

    /*
       If there's no name, this could be an empty paren, which runs the
       entire set of blocks (state machine). */
    static void handleUfun(String name, Vector pic) {
	// An empty name emits nothing, so the call drops out of the code.
	if (!name.equals("")) {
	    if (CysaTec.logotype == CysaTec.YELLOWBRICK)
		addInt(pic, primNo("ufun"));
	    pic.addElement("ufun");
	    pic.addElement(name);
	}
    }

    /* called by compilePrimsToPICByteCodes */
    static void handleNumber(int k, Vector pic){
	// On the Blue Cricket, 0..255 takes opcode 1 plus one byte. Everything else takes opcode 2
	// plus the low 16 bits, high byte first, so -1 gives 2, 0xff, 0xff and 300 gives 2, 0x01,
	// 0x2c.
	if(CysaTec.logotype == CysaTec.BLUECRICKET &&
	   k >= 0 && k < 256){
	    addInt(pic, 1); /* 1 byte literal code */
	    addInt(pic, k);
	} else {
	    addInt(pic, 2); /* 2 byte literal code */
	    addInt(pic, (k >> 8) &0xff);
	    addInt(pic, k&0xff);
	}
    }

    /* called by compilePrimsToPICByteCodes */
    static void handleStartOfList(Vector pic, Vector LocalIndexNos){
	/* put local stack on pic and index on stack */
	addInt(pic, 3); /* code for start of list */
	/* The list of pic numbers which lead to lengths which we should go */
	/* back to later and enter to tell how long the list was */
	LocalIndexNos.addElement(new Integer(pic.size()));
	addInt(pic, 0); //length of list //
	if (CysaTec.logotype == CysaTec.YELLOWBRICK)
	    addInt(pic, 0); // maxstk //
    }

    /* called by compilePrimsToPICByteCodes */
    static void handleEndOfList(int lastcode, Vector pic, int k){
	/* pop off local stack index, and put correct length */
	addInt(pic, lastcode);
	// One length slot, counting every element after it through the end code. Example: three body
	// bytes give 4.
	if(CysaTec.logotype == CysaTec.BLUECRICKET)
	    pic.setElementAt(new Integer(pic.size()-k-1), k);
	else
	    if (CysaTec.logotype == CysaTec.YELLOWBRICK) {
		// The length is split over slots k and k+1, high byte first; k+1 held the maxstk
		// placeholder. It counts everything after both slots, including the end code.
		pic.setElementAt(new Integer(((pic.size()-k-2)>>8) & 0xff), k);
		pic.setElementAt(new Integer((pic.size()-k-2) & 0xff), k+1);
	    }
    }

    static void addInt(Vector vect, int k){
	vect.addElement(new Integer(k));
    }

    static int popInt(Vector vect){
	int k;
	try{
	    k = ((Integer)vect.lastElement()).intValue();
	    vect.setSize(vect.size()-1);
	    return k;
	} catch(NumberFormatException e){
	    return -99999;
	}
    }

    static int primNo(String b){

	Object o = primitives.get(b);
	// There is no throws clause, so CompileException is unchecked; a name missing from the current
	// device's table ends compilation here.
	if (o == null)
	    throw new CompileException("missing block");
	int k = ((Integer)o).intValue();
	return k;
    }

    static int getNumber(String s){
	try{
	    // Accepts a leading minus sign. -99999 comes back only for non-numbers, which
	    // compilePrimsToPICByteCodes screens out first with isNumber.
	    return Integer.valueOf(s).intValue();
	} catch(NumberFormatException e){return -99999;}
    }

    static boolean isNumber(String s){
	try{
	    Integer.valueOf(s).intValue();
	    return true;
	} catch(NumberFormatException e){return false;}
    }


    static String printVector(Vector v){
	StringBuffer result;
	Enumeration e;

	result = new StringBuffer();

	e = v.elements();
	while(e.hasMoreElements()){
	    result.append(e.nextElement().toString());
	    result.append(' ');
	}

	return result.toString();
    }

    static String printIntArray(int[] x){
	StringBuffer s = new StringBuffer();

	for(int i=0;i<x.length;i++){
	    s.append(String.valueOf(x[i]));
	    s.append(' ');
	}

	return s.toString();
    }

    /*
      Maps the block names to opcodes.
      */
    static Hashtable primitives = new Hashtable();

    static { // set up for the selected device type
        // Runs once, when the class is initialized, so logotype must be set before Compiler is
        // first used. Any other value leaves primitives empty, and every primNo call throws.
        switch (CysaTec.logotype) {
            case CysaTec.BLUECRICKET:
                initBlueCricket();
                break;
            case CysaTec.YELLOWBRICK:
                initYellowBrick();
                break;
            default:
                break;
        }
    }

    public static void initBlueCricket() {
	BCprims = new String [] {
	    "%done",
	    "%byte%",
	    "%num%",
	    "[",
	    "]",
	    "]r",
	    "%local%",
	    "stop",
	    "output",
	    "repeat",
	    "if",
	    "ifelse",
	    "beep",
	    "note",
	    "waituntil",
	    "loop",
	    "wait",
	    "timer",
	    "resett",
	    "send",
	    "ir",
	    "newir?",
	    "random",
	    "+",
	    "-",
	    "*",
	    "/",
	    "%",
	    "=",
	    ">",
	    "<",
	    "and",
	    "or",
	    "xor",
	    "not",
	    "setglobal",
	    "global",
	    "aset",
	    "aget",
	    "record",
	    "recall",
	    "resetdp",
	    "setdp",
	    "erase",
	    "when",
	    "whenoff",
	    "a,",
	    "b,",
	    "ab,",
	    "on",
	    "onfor",
	    "off",
	    "thisway",
	    "thatway",
	    "rd",
	    "sensora",
	    "sensorb",
	    "switcha",
	    "switchb",
	    "setpower",
	    "brake",
	    "bsend",
	    "bsr",
	    "c,",
	    "d,",
	    "cd,",
	    "abcd,",
	    "fastsend",
	    "stop!",
	    "eb",
	    "db",
	    "low-byte",
	    "high-byte"
	};

	// The opcode is the array index, so order matters: the handlers write "%done" 0, literals 1
	// and 2, and list codes 3 to 5 directly.
	for(int i = 0; i < BCprims.length; i++)
	    primitives.put(BCprims[i], new Integer(i));

	proceduresHash = 0x0;
	proceduresPage = 0x8;
	libraryHash = 0x2;
	libraryPage = 0xc00;
	runButton = 0xff0;
	runButtonVector = 0x4;
	commandCenter = 0xe00;
	thing1 = 0x0;
	thing2 = 0x2;
    }

    //
    // For Yellow Bricks:
    //

    public static void initYellowBrick() {
	YBprims = new String [] {
	    "%done",
	    "%internal%",
	    "%num%",
	    "[",
	    "]",
	    "]r",
	    "ufun",
	    "ufun-tail",
	    "%localmake%",
	    "%local%",

	    "stop",
	    "output",
	    "if",
	    "ifelse",
	    "=",
	    ">",
	    "<",
	    "ew",
	    "dw",
	    "eb",
	    "db",

	    "+",
	    "-",
	    "*",
	    "/",
	    "%",
	    "abs",
	    "not",
	    "and",
	    "or",
	    "xor",

	    "loop",
	    "repeat",
	    "waituntil",
	    "a,",
	    "b,",
	    "c,",
	    "ab,",
	    "ac,",
	    "bc,",
	    "abc,",

	    "on",
	    "onfor",
	    "coast",
	    "rd",
	    "thisway",
	    "thatway",
	    "off",
	    "setpower",
	    "wait",
	    "timer",

	    "resett",
	    "print",
	    "lcd-frob",
	    "lcd-fritz",
	    "setprgm",
	    "beep",
	    "send",
	    "ir",
	    "newir?",
	    "powerdown",

	    "sensor1",
	    "sensor2",
	    "sensor3",
	    "switch1",
	    "switch2",
	    "switch3",
	    "resetc1",
	    "counter1",
	    "resetc2",
	    "counter2",

	    "resetc3",
	    "counter3",
	    "sensor1'",
	    "prgm",
	    "launch",
	    "every",
	    "when",
	    "random",
	    "record",
	    "recall",

	    "resetdp",
	    "setdp",
	    "dp",
	    "erase",
	    "aset",
	    "aget",
	    "vbat",
	    "resetpd",
	    "note",
	    "buson",

	    "bsend",
	    "bsr"
	};

	// Same rule; index 6 "ufun" is the call opcode that downloadRunButton also writes.
	for(int i = 0; i < YBprims.length; i++) {
	    primitives.put(YBprims[i], new Integer(i));
	}

	proceduresHash = 0xa000;
	proceduresPage = 0xb000;
	libraryHash = 0xa002;
	libraryPage = 0xa004;
	runButton = 0x9700;
	commandCenter = 0x9600;
	runButtonVector = -1;

	thing1 = 0x9500;
	thing2 = 0x9502;
    }
}
