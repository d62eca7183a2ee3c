/*
 * Delegates to syncProfileAvatar for the given user and does nothing else.
 */
package ru.privitec.messenger.data.repository

import ru.privitec.messenger.data.local.UserEntity

suspend fun MessengerRepository.syncProfileAvatarOnConnect(user: UserEntity) {
    syncProfileAvatar(user)
}
