/*
 * Holds one public static flag, true from class load; callers may reset it.
 */
package tq.utils;

/**
 * What the running Java VM offers. java.util.logging is there on every VM the library runs on.
 */
public class JVM
{
	public static boolean bSupportsLogging = true;
}
