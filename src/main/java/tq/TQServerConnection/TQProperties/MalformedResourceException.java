package tq.TQServerConnection.TQProperties;

import java.util.MissingResourceException;

/**
 * This is a specific version of MissingResourceException that is thrown when a resource is not properly formed
 * for the type.
 */
public class MalformedResourceException extends MissingResourceException
{

	/**
	 * Constructor
	 * @param  msg              the Detail message string.
	 * @param  resourceType     the type of resource.
	 * @param  resourceKey      the resource key.
	 */
	public MalformedResourceException(String msg, String resourceType, String resourceKey)
	{
		super(msg,resourceType,resourceKey);
	}


	/**
	 * Constructor
	 * @param  resourceType     the type of resource.
	 * @param  resourceKey      the resource key.
	 */
	public MalformedResourceException(String resourceType, String resourceKey)
	{
		// Builds the message from both parts, e.g. type "Font" and key "title" give "Malformed
		// Font resource: title".
		super ( "Malformed " + resourceType + " resource: " + resourceKey, resourceType, resourceKey);
	}
	
	/**
	 * Constructor
	 * @param  resourceType     the type of resource.
	 * @param  resourceKey      the resource key.
	 */
	public MalformedResourceException(Class resourceType, String resourceKey)
	{
		// Uses the fully qualified class name, so java.awt.Color yields "Malformed java.awt.Color
		// resource: " followed by the key.
		this ( resourceType.getName(), resourceKey);
	}
}
