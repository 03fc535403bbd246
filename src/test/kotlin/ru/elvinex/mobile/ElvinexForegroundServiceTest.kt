/*
 * Robolectric test checking that starting ElvinexForegroundService shows foreground notification
 * 9001 on the "elvinex_foreground" channel. The notification must be ongoing and take its title
 * from foreground_notif_title, and the channel must have low importance.
 */
package ru.elvinex.mobile

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ElvinexForegroundServiceTest {
    @Test
    fun startShowsTheOngoingSyncNotification() {
        // create() followed by startCommand(0, 1) runs onCreate and onStartCommand with flags 0
        // and start id 1; the foreground notification is read after both have run.
        val service = Robolectric.buildService(ElvinexForegroundService::class.java).create().startCommand(0, 1).get()
        val shadow = shadowOf(service)
        assertEquals(9001, shadow.lastForegroundNotificationId)
        val n = shadow.lastForegroundNotification
        assertEquals("elvinex_foreground", n.channelId)
        // The ongoing flag is checked as a bit: any nonzero result of the mask means it is set.
        assertNotEquals(0, n.flags and Notification.FLAG_ONGOING_EVENT)
        val ctx: Context = ApplicationProvider.getApplicationContext()
        assertEquals(ctx.getString(R.string.foreground_notif_title), n.extras.getString(Notification.EXTRA_TITLE))
        val nm = ctx.getSystemService(NotificationManager::class.java)!!
        assertEquals(NotificationManager.IMPORTANCE_LOW, nm.getNotificationChannel("elvinex_foreground").importance)
    }
}
