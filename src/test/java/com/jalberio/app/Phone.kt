package com.jalberio.app

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.RatingBar
import android.widget.TextView
import java.time.Duration
import org.json.JSONArray
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowToast

/**
 * The phone's part around the app, for StartApp and the tests: launches MainActivity (with a link
 * if given), grants the permissions it asks, hands started-service intents to SupportService,
 * answers the screen-capture consent, and runs the main looper.
 */
class Phone(link: String? = null, server: String = Desk.shared.url) : AutoCloseable {
    init {
        System.setProperty("jalberio.server", server)
        Hub.reset()
        MarksOverlay.hide()
    }

    val app = RuntimeEnvironment.getApplication()
    val controller = Robolectric.buildActivity(MainActivity::class.java, Intent(app, MainActivity::class.java)
        .apply { if (link != null) { action = Intent.ACTION_VIEW; data = Uri.parse(link) } }).setup()
    val activity: MainActivity get() = controller.get()
    var service: ServiceController<SupportService>? = null
    var captureConsent = true
    var tech: Tech? = null
    private var techPolled = 0L

    /** One turn: answers what the app asked, then lets the main looper run for [ms]. */
    fun step(ms: Long = 50) {
        val sa = shadowOf(activity)
        sa.nextStartedActivityForResult?.let {
            val perms = it.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES)
            if (perms != null) {
                shadowOf(app).grantPermissions(*perms)
                sa.receiveResult(it.intent, Activity.RESULT_OK, Intent()
                    .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, perms)
                    .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, IntArray(perms.size)))
            } else {
                sa.receiveResult(it.intent, if (captureConsent) Activity.RESULT_OK else Activity.RESULT_CANCELED, Intent())
            }
        }
        sa.nextStartedActivity?.takeIf { it.action == Settings.ACTION_MANAGE_OVERLAY_PERMISSION }?.let {
            ShadowSettings.setCanDrawOverlays(true)
            controller.pause().resume()
        }
        while (true) deliver(shadowOf(app).nextStartedService ?: break)
        service?.takeIf { shadowOf(it.get()).isStoppedBySelf }?.let { it.destroy(); service = null }
        tech?.takeIf { System.nanoTime() - techPolled > 300_000_000 }?.let { techPolled = System.nanoTime(); it.poll() }
        Thread.sleep(ms)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
    }

    private fun deliver(i: Intent) {
        val s = service ?: Robolectric.buildService(SupportService::class.java, i).create().also { service = it }
        s.withIntent(i).startCommand(0, 0)
    }

    fun waitFor(what: String, seconds: Int = 10, cond: () -> Boolean) {
        val end = System.nanoTime() + seconds * 1_000_000_000L
        while (!cond()) {
            check(System.nanoTime() < end) { "no llegó: $what\n${screen()}" }
            step()
        }
    }

    fun settle(seconds: Double) {
        val end = System.nanoTime() + (seconds * 1e9).toLong()
        while (System.nanoTime() < end) step()
    }

    fun <T : View> view(id: Int): T = activity.findViewById(id)
    /** A field of the running engine, such as its PeerConnection. */
    @Suppress("UNCHECKED_CAST")
    fun <T> engine(field: String) = Engine::class.java.getDeclaredField(field).apply { isAccessible = true }
        .get(service!!.get().engine) as T
    fun text(id: Int) = view<TextView>(id).text.toString()
    fun shown(id: Int) = view<View>(id).isShown
    fun type(id: Int, text: String) { view<EditText>(id).setText(text); step() }
    fun tap(id: Int) { view<View>(id).performClick(); step() }

    /** The dialog on screen, if any. */
    fun dialog() = ShadowAlertDialog.getLatestAlertDialog()?.takeIf { it.isShowing }
    fun dialogTitle() = dialog()?.let { shadowOf(it).title.toString() }
    fun answer(yes: Boolean) { dialog()!!.getButton(if (yes) -1 else -2).performClick(); step() }
    fun toast(): String? = ShadowToast.getTextOfLatestToast()

    /** Joins through the join panel, as a user types it. */
    fun join(code: String, name: String = "Luis") {
        type(R.id.code, code); type(R.id.name, name)
        view<CheckBox>(R.id.consent).isChecked = true
        tap(R.id.btnJoin)
        waitFor("sesión") { service?.get()?.engine != null && shown(R.id.panelSession) }
    }

    /** What a person sees: the visible panel's texts, the dialog and the last toast. */
    fun screen(): String {
        val out = StringBuilder()
        fun walk(v: View) {
            if (!v.isShown) return
            val id = if (v.id > 0) app.resources.getResourceEntryName(v.id) else ""
            when {
                v is ViewGroup -> { if (id.startsWith("panel")) out.append("== $id ==\n"); for (i in 0 until v.childCount) walk(v.getChildAt(i)) }
                v is RatingBar -> out.append("$id: ${v.rating.toInt()}/5\n")
                v is CheckBox -> out.append("$id: [${if (v.isChecked) "x" else " "}] ${v.text}\n")
                v is EditText -> out.append("$id: «${v.text}» (${v.hint})\n")
                v is Button -> out.append("$id: (${v.text})${if (v.isEnabled) "" else " desactivado"}\n")
                v is TextView && v.text.isNotEmpty() -> out.append("$id: ${v.text}\n")
            }
        }
        walk(activity.window.decorView)
        dialog()?.let { d ->
            val sd = shadowOf(d)
            out.append("diálogo: ${sd.title} / ${sd.message ?: "(imagen)"} [${d.getButton(-1)?.text}] [${d.getButton(-2)?.text ?: ""}]\n")
        }
        if (MarksOverlay.strokes.isNotEmpty() || MarksOverlay.ptr != null)
            out.append("marcas: ${MarksOverlay.strokes.size} trazos, puntero ${MarksOverlay.ptr ?: "-"}\n")
        toast()?.let { out.append("aviso: $it\n") }
        return out.toString()
    }

    override fun close() {
        service?.let { it.get().engine?.shutdown(); it.destroy() }
        controller.pause().stop().destroy()
        step()
    }
}

/** The helpdesk stand-in (stubs/helpdesk.py) on a free port of this machine. */
class Desk {
    private val process = ProcessBuilder("python3", "stubs/helpdesk.py", "0").redirectErrorStream(true).start()
    val url: String = process.inputStream.bufferedReader().readLine()

    init { Runtime.getRuntime().addShutdownHook(Thread { process.destroy() }) }

    companion object { val shared by lazy { Desk() } }
}

/** A technician, played through the stand-in's tech calls. */
class Tech(company: String = "Acme", val name: String = "Ana", private val server: String = Desk.shared.url) {
    private val created = Api.post(server + "api/tech.php", JSONObject().put("action", "create").put("company", company).put("tech", name))
    val id = created.getInt("id")
    val code: String = created.getString("code")
    val link = "jalberio://?code=$code&h=${created.getString("h")}"
    private val auth = "Bearer " + created.getString("token")
    private var after = 0L
    /** Everything the client has signalled so far. */
    val got = ArrayList<JSONObject>()
    var last = JSONObject()

    fun rtc(action: String, body: JSONObject = JSONObject()): JSONObject =
        Api.post(server + "api/rtc.php", body.put("action", action).put("id", id).put("role", "tech"), auth)

    fun pick() = Api.post(server + "api/tech.php", JSONObject().put("action", "pick").put("id", id), auth)
    fun file(kind: String, bytes: ByteArray) = Api.post(server + "api/tech.php", JSONObject().put("action", "file").put("id", id)
        .put("kind", kind).put("data", java.util.Base64.getEncoder().encodeToString(bytes)), auth)

    fun poll(): JSONObject {
        last = rtc("poll", JSONObject().put("after", after))
        after = last.getLong("cursor")
        val s = last.getJSONArray("signals")
        for (i in 0 until s.length()) got.add(s.getJSONObject(i))
        return last
    }

    fun signal(type: String, payload: JSONObject = JSONObject()) =
        rtc("signal", JSONObject().put("signals", JSONArray().put(JSONObject().put("type", type).put("payload", payload.put("pid", "tech1")))))

    fun ctl(data: JSONObject) = signal("ctl", JSONObject().put("data", data))
    fun desc(type: String) = signal("desc", JSONObject().put("sdp", JSONObject().put("type", type).put("sdp", "v=0\r\ns=tecnico\r\nm=audio 9 UDP/TLS/RTP/SAVPF 111\r\n")))

    /** The client's signals of one type (ctl: of one "t"). */
    fun sent(type: String, t: String? = null) = got.filter {
        it.getString("type") == type && (t == null || it.getJSONObject("payload").getJSONObject("data").optString("t") == t)
    }

    /** Picks the session and answers the client's call until it is connected. */
    fun answerCall(p: Phone) {
        p.tech = this
        pick()
        p.waitFor("hello del cliente") { sent("hello").isNotEmpty() }
        signal("hello")
        p.waitFor("oferta") { sent("desc").isNotEmpty() }
        desc("answer")
        p.waitFor("llamada") { Hub.state.connected }
    }
}
