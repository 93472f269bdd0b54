/*
 * Deletes install records for a package name by reusing the Room DAO's shared delete statement
 * inside a transaction. The DAO from the database must be an InstallInfoDaoImpl, since the cast is
 * the only way to reach that statement.
 */
package app.store;

import app.store.dao.InstallDao;
import app.store.dao.InstallInfoDaoImpl;

import android.content.Context;

import androidx.sqlite.db.SupportSQLiteStatement;

import com.midevio.ads.db.A4DataBase;

public class InstallStore {
    public InstallDao dao;
    public InstallStore(Context context) {
        dao = A4DataBase.getDatabase(context).installDao();
    }

    public void deleteByPackage(String pkg){
        InstallInfoDaoImpl daoImpl = (InstallInfoDaoImpl) dao;
        SupportSQLiteStatement statement = daoImpl.deleteStatement.acquire();
        daoImpl.database.beginTransaction();
        try {
            // A null package binds SQL NULL, and pkgname = NULL matches no row, so nothing is
            // deleted.
            if (pkg == null) {
                statement.bindNull(1);
            } else {
                statement.bindString(1, pkg);
            }
            statement.executeUpdateDelete();
            daoImpl.database.setTransactionSuccessful();
        } finally {
            // The statement is released after the transaction ends, on success or failure, so the
            // shared statement can be acquired again.
            daoImpl.database.endTransaction();
            daoImpl.deleteStatement.release(statement);
        }
    }
}
