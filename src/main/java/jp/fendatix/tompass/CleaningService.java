/*
 * Schedules delayed wiping of a password cache and of clipboard text, and stops itself once
 * neither wipe is pending. Each start command arms or re-arms one of two timers, each with its own
 * Handler, flag and Runnable. Whichever task finishes last unregisters the screen-off receiver,
 * releases the wake lock and stops the service. If screen-off clearing was requested, turning the
 * screen off runs any pending wipe at once.
 */
package jp.fendatix.tompass;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.Log;

public class CleaningService extends Service {
    private Handler handler1;
    private Handler handler2;
    private PowerManager.WakeLock wakeLock;
    /**
     * True while the matching task is scheduled; a task shuts the service down only if the other
     * flag is already false.
     */
    private Boolean isRunTask1;
    private Boolean isRunTask2;
    /**
     * Text to remove from the clipboard, kept until task2 runs and then reset to empty.
     */
    private String cliptext;
    private Context context;

    private Boolean isScreenOffClear;
    private ScreenOffReceiver receiver;
    private Runnable task1;
    private Runnable task2;

    public CleaningService() {
        handler1 = new Handler();
        handler2 = new Handler();

        isRunTask1 = false;
        isRunTask2 = false;
        cliptext = "";
        isScreenOffClear = false;

        // Clears the password cache, then does the shutdown only if no clipboard wipe is still
        // pending.
        task1 = new Runnable() {
            @Override
            public void run() {

                Common.ClearPwCache(context);

                // フラグクリア
                isRunTask1 = false;

                // 終了判定
                if (!isRunTask2) {
                    // 画面オフチェックでレシーバーを登録していれば切る
                    if (receiver != null) {
                        unregisterReceiver(receiver);
                    }
                    // スリープ抑止解除
                    wakeLock.release();
                    // サービス終了
                    stopSelf();
                }
            }
        };

        // Clears the clipboard with the stored text, then does the shutdown only if no cache wipe
        // is still pending.
        task2 = new Runnable() {
            @Override
            public void run() {

                // クリップボード消去
                Common.ClearClipboard(context, cliptext);
                cliptext = "";

                // フラグクリア
                isRunTask2 = false;

                // 終了判定
                if (!isRunTask1) {
                    // 画面オフチェックでレシーバーを登録していれば切る
                    if (receiver != null) {
                        unregisterReceiver(receiver);
                    }
                    // スリープ抑止解除
                    wakeLock.release();
                    // サービス終了
                    stopSelf();
                }
            }
        };
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Set once here and reused by both tasks and both Common calls.
        if (context == null) {
            context = getApplicationContext();
        }

        // A sticky restart redelivers a null intent, and the pending timers are gone by then, so
        // both wipes run immediately.
        if (intent == null){
            // インテント無しで呼び出された場合は消去だけ行い
            // 自殺する
            Common.ClearPwCache(context);
            Common.ClearClipboard(context, cliptext);
            stopSelf();
        } else {
            // 初回起動時にスリープ抑止
            if (wakeLock == null) {
                PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
                // Held from the first timed request until a task finds the other idle, so the CPU
                // stays awake for the delayed posts.
                wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "TomPassService::Wakelock");
                wakeLock.acquire();
            }

            // 初回起動時に画面オフ検出のレシーバー設定
            isScreenOffClear = intent.getBooleanExtra("SCREENOFF", false);
            if (isScreenOffClear && receiver==null) {
                receiver = new ScreenOffReceiver();
                IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
                registerReceiver(receiver, filter);
            }

            // 呼び出し理由チェック
            String action = intent.getAction();

            // キャッシュクリア処理
            if (action.equals("jp.fendatix.tompass.action.CACHE_TIMER")) {
                isRunTask1 = true;
                // Defaults to 180000 ms, three minutes.
                long timeout = intent.getLongExtra("TIMEOUT", 180000);
                // Example: a request with a 60000 ms timeout sent one minute after an earlier one
                // cancels the earlier run, so the wipe happens 60 s after the second request.
                if (handler1.hasMessages(0)) { // 実行予約済の場合は一度キャンセルし、再度指定時間後に実行する。
                    handler1.removeMessages(0);
                }
                handler1.postDelayed(task1, timeout);
            }

            // クリップボードクリア
            if (action.equals("jp.fendatix.tompass.action.CLIP_TIMER")) {

                isRunTask2 = true;
                long timeout = intent.getLongExtra("TIMEOUT", 180000);
                String clipwork = intent.getStringExtra(Const.PARAM_CLIPTEXT);
                // An empty text keeps the previously stored one.
                if (clipwork.length() != 0) {
                    cliptext = clipwork;
                }

                if (handler2.hasMessages(0)) { // 実行予約済の場合は一度キャンセルし、再度指定時間後に実行する。
                    handler2.removeMessages(0);
                }
                handler2.postDelayed(task2, timeout);
            }
        }

        // Asks the system to restart the service after it is killed, which leads to the
        // null-intent branch.
        return Service.START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Turns the screen-off event into an immediate run of each pending wipe; the posted tasks then
     * do the usual shutdown check.
     */
    public class ScreenOffReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(Intent.ACTION_SCREEN_OFF)) {
                if (isRunTask1) {
                    if (handler1.hasMessages(0)) {
                        // キャンセルして実行して解消する。
                        handler1.removeMessages(0);
                        handler1.post(task1);
                    }
                }
                if (isRunTask2) {
                    if (handler2.hasMessages(0)) {
                        handler2.removeMessages(0);

                        handler2.post(task2);
                    }
                }
                Log.d("TEST", "Receiver run");
            }
        }
    }
}
