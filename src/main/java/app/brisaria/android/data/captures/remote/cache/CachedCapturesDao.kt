/*
 * Room access to the captures table, offering offset-based paging, clearing every row, and bulk
 * insertion.
 */
package app.brisaria.android.data.captures.remote.cache

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query

@Dao
interface CachedCapturesDao {
    /**
     * SQLite's LIMIT offset, count form: offset 20, amount 10 returns at most rows 21 to 30.
     */
    @Query("SELECT * FROM captures LIMIT (:offset), (:amount)")
    fun getResults(offset: Int, amount: Int): List<CachedCaptureEntity>

    @Query("DELETE FROM captures")
    fun deleteAll()

    /**
     * With Room's default ABORT conflict strategy, a duplicate captureKey fails the whole insert.
     */
    @Insert
    fun insertAll(captures: List<CachedCaptureEntity>)
}
