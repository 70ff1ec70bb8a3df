/*
 * Turns a string into a Vector of token strings, reading it once from front to back through a
 * StringStream and skipping whitespace between tokens.
 */
package cysatec;

import java.util.Vector;

/**
 * Splits text into tokens for Reader: "[" and "]" alone, a double-quoted string with its quotes,
 * and each run of other non-blank characters.
 */
public class Tokenizer
{
    StringStream stream;

    public Tokenizer(String s)
    {
        stream = new StringStream(s);
    }

    public Vector tokenize()
    {
        Vector tokens = new Vector();
        while (true) {
            while (!stream.empty() && Character.isWhitespace(stream.peek()))
                stream.read();
            if (stream.empty())
                return tokens;
            StringBuffer token = new StringBuffer();
            char c = stream.read();
            token.append(c);
            if (c == '"') {
                // An unclosed string runs to the end of the text and still gets a closing quote,
                // so "ab comes out as "ab" with the quote added.
                while (!stream.empty() && (c = stream.read()) != '"')
                    token.append(c);
                token.append('"');
            } else if (c != '[' && c != ']') {
                // A bracket ends a word even without a space before it, so a[b gives the three
                // tokens a, [ and b.
                while (!stream.empty() && !Character.isWhitespace(stream.peek())
                       && stream.peek() != '[' && stream.peek() != ']')
                    token.append(stream.read());
            }
            tokens.addElement(token.toString());
        }
    }
}
