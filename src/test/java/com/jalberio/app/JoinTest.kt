package com.jalberio.app

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Jobs 1-3: join by code, join by link, resume a saved session. */
@RunWith(RobolectricTestRunner::class)
class JoinTest {
    @Test
    fun startsOnTheJoinPanel() = Phone().use { p ->
        assertTrue(p.shown(R.id.panelJoin))
        for (id in listOf(R.id.code, R.id.name, R.id.consent, R.id.btnJoin)) assertTrue(p.shown(id))
        assertTrue(!p.shown(R.id.panelSession) && !p.shown(R.id.panelEnded))
    }

    @Test
    fun joinsByCodeAndRemembersTheName() {
        val t = Tech("Acme SA")
        Phone().use { p ->
            p.type(R.id.code, t.code)
            assertEquals(t.code.chunked(3).joinToString(" "), p.text(R.id.code))
            p.join(t.code, "Luis")
            assertEquals("Acme SA", p.text(R.id.title))
            p.tech = t
            p.waitFor("el técnico ve al cliente") { t.last.optBoolean("peer_online") }
        }
        Phone().use { p -> assertEquals("Luis", p.text(R.id.name)) }
    }

    @Test
    fun joinShowsEachMistake() = Phone().use { p ->
        fun attempt(code: String, name: String, consent: Boolean): String {
            p.type(R.id.code, code); p.type(R.id.name, name)
            p.view<android.widget.CheckBox>(R.id.consent).isChecked = consent
            p.tap(R.id.btnJoin)
            p.waitFor("error") { p.shown(R.id.joinError) }
            return p.text(R.id.joinError)
        }
        assertEquals("El código debe tener 9 números.", attempt("12345678", "Luis", true))
        assertEquals("Escribe tu nombre.", attempt("123456789", "  ", true))
        assertEquals("Necesitamos tu autorización para continuar.", attempt("123456789", "Luis", false))
        assertEquals("No hay ninguna sesión con ese código.", attempt("000000000", "Luis", true))
        assertTrue(p.shown(R.id.panelJoin) && p.view<android.view.View>(R.id.btnJoin).isEnabled)
    }

    @Test
    fun joinsByLinkWithoutTyping() {
        val t = Tech("Acme SA")
        Phone(t.link).use { p ->
            p.waitFor("sesión") { p.service?.get()?.engine != null && p.shown(R.id.panelSession) }
            assertEquals("Acme SA", p.text(R.id.title))
        }
    }

    @Test
    fun linkWithWrongSecretOrCodeAloneWaits() {
        val t = Tech()
        Phone("jalberio://?code=${t.code}&h=nope").use { p ->
            p.waitFor("error") { p.shown(R.id.joinError) }
            assertEquals("El enlace no es válido.", p.text(R.id.joinError))
            // A link that comes while the app is open, with the code alone, only fills the field.
            p.controller.newIntent(android.content.Intent(android.content.Intent.ACTION_VIEW,
                android.net.Uri.parse("jalberio://?code=123456789")))
            p.settle(0.5)
            assertEquals("123 456 789", p.text(R.id.code))
            assertTrue(p.shown(R.id.panelJoin) && p.service == null)
        }
    }

    @Test
    fun resumesALiveSession() {
        val t = Tech("Acme SA")
        Phone().use { p -> p.join(t.code) }
        Phone().use { p ->
            p.waitFor("sesión retomada") { p.service?.get()?.engine != null && p.shown(R.id.panelSession) }
            assertEquals("Acme SA", p.text(R.id.title))
        }
    }

    @Test
    fun resumeOfAnEndedOrRejectedSession() {
        val t = Tech()
        Phone().use { p -> p.join(t.code) }
        t.rtc("end")
        Phone().use { p -> p.waitFor("panel final") { p.shown(R.id.panelEnded) } }
        Prefs.save(org.robolectric.RuntimeEnvironment.getApplication(), SavedSession(1, "wrong", "", "", ""))
        Phone().use { p ->
            p.settle(1.0)
            assertTrue(p.shown(R.id.panelJoin))
            assertNull(Prefs.load(p.app))
        }
    }
}
