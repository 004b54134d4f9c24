/*
 * Holds one URL filter: a regular expression string and the kind of rewrite to apply when it
 * matches. The pattern starts as "^$" and is replaced by setPattern once the expression has been
 * compiled by the caller, so until then it matches only empty input.
 */
package com.elnetec.apm.uem.mobile.android;

import java.util.Locale;
import java.util.regex.Pattern;

public class WebReqUrlFilter
{
    public enum FilterType
    {
        /**
         * Each constant carries an int code read through getTypeAsInt; UNKNOWN (-1) marks an
         * unrecognised type string.
         */
        ALL(0),
        SERVER(1),
        FILE(2),
        SERVER_PLUS_FILE(3),
        NONE(4),
        UNKNOWN(-1);

        private int type;

	    private FilterType(int typeIn)
	    {
		    type = typeIn;
	    }

	    public int getTypeAsInt()
	    {
		    return type;
	    }

	    /**
	     * Matches case-insensitively, lowercased in the US locale, against all, server, file,
	     * server+file and none; null or any other text gives UNKNOWN, never null.
	     */
	    public static FilterType parseFilterType(String userStringIn)
	    {
		    FilterType typeRet = UNKNOWN;
		    if(userStringIn != null)
		    {
			    String userStringNorm = userStringIn.toLowerCase(Locale.US);
			    if(userStringNorm != null)
			    {
				    if(userStringNorm.equals("all"))
					    typeRet = ALL;
				    else if(userStringNorm.equals("server"))
					    typeRet = SERVER;
				    else if(userStringNorm.equals("file"))
					    typeRet = FILE;
				    else if(userStringNorm.equals("server+file"))
					    typeRet = SERVER_PLUS_FILE;
				    else if(userStringNorm.equals("none"))
					    typeRet = NONE;
			    }
		    }

		    return typeRet;
	    }
    }
	protected String urlNameExpr;
	protected FilterType urlFilterType;
	protected Pattern urlNamePattern;

	public WebReqUrlFilter(String urlNameExprIn, FilterType urlFilterTypeIn)
	{
		// Rejects null or empty expressions and null or UNKNOWN types, so every constructed filter
		// has one of the five usable types.
		if(urlNameExprIn == null || urlNameExprIn.length() == 0 || urlFilterTypeIn == null || urlFilterTypeIn == FilterType.UNKNOWN)
			throw new IllegalArgumentException(String.format("Invalid filter expression ('%s') and/or type ('%s')", urlNameExprIn, urlFilterTypeIn));

		urlNameExpr = urlNameExprIn;
		urlFilterType = urlFilterTypeIn;
		urlNamePattern = Pattern.compile("^$");
	}

	public void setPattern(Pattern urlNamePatternIn)
	{
        // A null pattern is ignored and the current pattern kept.
        if (urlNamePatternIn != null)
        {
            synchronized(urlNamePattern)
            {
                urlNamePattern = urlNamePatternIn;
            }
        }

	}

	public String geturlNameExpr()
	{
		return urlNameExpr;
	}

	public Pattern getPattern()
	{
        synchronized(urlNamePattern)
        {
            return urlNamePattern;
        }
	}

	public FilterType getFilterType()
	{
		return urlFilterType;
	}
}
