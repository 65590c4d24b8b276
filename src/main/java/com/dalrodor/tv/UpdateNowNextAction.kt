package com.dalrodor.tv

import android.view.View
import java.util.Date

// Shows what is on at this moment and what comes next, if the channel has
// not changed in the meantime.
class UpdateNowNextAction(
        private val forIndex: Int,
        private val activity: LiveTvActivity
    ) : (List<LiveTvActivity.Program>) -> Unit {
        override fun invoke(list: List<LiveTvActivity.Program>) {
            // Results for a channel no longer shown are dropped.
            if (forIndex != activity.index) return
            val now = System.currentTimeMillis()
            // Start is inclusive and end exclusive, so a show ending at 21:00 is not current at
            // 21:00.
            val cur = list.firstOrNull { now >= it.start && now < it.end }
            // The first match in list order wins, so this relies on the list being sorted by
            // start.
            val nxt = list.firstOrNull { it.start >= now }
            activity.nowView.text = cur?.let { "Ahora: " + it.name + " · hasta las " + activity.hhmm.format(Date(it.end)) } ?: "En directo"
            activity.nextView.text = nxt?.let { "Después: " + it.name + " a las " + activity.hhmm.format(Date(it.start)) } ?: ""
            activity.nextView.visibility = if (nxt == null) View.GONE else View.VISIBLE
        }
    }
