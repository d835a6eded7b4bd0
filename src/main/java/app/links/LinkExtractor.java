/*
 * Pulls link candidates out of a block of text once, when the object is constructed, and keeps
 * them in three lists that the getters expose. The constructor turns null into an empty string and
 * passes it to extractLinks. That method either wraps the whole text as a single link or collects
 * each match of the shared URL pattern, skipping bare version numbers. addLink files each
 * TargetUrl under web or other by isWebUrl, and also appends it to the combined list in match
 * order.
 */
package app.links;

import app.packages.UrlPatterns;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import model.TargetUrl;

public class LinkExtractor {
    private ArrayList<TargetUrl> links;
    private ArrayList<TargetUrl> webLinks;
    private ArrayList<TargetUrl> otherLinks;

    public LinkExtractor(String content, boolean tryParseAllAsLink) {
        links = new ArrayList<TargetUrl>(6);
        webLinks = new ArrayList<TargetUrl>(6);
        otherLinks = new ArrayList<TargetUrl>(6);
        if (content == null) content = "";
        extractLinks(content, tryParseAllAsLink);
    }

    private void addLink(String url) {
        TargetUrl tu = new TargetUrl(url);
        (tu.isWebUrl() ? webLinks : otherLinks).add(tu);
        // links holds every entry, so its size always equals webLinks plus otherLinks.
        links.add(tu);
    }

    private void extractLinks(String content, boolean tryParseAllAsLink) {
        // The text is taken whole here, even when it is empty, so hasLinks then returns true.
        if (tryParseAllAsLink) {
            addLink(content);
            return;
        }
        Matcher urlMatcher = UrlPatterns.urlPattern.matcher(content);
        Pattern versionNumberPattern = Pattern.compile("^\\d+\\.\\d+$"); // do not treat bare version numbers ("1.4") as urls
        while (urlMatcher.find()) {
            String url = urlMatcher.group();
            // matches needs the entire match to be digits, dot, digits, so a match like 1.4.2 is
            // still kept.
            if (!versionNumberPattern.matcher(url).matches()) {
                addLink(url);
            }
        }
    }

    /**
     * The live list is returned, so changes made by a caller alter this extractor's state.
     */
    public ArrayList<TargetUrl> getLinks() {
        return links;
    }

    public ArrayList<TargetUrl> getWebLinks() {
        return webLinks;
    }

    public ArrayList<TargetUrl> getOtherLinks() {
        return otherLinks;
    }

    public boolean hasLinks() {
        return links != null && links.size() > 0;
    }

}
