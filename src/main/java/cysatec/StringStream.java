package cysatec;

public class StringStream
{
    String input;
    int current = 0;
	
    public StringStream(String s)
    {
        input = s;
        current = 0;
    }
    
    // reset to beginning
    public void reset()
    {
        current = 0;
    }
    
    // check for end of stream
    public boolean empty()
    {
        if (current >= input.length())
            return true;
        else
            return false;
    }

    // read but don't consume next character
    public char peek()
    {
        if (current < input.length())
            return input.charAt(current);
        else
            return (char) -1;
    }

    // read but don't consume character after the next
    public char peekpeek()
    {
        // Needs at least two characters left. With one or none it returns the same end marker.
        if (current < input.length()-1)
            return input.charAt(current+1);
        else
            return (char) -1;
    }

    // read character and consume it
    public char read()
    {
        if (current < input.length())
            return input.charAt(current++);
        else
            return (char) -1;
    }
    
}
