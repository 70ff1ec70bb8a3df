/*
 * Unchecked exception whose toString returns only the constructor's message.
 */
package cysatec;

public class CysaTecException extends RuntimeException {
    String error;

    CysaTecException(String err) {
        error = err;
    }

    public String toString() {
        return error;
    }
}
