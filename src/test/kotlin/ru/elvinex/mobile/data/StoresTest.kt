package ru.elvinex.mobile.data

import androidx.test.core.app.ApplicationProvider
import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StoresTest {
    private val ctx: Context = ApplicationProvider.getApplicationContext()

    @Test
    fun sessionIsReadBackByANewStore() {
        SessionStore(ctx).save(UserSession(id = 7, email = "a@b.c", nickname = "anna"))
        assertEquals("anna", SessionStore(ctx).read()?.nickname)
    }
}
