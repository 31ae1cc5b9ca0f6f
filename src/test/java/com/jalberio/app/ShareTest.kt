/*
 * Robolectric tests that drive a Phone and a Tech through screen sharing, the technician's control
 * requests, annotated images and marks drawn over other apps. Each test makes a Tech, opens a
 * Phone inside use so it is closed at the end, and joins with the tech's code. It then acts on one
 * side and polls the other with waitFor, since the effects arrive asynchronously. Results are read
 * from the phone's views and dialogs, Hub.state, the MarksOverlay fields, the engine's capturer
 * and the screen messages the tech side records.
 */
package com.jalberio.app

import android.app.NotificationManager
import android.graphics.Bitmap
import android.view.WindowManager
import java.io.ByteArrayOutputStream
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowWindowManagerImpl
import org.webrtc.ScreenCapturerAndroid

/** Jobs 8-11: share the screen, the technician's requests, annotated images, marks over other apps. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class ShareTest {
    /**
     * Reads the engine's capturer field by name; the tests take null as no capture running.
     */
    private fun Phone.capturer() = engine<ScreenCapturerAndroid?>("capturer")

    /**
     * Data objects of the tech's screen ctl messages, in the order sent gives them; the tests take
     * last() as the newest state.
     */
    private fun Tech.screenCtl() = sent("ctl", "screen").map { it.getJSONObject("payload").getJSONObject("data") }

    @Test
    fun sharesTheScreenFollowsRotationAndStops() {
        val t = Tech(name = "Ana")
        Phone().use { p ->
            p.join(t.code)
            t.answerCall(p)
            p.tap(R.id.btnShare)
            p.waitFor("compartiendo") { p.text(R.id.status) == "🟢 En llamada con Ana · está viendo tu pantalla" }
            assertEquals("Dejar de compartir", p.text(R.id.btnShare))
            // 590 by 1280 matches the 1233 by 2673 pixel screen from the class qualifiers (411 by
            // 891 dp at xxhdpi's 3x), scaled so that its long side is 1280.
            assertEquals(590 to 1280, p.capturer()!!.let { it.width to it.height })
            p.waitFor("screen on") { t.screenCtl().any { it.getBoolean("on") } }
            // Switch to landscape and hand the new configuration to the service, so the capturer
            // follows the rotation; width and height then swap to 1280 by 590.
            RuntimeEnvironment.setQualifiers("+land")
            p.service!!.get().onConfigurationChanged(p.app.resources.configuration)
            p.waitFor("rotación") { p.capturer()!!.width == 1280 }
            assertEquals(590, p.capturer()!!.height)
            p.tap(R.id.btnShare)
            p.waitFor("dejó de compartir") { p.text(R.id.btnShare) == "Compartir pantalla" && p.capturer() == null }
            // A stop by the user reports on=false with cut=false, unlike the system cut in the
            // next test.
            p.waitFor("screen off") { t.screenCtl().last().let { !it.getBoolean("on") && !it.getBoolean("cut") } }
            // Refusing consent makes the next share attempt end in a toast instead of sharing.
            p.captureConsent = false
            p.tap(R.id.btnShare)
            p.waitFor("consentimiento negado") { p.toast() == "No se compartió la pantalla." }
        }
    }

    @Test
    fun stopFromTheNotificationAndCutBySystem() {
        val t = Tech()
        Phone().use { p ->
            p.join(t.code)
            t.answerCall(p)
            p.tap(R.id.btnShare)
            p.waitFor("compartiendo") { Hub.state.sharing }
            val nm = p.app.getSystemService(NotificationManager::class.java)
            // The sharing notification is the one with actions; sending its first action's
            // PendingIntent plays the user stopping from it.
            p.waitFor("notificación") { shadowOf(nm).allNotifications.any { it.actions != null } }
            shadowOf(nm).allNotifications.first { it.actions != null }.actions[0].actionIntent.send()
            p.waitFor("detenido") { !Hub.state.sharing }
            p.waitFor("notificación sin acción") { shadowOf(nm).allNotifications.all { it.actions == null } }
            p.tap(R.id.btnShare)
            p.waitFor("compartiendo otra vez") { Hub.state.sharing }
            // Calling the projection callback directly plays the system ending capture, which must
            // show a dialog and send cut=true.
            p.capturer()!!.callback.onStop()
            p.waitFor("corte") { p.dialogTitle() == "Se dejó de compartir tu pantalla" }
            assertFalse(Hub.state.sharing)
            p.waitFor("screen off cut") { t.screenCtl().last().optBoolean("cut") }
        }
    }

    @Test
    fun techniciansRequests() {
        val t = Tech()
        Phone().use { p ->
            p.join(t.code)
            t.answerCall(p)
            t.ctl(JSONObject().put("t", "req-screen"))
            p.waitFor("pide pantalla") { p.dialogTitle() == "Tu técnico quiere ver tu pantalla" }
            p.answer(true)
            p.waitFor("compartiendo") { Hub.state.sharing }
            // A second req-screen while already sharing must not ask again; the count of dialogs
            // with the first title checks that.
            t.ctl(JSONObject().put("t", "req-screen"))
            t.ctl(JSONObject().put("t", "req-capture"))
            p.waitFor("pide captura") { p.dialogTitle() == "Tu técnico te pide ver tu pantalla" }
            assertEquals(1, org.robolectric.shadows.ShadowDialog.getShownDialogs().count {
                shadowOf(it as android.app.AlertDialog).title == "Tu técnico quiere ver tu pantalla" })
        }
    }

    @Test
    fun annotatedImageShowsOnlyWhenNew() {
        val t = Tech()
        val png = ByteArrayOutputStream().also { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
        // Sent before the phone joins; 1.5 seconds after joining no dialog may appear, so only an
        // image that arrives later is shown.
        t.file("annotated", png)
        Phone().use { p ->
            p.join(t.code)
            p.settle(1.5)
            assertNull(p.dialog())
            t.file("annotated", png)
            p.waitFor("imagen") { p.dialogTitle() == "Tu técnico te marcó dónde está" }
        }
    }

    @Test
    fun marksOverOtherApps() {
        val t = Tech()
        Phone().use { p ->
            p.join(t.code)
            assertTrue(p.shown(R.id.btnOverlay))
            // Sent before the overlay opens; the four numbers must come back as floats.
            t.ctl(JSONObject().put("t", "stroke").put("pts", JSONArray(listOf(0.1, 0.2, 0.5, 0.6))))
            p.waitFor("trazo") { MarksOverlay.strokes.size == 1 }
            p.tap(R.id.btnOverlay)
            val views = Shadow.extract<ShadowWindowManagerImpl>(p.app.getSystemService(WindowManager::class.java)).views
            // TYPE_APPLICATION_OVERLAY is the window type Android uses for drawing over other
            // apps.
            p.waitFor("ventana de marcas") { views.any { (it.layoutParams as WindowManager.LayoutParams).type == WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY } }
            assertFalse(p.shown(R.id.btnOverlay))
            assertEquals(listOf(0.1f, 0.2f, 0.5f, 0.6f), MarksOverlay.strokes[0].toList())
            t.ctl(JSONObject().put("t", "ptr").put("x", 0.25).put("y", 0.75))
            p.waitFor("puntero") { MarksOverlay.ptr?.let { it.x == 0.25f && it.y == 0.75f } == true }
            t.ctl(JSONObject().put("t", "clear"))
            p.waitFor("borrado") { MarksOverlay.strokes.isEmpty() && MarksOverlay.ptr == null }
        }
    }
}
