/*
 * Unchecked exception that can carry an ExceptionKind. getCode returns that kind's code, or 0 when
 * a constructor taking only a message or an exception left the kind null. For example,
 * ERROR_ZIP_FILE_ACCESS with a file name and an IOException formats both into its two
 * placeholders; because the last argument is a Throwable, it is also recorded as the cause.
 */
package n4ds.dsn.serializer.html;

/**
 * Exception export html.
 *
 */
public class HTMLSerializerException extends RuntimeException
{
	/**Id de sérialisation **/ 
	private static final long serialVersionUID = 6054708598875370290L;

	/** Type d'exception.*/
	private ExceptionKind kind;

	public HTMLSerializerException(final ExceptionKind kind)
	{
		super(kind.getMessage());
		this.kind = kind;
	}
	
	public HTMLSerializerException(final Exception ex)
	{
		super(ex.getMessage());
	}

	public HTMLSerializerException(final Exception ex, final String message)
	{
		super(message + " " + ex.getMessage(),ex);
	}	
	
	public HTMLSerializerException(final String message) {
		super(message);
	}
	
	public HTMLSerializerException(final ExceptionKind kind,final Throwable cause)
	{
		super(kind.getMessage(), cause);
		this.kind = kind;
	}


	/**
	 * A lone Throwable argument selects the (kind, Throwable) constructor instead, so the message
	 * stays unformatted.
	 */
	public HTMLSerializerException(final ExceptionKind kind, final Object... args)
	{
		super(String.format(kind.getMessage(),args));
		if (args != null && args.length > 0 && args[args.length-1] instanceof Throwable)
			initCause((Throwable)args[args.length-1]);
		this.kind = kind;
	}

	public HTMLSerializerException(final String optionalSuffix, final ExceptionKind kind, final Object... args)
	{
		// The suffix is appended to the format string before formatting, so it may hold
		// placeholders that consume further arguments.
		super(String.format(kind.getMessage()+optionalSuffix,args));
		if (args != null && args.length > 0 && args[args.length-1] instanceof Throwable) 
			initCause((Throwable)args[args.length-1]);
		this.kind = kind;
	}



	public HTMLSerializerException(final String string, final Exception e) {
		super(string, e);
	}


	public int getCode()
	{
		if (this.kind != null)
			return this.kind.getCode();
		else
			return 0;
	}

	public ExceptionKind getKind()
	{
		return kind;
	}

}
