package cysatec;

public class SerialCommException extends CysaTecException
{
    /**
     * Package-private, so only classes in cysatec can raise this. The message is passed up
     * unchanged.
     */
    SerialCommException(String s)
    {
        super(s);
    }
}
