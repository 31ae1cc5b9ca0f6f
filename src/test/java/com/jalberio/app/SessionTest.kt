package com.jalberio.app

import android.view.inputmethod.EditorInfo
import android.widget.EditText
import java.net.ServerSocket
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.webrtc.PeerConnection

/** Jobs 4-7 and 14: session screen, chat, call, microphone, connection trouble. */
@RunWith(RobolectricTestRunner::class)
class SessionTest {
    private fun Phone.pc() = engine<PeerConnection?>("pc")

    @Test
    fun statusLineAndClockFollowTheServer() {
        val t = Tech("Acme SA", "Ana")
        Phone().use { p ->
            p.join(t.code)
            assertEquals("Acme SA", p.text(R.id.title))
            val place = t.poll().getInt("queue_pos")
            p.waitFor("fila") { p.text(R.id.status).startsWith("Estás en la fila (lugar $place)") }
            t.pick()
            p.waitFor("esperando") { p.text(R.id.status) == "Esperando a tu técnico…" }
            p.tech = t
            p.waitFor("conectando") { p.text(R.id.status) == "Conectando la llamada con Ana…" }
            t.answerCall(p)
            p.waitFor("en llamada") { p.text(R.id.status) == "🟢 En llamada con Ana" }
            p.waitFor("reloj") { p.shown(R.id.timer) && p.text(R.id.timer) >= "00:02" }
            assertTrue(p.text(R.id.timer) < "00:10")
            t.ctl(JSONObject().put("t", "hi").put("name", "Beto"))
            p.waitFor("nombre del técnico") { p.text(R.id.status) == "🟢 En llamada con Beto" }
        }
    }

    @Test
    fun chatBothWays() {
        val t = Tech(name = "Ana")
        Phone().use { p ->
            p.join(t.code)
            p.type(R.id.msg, "Hola"); p.tap(R.id.btnSend)
            p.type(R.id.msg, "¿Me oyes?"); p.view<EditText>(R.id.msg).onEditorAction(EditorInfo.IME_ACTION_SEND)
            p.type(R.id.msg, "   "); p.tap(R.id.btnSend)
            t.rtc("message", JSONObject().put("body", "Abre Ajustes"))
            p.waitFor("chat") { p.text(R.id.chatLog).contains("Ana: Abre Ajustes") && p.text(R.id.chatLog).contains("¿Me oyes?") }
            assertEquals(setOf("Tú: Hola", "Tú: ¿Me oyes?", "Ana: Abre Ajustes"), p.text(R.id.chatLog).lines().toSet())
            assertEquals("   ", p.text(R.id.msg))
            assertTrue(p.shown(R.id.lastBox))
            assertEquals("Ana dice:", p.text(R.id.lastWho))
            assertEquals("Abre Ajustes", p.text(R.id.lastBody))
        }
    }

    @Test
    fun callNegotiatesThroughTheMailbox() {
        val t = Tech()
        Phone().use { p ->
            p.join(t.code)
            p.tech = t
            t.pick()
            p.waitFor("hello del cliente") { t.sent("hello").isNotEmpty() }
            t.signal("hello")
            p.waitFor("ack y oferta") { t.sent("ack").isNotEmpty() && t.sent("desc").isNotEmpty() }
            val offer = t.sent("desc")[0].getJSONObject("payload").getJSONObject("sdp")
            assertEquals("offer", offer.getString("type"))
            assertTrue(offer.getString("sdp").contains("m=audio"))
            val cand = JSONObject().put("candidate", "candidate:9 1 udp 1 127.0.0.1 4000 typ host").put("sdpMid", "0").put("sdpMLineIndex", 0)
            t.signal("ice", JSONObject().put("c", cand))
            p.settle(1.0)
            assertTrue(p.pc()!!.remoteCandidates.isEmpty())
            t.desc("answer")
            p.waitFor("conectado") { Hub.state.connected }
            assertEquals(listOf(cand.getString("candidate")), p.pc()!!.remoteCandidates.map { it.sdp })
            assertEquals(listOf("stun:127.0.0.1:3478"), p.pc()!!.config.iceServers.flatMap { it.urls })
            p.waitFor("anuncios") { t.sent("ctl", "device").isNotEmpty() && t.sent("ctl", "screen").isNotEmpty() }
            assertTrue(t.sent("ice").isNotEmpty())
        }
    }

    @Test
    fun offerCollisionYieldsToTheTechnician() {
        val t = Tech()
        Phone().use { p ->
            p.join(t.code)
            p.tech = t
            p.waitFor("hello del cliente") { t.sent("hello").isNotEmpty() }
            t.signal("hello")
            p.waitFor("oferta") { t.sent("desc").isNotEmpty() }
            t.desc("offer")
            p.waitFor("respuesta") { t.sent("desc").any { it.getJSONObject("payload").getJSONObject("sdp").getString("type") == "answer" } }
            p.waitFor("conectado") { Hub.state.connected }
        }
    }

    @Test
    fun iceFallsBackToStunWithoutTheBackend() {
        System.setProperty("jalberio.server", "http://127.0.0.1:${ServerSocket(0).use { it.localPort }}/")
        val e = Engine(org.robolectric.RuntimeEnvironment.getApplication(), SavedSession(1, "x", "", "", ""))
        e.start()
        val ice = Engine::class.java.getDeclaredField("iceServers").apply { isAccessible = true }
        val end = System.nanoTime() + 10_000_000_000
        while ((ice.get(e) as List<*>).isEmpty() && System.nanoTime() < end) Thread.sleep(50)
        e.shutdown()
        assertEquals(listOf("stun:stun.l.google.com:19302"), (ice.get(e) as List<PeerConnection.IceServer>).flatMap { it.urls })
    }

    @Test
    fun microphoneTurnsOffAndOn() {
        val t = Tech()
        Phone().use { p ->
            p.join(t.code)
            p.tap(R.id.btnMic)
            p.waitFor("silenciado") { p.text(R.id.btnMic) == "Activar micrófono" }
            val track = p.engine<org.webrtc.AudioTrack>("audioTrack")
            assertFalse(track.enabled())
            p.tap(R.id.btnMic)
            p.waitFor("activo") { p.text(R.id.btnMic) == "Silenciar micrófono" }
            assertTrue(track.enabled())
        }
    }

    @Test
    fun connectionTroubleAndLostAccess() {
        val t = Tech()
        Phone().use { p ->
            p.join(t.code)
            val server = Api.base
            System.setProperty("jalberio.server", "http://127.0.0.1:${ServerSocket(0).use { it.localPort }}/")
            p.waitFor("sin conexión") { p.toast() == "Sin conexión con el servidor. Reintentando…" }
            System.setProperty("jalberio.server", server)
            p.waitFor("recuperada") { p.toast() == "Conexión recuperada" }
            // A backend that does not know the session answers 401.
            System.setProperty("jalberio.server", Desk().url)
            p.waitFor("sin acceso") { p.toast() == "Sesión no válida." }
            p.waitFor("panel de unirse") { p.shown(R.id.panelJoin) && p.service == null }
            assertNull(Prefs.load(p.app))
        }
    }
}
