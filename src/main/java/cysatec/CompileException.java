/*
 * Exception subclass that hands its message to CysaTecException unchanged.
 */
package cysatec;

public class CompileException extends CysaTecException {
    /**
     * Package-private, so only classes in cysatec can throw one.
     */
    CompileException(String msg) {
        super(msg);
    }
}
