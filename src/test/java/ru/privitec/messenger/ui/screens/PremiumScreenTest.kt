/*
 * Runs the app under Robolectric against StubServer: two accounts are registered through the API
 * client, and the first signs in through the view model and opens the chat with the second. A
 * message of type "AD" shows there as an advert, which leads to the tariff screen. The monthly
 * tariff's payment is marked paid through the server's test endpoint, and then the advert must be
 * gone. Appearance colours saved for the account must then reach the own message's text and bubble
 * background. Every wait goes through await, which idles the main looper before each probe and
 * prints the whole semantics tree on timeout.
 */
package ru.privitec.messenger.ui.screens

import android.content.Intent
import android.os.Looper
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.InspectableValue
import androidx.compose.ui.platform.isDebugInspectorInfoEnabled
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.printToString
import androidx.compose.ui.text.TextLayoutResult
import androidx.lifecycle.ViewModelProvider
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import ru.privitec.messenger.MainActivity
import ru.privitec.messenger.StubServer
import ru.privitec.messenger.data.network.PrivitecApiClient
import ru.privitec.messenger.ui.viewmodel.MessengerViewModel

/** Анна видит рекламу от Бориса, оплачивает Premium на заглушке платёжного сервиса, и реклама пропадает. */
@RunWith(RobolectricTestRunner::class)
class PremiumScreenTest {
    /**
     * Launches MainActivity. The activity is the context for the API client and the owner of the
     * view model.
     */
    @get:Rule
    val composeRule = createAndroidComposeRule<MainActivity>()
    /**
     * Lazy, because composeRule.activity exists only once the rule has started the activity.
     */
    private val api by lazy { PrivitecApiClient(composeRule.activity) }
    /**
     * A getter, not a stored value: each read asks the activity's ViewModelProvider, which returns
     * that activity's single MessengerViewModel.
     */
    private val vm get() = ViewModelProvider(composeRule.activity)[MessengerViewModel::class.java]
    /**
     * Keeps logins unique across runs against one server. For example, a nanoTime of
     * 12_345_678_901_234 gives the tag 678_901_234.
     */
    private val tag = System.nanoTime() % 1_000_000_000

    /**
     * Closes the view model's socket so it does not stay open after the test.
     */
    @After
    fun disconnect() = vm.socketService.disconnect()

    /**
     * Polls for up to 60 s until probe returns true.
     */
    private fun await(what: String, probe: () -> Boolean) = try {
        // The main looper is idled before each probe because the view model posts its work there
        // and the compose rule does not run it. The probe runs after waitForIdle so it reads the
        // recomposed tree.
        composeRule.waitUntil(60_000) { shadowOf(Looper.getMainLooper()).idle(); composeRule.waitForIdle(); probe() }
    } catch (e: Throwable) {
        // On timeout, the label and the full tree, printed at unlimited depth, are wrapped around
        // the original failure.
        throw AssertionError("$what\n" + composeRule.onAllNodes(isRoot()).printToString(Int.MAX_VALUE), e)
    }
    /**
     * Substring match, so text inside a longer label counts. It returns false, rather than
     * failing, when nothing matches.
     */
    private fun shown(text: String) = composeRule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()

    @Test
    fun aPaymentMarkedPaidOnTheStubTurnsPremiumOnAndDropsTheAdvert() {
        // The !! fails the test at once if a registration returns no user id.
        val (anna, boris) = runBlocking { listOf("Анна", "Борис").map { api.register("${it}_$tag", it, "", "pw").userId!! } }
        // Seeds a message between the two accounts so the chat appears in the first account's
        // list.
        runBlocking { api.createMessageWithServerId(anna, boris, "Привет") }
        // The callback is ignored; the profile id checked below is the proof of login.
        vm.login("Анна_$tag", "pw") { _, _ -> }
        await("чат с Борисом") { vm.userProfile.value?.id == anna && shown("Борис") }
        // onFirst, because the name can match more than one node.
        composeRule.onAllNodesWithText("Борис").onFirst().performClick()
        // The socket must be connected as well as the history loaded before the steps that follow.
        await("сокет") { shown("Привет") && vm.isSocketConnected.value }
        // This own message is the one whose colours are checked at the end.
        vm.sendMessage("Моё сообщение")
        // Creates a message of type "AD" with an image URL; the chat renders it under the advert
        // label.
        runBlocking { api.createMessageWithServerId(anna, boris, "https://ads.example/elephant.png", "AD") }
        await("реклама в чате") { shown("Реклама · Privitec Premium") }

        composeRule.onNodeWithText("Реклама · Privitec Premium").performClick()
        // The button label appearing is the signal that the tariffs have loaded.
        await("тарифы загружены") { shown("Подключить · 1 ₽") }
        // The last node with a scroll-to-index action is scrolled until the yearly tariff is
        // composed.
        composeRule.onAllNodes(hasScrollToIndexAction()).onLast().performScrollToNode(hasText("Premium на год"))
        await("тарифы") { shown("Premium на месяц") && shown("Premium на год") }

        composeRule.onNodeWithText("Premium на месяц").performClick()
        // Selecting the monthly tariff changes the button's price to 199 ₽; tapping it starts the
        // payment.
        composeRule.onNodeWithText("Подключить · 199 ₽").performClick()
        await("ожидание оплаты") { shown("Открыть оплату") }
        // Robolectric records the started intent instead of opening a browser.
        val browser = shadowOf(composeRule.activity.application).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, browser.action)
        // The premium client keeps the pending payment id for the account; the !! fails the test
        // if none is kept.
        val paymentId = vm.premiumClient.pending(anna)!!
        assertEquals("https://yoomoney.ru/checkout/payments/v2/contract?orderId=$paymentId", browser.dataString)
        // Until the payment is confirmed, premium is inactive and the payment status is "pending".
        assertFalse(runBlocking { vm.premiumClient.status(anna) }.active)
        assertEquals("pending", runBlocking { vm.premiumClient.paymentStatus(anna, paymentId) })

        // Marks the payment paid on the server, outside the app. execute() blocks until the server
        // answers, and close() releases the response.
        OkHttpClient().newCall(Request.Builder().url("${PrivitecApiClient.BASE_URL}/__test/payments/$paymentId/paid")
            .post("{}".toRequestBody()).build()).execute().close()
        // The screen must notice the paid status by itself: the activation text appears and the
        // button turns into the renewal label.
        await("Premium активен") { shown("Premium активирован") && shown("Продлить · 199 ₽") }

        // Back from the premium screen to the chat, on the UI thread.
        composeRule.runOnUiThread { composeRule.activity.onBackPressedDispatcher.onBackPressed() }
        // The chat history is still shown while the advert no longer is.
        await("реклама скрыта") { shown("Привет") && !shown("Реклама · Privitec Premium") }

        // Цвета, выбранные в оформлении Premium (как их сохраняет ExtraSettings): свой пузырь и текст сообщения
        isDebugInspectorInfoEnabled = true // the bubble's colour is read from its background modifier
        // Saves the colours on the server, then refreshPremium pulls them into the view model.
        runBlocking { vm.premiumClient.appearance(anna, JSONObject().put("bubble", "#2196F3").put("text", "#FFB8DC")); vm.refreshPremium() }
        // Reads the colour from the text layout of the unmerged text node; single() asserts that
        // exactly one layout is returned.
        val textColor = { mutableListOf<TextLayoutResult>().also { layouts ->
            composeRule.onNode(hasText("Моё сообщение"), useUnmergedTree = true).performSemanticsAction(SemanticsActions.GetTextLayoutResult) { it(layouts) }
        }.single().layoutInput.style.color }
        // The text colour is "#FFB8DC" with full alpha.
        await("цвет текста") { textColor() == Color(0xFFFFB8DC) }
        // Needs isDebugInspectorInfoEnabled, so the modifiers carry inspector values. Exactly one
        // modifier named "background" must be found.
        val bubble = composeRule.onNodeWithText("Моё сообщение").fetchSemanticsNode().layoutInfo.getModifierInfo()
            .map { it.modifier }.filterIsInstance<InspectableValue>().single { it.nameFallback == "background" }
        // The bubble is expected in the chosen colour at alpha 0.13.
        assertEquals(Color(0xFF2196F3).copy(alpha = .13f), bubble.valueOverride)
        // Resets the global flag for the tests that follow.
        isDebugInspectorInfoEnabled = false
    }

    companion object {
        /**
         * Starts the server once, before any test of the class.
         */
        @BeforeClass @JvmStatic fun stub() { StubServer.start() }
    }
}
