package com.midevio.ads.db;

import android.content.Context;

import androidx.room.Room;
import androidx.room.RoomDatabase;

import app.store.dao.InstallDao;

/**
 * The SDK's database, one per process: the install_info table of downloaded APKs. Its
 * implementation, A4DataBase_Impl, is written by hand as Room would generate it.
 */
public abstract class A4DataBase extends RoomDatabase {

    public static volatile A4DataBase instance;

    public abstract InstallDao installDao();

    /**
     * Main-thread queries are allowed: the install receiver and startInstall write on it.
     */
    public static A4DataBase getDatabase(Context context) {
        if (instance == null) {
            synchronized (A4DataBase.class) {
                if (instance == null) {
                    instance = Room.databaseBuilder(context.getApplicationContext(), A4DataBase.class, "a4_database")
                            .allowMainThreadQueries()
                            .build();
                }
            }
        }
        return instance;
    }
}
