/*
 * Loads URL filters from numbered properties and uses them to rewrite web request descriptions.
 * start creates the shared instance only when filter 0 has a non-empty UrlName, stores the
 * properties and runs run() on the calling thread. run reads filters by index until the first
 * missing or empty expression, then compiles each expression into its filter's pattern.
 * getFilteredReqDesc applies the first filter whose pattern is found in a description, replacing
 * it with the host, the file part, both, itself or null.
 */
package com.elnetec.apm.uem.mobile.android;

import com.elnetec.apm.uem.mobile.android.util.Utility;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/*
 * Maps web request descriptions through the url filters configured in the properties
 */
public class WebReqUrlFilterManager implements Runnable
{

    protected static final String PROP_URL_FILTER_PREFIX = "cpwrUEM_urlFilter.";
    protected static final String PROP_URL_FILTER_TYPE_SUFFIX = "Filter";
    protected static final String PROP_URL_FILTER_URL_NAME_SUFFIX = "UrlName";

    private static final String LOGTAG = Global.LOG_PREFIX + WebReqUrlFilterManager.class.getSimpleName();

    /**
     * Stays null unless start found filter 0, so callers of getInstance must handle null.
     */
    protected static WebReqUrlFilterManager instance = null;
    protected List<WebReqUrlFilter> filterList = new ArrayList<WebReqUrlFilter> ();
    protected volatile Properties props = null;


    /**
     * Each call with a qualifying property set replaces the instance with a fresh one; a null set
     * or a missing filter 0 leaves any previous instance in place.
     */
    public static void start(Properties prop)
    {
        if (prop != null)
        {
            String firstFilterExpr = prop.getProperty(PROP_URL_FILTER_PREFIX + "0." + PROP_URL_FILTER_URL_NAME_SUFFIX);
            if (firstFilterExpr != null && firstFilterExpr.length() > 0)
            {
                if(Global.DEBUG)
                    Utility.zlogD(LOGTAG, String.format("First filter expression is '%s', initializing", firstFilterExpr));
                instance = new WebReqUrlFilterManager();
                instance.props = prop;
                // Called directly rather than on a thread, so all filters are loaded and compiled
                // before start returns.
                instance.run();
            }
        }
    }

    public static WebReqUrlFilterManager getInstance()
    {
        return instance;
    }

    @Override
    public void run()
    {
        String filterExpr;
        // Reassigned only when an expression is present, so on the final pass it still holds the
        // previous filter's type.
        WebReqUrlFilter.FilterType filterType = WebReqUrlFilter.FilterType.UNKNOWN;
        String propName = null;
        int filterIndex = 0;

        // Indexes must be contiguous from 0: with UrlName entries 0, 1 and 3, the loop stops at
        // the missing 2 and filter 3 is never read.
        do
        {
            // Sample property name: cpwrUEM_urlFilter.0.UrlName
            propName = PROP_URL_FILTER_PREFIX + filterIndex + "." + PROP_URL_FILTER_URL_NAME_SUFFIX;
            if(Global.DEBUG)
                Utility.zlogD(LOGTAG, String.format("Getting property '%s'", propName));

            filterExpr = props.getProperty(propName);
            if (filterExpr != null && filterExpr.length() > 0)
            {
                if(Global.DEBUG)
                    Utility.zlogD(LOGTAG, String.format("Filter expression %d is '%s'", filterIndex, filterExpr));

                // Sample property name: cpwrUEM_urlFilter.0.Filter
                filterType = WebReqUrlFilter.FilterType.parseFilterType(props.getProperty(PROP_URL_FILTER_PREFIX + filterIndex + "." + PROP_URL_FILTER_TYPE_SUFFIX));
                if(Global.DEBUG)
                    Utility.zlogD(LOGTAG, "Filter type is " + filterType);

                try
                {
                    filterList.add(new WebReqUrlFilter(filterExpr, filterType));
                }
                catch (Exception e)
                {
                	Utility.zlogE(LOGTAG, String.format("Can't add '%s' filter: %s", filterExpr, e.toString()));
                }

                filterIndex++;
            }
        } while (filterExpr != null && filterType != null && filterExpr.length() > 0);

        Pattern newPattern;
        WebReqUrlFilter filter;
        // Compile all regex strings
        for (int i = 0; i < filterList.size(); i++)
        {
            try
            {
                filter = filterList.get(i);
                if(Global.DEBUG)
                    Utility.zlogD(LOGTAG, String.format("Compiling/Setting filter pattern using '%s'", filter.geturlNameExpr()));
                newPattern = Pattern.compile(filter.geturlNameExpr());
                filter.setPattern(newPattern);
            }
            catch (PatternSyntaxException e)
            {
                Utility.zlogE(LOGTAG, String.format("Can't compile regex pattern from '%s'", filterList.get(i).geturlNameExpr()));
            }
        }
    }

    public int getFilterCount()
    {
        return filterList.size();
    }

    /**
     * Extracts the part after the last '/' of the trimmed url file part.
     *
     * @param urlIn the url to take the file part from
     * @return the file portion of the url
     */
    protected String getFilePart(URL urlIn)
    {
        // A path ending /a/b.js gives b.js, a result without any '/' is kept whole, and null
        // becomes the empty string.
        String file = Utility.trimWebRequest(urlIn.getFile());
        if(file != null && file.contains("/"))
            file = file.substring(file.lastIndexOf("/") + 1);
        else if(file == null)
            file = "";

        return file;
    }

    /**
     * Returns reqDescIn unchanged when there are no filters, when none matches, or when matching
     * throws; a NONE filter returns null, so callers must accept null. urlIn is read only for
     * SERVER, FILE and SERVER_PLUS_FILE.
     */
    public String getFilteredReqDesc(String reqDescIn, URL urlIn)
    {
        String reqDescOut = reqDescIn;
        WebReqUrlFilter filter = null;
        Matcher m = null;
        boolean matchFound = false;

        if (filterList.size() > 0)
        {
            try
            {
                // Look for the first matching filter and apply it
                if(Global.DEBUG)
                    Utility.zlogD(LOGTAG, String.format("Looking for matching filter using '%s'", reqDescIn));
                for (int i = 0; i < filterList.size(); i++)
                {
                    filter = filterList.get(i);
                    m = filter.getPattern().matcher(reqDescIn);
                    // find looks for the pattern anywhere in the description, not as a full match;
                    // filters are tried in index order and only the first hit is applied.
                    if (m.find())
                    {
                        matchFound = true;
                        if(Global.DEBUG)
                            Utility.zlogD(LOGTAG, String.format("Matched reqDesc '%s' against filter expression '%s'", reqDescIn, filter.geturlNameExpr()));
                        // Apply the filter
                        if (filter.getFilterType() == WebReqUrlFilter.FilterType.ALL)
                        {
                            reqDescOut = reqDescIn;
                        }
                        else if (filter.getFilterType() == WebReqUrlFilter.FilterType.SERVER)
                        {
                        	reqDescOut = urlIn.getHost();
                        }
                        else if (filter.getFilterType() == WebReqUrlFilter.FilterType.FILE)
                        {
                        	reqDescOut = getFilePart(urlIn);
                        }
                        else if (filter.getFilterType() == WebReqUrlFilter.FilterType.SERVER_PLUS_FILE)
                        {
                        	// For host h and file part b.js this gives "h/b.js"; an empty file
                        	// part gives "h/".
                        	reqDescOut = urlIn.getHost() + "/" + getFilePart(urlIn);
                        }
                        else if (filter.getFilterType() == WebReqUrlFilter.FilterType.NONE)
                        {
                            reqDescOut = null;
                        }

                        break;
                    }
                }

                if(Global.DEBUG)
                {
                    if (m == null)
                        Utility.zlogD(LOGTAG, "Matcher is null. Filter count is " + filterList.size());
                    else if (!matchFound)
                        Utility.zlogD(LOGTAG, "No matching filter found. Filter count is " + filterList.size());
                    else
                        Utility.zlogD(LOGTAG, String.format("Returning '%s' based on filter type %s", reqDescOut, filter.getFilterType()));
                }
            }
            catch (Exception e)
            {
            	// Exceptions such as a null description reaching matcher or a null urlIn for a
            	// host-based type are thrown before reqDescOut is reassigned, so the input
            	// description is returned.
            	Utility.zlogE(LOGTAG, "Error when checking for pattern match: " + e.toString(), e);
            }
        }

        return reqDescOut;
    }
}
