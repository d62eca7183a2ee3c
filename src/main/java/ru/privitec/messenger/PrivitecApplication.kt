package ru.privitec.messenger

import android.app.Application
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.ProcessLifecycleOwner
import com.google.firebase.FirebaseApp
import ru.privitec.messenger.data.local.PrivitecBlockManager
import ru.privitec.messenger.data.local.PrivitecDatabase
import ru.privitec.messenger.data.local.PrivitecWallpaperManager
import ru.privitec.messenger.data.repository.MessengerRepository
import ru.privitec.messenger.data.security.PrivitecSecurityManager
import ru.privitec.messenger.data.stickers.PrivitecStickerManager
import ru.privitec.messenger.ui.theme.AppearancePreferences

/**
 * The application: opens the stores that the managers keep before any screen reads them.
 */
class PrivitecApplication : Application() {
    // The one repository of the app, over the one database
    val repository by lazy { MessengerRepository(PrivitecDatabase.getInstance(this), this) }

    override fun onCreate() {
        super.onCreate()
        FirebaseApp.initializeApp(this)
        AppearancePreferences.init(this)
        PrivitecSecurityManager.init(this)
        // Leaving the foreground locks the app again: coming back asks for the PIN
        ProcessLifecycleOwner.get().lifecycle.addObserver(LifecycleEventObserver { _, event -> if (event == Lifecycle.Event.ON_STOP) PrivitecSecurityManager.lock() })
        PrivitecBlockManager.init(this)
        PrivitecWallpaperManager.init(this)
        PrivitecStickerManager.init(this)
    }
}
