/*
 * Opens the database file "Old.db" at version 1, creating table1 with an autoincrementing _id and
 * untyped DomainName and PackageName columns on first use; upgrades do nothing.
 */
package zalnonor;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class LegacyDbHelper extends SQLiteOpenHelper {
  public LegacyDbHelper(Context context) {
    super(context, "Old.db", null, 1);
  }

  @Override
  public void onCreate(SQLiteDatabase db) {
    db.execSQL(
        "create table "
            + "table1"
            + "(_id integer primary key autoincrement,"
            + "DomainName,"
            + "PackageName)");
  }

  @Override
  public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {}
}
