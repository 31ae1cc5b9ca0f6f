/*
 * Runs the client side of a WebRTC support session against an HTTP backend. A polling thread reads
 * session status, chat lines, files and signaling rows from a mailbox, keeping one cursor per
 * kind, and hands each signal to a single-threaded executor that owns every WebRTC object.
 * Outgoing signals are queued in an outbox and posted in batches by a second executor. A hello/ack
 * exchange fixes the remote peer id and rebuilds the PeerConnection, after which the library's
 * renegotiation callback triggers offers and colliding remote offers roll the local one back.
 * Screen capture adds or swaps a video sender, and control messages use the data channel when it
 * is open and signaling otherwise. start() must run first; shutdown() releases everything and
 * publishes a terminal state to Hub.
 */
package com.jalberio.app

import android.content.Context
import android.content.Intent
import android.media.projection.MediaProjection
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.DisplayMetrics
import android.util.Log
import android.view.WindowManager
import java.io.IOException
import java.nio.ByteBuffer
import java.util.UUID
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import kotlin.math.max
import kotlin.math.roundToInt
import org.json.JSONArray
import org.json.JSONObject
import org.webrtc.AudioSource
import org.webrtc.AudioTrack
import org.webrtc.DataChannel
import org.webrtc.DefaultVideoDecoderFactory
import org.webrtc.DefaultVideoEncoderFactory
import org.webrtc.EglBase
import org.webrtc.IceCandidate
import org.webrtc.MediaConstraints
import org.webrtc.MediaStream
import org.webrtc.PeerConnection
import org.webrtc.PeerConnectionFactory
import org.webrtc.RtpReceiver
import org.webrtc.RtpSender
import org.webrtc.ScreenCapturerAndroid
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription
import org.webrtc.SurfaceTextureHelper
import org.webrtc.VideoSource
import org.webrtc.VideoTrack
import org.webrtc.audio.JavaAudioDeviceModule

/**
 * Motor WebRTC del lado cliente: caja de correo por sondeo contra el backend
 * y negociación disparada por renegotiationneeded.
 */
class Engine(
    private val ctx: Context,
    private val session: SavedSession,
) {
    private val tag = "JalberioEngine"
    private val auth = session.auth
    private val sid = session.id

    // Todo el estado del motor vive en el executor: un único hilo secuencial.
    val exec = SafeExec(Executors.newSingleThreadScheduledExecutor { Thread(it, "sp-rtc") })
    /**
     * Second executor for blocking HTTP posts (signal batches, chat messages, end), so network
     * waits never hold up the engine thread.
     */
    private val io = SafeExec(Executors.newSingleThreadScheduledExecutor { Thread(it, "sp-io") })
    /**
     * Sixteen hex characters taken from a random UUID; signal() stamps this id into every outgoing
     * payload.
     */
    private val pid = UUID.randomUUID().toString().replace("-", "").take(16)
    /**
     * Volatile because the poll thread, the engine executor and the io executor all read it. It
     * makes start() and shutdown() run only once, and it stops signal() from queuing anything
     * after shutdown.
     */
    @Volatile private var running = false
    /**
     * Written on the engine executor by the connection callback and closePc(); the poll thread
     * reads it to pick its sleep interval.
     */
    @Volatile var connected = false
        private set

    // WebRTC: se crea en el executor.
    private var factory: PeerConnectionFactory? = null
    private var egl: EglBase? = null
    private var adm: JavaAudioDeviceModule? = null
    private var audioSource: AudioSource? = null
    private var audioTrack: AudioTrack? = null
    private var capturer: ScreenCapturerAndroid? = null
    private var surfaceHelper: SurfaceTextureHelper? = null
    private var videoSource: VideoSource? = null
    private var videoTrack: VideoTrack? = null
    private var pc: PeerConnection? = null
    private var dc: DataChannel? = null
    private var iceServers: List<PeerConnection.IceServer> = emptyList()

    // pid del par remoto con el que se negocia
    private var remotePid: String? = null
    /**
     * Set only while negotiate() builds and applies an offer. onDescription() reads it to decide
     * whether an incoming offer collides with a local one.
     */
    private var makingOffer = false
    /**
     * Holds the "audio" and "video" senders of the current peer. setVideo() reuses the video entry
     * through setTrack instead of adding a new track, and closePc() clears the map.
     */
    private val senders = HashMap<String, RtpSender>()

    // Caja de correo del cliente: cursores por id.
    private var after = 0L
    /**
     * Highest message id and file id seen so far. Each poll sends them back, together with the
     * signal cursor, so the backend returns only newer rows. max() keeps them from moving
     * backwards.
     */
    private var mAfter = 0L
    private var fAfter = 0L
    private var status = ""

    // Candidatos ICE en espera y señales pendientes de envío.
    private val pendingIce = ArrayList<IceCandidate>()
    /**
     * Guarded by synchronized(outbox). signal() fills it from the engine and poll threads, and
     * flush() drains it on the io executor.
     */
    private val outbox = ArrayList<JSONObject>()
    /**
     * Groups signals raised within a short window into one request. Only the signal that finds it
     * false schedules a flush.
     */
    @Volatile private var flushScheduled = false

    fun start() {
        // Calling start() again is a no-op.
        if (running) return
        running = true
        // initRtc is queued before the poll thread exists, so it runs before any signal task that
        // a poll later posts to the same FIFO executor.
        exec.execute { initRtc() }
        Thread({ pollLoop() }, "sp-poll").start()
    }

    /**
     * Runs on the engine executor and blocks it during the ICE fetch at the end. The order is
     * required: initialize() before the builder, and the EGL context before the encoder and
     * decoder factories that use it.
     */
    private fun initRtc() {
        val appCtx = ctx.applicationContext
        PeerConnectionFactory.initialize(
            PeerConnectionFactory.InitializationOptions.builder(appCtx).createInitializationOptions()
        )
        egl = EglBase.create()
        adm = JavaAudioDeviceModule.builder(appCtx)
            .setUseHardwareAcousticEchoCanceler(true)
            .setUseHardwareNoiseSuppressor(true)
            .createAudioDeviceModule()
        factory = PeerConnectionFactory.builder()
            .setAudioDeviceModule(adm)
            .setVideoEncoderFactory(DefaultVideoEncoderFactory(egl!!.eglBaseContext, true, true))
            .setVideoDecoderFactory(DefaultVideoDecoderFactory(egl!!.eglBaseContext))
            .createPeerConnectionFactory()

        // Requests the WebRTC echo cancellation, noise suppression and gain control in software,
        // alongside the hardware options set on the audio module.
        val cons = MediaConstraints().apply {
            mandatory.add(MediaConstraints.KeyValuePair("googEchoCancellation", "true"))
            mandatory.add(MediaConstraints.KeyValuePair("googNoiseSuppression", "true"))
            mandatory.add(MediaConstraints.KeyValuePair("googAutoGainControl", "true"))
        }
        audioSource = factory!!.createAudioSource(cons)
        audioTrack = factory!!.createAudioTrack("mic0", audioSource)
        // The track starts muted or live according to the mic state already held by Hub, so the UI
        // toggle survives an engine restart.
        audioTrack!!.setEnabled(Hub.state.micOn)
        iceServers = loadIce()
    }

    /** Servidores ICE desde el backend; STUN de rescate si falla la red. */
    private fun loadIce(): List<PeerConnection.IceServer> = try {
        // Entries follow the RTCIceServer shape: urls can be a single string or an array, and
        // credentials are optional.
        val res = Api.get("api/ice.php?id=$sid", auth)
        val arr = res.optJSONArray("iceServers") ?: JSONArray()
        val out = ArrayList<PeerConnection.IceServer>()
        for (i in 0 until arr.length()) {
            // Entries that are not objects, or that yield no non-empty URL, are skipped rather
            // than failing the whole list.
            val o = arr.optJSONObject(i) ?: continue
            val urls = when (val u = o.opt("urls")) {
                is JSONArray -> (0 until u.length()).map { u.optString(it) }
                is String -> listOf(u)
                else -> emptyList()
            }.filter { it.isNotEmpty() }
            if (urls.isEmpty()) continue
            val b = PeerConnection.IceServer.builder(urls)
            // A credential is read only when a username is present. A server that gives a
            // credential with no username gets neither.
            if (o.has("username")) {
                b.setUsername(o.optString("username")).setPassword(o.optString("credential"))
            }
            out.add(b.createIceServer())
        }
        out
    } catch (e: IOException) {
        Log.w(tag, "ICE: ${e.message}")
        listOf(PeerConnection.IceServer.builder("stun:stun.l.google.com:19302").createIceServer())
    }

    // ===== Caja de correo (sondeo) =====

    private fun pollLoop() {
        // first makes the initial request carry init=1 and, once that request succeeds, announces
        // this client with a single hello.
        var first = true
        var errors = 0
        while (running) {
            try {
                poll(first)
                if (first) { first = false; signal("hello", JSONObject()) }
                // errors counts consecutive failures. For example, failures 1, 2 and 3 raise the
                // warning toast at 3, failures 4 and 5 stay silent, and the next success shows the
                // recovery toast before resetting the count. An ApiException that is not an auth
                // error also adds to the count but raises no warning.
                if (errors >= 3) Hub.emit(HubEvent.Toast("Conexión recuperada"))
                errors = 0
            } catch (fatal: ApiException) {
                // 401 and 403 are treated as a permanent loss of access: the UI gets a fatal event
                // and the loop ends without retrying.
                if (fatal.status == 401 || fatal.status == 403) {
                    Hub.emit(HubEvent.Fatal(fatal.message ?: "Sin acceso"))
                    shutdown()
                    return
                }
                errors++
            } catch (e: Exception) {
                errors++
                // Avisa solo si persiste (tres fallos seguidos).
                if (errors == 3) Hub.emit(HubEvent.Toast("Sin conexión con el servidor. Reintentando…"))
            }
            // Polls every 1.5 s while media is connected and every 0.7 s while still negotiating.
            // An interrupt ends the loop.
            try { Thread.sleep(if (connected) 1500L else 700L) } catch (e: InterruptedException) { break }
        }
    }

    private fun poll(init: Boolean) {
        val res = Api.post("api/rtc.php", JSONObject()
            .put("action", "poll").put("id", sid).put("role", "client")
            .put("after", after).put("m_after", mAfter).put("f_after", fAfter)
            .put("init", if (init) 1 else 0), auth)
        // A missing cursor keeps the current value, and max() ignores a response carrying an older
        // one.
        after = max(after, res.optLong("cursor", after))
        val st = res.optString("status")
        val techName = res.optJSONObject("tech")?.optString("name") ?: ""
        // A JSON null for started becomes 0, which Hub receives as "not started".
        val started = if (res.isNull("started")) 0L else res.optLong("started", 0)
        // Clock skew in seconds is server time minus local time; for example, server 1000 and
        // local 995 give 5. Without "now" the default is local time, so the skew is 0.
        val offset = res.optLong("now", System.currentTimeMillis() / 1000) - System.currentTimeMillis() / 1000
        Hub.update {
            // A poll that answers after shutdown (such as after end) must not undo the final state.
            if (!running) return@update it
            it.copy(
                status = st,
                techName = techName.ifEmpty { it.techName },
                techOnline = res.optBoolean("peer_online"),
                queuePos = res.optInt("queue_pos", 0),
                startedAt = started,
                skew = offset,
                online = true,
            )
        }

        res.optJSONArray("messages")?.let { rows ->
            for (i in 0 until rows.length()) {
                val m = rows.getJSONObject(i)
                mAfter = max(mAfter, m.optLong("id"))
                Hub.addChat(ChatLine(m.optString("sender"), m.optString("author"), m.optString("body")))
            }
        }
        res.optJSONArray("files")?.let { rows ->
            for (i in 0 until rows.length()) {
                val f = rows.getJSONObject(i)
                fAfter = max(fAfter, f.optLong("id"))
                // Only annotated images uploaded by the technician are announced. Files returned
                // by the initial poll just move the cursor, so old uploads do not pop up again
                // after a reconnect.
                if (f.optString("uploader") == "tech" && f.optString("kind") == "annotated" && !init) {
                    Hub.emit(HubEvent.Image(f.optString("url")))
                }
            }
        }
        res.optJSONArray("signals")?.let { rows ->
            for (i in 0 until rows.length()) {
                val s = rows.getJSONObject(i)
                // Each signal becomes its own task on the engine thread, in arrival order. A
                // failure is logged and does not affect the later signals.
                exec.execute { try { onSignal(s) } catch (e: Exception) { Log.w(tag, "señal: ${e.message}") } }
            }
        }
        // Messages and signals from this response are already handed off when a terminal status
        // shuts the engine down.
        if (st == "ended" || st == "cancelled") { status = st; shutdown(); return }
        status = st
    }

    // ===== Señales (cliente → backend) =====

    private fun signal(type: String, payload: JSONObject) {
        // After shutdown, signals are dropped silently.
        if (!running) return
        // The caller's payload object is changed in place to carry this engine's pid.
        payload.put("pid", pid)
        // Las señales se acumulan y se envían juntas en una sola orden;
        // encolar no bloquea al hilo del motor.
        synchronized(outbox) { outbox.add(JSONObject().put("type", type).put("payload", payload)) }
        // The first signal in a burst schedules a flush 40 ms later, and signals queued before it
        // runs travel in the same batch.
        if (!flushScheduled) { flushScheduled = true; io.schedule({ flush() }, 40, TimeUnit.MILLISECONDS) }
    }

    private fun flush() {
        // The flag is cleared before draining, so a signal queued during the post schedules its
        // own flush.
        flushScheduled = false
        val sigs = synchronized(outbox) {
            // At most 80 signals go in one request. With 100 queued, 80 are sent and the remaining
            // 20 are flushed right after a successful post.
            val batch = outbox.take(80)
            repeat(batch.size) { outbox.removeAt(0) }
            batch
        }
        if (sigs.isEmpty()) return
        try {
            Api.post("api/rtc.php", JSONObject()
                .put("action", "signal").put("id", sid).put("role", "client")
                .put("signals", JSONArray(sigs)), auth)
        } catch (e: ApiException) {
            // The backend rejected the request, so the batch is discarded and not retried.
            Log.w(tag, "signal: ${e.message}") // se descarta el lote
        } catch (e: IOException) {
            // Fallo de red: el lote vuelve al frente de la cola y se reintenta más tarde.
            synchronized(outbox) { outbox.addAll(0, sigs) }
            flushScheduled = true
            io.schedule({ flush() }, 1500, TimeUnit.MILLISECONDS)
            return
        }
        val more = synchronized(outbox) { outbox.isNotEmpty() }
        // Drains any leftover right away on the io executor instead of waiting another 40 ms.
        if (more && !flushScheduled) { flushScheduled = true; io.execute { flush() } }
    }

    private fun onSignal(s: JSONObject) {
        val payload = s.optJSONObject("payload") ?: JSONObject()
        // Backend rows with sender "system" never reach peer handling; an "ended" row is the only
        // one that acts, and it shuts down.
        if (s.optString("sender") == "system") {
            if (s.optString("type") == "ended") shutdown()
            return
        }
        val spid = payload.optString("pid")
        when (s.optString("type")) {
            "hello", "ack" -> {
                // A hello always adopts the sender, rebuilds the peer and acks back so the other
                // side learns this pid. An ack rebuilds only when it comes from a pid other than
                // the current one.
                if (s.optString("type") == "hello") {
                    remotePid = spid
                    rebuild()
                    signal("ack", JSONObject())
                } else if (spid != remotePid) {
                    remotePid = spid
                    rebuild()
                }
            }
            "desc" -> {
                // Descriptions and candidates from any pid other than the bound one, or arriving
                // before a peer exists, are dropped.
                if (spid != remotePid || pc == null) return
                payload.optJSONObject("sdp")?.let { onDescription(it) }
            }
            "ice" -> {
                if (spid != remotePid || pc == null) return
                payload.optJSONObject("c")?.let { onRemoteIce(it) }
            }
            "ctl" -> payload.optJSONObject("data")?.let { onCtl(it) }
        }
    }

    // ===== PeerConnection =====

    private fun rebuild() {
        // Each rebuild starts from a fresh peer, so state from an earlier remote never carries
        // over.
        closePc()
        val rtc = PeerConnection.RTCConfiguration(iceServers).apply {
            // Unified Plan is needed for addTrack and RtpSender.setTrack. Continual gathering
            // keeps collecting candidates as networks change.
            sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN
            continualGatheringPolicy = PeerConnection.ContinualGatheringPolicy.GATHER_CONTINUALLY
        }
        val obs = Obs()
        // If creation fails, pc stays null and later desc and ice signals are ignored until the
        // next hello or ack.
        val peer = factory!!.createPeerConnection(rtc, obs) ?: return
        // Observer callbacks only post to this same executor, so they run after this task and
        // already see the owner set here.
        obs.owner = peer
        pc = peer
        // Adding tracks makes the library request renegotiation, which leads to negotiate() and
        // the first offer. Audio is always added and video only while sharing, both under stream
        // id "s0".
        senders["audio"] = peer.addTrack(audioTrack, listOf("s0"))
        videoTrack?.let { senders["video"] = peer.addTrack(it, listOf("s0")) }
    }

    private fun closePc() {
        // The observer is removed before closing so the old channel delivers no more messages.
        // Failures during teardown are ignored.
        try { dc?.unregisterObserver(); dc?.close(); dc?.dispose() } catch (ignore: Exception) {}
        dc = null
        try { pc?.close(); pc?.dispose() } catch (ignore: Exception) {}
        pc = null
        // Buffered candidates, senders and the offer flag belong to the closed peer and are reset
        // with it.
        senders.clear(); pendingIce.clear(); makingOffer = false
        // Hub is told only on a real change from connected to disconnected.
        if (connected) {
            connected = false
            Hub.update { it.copy(connected = false) }
        }
    }

    /** Oferta de negociación (renegotiationneeded). */
    private fun negotiate() {
        val peer = pc ?: return
        // An offer is made only from the stable state; any other state skips this renegotiation
        // request.
        if (peer.signalingState() != PeerConnection.SignalingState.STABLE) return
        var offer: SessionDescription? = null
        try {
            makingOffer = true
            // An early return here still runs the finally block, so makingOffer never stays set.
            offer = createSdp(peer, true) ?: return
            if (!setLocal(peer, offer)) return
            signal("desc", JSONObject().put("sdp", JSONObject().put("type", "offer").put("sdp", offer.description)))
        } finally {
            makingOffer = false
        }
    }

    private fun onDescription(j: JSONObject) {
        val peer = pc ?: return
        val type = j.optString("type")
        val sdp = j.optString("sdp")
        // A description missing its type or SDP text is dropped.
        if (type.isEmpty() || sdp.isEmpty()) return
        // When a remote offer collides with a local offer in progress, this side rolls its own
        // offer back and accepts the remote one.
        if (type == "offer" && (makingOffer || peer.signalingState() != PeerConnection.SignalingState.STABLE)) {
            setLocal(peer, SessionDescription(SessionDescription.Type.ROLLBACK, ""))
        }
        if (!setRemote(peer, SessionDescription(SessionDescription.Type.fromCanonicalForm(type), sdp))) return
        // Candidates that arrived before the remote description are added now, in arrival order.
        for (c in pendingIce) peer.addIceCandidate(c)
        pendingIce.clear()
        if (type == "offer") {
            val answer = createSdp(peer, false) ?: return
            if (setLocal(peer, answer)) {
                signal("desc", JSONObject().put("sdp", JSONObject().put("type", "answer").put("sdp", answer.description)))
            }
        }
    }

    private fun onRemoteIce(c: JSONObject) {
        val cand = c.optString("candidate")
        if (cand.isEmpty()) return
        // Missing sdpMid and sdpMLineIndex default to "0" and 0, the first media section.
        val ice = IceCandidate(c.optString("sdpMid", "0"), c.optInt("sdpMLineIndex", 0), cand)
        val peer = pc ?: return
        // Candidates cannot be applied before a remote description exists, so they wait in
        // pendingIce for onDescription().
        if (peer.remoteDescription == null) {
            // Sin descripción remota todavía: se guardan y se añaden
            // todos cuando llegue la descripción.
            pendingIce.add(ice)
            return
        }
        peer.addIceCandidate(ice)
    }

    /**
     * Turns the asynchronous create call into a blocking one on the engine thread. Returns null on
     * failure or if no callback arrives within 10 s.
     */
    private fun createSdp(p: PeerConnection, offer: Boolean): SessionDescription? {
        val latch = CountDownLatch(1)
        var out: SessionDescription? = null
        val obs = object : SdpObserver {
            override fun onCreateSuccess(d: SessionDescription) { out = d; latch.countDown() }
            override fun onCreateFailure(e: String) { Log.w(tag, "create: $e"); latch.countDown() }
            override fun onSetSuccess() {}
            override fun onSetFailure(e: String) {}
        }
        if (offer) p.createOffer(obs, MediaConstraints()) else p.createAnswer(obs, MediaConstraints())
        latch.await(10, TimeUnit.SECONDS)
        return out
    }

    private fun setLocal(p: PeerConnection, d: SessionDescription): Boolean =
        setSdp(p, d, true)

    private fun setRemote(p: PeerConnection, d: SessionDescription): Boolean =
        setSdp(p, d, false)

    /**
     * Same blocking pattern for applying a description: true only if the success callback fires
     * within 10 s.
     */
    private fun setSdp(p: PeerConnection, d: SessionDescription, local: Boolean): Boolean {
        val latch = CountDownLatch(1)
        var ok = false
        val obs = object : SdpObserver {
            override fun onSetSuccess() { ok = true; latch.countDown() }
            override fun onSetFailure(e: String) { Log.w(tag, "set: $e"); latch.countDown() }
            override fun onCreateSuccess(d: SessionDescription) {}
            override fun onCreateFailure(e: String) {}
        }
        if (local) p.setLocalDescription(obs, d) else p.setRemoteDescription(obs, d)
        latch.await(10, TimeUnit.SECONDS)
        return ok
    }

    // ===== DataChannel (control) =====

    private fun bindDc(channel: DataChannel) {
        // The channel is opened by the remote side and comes in through onDataChannel. Only the
        // current peer's channel is bound.
        dc = channel
        channel.registerObserver(object : DataChannel.Observer {
            override fun onBufferedAmountChange(previous: Long) {}
            override fun onStateChange() {}
            override fun onMessage(buffer: DataChannel.Buffer?) {
                // Binary frames are ignored; control messages are UTF-8 JSON text.
                if (buffer == null || buffer.binary) return
                // Copies exactly the remaining bytes of the library-owned buffer before decoding.
                val bytes = ByteArray(buffer.data.remaining())
                buffer.data.get(bytes)
                try {
                    val m = JSONObject(String(bytes, Charsets.UTF_8))
                    // Text that is not valid JSON is dropped silently.
                    exec.execute { onCtl(m) }   // mismo hilo que el resto del motor
                } catch (ignore: Exception) {}
            }
        })
    }

    private fun ctl(data: JSONObject) {
        val channel = dc
        // The data channel is preferred only when open. A closed channel, or a send that returns
        // false, falls back to a "ctl" signal through the backend mailbox.
        if (channel != null && channel.state() == DataChannel.State.OPEN) {
            val bytes = data.toString().toByteArray(Charsets.UTF_8)
            if (channel.send(DataChannel.Buffer(ByteBuffer.wrap(bytes), false))) return
        }
        signal("ctl", JSONObject().put("data", data))
    }

    private fun onCtl(m: JSONObject) {
        // "req-screen" is ignored while already sharing. Drawing messages go to the main looper
        // because the overlay touches views.
        when (m.optString("t")) {
            "hi" -> m.optString("name").takeIf { it.isNotEmpty() }?.let { n ->
                Hub.update { it.copy(techName = n) }
            }
            "req-screen" -> {
                // Se ignora con compartir activo
                if (videoTrack == null) Hub.emit(HubEvent.RequestScreen)
            }
            "req-capture" -> Hub.emit(HubEvent.RequestCapture)
            "stroke", "ptr", "clear" -> Handler(Looper.getMainLooper()).post { MarksOverlay.apply(m) }
        }
    }

    // ===== Pantalla =====

    fun startScreen(data: Intent) {
        // Does nothing if the factory is not built yet or was never created.
        exec.execute {
            val fac = factory ?: return@execute
            // Any earlier capture is torn down without telling the remote, since a new one
            // follows.
            stopScreenInternal(notify = false)
            try {
                val helper = SurfaceTextureHelper.create("sp-screen", egl!!.eglBaseContext).also { surfaceHelper = it }
                val source = fac.createVideoSource(true).also { videoSource = it }
                val cap = ScreenCapturerAndroid(data, object : MediaProjection.Callback() {
                    // Fires when the system ends the projection. The stoppingScreen flag keeps a
                    // stop started by this class from being reported as a cut.
                    override fun onStop() { if (!stoppingScreen) exec.execute { stopScreenInternal(notify = true, cut = true) } }
                }).also { capturer = it }
                cap.initialize(helper, ctx.applicationContext, source.capturerObserver)
                val (w, h) = captureSize()
                // Capture runs at 15 fps with the size from captureSize().
                cap.startCapture(w, h, 15)
                val track = fac.createVideoTrack("screen0", source)
                videoTrack = track
                // Swaps the track onto the existing video sender, or adds one, which triggers
                // renegotiation.
                setVideo(track)
                Hub.update { it.copy(sharing = true) }
                ctl(JSONObject().put("t", "screen").put("on", true))
            } catch (e: Exception) {
                Log.e(tag, "pantalla", e)
                Hub.emit(HubEvent.Toast("No se pudo compartir la pantalla: ${e.message}"))
                // Partial setup is released without notifying, since sharing never started.
                stopScreenInternal(false)
            }
        }
    }

    fun stopScreen() { exec.execute { stopScreenInternal(notify = true, cut = false) } }

    @Volatile private var stoppingScreen = false // el Callback de la proyección lo consulta

    /**
     * notify tells the remote that sharing stopped; cut marks a stop that came from the system
     * rather than from the user.
     */
    private fun stopScreenInternal(notify: Boolean, cut: Boolean = false) {
        // Hub updates and notices below happen only if a track existed, so repeated calls stay
        // silent.
        val wasActive = videoTrack != null
        stoppingScreen = true
        try { capturer?.stopCapture() } catch (ignore: Exception) {}
        // setTrack después de parar la captura.
        if (wasActive) setVideo(null)
        try { capturer?.dispose() } catch (ignore: Exception) {}
        try { videoTrack?.dispose() } catch (ignore: Exception) {}
        try { videoSource?.dispose() } catch (ignore: Exception) {}
        try { surfaceHelper?.dispose() } catch (ignore: Exception) {}
        capturer = null; videoTrack = null; videoSource = null; surfaceHelper = null
        stoppingScreen = false
        // For example, an external projection stop arrives as notify=true and cut=true: Hub stops
        // sharing, the remote gets on=false with cut=true, and the UI receives ScreenCut.
        if (wasActive) {
            Hub.update { it.copy(sharing = false) }
            if (notify) ctl(JSONObject().put("t", "screen").put("on", false).put("cut", cut))
            if (cut) Hub.emit(HubEvent.ScreenCut)
        }
    }

    private fun setVideo(track: VideoTrack?) {
        val existing = senders["video"]
        // An existing sender is reused with setTrack, which needs no new offer; a null track just
        // detaches video.
        if (existing != null) { existing.setTrack(track, false); return }
        if (track == null) return
        // With no peer yet, nothing is added here; rebuild() adds videoTrack when the peer is
        // created.
        pc?.let { senders["video"] = it.addTrack(track, listOf("s0")) }
    }

    /** Adapta la captura a la orientación actual al rotar. Solo si ya compartía. */
    fun onRotate() {
        exec.execute {
            // Only adjusts a capture already running; a format failure is ignored and the old size
            // is kept.
            val cap = capturer ?: return@execute
            val (w, h) = captureSize()
            try { cap.changeCaptureFormat(w, h, 15) } catch (ignore: Exception) {}
        }
    }

    private fun captureSize(): Pair<Int, Int> {
        val wm = ctx.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        // API 30 and newer use the maximum window bounds; older versions read the display's real
        // metrics.
        val (dw, dh) = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            val b = wm.maximumWindowMetrics.bounds
            b.width() to b.height()
        } else {
            @Suppress("DEPRECATION") DisplayMetrics().let { dm ->
                @Suppress("DEPRECATION") wm.defaultDisplay.getRealMetrics(dm)
                dm.widthPixels to dm.heightPixels
            }
        }
        val maxSide = 1280.0f
        // Scales so the longer side is at most 1280 and never upscales. For example, 1080x2400
        // gives s = 1280/2400 ≈ 0.533, so 576x1280.
        val s = minOf(1.0f, maxSide / max(dw, dh))
        fun even(v: Float): Int {
            // Rounds, then drops to an even number (577.4 → 577 → 576), because 4:2:0 video
            // encoders need even width and height.
            return v.roundToInt() / 2 * 2
        }
        return even(dw * s) to even(dh * s)
    }

    fun setMic(on: Boolean) {
        exec.execute {
            // Only enables or disables the existing track, with no renegotiation; before init the
            // track is null and only Hub is updated.
            audioTrack?.setEnabled(on)
            Hub.update { it.copy(micOn = on) }
        }
    }

    fun sendMessage(text: String) {
        // Only network failures are shown to the user.
        io.execute {
            try {
                Api.post("api/rtc.php", JSONObject()
                    .put("action", "message").put("id", sid).put("role", "client")
                    .put("body", text), auth)
            } catch (e: IOException) {
                Hub.emit(HubEvent.Toast(e.message ?: "No se pudo enviar"))
            }
        }
    }

    fun end() {
        io.execute {
            try {
                // A network failure while ending is ignored; the local shutdown happens anyway.
                Api.post("api/rtc.php", JSONObject().put("action", "end").put("id", sid).put("role", "client"), auth)
            } catch (ignore: IOException) {}
            shutdown()
        }
    }

    fun shutdown() {
        // Runs once; later calls return at once.
        if (!running) return
        running = false
        // Teardown is queued behind pending engine tasks. It stops capture and closes the peer
        // before disposing tracks, the factory, the audio module and EGL.
        exec.execute {
            stopScreenInternal(false)
            closePc()
            try { audioTrack?.dispose() } catch (ignore: Exception) {}
            try { audioSource?.dispose() } catch (ignore: Exception) {}
            try { factory?.dispose() } catch (ignore: Exception) {}
            try { adm?.release() } catch (ignore: Exception) {}
            try { egl?.release() } catch (ignore: Exception) {}
        }
        exec.shutdown()
        // The io executor is kept alive for 2 s more so flushes and posts already queued can still
        // run.
        io.schedule({ io.shutdown() }, 2, TimeUnit.SECONDS)
        Hub.update {
            // An active or empty status becomes "ended"; any other status the backend already set,
            // such as "cancelled", is kept.
            val terminal = if (it.status == "active" || it.status == "") "ended" else it.status
            it.copy(status = terminal, connected = false, sharing = false, online = false)
        }
    }

    /** Callbacks de la PeerConnection → el motor. */
    private inner class Obs : PeerConnection.Observer {
        // Solo cuentan los eventos del peer vigente (`owner`): se ignoran los
        // de un peer ya cerrado o reemplazado.
        var owner: PeerConnection? = null
        /**
         * A peer's events count only while that same instance is still pc; after closePc() or
         * rebuild(), its late events are ignored.
         */
        private fun mine() = owner != null && owner === pc

        override fun onIceCandidate(c: IceCandidate?) {
            if (c == null) return
            // Local candidates are sent as JSON fields named like the browser's
            // RTCIceCandidateInit.
            exec.execute { if (!mine()) return@execute; signal("ice", JSONObject()
                .put("c", JSONObject().put("candidate", c.sdp).put("sdpMid", c.sdpMid).put("sdpMLineIndex", c.sdpMLineIndex))) }
        }
        override fun onIceConnectionChange(state: PeerConnection.IceConnectionState?) {}
        override fun onConnectionChange(state: PeerConnection.PeerConnectionState?) {
            exec.execute {
                if (!mine()) return@execute
                // Only the CONNECTED state counts as connected; every other state, including null,
                // is treated as not connected.
                val now = state == PeerConnection.PeerConnectionState.CONNECTED
                if (now != connected) {
                    connected = now
                    Hub.update { it.copy(connected = now) }
                    // On each new connection the remote learns the device type and whether a
                    // screen is being shared right now.
                    if (now) {
                        // Al conectar se anuncia lo que hay para compartir
                        // y el estado de la pantalla.
                        ctl(JSONObject().put("t", "device").put("d", "mobile").put("share", true).put("app", true))
                        ctl(JSONObject().put("t", "screen").put("on", videoTrack != null))
                    }
                }
            }
        }
        override fun onSignalingChange(state: PeerConnection.SignalingState?) {}
        override fun onIceConnectionReceivingChange(receiving: Boolean) {}
        override fun onIceGatheringChange(state: PeerConnection.IceGatheringState?) {}
        override fun onAddStream(stream: MediaStream?) {}
        override fun onRemoveStream(stream: MediaStream?) {}
        override fun onAddTrack(receiver: RtpReceiver?, streams: Array<out MediaStream>?) {}
        override fun onDataChannel(channel: DataChannel?) {
            if (channel == null) return
            // Channels that belong to a replaced peer are not bound.
            exec.execute { if (mine()) bindDc(channel) }
        }
        override fun onRenegotiationNeeded() {
            // Offers come only from this callback; tracks added or removed on the current peer
            // lead here.
            exec.execute { if (mine()) negotiate() }
        }
        override fun onIceCandidatesRemoved(candidates: Array<out IceCandidate>?) {}
    }
}
