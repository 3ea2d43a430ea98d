/*
 * Checked exception for media failures that carries an optional message and cause through the four
 * standard Exception constructors.
 */
package com.norvanix.media.exception;

/**
 * General-purpose exception
 *
 */
public class MediaException
    extends Exception
{
    public MediaException()
    {
    }

    public MediaException(String message)
    {
        super(message);
    }

    public MediaException(String message, Throwable cause)
    {
        super(message, cause);
    }

    public MediaException(Throwable cause)
    {
        super(cause);
    }
}
