/*
 * Robolectric tests of account work and background jobs on a landscape tablet screen: password
 * change, adding a cashier, speech playback, per-text voice clips, the scan diagnostics upload and
 * the local catalog status. The StandIn HTTP server is started before each test and stopped after
 * it, and the ScanDiagnostics singleton is cleared by reflection at the same point.
 */
package com.syretra.pos

import android.os.Looper
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAudioTrack
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h800dp-land")
class AccountJobsTest {
    @Before fun server() {
        StandIn.start()
        // The process-wide diagnostics outlive a test's looper (a capture it had posted is dropped): a fresh one per test
        ScanDiagnostics::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
    }
    @After fun stop() = StandIn.stop()

    /**
     * After logging out, a login with the new password must reach the cashier screen titled for
     * admin.
     */
    @Test fun passwordChangeWorksWithTheNewPassword() {
        val app = startApp().get()
        app.login()
        app.tap("改密码")
        app.type("原密码", "admin123"); app.type("新密码", "s3cret"); app.tap("修改")
        idleUntil { ShadowToast.getTextOfLatestToast() == "密码修改成功" }
        app.tap("退出")
        app.login("admin", "s3cret")
        assertTrue(app.has("收银台 · admin(管理员)"))
    }

    @Test fun adminAddsCashierWhoCanLogIn() {
        val app = startApp().get()
        app.login()
        app.tap("用户")
        idleUntil { app.has("admin   角色: 管理员") }
        app.type("用户名", "lily"); app.type("密码", "pw1")
        // Tapping the admin role and then the cashier role leaves cashier selected; the later
        // check that the user tab is absent confirms the role was saved.
        app.tap("管理员"); app.tap("收银员"); app.tap("保存用户")
        idleUntil { app.has("lily   角色: 收银员") }
        app.tap("关闭"); app.tap("退出")
        app.login("lily", "pw1")
        assertTrue(app.has("收银台 · lily(收银员)"))
        assertFalse(app.has("用户"))
    }

    @Test fun speechTestPlaysWithoutError() {
        val app = startApp().get()
        app.login()
        val tracks = mutableSetOf<Any>()
        // Each AudioTrack that receives data is added to the set; access is synchronized because
        // audio is written on the speech thread while the test polls the set.
        ShadowAudioTrack.addAudioDataListener { track, _, _ -> synchronized(tracks) { tracks += track } }
        // The second clip starts only after the first has finished on the one speech thread
        app.tap("语音试听"); app.tap("语音试听")
        idleUntil { synchronized(tracks) { tracks.size } == 2 }
        // Draining the main looper lets a failure toast posted after playback show up before the
        // assertion.
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(ShadowToast.showedToast("语音播放失败，请点“语音试听”重试"))
    }

    @Test fun differentTextsGetTheirOwnClips() {
        // Renders directly, without the activity; a one-character and a three-character text must
        // give sample arrays of different length.
        val voice = OfflineVoiceSynthesizer(RuntimeEnvironment.getApplication())
        assertNotEquals(voice.render("一").samples.size, voice.render("一二三").samples.size)
    }

    @Test fun scanWithDiagnosticsOnUploadsAReport() {
        val app = startApp().get()
        app.login()
        app.scan("6930001000010")
        idleUntil {
            // Each poll advances the main looper by 700 ms so delayed diagnostic work can run,
            // then reads the upload status through ScanDiagnostics.get.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700))
            ScanDiagnostics.get(app, StandIn.url).lastStatus.startsWith("已上传")
        }
        app.tap("诊断")
        // The dialog message starts with the enabled line, followed by the upload line.
        assertTrue(shadowOf(latestDialog()).message.startsWith("诊断: 已开启\n上传: 已上传"))
    }

    @Test fun catalogStatusShowsReadyAndTapRetries() {
        val app = startApp().get()
        app.login()
        val status = app.catalogStatus!!
        idleUntil { status.text.startsWith("本地商品库已就绪：6条") }
        // With the server stopped, the retry tap fails and the status must switch to its retry
        // prompt; after a restart the next tap reloads the same 6 products.
        StandIn.stop()
        status.performClick()
        idleUntil { status.text.contains("点击重试") }
        StandIn.start()
        status.performClick()
        idleUntil { status.text.startsWith("本地商品库已就绪：6条") }
    }
}

