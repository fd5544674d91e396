/*
 * Unchecked exception with the five usual constructor forms, each delegating unchanged to
 * RuntimeException; it needs no throws declaration and adds no state of its own.
 */
package de.norrivia.authenticator.token.exceptions;

public class UnrecognizedTokenException  extends RuntimeException{
    private static final long serialVersionUID = 4398010724090362996L;

	 public UnrecognizedTokenException()
	    {
	        super();
	    }

	    /**
	     * Passing false for the flags disables suppressed-exception recording and stack-trace
	     * capture.
	     */
	    public UnrecognizedTokenException(String message, Throwable cause, boolean enableSuppression,
	            boolean writableStackTrace)
	    {
	        super(message, cause, enableSuppression, writableStackTrace);
	    }

	    public UnrecognizedTokenException(String message, Throwable cause)
	    {
	        super(message, cause);
	    }

	    public UnrecognizedTokenException(String message)
	    {
	        super(message);
	    }

	    public UnrecognizedTokenException(Throwable cause)
	    {
	        super(cause);
	    }


}
