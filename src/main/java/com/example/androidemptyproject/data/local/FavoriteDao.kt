package com.example.androidemptyproject.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction

/**
 * An abstract class rather than an interface, so toggle can hold a body that Room wraps in a
 * transaction.
 */
@Dao
abstract class FavoriteDao {

    @Query("SELECT COUNT(*) FROM favorites")
    abstract suspend fun count(): Int

    @Query("SELECT * FROM favorites ORDER BY createdAt DESC")
    abstract suspend fun getAll(): List<FavoriteEntity>

    @Query("SELECT EXISTS(SELECT 1 FROM favorites WHERE articleId = :articleId)")
    abstract suspend fun isFavorite(articleId: String): Boolean

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    abstract suspend fun insert(entity: FavoriteEntity)

    @Query("DELETE FROM favorites WHERE articleId = :articleId")
    abstract suspend fun delete(articleId: String)

    /** Adds or removes the favorite and returns the new state (true = now a favorite). */
    @Transaction
    open suspend fun toggle(articleId: String): Boolean {
        return if (isFavorite(articleId)) {
            delete(articleId)
            false
        } else {
            insert(FavoriteEntity(articleId))
            true
        }
    }
}
