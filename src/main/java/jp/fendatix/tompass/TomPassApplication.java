/*
 * At process start, loads the saved display settings and restores or measures a device calibration
 * level for CtbFile. It also registers a receiver for screen-off broadcasts that stays registered
 * for the application's lifetime.
 */
package jp.fendatix.tompass;

import android.app.Application;
import android.content.Intent;
import android.content.IntentFilter;

public class TomPassApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        //全行色の読み込み
        Common.LoadColorMode(this);
        //ＣＴＢＬＥＶＥＬの読み込み
        int ctblevel = Common.LoadCtbLevel(this);
        // A stored level of 0 means none has been saved yet, so the level is measured once and
        // kept for later starts.
        if (ctblevel == 0) {
            //算出して保存する
            ctblevel = CtbFile.CalibrateLevel(100);
            Common.SaveCtbLevel(this,ctblevel);
        }
        CtbFile.SetDeviceCalibration(ctblevel);

        IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
        CleaningReceiver receiver = new CleaningReceiver();
        registerReceiver( receiver, filter );
    }
}
