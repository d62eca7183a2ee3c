package ru.privitec.messenger

import android.app.Activity
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.viewmodel.compose.viewModel
import kotlinx.coroutines.Dispatchers
import ru.privitec.messenger.data.local.ChatEntity
import ru.privitec.messenger.data.security.PrivitecSecurityManager
import ru.privitec.messenger.ui.components.ActiveCallDialog
import ru.privitec.messenger.ui.components.BottomTab
import ru.privitec.messenger.ui.components.PrivitecBottomBar
import ru.privitec.messenger.ui.components.PrivitecPinLock
import ru.privitec.messenger.ui.components.WebLoginApprovalDialog
import ru.privitec.messenger.ui.components.liquidGlassSource
import ru.privitec.messenger.ui.components.rememberLiquidGlassBackdrop
import ru.privitec.messenger.ui.screens.AuthScreen
import ru.privitec.messenger.ui.screens.ContentScreen
import ru.privitec.messenger.ui.screens.ConversationScreen
import ru.privitec.messenger.ui.screens.ProfileScreen
import ru.privitec.messenger.ui.screens.PremiumScreen
import ru.privitec.messenger.ui.screens.SettingsScreen
import ru.privitec.messenger.ui.screens.ChatListScreen
import ru.privitec.messenger.ui.screens.InAppNotificationBanner
import ru.privitec.messenger.ui.screens.UserProfileScreen
import ru.privitec.messenger.ui.theme.PrivitecTheme
import ru.privitec.messenger.ui.viewmodel.IncomingCallData
import ru.privitec.messenger.ui.viewmodel.MessengerViewModel

/**
 * The launcher activity: the app's root in its theme.
 */
class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            PrivitecTheme {
                PrivitecApp()
            }
        }
    }
}

/**
 * The selected tab's screen, with the bottom bar floating over it on the glass backdrop.
 */
@Composable
fun PrivitecApp() {
    val viewModel = viewModel<MessengerViewModel>()
    var selectedTab by rememberSaveable { mutableStateOf(BottomTab.CHATS) }
    val userProfile by viewModel.userProfile.collectAsState()
    // The chat whose conversation is open over the tabs; a notification names it in the extra chatId
    val context = LocalContext.current
    val activity = context as? Activity
    var openChatId by rememberSaveable { mutableStateOf(activity?.intent?.getStringExtra("chatId")) }
    // The profile of the open chat's person or group, over the conversation
    var profileChat by remember { mutableStateOf<ChatEntity?>(null) }
    // Premium opens over the tabs and the conversation, from the settings or an advert
    var premiumOpen by rememberSaveable { mutableStateOf(false) }
    // The person called from their profile
    var outgoingCall by remember { mutableStateOf<ChatEntity?>(null) }
    // Sign-in: while no account is active, or opened by the screens' onLogin/onOpenAuth (showAuth = true)
    var showAuth by remember { mutableStateOf(false) }
    // A web-login link opened in the app: approved for the active account
    var webLoginUri by remember { mutableStateOf(activity?.intent?.data) }
    if (userProfile?.isActive != true || showAuth) {
        AuthScreen(viewModel, onAuthSuccess = { showAuth = false }, onBack = if (userProfile?.isActive == true) ({ showAuth = false }) else null)
        return
    }
    // With a PIN set, each start and each return from the background asks for it before anything else
    if (PrivitecSecurityManager.isLocked.collectAsState().value) {
        PrivitecPinLock()
        return
    }
    val backdrop = rememberLiquidGlassBackdrop()
    Box(Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background)) {
        // Under an open conversation or Premium the tabs stay composed but are not read out
        Box(Modifier.fillMaxSize().liquidGlassSource(backdrop).then(if (openChatId != null || premiumOpen) Modifier.clearAndSetSemantics {} else Modifier)) {
            when (selectedTab) {
                BottomTab.CHATS -> ChatListScreen(viewModel, onOpenChat = { openChatId = it }, onAddStory = { selectedTab = BottomTab.CONTENT }, onOpenAuth = { showAuth = true })
                BottomTab.CONTENT -> ContentScreen(viewModel)
                BottomTab.SETTINGS -> SettingsScreen(viewModel, onOpenPremium = { premiumOpen = true }, onLogin = { showAuth = true })
                BottomTab.PROFILE -> ProfileScreen(viewModel, onOpenPremium = { premiumOpen = true }, onOpenAuth = { showAuth = true })
            }
        }
        PrivitecBottomBar(
            selectedTab = selectedTab,
            onTabSelected = { selectedTab = it },
            modifier = Modifier.align(Alignment.BottomCenter),
            backdrop = backdrop
        )
        openChatId?.let { chatId ->
            BackHandler { openChatId = null }
            ConversationScreen(chatId, viewModel, onBack = { openChatId = null }, onOpenProfile = { profileChat = it }, onOpenPremium = { premiumOpen = true })
            profileChat?.let { chat ->
                BackHandler { profileChat = null }
                UserProfileScreen(chat, viewModel, onBackClick = { profileChat = null }, onStartCall = { outgoingCall = chat }, onChatUpdated = { profileChat = it })
            }
        }
        if (premiumOpen) {
            BackHandler { premiumOpen = false }
            PremiumScreen(viewModel, onBack = { premiumOpen = false }, onLogin = { showAuth = true })
        }
        // The banner of a new message over the tabs, the conversation and Premium; a tap opens its chat
        InAppNotificationBanner(viewModel, Modifier.align(Alignment.TopCenter)) { openChatId = it; profileChat = null; premiumOpen = false }
        outgoingCall?.let { ActiveCallDialog(it, viewModel.socketService, onDismiss = { outgoingCall = null }) }
        // Входящий звонок поверх любого экрана; принятый остаётся в том же диалоге до конца звонка.
        // Сокет выставляет звонок из своего потока, диалог читает его на главном
        val incomingCall by viewModel.incomingCall.collectAsState(context = Dispatchers.Main)
        var acceptedCall by remember { mutableStateOf<IncomingCallData?>(null) }
        (incomingCall ?: acceptedCall)?.let { call ->
            ActiveCallDialog(
                chat = ChatEntity(id = call.callerId, name = call.callerName, avatarUrl = call.callerAvatar),
                socketService = viewModel.socketService,
                onDismiss = { viewModel.dismissIncomingCall(); acceptedCall = null },
                isIncoming = true,
                onAccept = { acceptedCall = viewModel.acceptIncomingCall() }
            )
        }
        webLoginUri?.let { uri ->
            WebLoginApprovalDialog(uri, userProfile!!.id, userProfile!!.name, onDismiss = { webLoginUri = null },
                onNeedLogin = { webLoginUri = null; showAuth = true })
        }
    }
}
