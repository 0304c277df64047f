/*
 * Unchecked exception whose message is either plain text or "code:message", where the message may
 * first be built from a format string and arguments.
 */
package app.settings2;

@SuppressWarnings("serial")
public class PrefsException extends RuntimeException
{
	public PrefsException(String message)
	{
		super(message);
	}

	/**
	 * The message becomes "code:message".
	 */
	public PrefsException(String code, String message)
	{
		super(String.format("%s:%s", code, message));
	}

	public PrefsException(String code, String format, Object... args)
	{
		this(code, String.format(format, args));
	}
}
