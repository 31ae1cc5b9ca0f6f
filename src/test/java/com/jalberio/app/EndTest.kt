package com.jalberio.app

import android.widget.RatingBar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Jobs 12-13: end, rate, new session. */
@RunWith(RobolectricTestRunner::class)
class EndTest {
    @Test
    fun endAsksThenEndsTheSession() {
        val t = Tech()
        Phone().use { p ->
            p.join(t.code)
            t.pick()
            p.tap(R.id.btnEnd)
            assertEquals("¿Terminar la sesión?", p.dialogTitle())
            p.answer(false)
            p.settle(1.0)
            assertTrue(p.shown(R.id.panelSession) && p.service != null)
            p.tap(R.id.btnEnd)
            p.answer(true)
            p.waitFor("panel final") { p.shown(R.id.panelEnded) && p.service == null }
            assertEquals("ended", t.poll().getString("status"))
        }
    }

    @Test
    fun technicianEndsOrCancels() {
        for (pick in listOf(true, false)) {
            val t = Tech()
            Phone().use { p ->
                p.join(t.code)
                if (pick) t.pick()
                t.rtc("end")
                p.waitFor("panel final") { p.shown(R.id.panelEnded) && p.service == null }
                assertEquals(if (pick) "ended" else "cancelled", Hub.state.status)
            }
        }
    }

    @Test
    fun rateThenStartANewSession() {
        val t = Tech()
        Phone().use { p ->
            p.join(t.code)
            t.pick()
            t.rtc("end")
            p.waitFor("panel final") { p.shown(R.id.panelEnded) }
            p.tap(R.id.btnRate)
            assertEquals("Elige de 1 a 5 estrellas.", p.toast())
            assertNotNull(Prefs.load(p.app))
            p.view<RatingBar>(R.id.rating).rating = 4f
            p.tap(R.id.btnRate)
            p.waitFor("gracias") { p.toast() == "¡Gracias por tu calificación!" }
            assertFalse(p.view<android.view.View>(R.id.btnRate).isEnabled)
            assertNull(Prefs.load(p.app))
            p.tap(R.id.btnNew)
            assertTrue(p.shown(R.id.panelJoin))
            assertEquals("", p.text(R.id.code))
            val t2 = Tech()
            p.join(t2.code)
            t2.pick()
            t2.rtc("end")
            p.waitFor("segundo panel final") { p.shown(R.id.panelEnded) }
            assertTrue(p.view<android.view.View>(R.id.btnRate).isEnabled)
            p.tap(R.id.btnRate)
            p.waitFor("segunda calificación") { Prefs.load(p.app) == null }
        }
        Phone().use { p ->
            p.settle(1.0)
            assertTrue(p.shown(R.id.panelJoin))
        }
    }
}
