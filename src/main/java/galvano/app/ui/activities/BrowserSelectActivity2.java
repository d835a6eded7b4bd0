/*
 * Shows the links handed over in a "HANDLE_LINKS" intent, plus the shared text with its URLs made
 * tappable, above the app list inherited from OpenWithActivity. shouldAutoSelect reads the extras,
 * fills both header text views, takes the first http link (or else the last other link) as link
 * and builds targetIntent as an ACTION_VIEW for it. Tapping any link span calls onLinkSelected,
 * which points targetIntent at that URL, clears its package and rebuilds the app list.
 * shouldAutoSelect looks the header text views up by id, so the header from createHeaderView must
 * already be in the view hierarchy when it runs.
 */
package galvano.app.ui.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Spanned;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import galvano.open.with.specified.app.R;
import links.LinkSpan;
import model.TargetUrl;
import app.openurl.OpenWithActivity;
import app.packages.ActivityTheme;
import app.packages.UrlPatterns;

import java.util.ArrayList;
import java.util.Locale;
import java.util.regex.Matcher;

/**
 * Lets the user pick one of several links; the picked link becomes the data of targetIntent and the
 * app list is rebuilt for it.
 */
public class BrowserSelectActivity2 extends OpenWithActivity implements LinkSpan.LinkClickListener {

    /**
     * Set from intent extras only in shouldAutoSelect, and stays null for any other action.
     */
    private ArrayList<TargetUrl> httpLinks;
    private ArrayList<TargetUrl> noHttpLinks;

    /**
     * Cleared by the first onNoAppsFound call and never set back, so that single call is the only
     * one kept from the superclass.
     */
    private boolean firstPass = true;

    @Override
    protected View createHeaderView(final ViewGroup parent) {
        return getLayoutInflater().inflate(R.layout.activity_browser_select2, parent, false);
    }

    /**
     * Builds one "[n] text" line per link, each with its own clickable span, and the numbering
     * runs on across both lists. Example: two http links and three others give [1] and [2] for the
     * http links, then [3], [4] and [5] for noHttpLinks indexes 2, 1 and 0.
     */
    private CharSequence buildLinkText() {
        int index = 1;
        SpannableStringBuilder sb = new SpannableStringBuilder();
        // http or https links on top
        for (int i = 0; i < httpLinks.size(); i++, index++) {
            TargetUrl targetUrl = httpLinks.get(i);
            SpannableString link = new SpannableString(targetUrl.getText());
            LinkSpan span = new LinkSpan(this, targetUrl, this);
            // The first http link is highlighted because shouldAutoSelect picks it as the initial
            // link.
            if (i == 0)
                span.setLinkColor(R.color.colorLinkFocus);
            else
                span.setLinkColor(R.color.colorLink);
            link.setSpan(span, 0, targetUrl.getText().length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            sb.append(String.format(Locale.getDefault(), "[%d] ", index)).append(link);
            sb.append('\n');
        }
        // other links, in reverse order
        for (int i = noHttpLinks.size() - 1; i >= 0; i--, index++) {
            TargetUrl targetUrl = noHttpLinks.get(i);
            SpannableString link = new SpannableString(targetUrl.getText());
            LinkSpan span = new LinkSpan(this, targetUrl, this);
            // With no http links, the last other link is shown first and highlighted;
            // shouldAutoSelect picks that same link as the initial one.
            if (httpLinks.size() == 0 && i == noHttpLinks.size() - 1)
                span.setLinkColor(R.color.colorLinkFocus);
            else
                span.setLinkColor(R.color.colorLink);
            link.setSpan(span, 0, targetUrl.getText().length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            sb.append(String.format(Locale.getDefault(), "[%d] ", index)).append(link);
            sb.append('\n');
        }
        // Drops the newline added after the last line.
        return sb.subSequence(0, sb.length() - 1);
    }

    /**
     * Rebuilds the text with each URL found by UrlPatterns.urlPattern wrapped in a LinkSpan; a
     * match that parses as a double, such as "3.5", stays plain text. For "see a.com now" the
     * result is "see ", a link for "a.com", then " now".
     */
    private CharSequence buildSharedText(String text) {
        SpannableStringBuilder sb = new SpannableStringBuilder();
        Matcher matcher = UrlPatterns.urlPattern.matcher(text);
        String matched;
        while (matcher.find()) {
            matched = matcher.group();
            try {
                Double.parseDouble(matched);
            } catch (NumberFormatException ignored) {
                // indexOf searches only the part not yet copied, and the text after the match
                // becomes the new remainder, so no earlier text is appended twice.
                int index = text.indexOf(matched);
                sb.append(text.substring(0, index));
                String leftText = text.substring(index);
                String url = leftText.substring(0, matched.length());
                TargetUrl surl = new TargetUrl(url);
                SpannableString link = new SpannableString(url);
                LinkSpan span = new LinkSpan(this, surl, this);
                span.setLinkColor(R.color.colorLink);
                link.setSpan(span, 0, matched.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                sb.append(link);
                text = leftText.substring(matched.length());
            }
        }
        // Copies whatever follows the last URL unchanged.
        sb.append(text);
        return sb;
    }

    @Override
    protected void onNoAppsFound() {
        // the first call is ignored
        if (firstPass) {
            firstPass = false;
            return;
        }
        super.onNoAppsFound();
    }

    @Override
    protected boolean initializeResolve() {
        if (!super.initializeResolve())
            return false;
        updateTitle();
        handleBack();
        return true;
    }

    /**
     * Shows the current link in the sheet's title.
     */
    private void updateTitle() {
        getTitleView().setText(link.getText());
    }

    @Override
    public void onLinkSelected(TargetUrl targetUrl) {
        // With the package cleared, the rebuilt list can offer every app that handles the new URL
        // instead of a single package.
        targetIntent.setPackage(null);
        targetIntent.setData(Uri.parse(targetUrl.getUrl()));
        // link is assigned before updateTitle runs, so the title shows the newly picked link.
        link = targetUrl;
        getTitleView().setText(link.getText());
        refreshResolveList();
        updateTitle();
        handleBack();
    }

    @Override
    protected boolean shouldAutoSelect() {
        Intent intent = getIntent();
        // Any other action returns false and leaves httpLinks, noHttpLinks, link and targetIntent
        // as they were.
        if ("HANDLE_LINKS".equals(intent.getAction())) {
            httpLinks = intent.getParcelableArrayListExtra("HTTP_LINKS");
            noHttpLinks = intent.getParcelableArrayListExtra("NO_HTTP_LINKS");
            String sharedText = intent.getStringExtra("SHARED_TEXT");

            TextView tv = (TextView) findViewById(R.id.tv_link);
            tv.setMovementMethod(LinkMovementMethod.getInstance());
            tv.setText(buildLinkText());

            tv = (TextView) findViewById(R.id.tv_shared_text);
            tv.setMovementMethod(LinkMovementMethod.getInstance());
            tv.setText(buildSharedText(sharedText));

            // Same pick as the highlighted entry in buildLinkText: http link 0, or else the last
            // other link, which buildLinkText lists first. Example: no http links and three others
            // give index 2, shown as [1].
            int index = 0;
            ArrayList<TargetUrl> links;
            if (httpLinks.size() > 0) {
                links = httpLinks;
            } else {
                links = noHttpLinks;
                index = links.size() - 1;
            }
            link = links.get(index);
            targetIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(link.getUrl()));

            return true;
        }
        return false;
    }

    @Override
    public void onBackPressed() {
        // A step that reports it handled the press consumes it, so the activity closes only when
        // neither the bottom sheet nor the countdown was active.
        if (hideBottomSheetIfVisible())
            return;
        if (cancelCountDown())
            return;
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ActivityTheme theme = new ActivityTheme(this);
        theme.setStatusBarColorRes(R.color.colorPrimary);
        theme.apply();

        if (getActionBar() != null) {
            getActionBar().setDisplayHomeAsUpEnabled(true);
            getActionBar().setHomeAsUpIndicator(R.drawable.ic_close_white_24dp);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // The up arrow, drawn as a close icon by onCreate, ends the activity; the item still
            // goes to the superclass afterwards.
            finish();
        }
        return super.onOptionsItemSelected(item);
    }
}
