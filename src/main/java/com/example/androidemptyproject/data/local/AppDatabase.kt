/*
 * Declares the Room database over the trip, spot, catch, favorite, reading, lure mission and daily
 * quiz tables, and hands out one shared instance per process through getInstance.
 */
package com.example.androidemptyproject.data.local

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

@Database(
    entities = [
        TripEntity::class,
        SpotEntity::class,
        CatchEntity::class,
        FavoriteEntity::class,
        ReadProgressEntity::class,
        LureMissionEntity::class,
        LureMissionItemEntity::class,
        LureMissionClipEntity::class,
        DailyQuizEntity::class
    ],
    version  = 6,
    exportSchema = false
)
abstract class AppDatabase : RoomDatabase() {
    abstract fun tripDao(): TripDao
    abstract fun spotDao(): SpotDao
    abstract fun catchDao(): CatchDao
    abstract fun favoriteDao(): FavoriteDao
    abstract fun readProgressDao(): ReadProgressDao
    abstract fun lureMissionDao(): LureMissionDao
    abstract fun lureMissionItemDao(): LureMissionItemDao
    abstract fun lureMissionClipDao(): LureMissionClipDao
    abstract fun dailyQuizDao(): DailyQuizDao

    companion object {
        @Volatile private var instance: AppDatabase? = null

        fun getInstance(context: Context): AppDatabase =
            instance ?: synchronized(this) {
                // The volatile field is checked again inside the lock, so threads that race past
                // the first check still build only one database. It is built on the application
                // context, and a version change without migrations drops and recreates all tables,
                // losing stored data.
                instance ?: Room.databaseBuilder(
                    context.applicationContext,
                    AppDatabase::class.java,
                    "fishing_journal.db"
                )
                    .fallbackToDestructiveMigration()
                    .build()
                    .also { instance = it }
            }
    }
}
