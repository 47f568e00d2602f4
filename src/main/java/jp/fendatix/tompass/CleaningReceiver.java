/*
 * Clears sensitive data when a broadcast arrives. On screen-off, and only if the ScreenOff
 * preference is on, it cancels both clear timers, deletes the cached password and clears the
 * clipboard. Each of the two timer actions clears just the password cache or just the clipboard.
 */
package jp.fendatix.tompass;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

//////////////////////////////////////////////////////////////////////////////////
// BroadcastReceiver
// ・スクリーンオフによるクリア
// ・パスワードキャッシュのクリア（タイマー用）
// ・クリップボードクリア（タイマー用）
//
public class CleaningReceiver extends BroadcastReceiver
{
	@Override
	public void onReceive( Context context, Intent intent )
	{
		String action = intent.getAction();
		if ( action == null ) return;
		SharedPreferences prefs;
		if ( action.equals( Intent.ACTION_SCREEN_OFF ) ) {
			// スクリーンオフ
			prefs = context.getSharedPreferences( Const.PREFERENCE_MAIN, Context.MODE_PRIVATE );
			if ( prefs.getBoolean( Const.Key.ScreenOff, false ) ) {
				// 設定が有効、全部ぶっといて
				Common.ClearTimers( context );
				Common.ClearPwCache( context );
				Common.ClearClipboard( context, Common.ClipText );
				// ClipText is reset after clearing, so a later screen-off skips the clipboard
				// because ClearClipboard ignores empty text.
				Common.ClipText = "";
			}
		} else if ( action.equals( Const.ACTION_CACHE_FIRE ) ) {
			// パスワードキャッシュ用タイマー
			Common.ClearPwCache( context );
		} else if ( action.equals( Const.ACTION_CLIP_FIRE ) ) {
			// クリップボード用タイマー
			String cliptext = intent.getStringExtra( Const.PARAM_CLIPTEXT );
			Common.ClearClipboard( context, cliptext );
		}
	}
}
