/*
 * Parses text into nested Object arrays. Tokenizer splits the text into string tokens, readUntil
 * collects items until a closing delimiter, and each "[" group becomes a nested array. Each leaf
 * becomes a String, an Integer, a Double or an interned symbol string.
 */
package cysatec;

import java.util.Vector;

public class Reader {

    public static Object[] read(String s) {
        Tokenizer tokenizer = new Tokenizer(s);
        Vector tokens = tokenizer.tokenize();
        // At top level, reading continues until the tokens run out.
        Object result[] = readUntil(tokens, "");
        return result;
    }

    public static Object[] readUntil(Vector tokens, String delim) {
        Vector vector = new Vector();
        while (!tokens.isEmpty()) {
            // The delimiter is consumed but not returned; a group missing its "]" ends at the end
            // of input.
            if (peek(tokens).equals(delim)) {
                skip(tokens);
                break;
            }
            vector.addElement(readTokenOrCompound(tokens));
        }
        Object array[] = new Object[vector.size()];
        vector.copyInto(array);
        return array;
    }

    // Returns a Integer, a Double, a Symbol, a String, or an Object[]
    public static Object readTokenOrCompound(Vector tokens) {
        return readToken(tokens);
    }

    public static Object readToken(Vector tokens) {
        if (peek(tokens).equals("[")) {
            skip(tokens);
            return readUntil(tokens, "]");
        } else {
            return readString(next(tokens));
        }
    }

    public static Object readString(String string) {
        // Quoted tokens lose their first and last characters, and a lone "-" stays a string.
        if (string.charAt(0) == '"') {
            return string.substring(1, string.length() - 1);
        } else if (string.charAt(0) == '-' && string.length() == 1) {
            return "-";
        } else {
            try {
                // A $ prefix means hex: "$1F" gives 31; "$zz" fails to parse and becomes the
                // symbol "$zz".
                if (string.charAt(0) == '$' && string.length() > 1)
                    return new Integer(Integer.parseInt(string.substring(1, string.length()), 16));
            }
            catch (Exception e) {}
            // Integer is tried before Double, so "7" gives an Integer and "2.5" a Double; "1e"
            // passes the character test but both parses fail, so it becomes a symbol.
            if (possibleNumberp(string)) { // Number-like?
                try { return new Integer(string); } catch (Exception e) {}
                try { return new Double(string); } catch (Exception e) {}
            }
            return string.intern();	// Symbol
        }
    }

    /**
     * Checks characters only, so "+-" passes and the parse attempts decide.
     */
    public static boolean possibleNumberp(String string) {
        for (int i = 0; i < string.length(); i++) {
            if ("eE.+-0123456789".indexOf(string.charAt(i)) == -1) return false;
        }
        return true;
    }

    public static String next(Vector tokens) {
        // An empty token list gives "" rather than throwing.
        if (tokens.isEmpty()) {
            return "";
        } else {
	    Object result = tokens.firstElement();
            tokens.removeElementAt(0);
            return (String)result;
        }
    }

    public static String peek(Vector tokens) {
        if (tokens.isEmpty()) {
            return "";
        } else {
            return (String)tokens.firstElement();
        }
    }

    public static void skip(Vector tokens) {
        // Assumes at least one token; callers call it only after peek has matched.
        tokens.removeElementAt(0);
    }

}
