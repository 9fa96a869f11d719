/*
 * Splits text once, at construction, into a token array that the getters then index, returning a
 * default for positions out of range.
 */
package belnorix.util;

/**
 * Simple (at least now) String Tokenizer that splits input on 1 or more
 * whitespace characters.
 */

public class StringTokenizer
{
	protected String tokens[];

	public StringTokenizer(String s)
	{
		// s must not be null. Trimming first stops split from making a leading empty token: "  a
		// b " gives ["a","b"].
		s = s.trim();
		if (s.length() == 0)
		{
			tokens = new String[0];
			return;
		}

		tokens = s.split("\\s+");
	}

	public int tokenCount()
	{
		return tokens.length;
	}

	public String getToken(int no)
	{
		return getToken(no, null);
	}

	public String getToken(int no, String defaultVal)
	{
		if ((no < 0) || (no >= tokens.length))
			return defaultVal;

		return tokens[no];
	}

	public Integer getTokenInt(int no)
	{
		String t = getToken(no);
		if (t == null)
			return null;

		return NumberUtil.tryParseInt(t);
	}

}
