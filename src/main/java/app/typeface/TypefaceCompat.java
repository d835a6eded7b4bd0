package app.typeface;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.Build;
import android.os.CancellationSignal;
import android.os.Handler;

import app.cache.MemoryCache;
import app.fontprovider.FontFetcher;
import app.fontres.FontFamilies;
import app.fontres.FontResources;

@SuppressLint("NewApi")
public class TypefaceCompat {

    /**
     * Picked once when the class loads. The first matching branch wins, so the checks run from the
     * newest SDK down. SDK 24 or 25 falls to Api21Impl when Api24Impl.isSupported() is false.
     */
    private static final TypefaceCompatBaseImpl a;
    static {
        if (android.os.Build.VERSION.SDK_INT >= 29) {
            a = new Api29Impl();
        } else if (android.os.Build.VERSION.SDK_INT >= 28) {
            a = new Api28Impl();
        } else if (android.os.Build.VERSION.SDK_INT >= 26) {
            a = new Api26Impl();
        } else if (android.os.Build.VERSION.SDK_INT >= 24 && Api24Impl.isSupported()) {
            a = new Api24Impl();
        } else if (android.os.Build.VERSION.SDK_INT >= 21) {
            a = new Api21Impl();
        } else {
            a = new TypefaceCompatBaseImpl();
        }
    }

    /**
     * The in-memory cache for the loaded typeface files.
     */
    private static final MemoryCache<String, Typeface> b = new MemoryCache<>(16);

    /**
     * Below SDK 21 this tries g first and uses Typeface.create only if g returns null. The result
     * is never cached.
     */
    public static Typeface a(Context context, Typeface baseTypeface, int weight) {
        if (context == null) {
            throw new IllegalArgumentException("Context cannot be null");
        }
        if (Build.VERSION.SDK_INT < 21) {
            Typeface compatTypeface = g(context, baseTypeface, weight);
            if (compatTypeface != null) return compatTypeface;
        }
        return Typeface.create(baseTypeface, weight);
    }

    /**
     * Delegates to a without caching, unlike c and d.
     */
    public static Typeface b(
            Context context,
            CancellationSignal cancellationSignal,
            FontFetcher.FontInfo[] fonts,
            int style) {
        return a.c(context, cancellationSignal, fonts, style);
    }

    /**
     * Creates a typeface for a font family entry. Provider entries are fetched through
     * {@link FontFetcher}; file entries are loaded directly. A loaded typeface is cached.
     */
    public static Typeface c(
            final Context context, FontFamilies.FamilyEntry request, final Resources resources, int id, int style,
            final FontResources.FontCallback callback, final Handler handler, boolean isBlockingFetch) {
        Typeface typeface;
        if (request instanceof FontFamilies.ProviderEntry) {
            final FontFamilies.ProviderEntry providerRequest = (FontFamilies.ProviderEntry) request;
            typeface = h(providerRequest.getSystemFontFamilyName());
            // an installed system font with that family name is used as is
            if (typeface != null) {
                if (callback != null) callback.notifySuccess(typeface, handler);
                return typeface;
            }
            // With isBlockingFetch set, fetch strategy 0 decides whether to block. Otherwise the
            // fetch blocks only when there is no callback to receive an asynchronous result.
            final boolean isBlocking = isBlockingFetch ? providerRequest.getFetchStrategy() == 0
                    : callback == null;
            final int timeout = isBlockingFetch ? providerRequest.getTimeout()
                    : -1;
            typeface = FontFetcher.fetch(context,
                    providerRequest.getRequest(),
                    style,
                    isBlocking,
                    timeout,
                    FontResources.FontCallback.resolveHandler(handler),
                    new a_2(callback)
            );
        } else {

            // Any entry that is not a ProviderEntry is cast to FilesEntry. Any other subtype
            // throws ClassCastException.
            typeface = a.b(context, (FontFamilies.FilesEntry) request, resources, style);

            if (callback != null) {
                if (typeface != null) {
                    callback.notifySuccess(typeface, handler);
                } else {
                    callback.notifyFailure(-3, handler);
                }
            }
        }
        // Only non-null typefaces are cached, under the same key that f reads.
        if (typeface != null) {
            b.put(e(resources, id, style), typeface);
        }
        return typeface;
    }

    public static Typeface d(Context context, Resources resources,
                                                        int id, String path, int style) {
        Typeface typeface = a.e(context, resources, id, path, style);
        if (typeface != null) {
            String key = e(resources, id, style);
            b.put(key, typeface);
        }
        return typeface;
    }

    /**
     * Cache key: package "app", id 0x7f080001 and style 1 give "app-2131230721-1". Style is part
     * of the key, so each style is cached separately.
     */
    private static String e(Resources resources, int id, int style) {
        return resources.getResourcePackageName(id) + "-" + id + "-" + style;
    }

    /**
     * Returns null on a miss. Only c and d fill this cache.
     */
    public static Typeface f(Resources resources, int id, int style) {
        return b.get(e(resources, id, style));
    }

    /**
     * Returns null when a gives no FilesEntry for the base typeface. The weight is passed in the
     * style position.
     */
    private static Typeface g(Context context, Typeface baseTypeface, int weight) {
        final TypefaceCompatBaseImpl compat = a;
        final FontFamilies.FilesEntry params = compat.i(baseTypeface);
        if (params == null) return null;
        return compat.b(context, params, context.getResources(), weight);
    }

    // Returns the system typeface for the family name, or null if it only resolves to the default one.
    private static Typeface h(String familyName) {
        if (familyName == null || familyName.isEmpty()) return null;
        final Typeface regularTypeface = Typeface.create(familyName, 0);
        // Typeface.create falls back to the default for an unknown family. Comparing against the
        // default detects that case.
        final Typeface defaultTypeface = Typeface.create(Typeface.DEFAULT, 0);
        if (regularTypeface == null || regularTypeface.equals(defaultTypeface)) return null;
        return regularTypeface;
    }

    /**
     * Passes fetch results on to a {@link FontResources.FontCallback}, if one is set.
     */
    public static class a_2 extends FontFetcher.FetchCallback {
        private FontResources.FontCallback a;

        public a_2(FontResources.FontCallback callback) {
            this.a = callback;
        }

        @Override
        public void onFetched(Typeface typeface) {
            if (a != null) {
                a.onFontLoaded(typeface);
            }
        }

        @Override
        public void onFetchFailed(int reason) {
            if (a != null) {
                a.onFontFailed(reason);
            }
        }
    }

}
