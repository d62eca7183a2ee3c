/*
 * Talks to the backend's premium payment endpoints through OkHttp and turns the JSON replies into
 * plan, status and payment objects. Every call goes through request, which runs on the IO
 * dispatcher. When a uid is given it adds a bearer token from AuthSessionStore, and when a body is
 * given it sends a JSON POST instead of a GET. create keeps each new payment's id and URL in
 * SharedPreferences per uid, so pending and pendingUrl can resume it later and clearPayment drops
 * it.
 */
package ru.privitec.messenger.data.premium

import android.content.Context
import android.net.Uri
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import ru.privitec.messenger.data.network.AccountSessionRequired
import ru.privitec.messenger.data.network.PrivitecApiClient
import ru.privitec.messenger.data.security.AuthSessionStore
import java.util.concurrent.TimeUnit

class PremiumClient(context: Context) {
    private val store = AuthSessionStore(context)
    private val prefs = context.getSharedPreferences("privitec_premium", Context.MODE_PRIVATE)
    private val http = OkHttpClient.Builder().connectTimeout(12,TimeUnit.SECONDS).readTimeout(30,TimeUnit.SECONDS).build()
    /**
     * A null uid sends no Authorization header, while a uid with no stored session throws
     * AccountSessionRequired before any network call.
     */
    private suspend fun request(path:String, uid:String?=null, body:JSONObject?=null):JSONObject = withContext(Dispatchers.IO){
        val request=Request.Builder().url("${PrivitecApiClient.BASE_URL}/payments/premium/$path")
        uid?.let{request.header("Authorization","Bearer ${store.read(it)?: throw AccountSessionRequired()}")}
        body?.let{request.post(it.toString().toRequestBody("application/json".toMediaType()))}
        // An empty or unparseable body becomes an empty JSONObject, so a 401 still maps to
        // AccountSessionRequired and other failures fall back to the generic message.
        http.newCall(request.build()).execute().use{response->val data=runCatching{JSONObject(response.body?.string().orEmpty())}.getOrDefault(JSONObject());if(response.code==401)throw AccountSessionRequired();if(!response.isSuccessful)error(data.optString("message").ifBlank{"Сервис оплаты недоступен. Попробуйте позже."});data}
    }
    /**
     * The strict getters throw JSONException if any plan lacks a field, failing the whole list.
     */
    suspend fun plans():List<PremiumPlan> { val rows=request("plans").getJSONArray("plans"); return (0 until rows.length()).map{i->val p=rows.getJSONObject(i);PremiumPlan(p.getString("id"),p.getString("title"),p.getInt("amount"),p.getInt("days"))} }
    /**
     * premiumUntil becomes null when missing, blank or the literal "null" that optString gives for
     * JSON null.
     */
    suspend fun status(uid:String?):PremiumStatus=request("me",uid).let{PremiumStatus(uid,it.optBoolean("isPremium"),it.optString("premiumUntil").takeIf{v->v.isNotBlank()&&v!="null"},it.optInt("daysLeft"),it.optString("equippedFrame","none"),it.optJSONObject("appearance")?:JSONObject())}
    // The confirmation URL must point to the payment provider over https before it is stored
    suspend fun create(uid:String?,plan:String?):PremiumPayment{val p=request("create",uid,JSONObject().put("planId",plan)).let{PremiumPayment(it.getString("paymentId"),it.getString("confirmationUrl"))};val u=Uri.parse(p.url);val h=u.host.orEmpty().lowercase();require(u.scheme=="https"&&(h=="yoomoney.ru"||h.endsWith(".yoomoney.ru")||h=="yookassa.ru"||h.endsWith(".yookassa.ru"))){"Сервер вернул неверный адрес оплаты"};prefs.edit().putString("payment:$uid",p.id).putString("url:$uid",p.url).apply();return p}
    /**
     * Entries are keyed "payment:<uid>" and "url:<uid>", and apply writes them asynchronously.
     */
    fun pending(uid:String)=prefs.getString("payment:$uid",null); fun pendingUrl(uid:String)=prefs.getString("url:$uid",null); fun clearPayment(uid:String)=prefs.edit().remove("payment:$uid").remove("url:$uid").apply()
    /**
     * Encoding keeps the id inside a single path segment.
     */
    suspend fun paymentStatus(uid:String?,id:String?):String=request("payment/${Uri.encode(id)}",uid).getString("status")
    suspend fun appearance(uid:String?,style:JSONObject?){request("appearance",uid,style)}
    suspend fun frame(uid:String?,frame:String?){request("frame",uid,JSONObject().put("frame",frame))}
}
