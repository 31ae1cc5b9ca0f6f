package com.jalberio.app

import org.junit.Assert.assertEquals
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
}
