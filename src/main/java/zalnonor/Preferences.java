/*
 * Typed access to SharedPreferences: get picks the getter from the runtime type of the default,
 * and PreferencesEditor.put picks the setter from the value's type. getInstance always passes no
 * name, so every instance reads the app's default preferences. Writes happen only through a
 * PreferencesEditor and take effect when apply is called.
 */
package zalnonor;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import java.util.Set;
import java.util.TreeSet;

public class Preferences {
  private SharedPreferences prefs;

  private Preferences(Context context, String name) {
    // A null or empty name selects the default shared preferences; any other name opens a private
    // file of that name.
    if (TextUtils.isEmpty(name)) {
      this.prefs = PreferenceManager.getDefaultSharedPreferences(context);
    } else {
      this.prefs = context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }
  }

  public static Preferences getInstance(Context context) {
    return new Preferences(context, null);
  }

  public PreferencesEditor newEditor() {
    return new PreferencesEditor();
  }

  /**
   * The default must have the type of the stored value, since it alone selects the getter; a null
   * default or an unsupported type throws.
   */
  public <T> T get(String key, T defValue) {
    if (defValue instanceof Boolean) {
      return (T) Boolean.valueOf(prefs.getBoolean(key, (Boolean) defValue));
    } else if (defValue instanceof Float) {
      return (T) Float.valueOf(prefs.getFloat(key, (Float) defValue));
    } else if (defValue instanceof Integer) {
      return (T) Integer.valueOf(prefs.getInt(key, (Integer) defValue));
    } else if (defValue instanceof Long) {
      return (T) Long.valueOf(prefs.getLong(key, (Long) defValue));
    } else if (defValue instanceof String) {
      return (T) prefs.getString(key, (String) defValue);
    } else if (defValue instanceof Set) {
      // The stored set is copied into a new TreeSet, so callers can change the result without
      // touching what is stored.
      return (T) new TreeSet<>(prefs.getStringSet(key, (Set<String>) defValue));
    } else if (defValue == null) {
      throw new IllegalArgumentException("The argument of defValue should not be null");
    } else {
      throw new IllegalArgumentException("The type of defValue is not allowed, it should be " +
                                             "boolean, float, integer, long, String or Set<String>");
    }
  }

  /**
   * Collects puts in one SharedPreferences.Editor; nothing is saved until apply.
   */
  public class PreferencesEditor {
    private SharedPreferences.Editor editor;

    private PreferencesEditor() {
      this.editor = prefs.edit();
    }

    public void apply() {
      // SharedPreferences apply updates memory at once and writes to disk in the background.
      editor.apply();
    }

    /**
     * Returns the same editor so calls can be chained, e.g. put followed by apply.
     */
    public <T> PreferencesEditor put(String key, T value) {
      if (value instanceof Boolean) {
        editor.putBoolean(key, (Boolean) value);
      } else if (value instanceof Float) {
        editor.putFloat(key, (Float) value);
      } else if (value instanceof Integer) {
        editor.putInt(key, (Integer) value);
      } else if (value instanceof Long) {
        editor.putLong(key, (Long) value);
      } else if (value instanceof String) {
        editor.putString(key, (String) value);
      } else if (value instanceof Set) {
        editor.putStringSet(key, (Set<String>) value);
      } else if (value == null) {
        throw new IllegalArgumentException("The argument of value should not be null");
      } else {
        throw new IllegalArgumentException("The type of value is not allowed, it " +
                                               "should be boolean, float, integer, long, String or Set<String>");
      }
      return this;
    }
  }
}
