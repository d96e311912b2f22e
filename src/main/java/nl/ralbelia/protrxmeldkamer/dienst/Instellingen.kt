package nl.ralbelia.protrxmeldkamer.dienst

import android.content.Context

/** Instellingen, bewaard via SharedPreferences. */
class Instellingen(ctx: Context) {
    /**
     * All keys share the private "meldkamer" file; setters use apply(), so writes are
     * asynchronous. Setting beluisterd to null stores an empty string, which later reads back as
     * an empty set, not null.
     */
    private val p = ctx.applicationContext.getSharedPreferences("meldkamer", Context.MODE_PRIVATE)

    /** Scherm aan houden. */
    var schermAan: Boolean
        get() = p.getBoolean("schermAan", true)
        set(v) = p.edit().putBoolean("schermAan", v).apply()

    /** Houd de verbinding op de achtergrond actief (voorgrondservice). */
    var voorgrond: Boolean
        get() = p.getBoolean("voorgrond", false)
        set(v) = p.edit().putBoolean("voorgrond", v).apply()

    /** Houd het apparaat uit de slaapstand. */
    var slaapTegen: Boolean
        get() = p.getBoolean("slaapTegen", true)
        set(v) = p.edit().putBoolean("slaapTegen", v).apply()

    /** Beluisterde kanalen. Null = nog niets opgeslagen. */
    var beluisterd: Set<Int>?
        get() = if (!p.contains("beluisterd")) null
        else (p.getString("beluisterd", "") ?: "")
            .split(",").mapNotNull { it.trim().toIntOrNull() }.toSet()
        set(v) = p.edit()
            .putString("beluisterd", v?.joinToString(",") ?: "").apply()
}
