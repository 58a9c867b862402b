/*
 * Builds a query string in query by appending name=value pairs joined by "&", with each name and
 * value passed through encode. toString returns query, which is null until the first pair is
 * added.
 */
package unnamed;

// Builds a URL-encoded query string of name=value pairs.
public final class QueryBuilder
{
	public String query = null;

	private void appendSeparator()
	{
		// The first call turns null into "", so the string never starts with "&".
		if(this.query == null)
		{ this.query = new String(); }
		else
		{ this.query = new StringBuffer().append(this.query).append("&").toString(); }
	}

	public final void addParam(String name, String value)
	{
		this.appendSeparator();
		// addParam("q", "a b") followed by addIntParam("n", 5) gives "q=a%20b&n=5".
		this.query = new StringBuffer().append(this.query).append(QueryBuilder.encode (name)).append("=").append(QueryBuilder.encode(value)).toString();
	}

	public final void addIntParam(String name,int value)
	{
		this.appendSeparator();
		this.query = new StringBuffer().append(this.query).append(QueryBuilder.encode(name)).append("=").append(QueryBuilder.encode(Integer.toString(value))).toString();
	}

	private static String encode(String text)
	{
		// Only the listed characters are escaped; letters, digits, "." and non-ASCII characters
		// pass through unchanged. A null text throws NullPointerException.
		StringBuffer stringBuffer = new StringBuffer();
		int n = 0;
		while (n < text.length())
		{
			switch (text.charAt(n))
			{
				case '%':
				{
					stringBuffer.append("%25");
					break;
				}
				case '&':
				{
					stringBuffer.append("%26");
					break;
				}
				case '+':
				{
					stringBuffer.append("%2b");
					break;
				}
				case '?':
				{
					stringBuffer.append("%3f");
					break;
				}
				case '=':
				{
					stringBuffer.append("%3d");
					break;
				}
				case '[':
				{
					stringBuffer.append("%5b");
					break;
				}
				case '\\':
				{
					stringBuffer.append("%5c");
					break;
				}
				case ']':
				{
					stringBuffer.append("%5d");
					break;
				}
				case '^':
				{
					stringBuffer.append("%5e");
					break;
				}
				case '{':
				{
					stringBuffer.append("%7b");
					break;
				}
				case '|':
				{
					stringBuffer.append('%');
					stringBuffer.append('7');
					stringBuffer.append('c');
					break;
				}
				case '}':
				{
					stringBuffer.append("%7d");
					break;
				}
				case '~':
				{
					stringBuffer.append("%7E");
					break;
				}
				case '/':
				{
					stringBuffer.append("%2f");
					break;
				}
				case '#':
				{
					stringBuffer.append("%23");
					break;
				}
				case '\'':
				{
					stringBuffer.append("%27");
					break;
				}
				case '<':
				{
					stringBuffer.append("%3c");
					break;
				}
				case '>':
				{
					stringBuffer.append("%3e");
					break;
				}
				case ':':
				{
					stringBuffer.append("%3a");
					break;
				}
				case ' ':
				{
					stringBuffer.append("%20");
					break;
				}
				default:
				{
					stringBuffer.append(text.charAt(n));
				}
			}
			++n;
		}
		return stringBuffer.toString();
	}

	public final String toString()
	{
		return this.query;
	}
}
/* Local Variables:                     */
/* java-backup-style: gnu               */
/* End:                                 */
