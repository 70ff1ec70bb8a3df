/*
 * Builds blocks by name. newBlock tests the name against a fixed list of string literals and
 * passes the matching label or choice list, three numeric arguments, one of the dock tables and a
 * style key to the Block constructor. The static choice arrays and dock tables are passed by
 * reference, so every block built from the same table shares it, and editing one entry affects all
 * blocks of those kinds. A name that matches no literal still yields a block rather than an error.
 * In this document the palette canvas calls newBlock twice per press, once for the dragged copy
 * and once for the program copy.
 */
package cysatec;

//----------------------------------------------------------------------------
//  BlockFactory
//----------------------------------------------------------------------------

class BlockFactory {

    /**
     * Choice lists handed to Block for blocks whose label can switch among alternatives. For
     * several of them the first entry equals the name that selects the list in newBlock: "a,"
     * selects acomchoices and "on" selects onchoices. Others differ, such as "switch" selecting a
     * list that starts with "switcha".
     */
    static String acomchoices[] = { "a,", "b,", "ab," };
    static String onchoices[] = { "on", "off", "brake" };
    static String switchchoices[] = { "switcha", "switchb" };
    static String sensorchoices[] = { "sensora", "sensorb" };
    static String directionchoices[] = { "thisway", "thatway" };
    static String logicchoices[] = { "and", "or" };
    static String comparisonchoices[] = { "<", "=", ">" };
    static String mathchoices[] = { "+", "-", "x", "/", "%" };
    /**
     * Holds one empty string, so a "procedure" block starts with a single empty choice.
     */
    static String procedurechoices[] = { "" };

    /**
     * Each dock table is an array of rows of three ints, and many tables begin with the same row
     * {-1, 25, 3}.
     */
    static int ondocks[][] = { { -1, 25, 3 }, { 1, 25, 28 } };
    /**
     * onfordocks is ondocks with a third row {2, 50, 14} appended.
     */
    static int onfordocks[][] =
    { { -1, 25, 3 }, { 1, 25, 28 }, { 2, 50, 14 } };
    /**
     * onfordocks2 and onfordocks3 keep adding rows {2, 50, n} whose n steps by 19 (14, 33, 52),
     * while their second row's last value grows by the same 19 (28, 47, 66).
     */
    static int onfordocks2[][] =
    { { -1, 25, 3 }, { 1, 25, 47 }, { 2, 50, 14 }, { 2, 50, 33 } };
    static int onfordocks3[][] =
    { { -1, 25, 3 }, { 1, 25, 66 }, { 2, 50, 14 }, { 2, 50, 33 },
	{ 2, 50, 52 } };
    /**
     * loopdocks, repeatdocks, ifdocks, whendocks and ifelsedocks each carry a row starting with 11
     * at 79; ifelsedocks carries two, at 79 and 133.
     */
    static int loopdocks[][] = { { -1, 25, 3 }, { 1, 25, 30 }, { 11, 79, 5 } };
    static int waituntildocks[][] =
    { { -1, 25, 3 }, { 1, 25, 28 }, { 13, 54, 14 } };
    static int repeatdocks[][] =
    { { -1, 25, 3 }, { 1, 25, 53 }, { 2, 50, 12 }, { 11, 79, 27 } };
    static int ifdocks[][] =
    { { -1, 25, 3 }, { 1, 25, 65 }, { 3, 54, 18 }, { 11, 79, 39 } };
    /**
     * whendocks differs from ifdocks only in its third row's leading value, 13 instead of 3, the
     * same leading value waituntildocks uses.
     */
    static int whendocks[][] =
    { { -1, 25, 3 }, { 1, 25, 65 }, { 13, 54, 18 }, { 11, 79, 39 } };
    static int ifelsedocks[][] =
    { { -1, 25, 3 }, { 1, 25, 79 }, { 3, 54, 18 }, { 11, 79, 53 },
	{ 11, 133, 53 } };
    /**
     * Rows {99, 0, 0} occupy index 1 in numdocks, notdocks, arithdocks and stopdocks, and index 0
     * in procdocks.
     */
    static int numdocks[][] = { { -2, 0, 8 }, { 99, 0, 0 } };
    static int switchdocks[][] = { { -3, 0, 14 }, { 4, 49, 14 } };
    static int notdocks[][] = { { -3, 0, 14 }, { 99, 0, 0 },
	{ 3, 32, 14 } };
    static int equaldocks[][] =
    { { -3, 0, 14 }, { 4, 153, 14 }, { 2, 14, 14 }, { 2, 86, 14 } };
    static int anddocks[][] = { { -4, 18, 14 }, { 3, 32, 14 } };
    static int arithdocks[][] =
    { { -2, 0, 34 }, { 99, 0, 0 }, { 2, 46, 11 }, { 2, 46, 31 } };
    static int procdocks[][] = { { 99, 0, 0 }, { 1, 25, 28 } };
    static int stopdocks[][] = { { -1, 25, 3 }, { 99, 0, 0 } };
    static int hookdocks[][] = { { -1, 25, 3 }, { 1, 25, 35 } };
    /**
     * notedocks matches onfordocks2 except for values one larger in its second row (48 against 47)
     * and its last row (34 against 33).
     */
    static int notedocks[][] =
	{ { -1, 25, 3 }, { 1, 25, 48 }, { 2, 50, 14 }, { 2, 50, 34 } };

    /**
     * Returns a new Block at (x, y) for the first branch whose literal equals name. String.equals
     * is case-sensitive, so "On" does not match "on". A null name throws NullPointerException at
     * the first test. Every call constructs a fresh Block, which is why the palette can make two
     * independent blocks from one name.
     */
    static Block newBlock(String name, int x, int y) {
	// Branches pass either a String array or a single String, and Java overloading picks the Block
	// constructor for each. Library-backed blocks get a new array {label, "library"} built on each
	// call, so unlike the shared choice arrays it is not shared between blocks. The text passed
	// can differ from the name: "setinstrument" passes "setinstr", "*" passes "x" and "rd" passes
	// "reverse". In each operator family only one name receives the full choice list: "<" gets
	// comparisonchoices, "and" gets logicchoices and "+" gets mathchoices. The other names in
	// those families ("=", ">", "or", "-", "*", "/") get one fixed string instead. An unmatched
	// name falls to the final else and gets "<" + name + ">", ondocks and "green1-norm", so "foo"
	// yields a block with text "<foo>".
	if(name.equals("a,"))
	    return new Block(x, y, name, acomchoices, 14, 0, 18, ondocks,
			     "green1-norm");

	else if(name.equals("on"))
	    return new Block(x, y, name, onchoices, 14, 0, 18, ondocks,
			     "green1-norm");

	else if(name.equals("thisway"))
	    return new Block(x, y, name, directionchoices, 10, 0, 18, ondocks,
			     "green1-norm");
	else if(name.equals("rd"))
	    return new Block(x, y, name, "reverse", 12, 0, 18, ondocks,
			     "green1-norm");
	else if(name.equals("setpower"))
	    return new Block(x, y, name, "setpower", 10, -8, 16, onfordocks,
			     "green1-arg");

	else if(name.equals("onfor"))
	    return new Block(x, y, name, "onfor", 14, -8, 18, onfordocks,
			     "green1-arg");

	else if (name.equals("note"))
	    return new Block(x, y, name, "note", 14, -16, 26, onfordocks2, 
			    "green3-note");
	else if (name.equals("wait"))
	    return new Block(x, y, name, "wait", 14, -8, 18, onfordocks,
			     "blue2-arg");
	else if (name.equals("beep"))
	    return new Block(x, y, name, "beep", 14, 0, 18, ondocks, 
			     "green3-norm");

	else if (name.equals("v-play"))
	    return new Block(x, y, name, new String[] {"v-play", "library"}, 
			14, -8, 18, onfordocks, "green3-arg");

	else if (name.equals("v-clear"))
	    return new Block(x, y, name, new String[] {"v-clear", "library"}, 
			14, 0, 18, ondocks, "green3-norm");

	else if (name.equals("setup-midi"))
	    return new Block(x, y, name, new String[] {"setup-midi", "library"}, 
			10, 0, 15, ondocks, "green3-norm");

	else if (name.equals("reset-midi"))
	    return new Block(x, y, name, new String[] {"rset-midi", "library"}, 
			10, -5, 15, onfordocks, "green3-arg");

	else if (name.equals("setinstrument"))
	    return new Block(x, y, name, new String[] {"setinstr", "library"}, 
			10, -8, 18, notedocks, "green3-level");

	else if (name.equals("volume-level"))
	    return new Block(x, y, name, new String[] {"vol-lvl", "library"}, 
			12, -17, 18, notedocks, "green3-noteon");

	else if (name.equals("volume-control"))
	    return new Block(x, y, name, new String[] {"vol-ctrl", "library"}, 
			12, -12, 18, notedocks, "green3-level");

	else if (name.equals("expression-control"))
	    return new Block(x, y, name, new String[] {"expr-ctrl", "library"}, 
			10, -8, 18, notedocks, "green3-level");

	else if (name.equals("note-on"))
	    return new Block(x, y, name, new String[] {"note-on", "library"}, 
			12, -6, 18, notedocks, "green3-level");

	else if (name.equals("note-off"))
	    return new Block(x, y, name, new String[] {"note-off", "library"}, 
			12, -8, 18, notedocks, "green3-level");

	else if (name.equals("pan"))
	    return new Block(x, y, name, new String[] {"pan", "library"}, 
			14, -7, 18, notedocks, "green3-level");

	else if (name.equals("damper-pedal"))
	    return new Block(x, y, name, new String[] {"dmpr-pdl", "library"}, 
			10, -8, 18, notedocks, "green3-level");

	else if (name.equals("drum"))
	    return new Block(x, y, name, new String[] {"drum", "library"}, 
			14, -10, 18, onfordocks, "green3-arg");

	else if (name.equals("midi-all-off"))
	    return new Block(x, y, name, new String[] {"midi-off", "library"}, 
			11, -8, 16, onfordocks, "green3-arg");

	else if (name.equals("mnote"))
	    return new Block(x, y, name, new String[] {"mnote", "library"}, 
			12, -12, 27, onfordocks3, "green3-midi");

	else if (name.equals("timer"))
	    return new Block(x, y, name, "timer", 10, 10, 10, numdocks,
			     "blue2-num");
	else if (name.equals("resett"))
	    return new Block(x, y, name, "resett", 14, 0, 18, hookdocks,
			     "blue2-hook");
	else if (name.equals("blank"))
	    return new Block(x, y, name, "", 14, 0, 18, ondocks,
			     "yellow1-norm");
	else if (name.equals("display"))
	    return new Block(x, y, name, 
			     new String [] {"display", "library"}, 
			     14, -8, 18, onfordocks, "green2-arg");
	else if (name.equals("servo-neutral"))
	    return new Block(x, y, name, 
			new String[] {"srvo-ntrl", "library"}, 
			10, -7, 18, notedocks, "green1-servoID");

	else if (name.equals("servo-off"))
	    return new Block(x, y, name, 
			new String[] {"srvo-off", "library"}, 
			11, -7, 16, onfordocks, "green1-arg");

	else if (name.equals("turn-servo"))
	    return new Block(x, y, name, 
			new String[] {"turn-srvo", "library"}, 
			10, -7, 18, notedocks, "green1-servoID");

	else if (name.equals("servo-reverse"))
	    return new Block(x, y, name, 
			new String[] {"srvo-rd", "library"}, 
			11, -8, 18, notedocks, "green1-servoID");

	else if(name.equals("when"))
	    return new Block(x, y, name, "when", 14, -30, 18, whendocks,
			     "yellow1-ifthen");

	else if(name.equals("repeat"))
	    return new Block(x, y, name, "repeat", 12, -36, 18, repeatdocks,
			     "yellow1-repeat");
	else if(name.equals("loop"))
	    return new Block(x, y, name, "loop", 14, -36, 18, loopdocks,
			     "yellow1-loop");
	else if(name.equals("whenoff"))
	    return new Block(x, y, name, "whenoff", 12, 0, 18, hookdocks,
			     "yellow1-hook");
	else if(name.equals("waituntil"))
	    return new Block(x, y, name, "waituntil", 12, -22, 16,
			     waituntildocks, "yellow1-waituntil");
	else if(name.equals("if"))
	    return new Block(x, y, name, "if", 14, -36, 18, ifdocks,
			     "yellow1-ifthen");
	else if(name.equals("ifelse"))
	    return new Block(x, y, name, "ifelse", 14, -100, 18,
			     ifelsedocks, "yellow1-ifthenelse");
	else if(name.equals("stop"))
	    return new Block(x, y, name, "", 14, 0, 0, stopdocks,
			     "yellow1-stop");
	else if(name.equals("distance"))
	    return new Block(x, y, name, 
		new String[] {"distance", "library"}, 
		10, 10, 10, numdocks, "red1-num");

	else if(name.equals("heartrate"))
	    return new Block(x, y, name, 
		new String[] {"get-hrt-rate", "library"}, 
		10, 10, 10, numdocks, "red1-num");

	else if(name.equals("heartcount"))
	    return new Block(x, y, name, 
		new String[] {"get-count", "library"}, 
		10, 10, 10, numdocks, "red1-num");

	else if(name.equals("clearheart"))
	    return new Block(x, y, name, 
		new String[] {"clear-count", "library"}, 
		10, 0, 18, ondocks, "red1-norm");

	else if(name.equals("number"))
	    return new Block(x, y, name, "10", 10, 10, 10, numdocks,
			     "blue1-num");
	else if(name.equals("random"))
	    return new Block(x, y, name, "random", 10, 10, 10, numdocks,
			     "blue1-num");
	else if(name.equals("<"))
	    return new Block(x, y, name, comparisonchoices, 12, 1, 17,
			     equaldocks, "blue1-comp");
	else if(name.equals("="))
	    return new Block(x, y, name, "=", 12, 1, 17, equaldocks,
			     "blue1-comp");
	else if(name.equals(">"))
	    return new Block(x, y, name, ">", 12, 1, 17, equaldocks,
			     "blue1-comp");
	else if(name.equals("and"))
	    return new Block(x, y, name, logicchoices,
			     10, 2, -7, anddocks, "blue1-andor");
	else if(name.equals("or"))
	    return new Block(x, y, name, "or", 10, 2, -12, anddocks,
			     "blue1-andor");
	else if(name.equals("not"))
	    return new Block(x, y, name, "not", 12, -10, 17, notdocks,
			     "blue1-not");
	else if(name.equals("+"))
	    return new Block(x, y, name, mathchoices, 14, 0, 24, arithdocks,
			     "blue1-arith");
	else if(name.equals("-"))
	    return new Block(x, y, name, "-", 14, 0, 24, arithdocks,
			     "blue1-arith");
	else if(name.equals("*"))
	    return new Block(x, y, name, "x", 14, 0, 24, arithdocks,
			     "blue1-arith");
	else if(name.equals("/"))
	    return new Block(x, y, name, "/", 14, 0, 24, arithdocks,
			     "blue1-arith");
	else if(name.equals("switch"))
	    return new Block(x, y, name, switchchoices, 12, 0, 17,
			     switchdocks, "red1-circle");
	else if(name.equals("sensor"))
	    return new Block(x, y, name, sensorchoices, 10, 10, 10, numdocks,
			     "red1-num");
	else if(name.equals("newir?"))
	    return new Block(x, y, name, "newir?", 12, 0, 17, switchdocks,
			     "red2-circle");
	else if(name.equals("ir"))
	    return new Block(x, y, name, "ir", 12, 10, 10, numdocks,
			     "red2-num");
	else if(name.equals("cleardata"))
	    return new Block(x, y, name, "cleardata", 10, 0, 18, hookdocks,
			     "blue3-hook");
	else if(name.equals("display"))
	    return new Block(x, y, name, 
			     new String[] { "display", "library" }, 
			     12, -8, 16, onfordocks, "red1-arg");
	else if(name.equals("tricolor"))
	    return new Block(x, y, name, 
			new String[] { "tricolor", "library" }, 
			12, -8, 16, onfordocks3, "green2-led");
	else if(name.equals("sendir"))
	    return new Block(x, y, name, "send ir", 12, -8, 16, onfordocks,
			     "red2-arg");
	else if(name.equals("record"))
	    return new Block(x, y, name, "record", 12, -8, 16, onfordocks,
			     "blue3-arg");
	else if(name.equals("resetdp"))
	    return new Block(x, y, name, "resetdp", 14, 0, 18, ondocks,
			     "blue3-norm");
	else if(name.equals("start"))
	    return new Block(x, y, name, "", 10, 0, 16, procdocks,
			     "purple1-proc");
	else if(name.equals("procedure"))
	    return new Block(x, y, name, procedurechoices, 10, 0, 16, ondocks,
			     "purple1-norm");
	else
	    return new Block(x, y, name, "<"+name+">", 12, 0, 18,
			    ondocks, "green1-norm");
    }
}
