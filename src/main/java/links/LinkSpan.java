/*
 * Makes one link in a text clickable and coloured: a click passes its TargetUrl to the listener,
 * and drawing uses the colour resolved by setLinkColor.
 */
package links;

import android.content.Context;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

import androidx.core.content.ContextCompat;

import model.TargetUrl;

/**
 * A clickable span over a link: a click hands the link to the listener.
 */
public class LinkSpan extends ClickableSpan {

    public interface LinkClickListener {
        void onLinkSelected(TargetUrl targetUrl);
    }

    private final Context context;
    private final TargetUrl targetUrl;
    private final LinkClickListener listener;
    /**
     * Holds a resolved colour, not a resource id; it stays 0, fully transparent, until
     * setLinkColor is called.
     */
    private int linkColor;

    public LinkSpan(Context context, TargetUrl targetUrl, LinkClickListener listener) {
        this.context = context;
        this.targetUrl = targetUrl;
        this.listener = listener;
    }

    public void setLinkColor(int colorRes) {
        linkColor = ContextCompat.getColor(context, colorRes);
    }

    @Override
    public void onClick(View widget) {
        listener.onLinkSelected(targetUrl);
    }

    @Override
    public void updateDrawState(TextPaint ds) {
        // The base sets the underline and the paint's default link colour; the colour is then
        // replaced while the underline stays.
        super.updateDrawState(ds);
        ds.setColor(linkColor);
    }
}
