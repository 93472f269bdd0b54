/*
 * Supplies what Room needs to open the SDK database: an open helper that creates install_info and
 * Room's master table holding the identity hash, an invalidation tracker over install_info, a
 * table wipe, and a lazily built DAO. A4DataBase's builder instantiates this class, and
 * createOpenHelper runs when the database is first opened.
 */
package com.midevio.ads.db;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomMasterTable;
import androidx.room.RoomOpenHelper;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import app.store.dao.InstallDao;
import app.store.dao.InstallInfoDaoImpl;

/**
 * What Room's annotation processor would generate for A4DataBase; Room.databaseBuilder finds it
 * by name.
 */
public final class A4DataBase_Impl extends A4DataBase {
    /**
     * Written into Room's master table when tables are created and compared on later opens;
     * changing it makes Room reject an existing database file.
     */
    private static final String IDENTITY_HASH = "a4_install_info_1";

    private volatile InstallInfoDaoImpl installDao;

    @Override
    protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
        // Schema version 1; the same hash is given as both identity and legacy hash.
        RoomOpenHelper openHelper = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(1) {
            @Override
            public void createAllTables(SupportSQLiteDatabase db) {
                // taskUuid is the primary key, so the table holds at most one row per task; the
                // columns mirror DownloadRecord, with createTime as a NOT NULL INTEGER for its
                // long.
                db.execSQL("CREATE TABLE IF NOT EXISTS `install_info` (`taskUuid` TEXT NOT NULL, `pkgname` TEXT, "
                        + "`createTime` INTEGER NOT NULL, `reqId` TEXT, `slotType` TEXT, `slotId` TEXT, "
                        + "`createId` TEXT, `endcardId` TEXT, PRIMARY KEY(`taskUuid`))");
                db.execSQL(RoomMasterTable.CREATE_QUERY);
                db.execSQL(RoomMasterTable.createInsertQuery(IDENTITY_HASH));
            }

            @Override
            public void dropAllTables(SupportSQLiteDatabase db) {
                db.execSQL("DROP TABLE IF EXISTS `install_info`");
            }

            @Override
            protected void onCreate(SupportSQLiteDatabase db) {
            }

            @Override
            protected RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase db) {
                // Always reports the schema as valid, so a table that differs from DownloadRecord
                // is not caught at open.
                return new RoomOpenHelper.ValidationResult(true, null);
            }

            @Override
            public void onOpen(SupportSQLiteDatabase db) {
                // mDatabase must be set before the invalidation tracker is started on the same
                // database.
                mDatabase = db;
                internalInitInvalidationTracker(db);
            }
        }, IDENTITY_HASH, IDENTITY_HASH);
        SupportSQLiteOpenHelper.Configuration sqliteConfig = SupportSQLiteOpenHelper.Configuration
                .builder(configuration.context)
                .name(configuration.name)
                .callback(openHelper)
                .build();
        return configuration.sqliteOpenHelperFactory.create(sqliteConfig);
    }

    @Override
    protected InvalidationTracker createInvalidationTracker() {
        // Only install_info is tracked, so only writes to it notify observers.
        return new InvalidationTracker(this, "install_info");
    }

    @Override
    public void clearAllTables() {
        // Throws on the main thread unless main-thread queries are allowed, which A4DataBase's
        // builder does allow.
        super.assertNotMainThread();
        SupportSQLiteDatabase db = super.getOpenHelper().getWritableDatabase();
        try {
            // endTransaction in the finally block rolls the delete back if
            // setTransactionSuccessful was not reached.
            super.beginTransaction();
            db.execSQL("DELETE FROM `install_info`");
            super.setTransactionSuccessful();
        } finally {
            super.endTransaction();
        }
    }

    @Override
    public InstallDao installDao() {
        // One DAO per database instance, built on first use; the volatile field and second check
        // keep two threads from building two.
        if (installDao == null) {
            synchronized (this) {
                if (installDao == null) {
                    installDao = new InstallInfoDaoImpl(this);
                }
            }
        }
        return installDao;
    }
}
