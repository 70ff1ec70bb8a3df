package cysatec;

/*
  This is a generic useful exception for reporting errors from Comm class
*/
public class CricketCommException extends CysaTecException{

	/**
	 * Package-private, so only code in cysatec creates it; the reason goes to
	 * CysaTecException.
	 */
	CricketCommException(String reason){
	    super(reason);
	}
    }
