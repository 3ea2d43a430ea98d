/*
 * Each of the four constructors passes its message, its cause, both or neither straight to the
 * matching Exception constructor.
 */
package com.norvanix.server.port;

/**
 * <p>Checked exception for port handling</p>
 */
public class PortException extends Exception{

    public PortException(){}
    public PortException(String message){super(message);}
    public PortException(String message, Throwable cause){super(message, cause);}
    public PortException(Throwable cause){super(cause);}
    
}
