package unnamed;

public final class ParseException extends org.xmlpull.v1.XmlPullParserException
{
	private Throwable cause;

	public ParseException(String msg)
	{
		super(msg);
	}

	public ParseException(String msg, MarkupReader reader, Throwable cause)
	{
		super(
			(msg==null ? "" : msg + " ") +
			(reader==null ? "" : "(position:" + reader.getPosition() + ") ") +
			(cause==null ? "" : "caused by: " + cause));

		this.cause = cause;
	}

	public final void printStackTrace()
	{
		if (cause==null)
		{
			super.printStackTrace();
		}
		else
		{
			synchronized(System.err)
			{
				cause.printStackTrace();
			}
		}
	}
}
