/*
 * Gives Gson a reified TypeToken so a JSON array parses into List<ChatFolder>.
 */
package ru.privitec.messenger.data.network

import com.google.gson.reflect.TypeToken
import ru.privitec.messenger.data.folders.ChatFolder

internal class ChatFoldersListType : TypeToken<List<ChatFolder>>()
