/*
 * Holds the Room SQL for the install_info table: an insert adapter that writes the eight columns
 * of a DownloadRecord, and a shared statement that deletes by package name. Both are built once
 * against the given database and exposed as public fields for callers to run.
 */
package app.store.dao;

import app.ads.core.store.entity.DownloadRecord;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.SharedSQLiteStatement;
import androidx.sqlite.db.SupportSQLiteStatement;

public class InstallInfoDaoImpl implements InstallDao {
  public final RoomDatabase database;

  public final EntityInsertionAdapter insertAdapter;

  public final SharedSQLiteStatement deleteStatement;

  public InstallInfoDaoImpl(RoomDatabase database) {
    this.database = database;
    // INSERT OR REPLACE replaces an existing row that conflicts on a unique or primary key instead
    // of failing the insert.
    this.insertAdapter = new EntityInsertionAdapter<DownloadRecord>(database) {
      @Override
      public String createQuery() {
        return "INSERT OR REPLACE INTO `install_info`(`taskUuid`,`pkgname`,`createTime`,`reqId`,`slotType`,`slotId`,`createId`,`endcardId`) VALUES (?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, DownloadRecord value) {
        // Each nullable string binds SQL NULL when absent; positions 1 to 8 follow the column
        // order in the query, with createTime bound as a long at 3.
        if (value.taskUuid == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.taskUuid);
        }
        if (value.pkgname == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.pkgname);
        }
        stmt.bindLong(3, value.createTime);
        if (value.reqId == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.reqId);
        }
        if (value.slotType == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.slotType);
        }
        if (value.slotId == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.slotId);
        }
        if (value.createId == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.createId);
        }
        if (value.endcardId == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, value.endcardId);
        }
      }
    };
    this.deleteStatement = new SharedSQLiteStatement(database) {
      @Override
      public String createQuery() {
        // The single placeholder is bound by the caller before the statement runs.
        final String query = "DELETE FROM install_info WHERE pkgname = ? ";
        return query;
      }
    };
  }
}
