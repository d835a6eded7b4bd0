package model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.regex.Pattern;

/**
 * A link as it was found in a text. getUrl() is that text with http:// in front when it has no
 * scheme, so "example.com/a" opens as http://example.com/a.
 */
public class TargetUrl implements Parcelable {

    private static final Pattern SCHEME = Pattern.compile("^[A-Za-z][A-Za-z0-9+.-]*://.*");
    private static final Pattern WEB_SCHEME = Pattern.compile("^(?i)https?://.*");

    private final String text;

    public TargetUrl(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }

    public String getUrl() {
        return SCHEME.matcher(text).matches() ? text : "http://" + text;
    }

    /**
     * True for http and https links.
     */
    public boolean isWebUrl() {
        return WEB_SCHEME.matcher(getUrl()).matches();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(text);
    }

    public static final Creator<TargetUrl> CREATOR = new Creator<TargetUrl>() {
        @Override
        public TargetUrl createFromParcel(Parcel source) {
            return new TargetUrl(source.readString());
        }

        @Override
        public TargetUrl[] newArray(int size) {
            return new TargetUrl[size];
        }
    };
}
