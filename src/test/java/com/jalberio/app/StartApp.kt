/*
 * Opens one Phone on the given link and server and keeps stepping it, printing the screen text
 * each time it differs from the last print. A script first gets one second to settle. Each
 * non-blank line is then echoed, performed and followed by half a second of stepping. Ids in
 * scripts are resource names looked up at run time.
 */
package com.jalberio.app

import android.widget.CheckBox
import android.widget.RatingBar
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Starts the app as a phone would (not a test: Robolectric only runs inside JUnit) and prints the
 * screen whenever it changes:
 * mvn -q test -Dtest=StartApp -Djalberio.server=http://127.0.0.1:PORT [-Dlink=jalberio://?code=..&h=..] [-Dscript=FILE]
 * A script has lines `type ID TEXT`, `tap ID`, `check ID`, `dialog yes|no`, `rate N`, `wait SECONDS`;
 * without one the screen is shown for -Dseconds (default 30).
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        val server = System.getProperty("jalberio.server") ?: error("-Djalberio.server=http://127.0.0.1:PORT")
        Phone(System.getProperty("link"), server).use { p ->
            var last = ""
            fun run(seconds: Double) {
                val end = System.nanoTime() + (seconds * 1e9).toLong()
                // The do-while steps at least once, even for zero seconds.
                do {
                    p.step()
                    val s = p.screen()
                    if (s != last) { println("--------\n$s"); last = s }
                } while (System.nanoTime() < end)
            }
            val script = System.getProperty("script")
            if (script == null) return run(System.getProperty("seconds")?.toDouble() ?: 30.0)
            run(1.0)
            for (line in File(script).readLines().map { it.trim() }.filter { it.isNotEmpty() }) {
                println("> $line")
                // Padding always yields three parts, and limit 3 keeps spaces in the text: "type
                // field hello world" gives type, field and "hello world".
                val (cmd, arg, rest) = (line.split(" ", limit = 3) + listOf("", "")).take(3)
                // The lookup runs only for commands that use an id; an unknown name gives 0.
                val id = { p.app.resources.getIdentifier(arg, "id", p.app.packageName) }
                when (cmd) {
                    "type" -> p.type(id(), rest)
                    "tap" -> p.tap(id())
                    "check" -> p.view<CheckBox>(id()).isChecked = true
                    "dialog" -> p.answer(arg == "yes")
                    "rate" -> p.view<RatingBar>(R.id.rating).rating = arg.toFloat()
                    "wait" -> run(arg.toDouble())
                    else -> println("? $line")
                }
                run(0.5)
            }
        }
    }
}
