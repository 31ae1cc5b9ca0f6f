package com.jalberio.app

import android.content.Context

/** Sesión a la que se unió el cliente; token es su credencial ante el backend. */
data class SavedSession(val id: Int, val token: String, val code: String, val company: String, val name: String) {
    val auth: String get() = "Bearer $token"
}

/** Preferencias: la sesión guardada (para retomarla) y el último nombre usado. */
object Prefs {
    private fun session(ctx: Context) = ctx.getSharedPreferences("session", Context.MODE_PRIVATE)
    private fun user(ctx: Context) = ctx.getSharedPreferences("user", Context.MODE_PRIVATE)

    fun save(ctx: Context, s: SavedSession) {
        session(ctx).edit().putInt("id", s.id).putString("token", s.token).putString("code", s.code)
            .putString("company", s.company).putString("name", s.name).apply()
    }

    fun load(ctx: Context): SavedSession? {
        val p = session(ctx)
        val token = p.getString("token", null) ?: return null
        return SavedSession(p.getInt("id", 0), token, p.getString("code", "")!!,
            p.getString("company", "")!!, p.getString("name", "")!!)
    }

    fun clear(ctx: Context) { session(ctx).edit().clear().apply() }

    fun saveName(ctx: Context, name: String) { user(ctx).edit().putString("name", name).apply() }

    fun lastName(ctx: Context): String = user(ctx).getString("name", "")!!
}
