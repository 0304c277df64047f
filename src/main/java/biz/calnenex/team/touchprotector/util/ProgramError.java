package biz.calnenex.team.touchprotector.util;

@SuppressWarnings("serial")
public class ProgramError extends RuntimeException
{
	public ProgramError(String message)
	{
		super(message);
	}

	/**
	 * The message becomes "code:message".
	 */
	public ProgramError(String code, String message)
	{
		super(String.format("%s:%s", code, message));
	}

	public ProgramError(String code, String format, Object... args)
	{
		this(code, String.format(format, args));
	}
}
