/*
 * Host tests for the clean-up that runs outside the screens: the password cache, clipboard timers,
 * the screen-off broadcast, CleaningService, and what the application sets up when it starts. Each
 * test works on the shared context and settings from HostTestBase. It fires alarms or broadcasts
 * by hand and calls idle() so receivers run before the asserts. The helpers read and write the
 * first item of the system clipboard, which is how each test checks whether a clip was cleared.
 */
package jp.fendatix.tompass;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.os.Looper;

import androidx.appcompat.app.AppCompatDelegate;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPowerManager;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.time.Duration;

public class BackgroundTest extends HostTestBase {
    private ClipboardManager clipboard() {
        return context.getSystemService(ClipboardManager.class);
    }

    private String clip() {
        return clipboard().getPrimaryClip().getItemAt(0).getText().toString();
    }

    private void copy(String text) {
        clipboard().setPrimaryClip(ClipData.newPlainText("", text));
    }

    private void screenOff() {
        context.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        idle();
    }

    @Test
    public void appStartAppliesColourModeAndKeepsTheMeasuredCtbLevel() throws Exception {
        // A fresh state already holds a CtbLevel above zero, before the test overrides it.
        assertTrue(Common.LoadCtbLevel(context) > 0);
        // After onCreate the saved level 1000 must come back unchanged, and ColorMode 1 must map
        // to MODE_NIGHT_YES.
        settings("CtbLevel", 1000, "ColorMode", 1);
        ((TomPassApplication) context).onCreate();
        assertEquals(1000, Common.LoadCtbLevel(context));
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());

        String path = new File(folder, "a.ctb").getPath();
        CtbFile.Write(context, path, "x", "pw", "UTF-8", "\n", 1_000_000);
        byte[] bytes = Files.readAllBytes(new File(path).toPath());
        // The little-endian int at bytes 40 to 43 must be 1000 * 70 = 70000. It follows the saved
        // level, not the 1_000_000 passed to Write.
        assertEquals(1000 * 70, ByteBuffer.wrap(bytes, 40, 4).order(ByteOrder.LITTLE_ENDIAN).getInt());
    }

    @Test
    public void screenOffClearsCacheTimersAndOnlyTheCopiedClipWhenSetTo() {
        Common.SavePwCache(context, "pw1");
        copy("copied");
        Common.SetClipboardTimer(context, 60000, "copied");
        // ScreenOff is still unset here, so the screen-off broadcast must leave both the cache and
        // the timed clip alone.
        screenOff();
        assertEquals("pw1", Common.LoadPwCache(context));
        assertEquals("copied", clip());

        settings("ScreenOff", true);
        copy("other");
        // With ScreenOff on, the cache is emptied and every alarm is cancelled. The clipboard now
        // holds "other", which differs from the timer's text, so it is kept.
        screenOff();
        assertEquals("", Common.LoadPwCache(context));
        assertEquals("other", clip());
        assertTrue(shadowOf(context.getSystemService(AlarmManager.class)).getScheduledAlarms().isEmpty());

        // The timer is set before the copy, so the clipboard holds exactly the timer's text when
        // the screen goes off, and only then is it cleared.
        Common.SetClipboardTimer(context, 60000, "copied");
        copy("copied");
        screenOff();
        assertEquals("", clip());
    }

    @Test
    public void timerAlarmsClearTheCacheAndTheirOwnClip() throws Exception {
        AlarmManager alarms = context.getSystemService(AlarmManager.class);
        Common.SavePwCache(context, "pw1");
        Common.SetPwTimer(context, 60000);
        // getNextScheduledAlarm removes the alarm from the shadow list, so the clip alarm set
        // below is the only one left.
        shadowOf(alarms).getNextScheduledAlarm().operation.send();
        idle();
        assertEquals("", Common.LoadPwCache(context));

        Common.SetClipboardTimer(context, 60000, "copied");
        copy("later");
        // peek fires the clip alarm without removing it. The clipboard holds "later", not the
        // timer's "copied", so nothing is cleared, and the same alarm is fired again once "copied"
        // is back.
        shadowOf(alarms).peekNextScheduledAlarm().operation.send();
        idle();
        assertEquals("later", clip());
        copy("copied");
        shadowOf(alarms).getNextScheduledAlarm().operation.send();
        idle();
        assertEquals("", clip());
    }

    @Test
    public void cleaningServiceClearsOnItsTimersAndStopsWhenBothAreDone() {
        Common.SavePwCache(context, "pw1");
        copy("copied");
        // Both timers go to one service instance: the cache after 1000 ms and the clip after 2000
        // ms. The wake lock stays held while either is pending.
        ServiceController<CleaningService> service = Robolectric.buildService(CleaningService.class,
                new Intent("jp.fendatix.tompass.action.CACHE_TIMER").putExtra("TIMEOUT", 1000L)).create().startCommand(0, 1);
        service.withIntent(new Intent("jp.fendatix.tompass.action.CLIP_TIMER").putExtra("TIMEOUT", 2000L)
                .putExtra("CLIPTEXT", "copied")).startCommand(0, 2);
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());

        // Advancing the main looper 1000 ms fires only the cache timer, and the service keeps
        // running for the clip timer.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals("", Common.LoadPwCache(context));
        assertEquals("copied", clip());
        assertFalse(shadowOf(service.get()).isStoppedBySelf());
        // At 2000 ms the clip timer fires, and the service stops itself and lets go of the wake
        // lock.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals("", clip());
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void cleaningServiceClearsAtOnceOnScreenOff() {
        Common.SavePwCache(context, "pw1");
        // The SCREENOFF extra makes the broadcast clear the cache at once, long before the 60000
        // ms timeout, and the service then stops itself.
        ServiceController<CleaningService> service = Robolectric.buildService(CleaningService.class,
                new Intent("jp.fendatix.tompass.action.CACHE_TIMER").putExtra("TIMEOUT", 60000L)
                        .putExtra("SCREENOFF", true)).create().startCommand(0, 1);
        screenOff();
        assertEquals("", Common.LoadPwCache(context));
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }
}
