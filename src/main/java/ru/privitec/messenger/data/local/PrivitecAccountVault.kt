package ru.privitec.messenger.data.local

import android.content.Context
import android.util.Log
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * PrivitecAccountVault
 * 
 * Зеркальное резервное копирование аккаунтов Privitec.
 * Сохраняет аккаунты во внутреннее хранилище приватной песочницы приложения в JSON
 * и восстанавливает из него аккаунты, которых нет в БД.
 */
object PrivitecAccountVault {
    private const val TAG = "PrivitecAccountVault"
    private const val VAULT_FILE_NAME = "privitec_accounts_vault.json"
    
    private val gson = Gson()

    /**
     * Структура JSON файла-зеркала
     */
    data class VaultPayload(
        val activeUserId: String?,
        val accounts: List<UserEntity>
    )

    /**
     * Сохраняет текущий список аккаунтов и активный аккаунт в приватную папку приложения.
     */
    suspend fun backupAccounts(
        context: Context,
        accounts: List<UserEntity>,
        activeUserId: String? = null
    ) = withContext(Dispatchers.IO) {
        // An empty list returns early, so an emptied database never overwrites an existing vault
        // file with nothing.
        if (accounts.isEmpty()) return@withContext
        try {
            val vaultFile = File(context.filesDir, VAULT_FILE_NAME)
            
            // Определяем ID активного аккаунта
            val activeId = activeUserId 
                ?: accounts.find { it.isActive }?.id 
                ?: accounts.firstOrNull()?.id
                
            val payload = VaultPayload(activeUserId = activeId, accounts = accounts)
            val jsonString = gson.toJson(payload)
            // Each backup replaces the whole previous file.
            vaultFile.writeText(jsonString)
            Log.d(TAG, "Успешно зарезервировано ${accounts.size} аккаунтов в защищённый vault")
        } catch (e: Exception) {
            Log.e(TAG, "Ошибка бэкапа аккаунтов: ${e.message}", e)
        }
    }

    /**
     * Вспомогательный метод — собирает аккаунты из DAO и бэкапит их.
     */
    suspend fun backupAccounts(context: Context, userDao: UserDao) = withContext(Dispatchers.IO) {
        try {
            val accounts = userDao.getAllAccounts()
            val activeUserId = userDao.getUserProfile()?.id
            backupAccounts(context, accounts, activeUserId)
        } catch (e: Exception) {
            Log.e(TAG, "Ошибка бэкапа аккаунтов через userDao: ${e.message}", e)
        }
    }

    /**
     * Читает файл-зеркало и восстанавливает недостающие аккаунты,
     * если текущая база данных не содержит их.
     */
    suspend fun restoreAccountsIfNeeded(context: Context, userDao: UserDao) = withContext(Dispatchers.IO) {
        try {
            val vaultFile = File(context.filesDir, VAULT_FILE_NAME)
            if (!vaultFile.exists()) return@withContext

            // Читаем текущие аккаунты в базе
            val currentAccountsInDb = userDao.getAllAccounts()
            
            // Пробуем прочитать JSON
            val jsonString = vaultFile.readText()
            val type = object : TypeToken<VaultPayload>() {}.type
            val vaultPayload: VaultPayload? = gson.fromJson(jsonString, type)
            
            // Gson returns null for an empty file. If the "accounts" key is missing, the field
            // stays null despite its type, and the call throws into the catch below.
            if (vaultPayload == null || vaultPayload.accounts.isEmpty()) return@withContext

            // Восстанавливаем аккаунты из vault, которых нет в главной БД
            for (backupAcc in vaultPayload.accounts) {
                // Matches by ID only against the list read before the loop. Accounts already in
                // the database keep their data, even if the file differs.
                val existInDb = currentAccountsInDb.any { it.id == backupAcc.id }
                if (!existInDb) {
                    userDao.saveUserProfile(backupAcc)
                    Log.d(TAG, "Восстановлен аккаунт: ${backupAcc.name} (${backupAcc.username})")
                }
            }
            
            // Восстанавливаем статус активного аккаунта
            val targetActiveId = vaultPayload.activeUserId
            // A null or blank stored ID leaves the current active account unchanged. The IDs
            // listed below are never activated, even when the file names one of them.
            if (!targetActiveId.isNullOrBlank()) {
                // Эти служебные ID не активируются
                if (targetActiveId != "93a6981e-6b95-43d6-8004-30691ffa2f37" && 
                    targetActiveId != "user_account_second_id" &&
                    targetActiveId != "me") {
                    // Runs even when every account was already in the database, so the active
                    // account from the file replaces the current one.
                    userDao.activateAccount(targetActiveId)
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "Ошибка восстановления аккаунтов: ${e.message}", e)
        }
    }
}
