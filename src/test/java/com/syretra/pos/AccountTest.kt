/*
 * Robolectric tests of login: a session outlives the activity being destroyed and recreated until
 * logout, and empty or wrong credentials keep the login screen up.
 */
package com.syretra.pos

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h800dp-land")
class AccountTest {
    @Before fun server() = StandIn.start()
    @After fun stop() = StandIn.stop()

    @Test fun loginStaysAcrossRestartAndLogout() {
        val first = startApp()
        first.get().login()
        assertTrue(first.get().has("收银台 · admin(管理员)"))
        // A new activity started after the first is destroyed must still be logged in, so the
        // session is not held by the destroyed screen.
        first.pause().stop().destroy()
        val second = startApp().get()
        assertTrue(second.has("退出"))
        second.tap("退出")
        assertTrue(second.has("登录"))
    }

    @Test fun wrongPasswordAndEmptyFieldsAreRefused() {
        val app = startApp().get()
        // Only the user name is filled, so the empty-field toast is checked at once with no wait.
        app.type("用户名", "admin"); app.tap("登录")
        assertEquals("请输入用户名和密码", ShadowToast.getTextOfLatestToast())
        app.type("密码", "nope"); app.tap("登录")
        // The failure toast arrives asynchronously, hence the wait; the login screen stays.
        idleUntil { ShadowToast.getTextOfLatestToast().startsWith("登录失败") }
        assertTrue(app.has("登录"))
    }
}
