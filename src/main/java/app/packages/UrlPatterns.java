/*
 * Holds a precompiled regex for URL-like text, with optional http, https or ftp scheme.
 */
package app.packages;

import java.util.regex.Pattern;

public class UrlPatterns {

    public static final Pattern urlPattern = Pattern.compile("((http(s)?|ftp)://)?[A-Za-z0-9-_]+\\.[A-Za-z0-9-_%&#?:/.=()+~]+");
}
