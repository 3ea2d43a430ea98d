/*
 * Unchecked exception type that adds no fields, constructors or behavior.
 */
package app.util;

public class AppException extends RuntimeException
{

}
