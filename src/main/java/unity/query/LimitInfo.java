package unity.query;

import java.sql.SQLException;
import java.util.StringTokenizer;

/**
 * The class handles only the limit and offset keywords.
 *
 *
 */
public class LimitInfo
{
	public boolean hasLimit;
	public boolean hasOffset;
	public int startRow;
	public int rowCount;
	
	
	public String toString()
	{
		StringBuffer buf = new StringBuffer();
		if (hasLimit)
		{
			buf.append("LIMIT ");
			buf.append(rowCount);
			if (hasOffset)
			{
				buf.append(" OFFSET ");
				buf.append(startRow);
			}
		}
		return buf.toString();
	}
	
	/**
	 * Only the text after the last LIMIT is read, ignoring case and a trailing semicolon. For
	 * example, "LIMIT 10 OFFSET 5" gives rowCount 10 and startRow 5. LIMIT at the very start is
	 * ignored, hasLimit is set only by the word LIMIT followed by a number (not by a name such as
	 * NAME_LIMIT), and any parse failure returns the fields set so far.
	 */
	public static LimitInfo parse(String query)
		throws SQLException
	{
		LimitInfo li = new LimitInfo();
		try
		{
			String sql = query.toUpperCase();
	
			// look for limit
			int limitLoc = sql.lastIndexOf("LIMIT");
			if (limitLoc > 0)
			{
			   int last = sql.length();
	
			   // check if the last character is a semicolon
			   if (sql.charAt(sql.length() - 1) == ';')
					last--;
	
			   String tmp = sql.substring(limitLoc, last);
	
			   StringTokenizer tokenizer = new StringTokenizer(tmp);
	
			   while ( tokenizer.hasMoreTokens())
			   {
					String st = tokenizer.nextToken();
					if (st.equals("LIMIT"))
					{
						li.rowCount = Integer.parseInt(tokenizer.nextToken());
						li.hasLimit = true;
					}
					else if (st.equals("OFFSET"))
					{
						li.hasOffset = true;
						li.startRow = Integer.parseInt(tokenizer.nextToken());
					}
			   }
			}
			return li;
		}
		catch(Exception e) { }
	return li;
	}
}
