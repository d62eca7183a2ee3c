/*
 * Holds the Room queries over the users table, where the current account is the row that sorts
 * first by the active flag and then by newest updatedAt. Switching accounts means calling
 * deactivateAllAccounts before activateAccount.
 */
package ru.privitec.messenger.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface UserDao {
    /**
     * Emits again after each change to the users table. It gives null when the table is empty, and
     * the most recently updated row when none is active.
     */
    @Query("SELECT * FROM users ORDER BY active DESC, updatedAt DESC LIMIT 1")
    fun getUserProfileFlow(): Flow<UserEntity?>

    @Query("SELECT * FROM users ORDER BY active DESC, updatedAt DESC LIMIT 1")
    suspend fun getUserProfile(): UserEntity?

    @Query("SELECT * FROM users ORDER BY active DESC, updatedAt DESC")
    fun getAllAccountsFlow(): Flow<List<UserEntity>>

    @Query("SELECT * FROM users ORDER BY active DESC, updatedAt DESC")
    suspend fun getAllAccounts(): List<UserEntity>

    @Query("SELECT * FROM users WHERE login = :login")
    suspend fun getUserByLogin(login: String): UserEntity?

    @Query("UPDATE users SET active = 0")
    suspend fun deactivateAllAccounts()

    /**
     * Other rows keep their active flag, so skipping the reset leaves two rows tied on active.
     */
    @Query("UPDATE users SET active = 1 WHERE userId = :userId")
    suspend fun activateAccount(userId: String)

    @Query("UPDATE users SET password = :newPass WHERE login = :login")
    suspend fun updatePassword(login: String, newPass: String)

    /**
     * REPLACE overwrites any existing row with the same primary key.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun saveUserProfile(user: UserEntity)

    @Query("SELECT COUNT(*) FROM users")
    suspend fun getAccountCount(): Int
}
