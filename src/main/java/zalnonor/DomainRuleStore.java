/*
 * Reads and writes domain-to-package rules in table1 of the database opened by LegacyDbHelper, and
 * picks a package for a URL. resolveBrowser loads every rule, finds the best host match, checks it
 * against the stored not-show list and the default browser preference, then keeps the package only
 * if it can handle the URL. The other methods are thin wrappers over SQLite insert, update, delete
 * and query; close should follow use of a store instance.
 */
package zalnonor;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import model.PreferApp;
import app.packages.PackageUtils;

public class DomainRuleStore {
  private LegacyDbHelper dbHelper;

  public DomainRuleStore(Context context) {
    this.dbHelper = new LegacyDbHelper(context);
  }

  public static PreferApp resolveBrowser(Context context, String url) {
    DomainRuleStore store = new DomainRuleStore(context);
    List<DomainRule> rules = store.queryRules(null, null, null, null);
    // The rules are already copied into the list, so the store can be closed before matching.
    store.close();
    DomainRule matchedRule = null;
    String[] urlParts = url.split("/");
    for (DomainRule rule : rules) {
      // This is a case-insensitive substring test on the host only; the path and query are
      // ignored.
      // A URL with no host after "//" matches no rule.
      if (urlParts.length > 2
          && urlParts[2].toLowerCase().contains(rule.getDomainName().toLowerCase())) {
        if (matchedRule == null
            || rule.getDomainName()
            .toLowerCase()
            .contains(matchedRule.getDomainName().toLowerCase())) {
          matchedRule = rule;
        }
      }
    }
    Preferences prefs = Preferences.getInstance(context);
    PreferApp result = null;
    if (matchedRule != null) {
      Set<String> notShowList = prefs.get("browser_not_show_list", new TreeSet<String>());
      // A matched package found in the not-show list gives code 1, any other match gives 2, and no
      // match gives the default browser with 0.
      for (String notShowPackage : notShowList) {
        if (matchedRule.getPackageName().equals(notShowPackage)) {
          result = new PreferApp(matchedRule.getPackageName(), 1);
          break;
        }
      }
      if (result == null) {
        result = new PreferApp(matchedRule.getPackageName(), 2);
      }
    } else {
      String defaultBrowser = prefs.get("default_web_browser", "");
      result = new PreferApp(defaultBrowser, 0);
    }
    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
    intent.setPackage(result.getPackageName());
    // If the chosen package cannot open the URL, the result falls back to an empty package with
    // code 0.
    if (!PackageUtils.canResolve(context, intent)) {
      result = new PreferApp("", 0);
    }
    return result;
  }

  public void close() {
    dbHelper.close();
  }

  public void deleteRules(DomainRule... rules) {
    SQLiteDatabase db = dbHelper.getWritableDatabase();
    // All deletes commit together as one transaction.
    db.beginTransaction();
    for (DomainRule rule : rules) {
      db.delete("table1", "_id = ?", new String[]{String.valueOf(rule.getId())});
    }
    db.setTransactionSuccessful();
    db.endTransaction();
  }

  public long insertRule(DomainRule rule) {
    SQLiteDatabase db = dbHelper.getWritableDatabase();
    ContentValues cv = new ContentValues(2);
    cv.put("DomainName", rule.getDomainName());
    cv.put("PackageName", rule.getPackageName());
    // Returns the new row's _id, or -1 if the insert fails.
    return db.insert("table1", null, cv);
  }

  public List<DomainRule> queryRules(String where, String[] args, String group, String order) {
    SQLiteDatabase db = dbHelper.getReadableDatabase();
    // A null column list reads every column; a null where clause returns all rows.
    Cursor c = db.query("table1", null, where, args, group, null, order);
    List<DomainRule> rules = new ArrayList<>();
    // An empty result leaves the list empty.
    if (c.moveToFirst()) {
      do {
        DomainRule rule = new DomainRule();
        rule.setId(c.getLong(c.getColumnIndex("_id")));
        rule.setDomainName(c.getString(c.getColumnIndex("DomainName")));
        rule.setPackageName(c.getString(c.getColumnIndex("PackageName")));
        rules.add(rule);
      } while (c.moveToNext());
    }
    c.close();
    return rules;
  }

  public int updateRule(DomainRule rule, String where, String[] args) {
    SQLiteDatabase db = dbHelper.getWritableDatabase();
    ContentValues cv = new ContentValues(2);
    cv.put("DomainName", rule.getDomainName());
    cv.put("PackageName", rule.getPackageName());
    // Returns the number of rows changed; the rule's id is not used, so where and args choose the
    // rows.
    return db.update("table1", cv, where, args);
  }
}
