package com.jalberio.app

import android.os.Handler
import android.os.Looper
import java.util.concurrent.CopyOnWriteArrayList

/** Estado que la pantalla dibuja; lo escriben el motor, el servicio y la actividad. */
data class UiState(
    val status: String = "",
    val company: String = "",
    val techName: String = "",
    val techOnline: Boolean = false,
    val queuePos: Int = 0,
    val startedAt: Long = 0,
    val skew: Long = 0,
    val online: Boolean = false,
    val running: Boolean = false,
    val connected: Boolean = false,
    val sharing: Boolean = false,
    val micOn: Boolean = true,
)

/** Avisos puntuales del motor a la pantalla. */
sealed class HubEvent {
    data class Toast(val text: String) : HubEvent()
    data class Fatal(val text: String) : HubEvent()
    data class Image(val url: String) : HubEvent()
    object RequestScreen : HubEvent()
    object RequestCapture : HubEvent()
    object ScreenCut : HubEvent()
}

/** Una línea del chat: sender es client, tech o system. */
data class ChatLine(val sender: String, val author: String, val body: String)

/**
 * Punto de encuentro entre el servicio (motor) y la actividad. Se escribe desde cualquier hilo;
 * los oyentes se llaman siempre en el hilo principal, porque tocan vistas.
 */
object Hub {
    private val main = Handler(Looper.getMainLooper())
    private val stateLs = CopyOnWriteArrayList<(UiState) -> Unit>()
    private val eventLs = CopyOnWriteArrayList<(HubEvent) -> Unit>()
    private val chatLs = CopyOnWriteArrayList<(ChatLine) -> Unit>()
    private val lines = ArrayList<ChatLine>()

    @Volatile var state = UiState()
        private set

    val chat: List<ChatLine> get() = synchronized(lines) { lines.toList() }

    /** Cambia el estado de forma atómica; los oyentes reciben el estado vigente al llamarlos. */
    fun update(f: (UiState) -> UiState) {
        synchronized(this) { state = f(state) }
        main.post { val s = state; stateLs.forEach { it(s) } }
    }

    fun emit(e: HubEvent) { main.post { eventLs.forEach { it(e) } } }

    fun addChat(l: ChatLine) {
        synchronized(lines) { lines.add(l) }
        main.post { chatLs.forEach { it(l) } }
    }

    fun onState(l: (UiState) -> Unit) { stateLs.add(l) }
    fun onEvent(l: (HubEvent) -> Unit) { eventLs.add(l) }
    fun onChat(l: (ChatLine) -> Unit) { chatLs.add(l) }

    fun remove(vararg l: Any) {
        stateLs.removeIf { it in l }; eventLs.removeIf { it in l }; chatLs.removeIf { it in l }
    }

    /** Olvida la sesión anterior: estado inicial y chat vacío. */
    fun reset() {
        synchronized(lines) { lines.clear() }
        update { UiState() }
    }
}
