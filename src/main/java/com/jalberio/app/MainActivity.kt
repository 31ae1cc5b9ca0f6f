package com.jalberio.app

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.BitmapFactory
import android.media.projection.MediaProjectionConfig
import android.media.projection.MediaProjectionManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.WindowInsets
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.RatingBar
import android.widget.TextView
import android.widget.Toast
import java.io.IOException
import org.json.JSONObject

/**
 * Pantalla principal de Jalberio. La sesión (y la llamada) viven en
 * SupportService: aquí solo se dibuja el estado del Hub y se mandan órdenes.
 *
 * Tres estados: unirse (pedir código) → en sesión → sesión terminada.
 * Puede abrirse desde un enlace jalberio://?code=&h=: se conecta
 * solo, sin volver a pedir el código.
 */
class MainActivity : Activity() {

    // Paneles.
    private lateinit var panelJoin: View
    private lateinit var panelSession: View
    private lateinit var panelEnded: View

    // Pantalla 1: unirse.
    private lateinit var code: EditText
    private lateinit var name: EditText
    private lateinit var consent: CheckBox
    private lateinit var joinError: TextView
    private lateinit var btnJoin: Button

    // Pantalla 2: en sesión.
    private lateinit var status: TextView
    private lateinit var lastBox: View
    private lateinit var lastWho: TextView
    private lateinit var lastBody: TextView
    private lateinit var btnShare: Button
    private lateinit var btnMic: Button
    private lateinit var btnOverlay: Button
    private lateinit var shareTip: TextView
    private lateinit var chatLog: TextView
    private lateinit var msg: EditText
    private lateinit var btnEnd: Button

    // Pantalla 3: terminada.
    private lateinit var rating: RatingBar

    /**
     * Every background thread posts its UI work through this handler. onDestroy clears it, which
     * also stops the tick loop.
     */
    private val main = Handler(Looper.getMainLooper())
    /**
     * Holds the action waiting for the permission dialog. It runs only if the microphone is
     * granted and is cleared after each result, so it never runs twice.
     */
    private var afterPerms: (() -> Unit)? = null
    /**
     * Guards the ended panel: render shows it only after this screen has seen a session. The
     * new-session button and a Fatal event reset it.
     */
    private var hadSession = false

    // Cabecera.
    private lateinit var subtitle: TextView
    private lateinit var title: TextView
    private lateinit var timer: TextView

    /**
     * Kept as fields so Hub.remove in onDestroy receives the same references that were registered.
     * Fresh lambdas would be different objects.
     */
    private val stateL: (UiState) -> Unit = { render(it) }
    private val eventL: (HubEvent) -> Unit = { onHubEvent(it) }
    private val chatL: (ChatLine) -> Unit = { appendChat(it) }

    /**
     * Views are bound before the Hub listeners are registered, because render and appendChat write
     * to them. Chat history is replayed, then either the link or a saved session is handled, and
     * finally the clock starts.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        bindViews()
        applyInsets()

        Hub.onState(stateL)
        Hub.onEvent(eventL)
        Hub.onChat(chatL)
        // Reconstruye el chat con lo que ya hubiera.
        Hub.chat.forEach { appendChat(it) }

        name.setText(Prefs.lastName(this))
        // Enlace jalberio:// → conectar sin pedir código.
        if (!handleIntent(intent)) maybeResume()
        // Starts the one-second clock loop, which reposts itself until onDestroy clears the
        // handler.
        main.post(tick)
    }

    /**
     * setIntent keeps getIntent in step with the newest link. Unlike onCreate, a false result here
     * does not fall back to maybeResume.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        handleIntent(intent)
    }

    override fun onResume() {
        super.onResume()
        // Re-checked on every return, so coming back from the overlay settings screen hides the
        // button once permission is granted.
        btnOverlay.visibility = if (Hub.state.running && !MarksOverlay.canShow(this)) View.VISIBLE else View.GONE
        // Restaurar las marcas al volver.
        if (Hub.state.running && MarksOverlay.canShow(this)) SupportService.send(this, "com.jalberio.app.OVERLAY")
    }

    override fun onDestroy() {
        // Unregisters the same listener objects and drops pending posts, including the tick loop,
        // so nothing touches views after destruction.
        Hub.remove(stateL, eventL, chatL)
        main.removeCallbacksAndMessages(null)
        super.onDestroy()
    }

    // ---- Vistas ----

    private fun bindViews() {
        title = findViewById(R.id.title)
        subtitle = findViewById(R.id.subtitle)
        timer = findViewById(R.id.timer)

        panelJoin = findViewById(R.id.panelJoin)
        panelSession = findViewById(R.id.panelSession)
        panelEnded = findViewById(R.id.panelEnded)

        code = findViewById(R.id.code)
        name = findViewById(R.id.name)
        consent = findViewById(R.id.consent)
        joinError = findViewById(R.id.joinError)
        btnJoin = findViewById(R.id.btnJoin)

        status = findViewById(R.id.status)
        lastBox = findViewById(R.id.lastBox)
        lastWho = findViewById(R.id.lastWho)
        lastBody = findViewById(R.id.lastBody)
        btnShare = findViewById(R.id.btnShare)
        btnMic = findViewById(R.id.btnMic)
        btnOverlay = findViewById(R.id.btnOverlay)
        shareTip = findViewById(R.id.shareTip)
        chatLog = findViewById(R.id.chatLog)
        msg = findViewById(R.id.msg)
        btnEnd = findViewById(R.id.btnEnd)

        rating = findViewById(R.id.rating)

        subtitle.text = Api.base.removePrefix("https://").removePrefix("http://")

        // Código agrupado de 3 en 3 solo para leerlo; se mandan 9 números contiguos.
        code.addTextChangedListener(object : TextWatcher {
            // e.replace fires afterTextChanged again; this flag stops that nested call from
            // reformatting.
            private var busy = false
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(e: Editable?) {
                if (busy || e == null) return
                busy = true
                // Keeps digits only, at most nine, in groups of three, e.g. "1234a56789 0" →
                // "123456789" → "123 456 789".
                val grouped = e.toString().filter { it.isDigit() }.take(9).chunked(3).joinToString(" ")
                // Replacing only when the text differs ends the reformat loop after one pass.
                if (grouped != e.toString()) e.replace(0, e.length, grouped)
                busy = false
            }
        })

        btnJoin.setOnClickListener { join() }

        // One button toggles: it stops the share while Hub reports sharing, otherwise it opens the
        // capture consent flow.
        btnShare.setOnClickListener {
            if (Hub.state.sharing) SupportService.send(this, "com.jalberio.app.STOP_SHARE")
            else requestScreen()
        }
        btnMic.setOnClickListener { SupportService.send(this, "com.jalberio.app.MIC") }
        btnOverlay.setOnClickListener {
            // Opens the system "display over other apps" screen for this package. onResume
            // re-checks the permission on return.
            startActivity(Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:$packageName")))
            toast("Activa «Permitir mostrar sobre otras apps» y regresa a la app.")
        }

        findViewById<Button>(R.id.btnSend).setOnClickListener { sendMsg() }
        // IME_ACTION_UNSPECIFIED is accepted as well as SEND, so an Enter key that reports no
        // action still sends.
        msg.setOnEditorActionListener { _, id, _ ->
            if (id == EditorInfo.IME_ACTION_UNSPECIFIED || id == EditorInfo.IME_ACTION_SEND) { sendMsg(); true } else false
        }

        btnEnd.setOnClickListener {
            AlertDialog.Builder(this)
                .setTitle("¿Terminar la sesión?")
                .setMessage("Se cortará la llamada con tu técnico.")
                .setPositiveButton("Terminar") { _, _ -> SupportService.send(this, "com.jalberio.app.END") }
                .setNegativeButton("Cancelar", null)
                .show()
        }

        findViewById<Button>(R.id.btnRate).setOnClickListener { rate() }
        findViewById<Button>(R.id.btnNew).setOnClickListener {
            // Clears the saved session, Hub state, chat, last-message box and code, then shows the
            // join panel. With hadSession false, a later ended status no longer jumps to the ended
            // panel.
            Prefs.clear(this); hadSession = false; Hub.reset(); chatLog.text = ""; lastBox.visibility = View.GONE
            code.setText(""); show(panelJoin)
        }
    }

    /** Safe area dinámica: empuja todo lo que estorba dentro del ScrollView. */
    private fun applyInsets() {
        val scroll = findViewById<View>(R.id.scroll)
        // Converts 20 dp to pixels, e.g. density 2.75 gives 55 px.
        val pad = (20 * resources.displayMetrics.density).toInt()
        scroll.setOnApplyWindowInsetsListener { v, insets ->
            val top: Int; val bottom: Int
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                // From API 30 the IME inset is merged with the system bars, so the bottom padding
                // grows while the keyboard is open.
                val b = insets.getInsets(WindowInsets.Type.systemBars() or WindowInsets.Type.ime())
                top = b.top; bottom = b.bottom
            } else {
                top = insets.systemWindowInsetTop; bottom = insets.systemWindowInsetBottom
            }
            // The scroll view takes the system insets and root takes a fixed margin. The insets
            // are returned unconsumed.
            v.setPadding(0, top, 0, bottom)
            findViewById<View>(R.id.root).setPadding(pad, pad, pad, pad)
            insets
        }
    }

    /**
     * Exactly one panel is visible at a time. The timer is hidden outside the session panel, and
     * tick shows it again only while running.
     */
    private fun show(panel: View) {
        panelJoin.visibility = if (panel === panelJoin) View.VISIBLE else View.GONE
        panelSession.visibility = if (panel === panelSession) View.VISIBLE else View.GONE
        panelEnded.visibility = if (panel === panelEnded) View.VISIBLE else View.GONE
        if (panel !== panelSession) timer.visibility = View.GONE
    }

    // ---- Estado ----

    private fun render(s: UiState) {
        // Only two cases act: running shows the session, and ended or cancelled shows the ended
        // panel once a session was seen. Any other state leaves the current panel as it is.
        when {
            s.running -> {
                hadSession = true
                show(panelSession)
                // Re-enabled on every running state, because rate disables it after a successful
                // rating.
                findViewById<Button>(R.id.btnRate).isEnabled = true
                title.text = s.company.ifEmpty { getString(R.string.app_name) }
                val tech = s.techName.ifEmpty { "tu técnico" }
                // Checked in order: waiting first, then technician offline, then call not
                // connected, then sharing. E.g. waiting with queuePos 3 shows "lugar 3", and
                // queuePos 0 drops the position.
                status.text = when {
                    s.status == "waiting" ->
                        if (s.queuePos > 0) "Estás en la fila (lugar ${s.queuePos}). Un técnico te atenderá en un momento."
                        else "Un técnico te atenderá en un momento."
                    !s.techOnline -> "Esperando a tu técnico…"
                    !s.connected -> "Conectando la llamada con $tech…"
                    s.sharing -> "🟢 En llamada con $tech · está viendo tu pantalla"
                    else -> "🟢 En llamada con $tech"
                }
                btnShare.text = getString(if (s.sharing) R.string.stop_share else R.string.share)
                btnShare.setBackgroundResource(if (s.sharing) R.drawable.bg_btn_danger else R.drawable.bg_btn)
                btnMic.text = getString(if (s.micOn) R.string.mic_on else R.string.mic_off)
                // The overlay permission button is recomputed on each render, matching onResume.
                btnOverlay.visibility = if (!MarksOverlay.canShow(this)) View.VISIBLE else View.GONE
                shareTip.text = if (s.sharing)
                    "Puedes salir de la app y abrir lo que tu técnico te indique: seguirá viendo tu pantalla. Para dejar de compartir usa la notificación."
                else
                    "Al tocar «Compartir pantalla», Android te preguntará si quieres compartir. Elige «Toda la pantalla»."
            }
            hadSession && (s.status == "ended" || s.status == "cancelled") -> show(panelEnded)
        }
    }

    private fun appendChat(l: ChatLine) {
        // Technician lines use the author, or "Técnico" when it is empty. Client lines read "Tú".
        // Any other sender gets no name and a "· " prefix.
        val who = when (l.sender) { "tech" -> l.author.ifEmpty { "Técnico" }; "client" -> "Tú"; else -> "" }
        val line = if (who.isEmpty()) "· ${l.body}" else "$who: ${l.body}"
        // A newline goes only between lines, so the log never starts with a blank line.
        chatLog.append(if (chatLog.text.isEmpty()) line else "\n$line")
        // Only technician messages update the pinned box, so it always holds the latest of them.
        if (l.sender == "tech") {
            // El último mensaje del técnico queda visible aparte.
            lastBox.visibility = View.VISIBLE
            lastWho.text = "${l.author.ifEmpty { "Tu técnico" }} dice:"
            lastBody.text = l.body
        }
    }

    // ---- Entrada ----

    private fun handleIntent(i: Intent?): Boolean {
        // Returns true only when a claim was started. A non-jalberio link, or one with no data,
        // returns false.
        val u = i?.data ?: return false
        if (u.scheme != "jalberio") return false
        // Non-digits are dropped, e.g. "123-456-789" → "123456789". setText then passes it through
        // the watcher, which shows "123 456 789".
        val c = u.getQueryParameter("code")?.filter { it.isDigit() } ?: ""
        val h = u.getQueryParameter("h") ?: ""
        if (c.length == 9) code.setText(c)
        // With a valid code but an empty h, or while a session is already running, the code is
        // only prefilled. Returning false then lets onCreate try maybeResume.
        if (c.length == 9 && h.isNotEmpty() && !Hub.state.running) {
            withPermissions { claim(c, h) }
            return true
        }
        return false
    }

    /** ¿Hay una sesión guardada que siga viva? Se retoma sin volver a pedir el código. */
    private fun maybeResume() {
        // A session already running in Hub is just redrawn, with no server call.
        if (Hub.state.running) { hadSession = true; render(Hub.state); return }
        val s = Prefs.load(this) ?: return
        Thread {
            try {
                // Asks the server about the saved session on a background thread, using the saved
                // auth.
                val r = Api.post("api/app.php", JSONObject().put("action", "resume"), s.auth)
                val st = r.optString("status")
                main.post {
                    // Any status other than active or waiting counts as finished. It is stored in
                    // Hub and the ended panel is shown, with hadSession set first so later renders
                    // keep that panel.
                    if (st != "active" && st != "waiting") {
                        hadSession = true
                        Hub.update { it.copy(status = st) }
                        show(panelEnded)
                        return@post
                    }
                    withPermissions { startSession(s) }
                }
            } catch (e: ApiException) {
                // An API error drops the saved session. An IOException keeps it, so a later launch
                // can retry.
                main.post { Prefs.clear(this) }
            } catch (_: IOException) { /* sin red: se quedan los datos guardados para el próximo intento */ }
        }.start()
    }

    // ---- Unirse ----

    private fun join() {
        // Rules are checked in order and only the first failure is shown, e.g. an empty name with
        // a short code reports only the code.
        joinError.visibility = View.GONE
        val digits = code.text.toString().filter { it.isDigit() }
        val who = name.text.toString().trim()
        when {
            digits.length != 9 -> return showJoinError("El código debe tener 9 números.")
            who.isEmpty() -> return showJoinError("Escribe tu nombre.")
            !consent.isChecked -> return showJoinError("Necesitamos tu autorización para continuar.")
        }
        // The name is saved before asking for permissions, so it is prefilled next time even if
        // the microphone is refused.
        Prefs.saveName(this, who)
        withPermissions {
            // Disabled while the request is in flight. startSession, or the error path, enables it
            // again.
            btnJoin.isEnabled = false
            Thread {
                try {
                    val r = Api.post("api/app.php", JSONObject()
                        .put("action", "join").put("code", digits).put("name", who)
                        .put("app_version", BuildConfig.VERSION_NAME))
                    main.post { startSession(fromResponse(r)) }
                } catch (e: IOException) {
                    main.post {
                        showJoinError(e.message ?: "Sin conexión"); btnJoin.isEnabled = true
                    }
                }
            }.start()
        }
    }

    /**
     * Same flow as join, but authorised by the link's code and h instead of a typed name. The join
     * panel stays visible with its button disabled until the reply arrives.
     */
    private fun claim(c: String, h: String) {
        show(panelJoin)
        btnJoin.isEnabled = false
        joinError.visibility = View.GONE
        Thread {
            try {
                val r = Api.post("api/app.php", JSONObject()
                    .put("action", "claim").put("code", c).put("h", h)
                    .put("app_version", BuildConfig.VERSION_NAME))
                main.post { startSession(fromResponse(r)) }
            } catch (e: IOException) {
                main.post { showJoinError(e.message ?: "Sin conexión"); btnJoin.isEnabled = true }
            }
        }.start()
    }

    /**
     * id and token are read with get*, which throws when they are absent. code, company and name
     * use opt* and fall back to an empty string.
     */
    private fun fromResponse(r: JSONObject) = SavedSession(
        r.getInt("id"), r.getString("token"), r.optString("code"),
        r.optString("company"), r.optString("name"))

    /** Guarda la sesión y arranca el servicio. */
    private fun startSession(s: SavedSession) {
        // Order matters: the session is persisted first so resume and rate can load it. Hub is
        // reset before being marked running, so nothing from a previous session survives. Only
        // then is the service told to START.
        Prefs.save(this, s)
        btnJoin.isEnabled = true
        hadSession = true
        Hub.reset()
        chatLog.text = ""
        lastBox.visibility = View.GONE
        Hub.update { it.copy(status = "active", company = s.company, running = true) }
        SupportService.send(this, "com.jalberio.app.START")
        show(panelSession)
    }

    private fun showJoinError(t: String) { joinError.text = t; joinError.visibility = View.VISIBLE }

    // ---- Permisos ----

    private val REQ_PERMS = 10
    private val REQ_SCREEN = 11
    /**
     * The microphone is always checked. Notifications are checked only on API 33 and up. With
     * nothing pending, the action runs right away.
     */
    private fun withPermissions(then: () -> Unit) {
        val pending = mutableListOf<String>()
        if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED)
            pending += Manifest.permission.RECORD_AUDIO
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED)
            pending += Manifest.permission.POST_NOTIFICATIONS
        if (pending.isEmpty()) { then(); return }
        afterPerms = then
        requestPermissions(pending.toTypedArray(), REQ_PERMS)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode != REQ_PERMS) return
        // Only the microphone decides. A refused notification permission does not block the
        // session.
        if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
            afterPerms?.invoke()
        } else {
            // Shown on the join panel and re-enables the join button, so the user can try again.
            showJoinError("La app necesita el micrófono para la llamada con tu técnico. Puedes silenciarlo cuando quieras.")
            btnJoin.isEnabled = true
        }
        afterPerms = null
    }

    @Suppress("DEPRECATION")
    private fun requestScreen() {
        val mpm = getSystemService(MediaProjectionManager::class.java)
        // From API 34 the consent request is built for the default display. Older versions use the
        // plain deprecated intent.
        val intent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE)
            mpm.createScreenCaptureIntent(MediaProjectionConfig.createConfigForDefaultDisplay())
        else mpm.createScreenCaptureIntent()
        startActivityForResult(intent, REQ_SCREEN)
    }

    @Suppress("DEPRECATION")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode != REQ_SCREEN) return
        // The consent result intent goes to the service as the "data" extra. A cancelled dialog or
        // a missing intent only shows a toast.
        if (resultCode == RESULT_OK && data != null) {
            SupportService.send(this, "com.jalberio.app.SHARE") { putExtra("data", data) }
            toast("Compartiendo tu pantalla. Ya puedes salir de la app.")
        } else {
            toast("No se compartió la pantalla.")
        }
    }

    // ---- Eventos del servicio ----

    private fun onHubEvent(e: HubEvent) {
        // Every kind of screen request ends in requestScreen after the user agrees. Fatal drops
        // the saved session and returns to the join panel.
        when (e) {
            is HubEvent.Toast -> toast(e.text)
            is HubEvent.RequestScreen -> AlertDialog.Builder(this)
                .setTitle("Tu técnico quiere ver tu pantalla")
                .setMessage("Android te preguntará si quieres compartir. Tu técnico solo podrá ver, no tocar.")
                .setPositiveButton("Compartir pantalla") { _, _ -> requestScreen() }
                .setNegativeButton("Ahora no", null)
                .show()
            is HubEvent.ScreenCut -> AlertDialog.Builder(this)
                .setTitle("Se dejó de compartir tu pantalla")
                .setMessage("Pasa cuando el teléfono se bloquea o se detiene desde la notificación. Tu técnico sigue en la llamada.")
                .setPositiveButton("Volver a compartir") { _, _ -> requestScreen() }
                .setNegativeButton("Ahora no", null)
                .show()
            is HubEvent.Image -> showImage(e.url)
            is HubEvent.RequestCapture -> AlertDialog.Builder(this)
                .setTitle("Tu técnico te pide ver tu pantalla")
                .setMessage("Con la app puedes compartirla en vivo en lugar de mandar capturas.")
                .setPositiveButton("Compartir pantalla") { _, _ -> requestScreen() }
                .setNegativeButton("Cerrar", null)
                .show()
            is HubEvent.Fatal -> { toast(e.text); Prefs.clear(this); hadSession = false; show(panelJoin) }
        }
    }

    /** Imagen que manda el técnico, bajada con la sesión. */
    private fun showImage(url: String) {
        // The download needs the saved session's auth, so without one nothing happens. Bytes that
        // do not decode, or a network error, are dropped without a message.
        val s = Prefs.load(this) ?: return
        Thread {
            try {
                val bytes = Api.bytes(url, s.auth)
                val bmp = BitmapFactory.decodeByteArray(bytes, 0, bytes.size) ?: return@Thread
                main.post {
                    // Posted work can arrive after the activity starts finishing, and building a
                    // dialog then is skipped.
                    if (isFinishing) return@post
                    val view = ImageView(this).apply {
                        setImageBitmap(bmp); adjustViewBounds = true; setPadding(24, 24, 24, 24)
                    }
                    AlertDialog.Builder(this)
                        .setTitle("Tu técnico te marcó dónde está")
                        .setView(view)
                        .setPositiveButton("Entendido", null)
                        .show()
                }
            } catch (_: IOException) {}
        }.start()
    }

    // ---- Acciones de la sesión ----

    private fun sendMsg() {
        val text = msg.text.toString().trim()
        // Blank text, or no running session, leaves the field untouched. Otherwise it is cleared
        // before the text goes to the service.
        if (text.isEmpty() || !Hub.state.running) return
        msg.setText("")
        SupportService.send(this, "com.jalberio.app.MESSAGE") { putExtra("text", text) }
    }

    private fun rate() {
        val s = Prefs.load(this) ?: return
        // The rating is truncated, e.g. 3.5 stars → 3. Zero stars is rejected before any request.
        val stars = rating.rating.toInt()
        if (stars < 1) { toast("Elige de 1 a 5 estrellas."); return }
        Thread {
            try {
                Api.post("api/rtc.php", JSONObject()
                    .put("action", "rate").put("id", s.id).put("role", "client").put("rating", stars), s.auth)
                // After a successful rating the button is disabled and the saved session cleared,
                // so it is neither resumed nor rated twice.
                main.post {
                    toast("¡Gracias por tu calificación!")
                    findViewById<Button>(R.id.btnRate).isEnabled = false
                    Prefs.clear(this)
                }
            } catch (e: IOException) {
                main.post { toast(e.message ?: "No se pudo enviar") }
            }
        }.start()
    }

    private fun toast(t: String) = Toast.makeText(this, t, Toast.LENGTH_LONG).show()

    /** Reloj de la sesión, corregido por el desfase con el servidor. */
    private val tick = object : Runnable {
        override fun run() {
            val s = Hub.state
            if (s.startedAt > 0 && s.running) {
                // Elapsed seconds = device time + server skew − start, floored at 0. E.g. now
                // 1000, skew 5, start 900 → 105 → "01:45". Minutes do not wrap into hours, so 3725
                // → "62:05".
                val secs = (System.currentTimeMillis() / 1000 + s.skew - s.startedAt).coerceAtLeast(0)
                timer.text = "%02d:%02d".format(secs / 60, secs % 60)
                timer.visibility = View.VISIBLE
            }
            // Reposts even when nothing is running, so the clock appears on its own once a session
            // starts.
            main.postDelayed(this, 1000)
        }
    }
}
