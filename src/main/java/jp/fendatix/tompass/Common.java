/*
 * Shared static helpers: night-mode selection from preferences, decoding and building
 * storage-framework URI strings, creating and deleting documents, and files encrypted with an
 * AES-GCM key held in the Android keystore. The encrypted-file routines back the password cache
 * and the stored pre-password, both kept in the no-backup folder. Cache and clipboard clearing are
 * scheduled as AlarmManager broadcasts to CleaningReceiver. ClipText, KeyTransientError and the
 * saved PendingIntents are static state, so their values depend on the order of earlier calls.
 */
package jp.fendatix.tompass;

import android.app.AlarmManager;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.documentfile.provider.DocumentFile;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Calendar;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

//////////////////////////////////////////////////////////////////////////////////
// 共通関数
//
public class Common {
	/**
	 * Holds the last text handed to SetClipboardTimer; CleaningReceiver's screen-off branch clears
	 * the clipboard only if it still holds this text, then resets it to empty.
	 */
	public static String ClipText = "";

	/**
	 * The night mode last passed to AppCompatDelegate, so UpdateColorMode can tell whether
	 * anything changed.
	 */
	private static int appliedNight = AppCompatDelegate.MODE_NIGHT_NO;

	/**
	 * Reads the stored colour mode (Light when unset), applies its night mode unconditionally and
	 * returns the raw stored value.
	 */
	public static int LoadColorMode( Context context )
	{
		SharedPreferences prefs = context.getSharedPreferences( Const.PREFERENCE_MAIN, Context.MODE_PRIVATE );
		int mode = prefs.getInt( Const.Key.ColorMode, Const.ColorMode.Light );
		appliedNight = NightModeOf( mode );
		AppCompatDelegate.setDefaultNightMode( appliedNight );
		return mode;
	}

	public static void UpdateColorMode( Context context )
	{
		SharedPreferences prefs = context.getSharedPreferences( Const.PREFERENCE_MAIN, Context.MODE_PRIVATE );
		int night = NightModeOf( prefs.getInt( Const.Key.ColorMode, Const.ColorMode.Light ) );
		// The mode is re-applied only when the stored setting now maps to a different night mode
		// than the last one applied.
		if ( night != appliedNight ) {
			appliedNight = night;
			AppCompatDelegate.setDefaultNightMode( night );
		}
	}

	private static int NightModeOf( int mode )
	{
		// Only Dark maps to night mode; Light and any unrecognised value give day mode.
		return ( mode == Const.ColorMode.Dark ) ? AppCompatDelegate.MODE_NIGHT_YES : AppCompatDelegate.MODE_NIGHT_NO;
	}

	// Uriの最後(ファイル名)をデコードして取り出す
	//   target : Uri文字列
	// (戻り値) : ファイル名
	public static String getDecodeFileName( String target )
	{
		Uri uri = Uri.parse( target );
		// getPath already decodes; decoding again would break a name holding "%"
		String path = uri.getPath();
		// Splitting on both '/' and ':' makes a tree path such as /tree/primary:tama/hoge.txt
		// yield hoge.txt, and /tree/primary: yield primary.
		String[] dirs  = path.split( "[/:]" );
		// A path made only of separators, such as "/", splits to an empty array, which gives an
		// empty name.
		return ( dirs.length != 0 ) ? dirs[ dirs.length - 1 ] : "";
	}

	// Uriの最後の[%3A]以降をデコードしたパスにして取り出す
	//   target : Uri文字列
	// (戻り値) : パス
	//   例: content://...primary%3Atama%2Fhoge.txt
	//       -> /tama/hoge.txt
	public static String getDecodePathName( String target )
	{
		String retval = "";
		int ix = target.lastIndexOf( "%3A" );
		if ( ix != -1 ) {
			// Everything from the last %3A onward is kept, with that %3A and each %2F turned into
			// '/' before the rest is decoded; with no %3A the result is empty.
			retval = target.substring( ix ).replace( "%3A", "/" ).replace( "%2F", "/" );
		}
		return Uri.decode( retval );
	}

	// target がdir以下にある場合に、pathNameを相対表記にして返す
	//   dir : Uri文字列
	//   target : Uri文字列
	// (戻り値) : 相対パス
	//   例: dir    : content://...primary%3Atama
	//       target : content://...primary%3Atama%2Ffuga%2Fhoge.txt
	//       -> /fuga/hoge.txt
	public static String getDecodeRelative( String dir, String target )
	{
		String dirName = getDecodePathName( dir );
		String fileName = getDecodePathName( target );
		// Pattern.quote makes the directory path a literal; its first occurrence is removed, and a
		// target that does not contain it comes back whole.
		return fileName.equals( dirName ) ? "/" : fileName.replaceFirst( Pattern.quote( dirName ), "" );
	}

	// Uri文字列からディレクトリ部と拡張子を取り除く
	// デコードしない。
	//   uri : Uri文字列
	// (戻り値) : 拡張子無しのファイル名(デコードしない)
	public static String getUriFileNameWithoutExt( String uri )
	{
		String dirName = getUriDirName( uri );
		String extName = getUriExtName( uri );
		// Example: .../primary%3Atama%2Fhoge.txt loses the directory part ending in %2F and the
		// .txt, leaving hoge; replace removes every occurrence, not only the prefix and suffix.
		return uri.replace( dirName, "" ).replace( extName, "" );
	}

	// Uri文字列から拡張子([.]込み)を取り出す
	// (戻り値) : 拡張子、無ければ空文字列
	public static String getUriExtName( String uri )
	{
		return ( uri.lastIndexOf( '.' ) >= 0 ) ?
			uri.substring( uri.lastIndexOf( '.' ) ) :
			"";
	}
	// Uri文字列からディレクトリ部分だけ取り出す
	// デコードしない。最後に区切り([%2F]または[%3A])がつく。
	// (戻り値) : ディレクトリ部分、区切りが無ければ空文字列
	public static String getUriDirName( String uri )
	{
		// The last %2F wins, and %3A is used only when there is no %2F, so the result ends at the
		// innermost separator, which ix + 3 keeps.
		int ix = uri.lastIndexOf( "%2F" );
		if ( ix == -1 ) {
			ix = uri.lastIndexOf( "%3A" );
		}
		return ( ix != -1 ) ?
			uri.substring( 0, ix + "%xx".length() ) :
			"";
	}

	// 新アイテムのファイル名から新しいURIを作成して返す
	//   olduri : Uri文字列
	//   newitem : ファイル名(デコードしない)
	// (戻り値) : 新しい Uri文字列
	public static String getNewFileName( String olduri, String newitem )
	{
		String enc_newitem = Uri.encode( newitem );

		// 最後にファイル名区切りがあるかチェック
		String s = olduri.substring( olduri.length() - "%xx".length() );
		return s.equals( "%3A" ) ?
			olduri + enc_newitem :
			olduri + "%2F" + enc_newitem;
	}

	// ファイルを作成する
	public static Boolean createFile( Context context, String dirUri, String fileUri )
	{
		Boolean createOK = false;
		DocumentFile df = DocumentFile.fromTreeUri( context, Uri.parse( dirUri ) );
		String dirPath = getDecodePathName( dirUri );
		// dirUri must contain %3A, or dirPath is empty and charAt throws. The trailing '/' stops
		// the prefix removal from leaving a leading slash, which would produce an empty first
		// part.
		if ( dirPath.charAt( dirPath.length() - 1 ) != '/' ) dirPath += "/";
		String fileName = getDecodePathName( fileUri ).replaceFirst( Pattern.quote( dirPath ), "" );
		String[] hier = fileName.split( "/" );
		fileName = hier[ hier.length - 1 ];

		// Every part except the last is walked as a folder: for dir /tama and file
		// /tama/fuga/hoge.txt, hier is [fuga, hoge.txt], so fuga is looked up and hoge.txt is
		// created in it.
		for ( int cnt = 0; cnt < hier.length - 1; ++cnt ) {
			df = df.findFile( hier[ cnt ] );
			// 途中のフォルダが無くなっていれば作成失敗
			if ( df == null ) return createOK;
		}
		// 拡張子が[.txt]のときはtextに、そうでないときはバイナリ
		if ( getUriExtName( fileUri ).equals( ".txt" ) ) {
			createOK = ( df.createFile( Const.Mime.TXT, fileName ) != null );
		} else {
			createOK = ( df.createFile( Const.Mime.BIN, fileName ) != null );
		}
		return createOK;
	}

	// ファイルを削除する
	public static Boolean deleteFile( Context context, String uri )
	{
		Boolean deleteOK = false;
		DocumentFile df = DocumentFile.fromSingleUri( context, Uri.parse( uri ) );
		// Folders and missing documents are not deleted and return false.
		if ( df.isFile() ) {
			deleteOK = df.delete();
		}
		return deleteOK;
	}

	// ファイル存在チェック
	//   uri   : Uri文字列
	// (戻り値) : ファイルが存在すればtrue
	public static Boolean isExist( Context context, String uri )
	{
		// 存在チェック
		Uri fileUri = Uri.parse( uri );
		return DocumentFile.fromSingleUri( context, fileUri ).exists();
	}


	//////////////////////////////////////////////////////////////////////////////////
	// ローカル暗号化保存
	//
	private static final String KEY_ALIAS = "tompass_local";
	private static final int GCM_IV_SIZE = 12;
	private static final int GCM_TAG_BITS = 128;
	/**
	 * DecryptLocal sets this when the key cannot be loaded, and LoadLocalString reads it right
	 * after that call to decide whether a failed file may be deleted.
	 */
	private static Boolean KeyTransientError = false;

	private static SecretKey LoadLocalKey()
	{
		try {
			KeyStore ks = KeyStore.getInstance( "AndroidKeyStore" );
			ks.load( null );

			// The key is generated on first use and read back from the keystore under KEY_ALIAS
			// after that; any failure on either path gives null.
			if ( ks.getEntry( KEY_ALIAS, null ) == null ) {
				KeyGenerator kg = KeyGenerator.getInstance(
					KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore" );

				KeyGenParameterSpec spec =
					new KeyGenParameterSpec.Builder(
						KEY_ALIAS,
						KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT )
					.setBlockModes( KeyProperties.BLOCK_MODE_GCM )
					.setEncryptionPaddings( KeyProperties.ENCRYPTION_PADDING_NONE )
					.build();

				kg.init( spec );
				kg.generateKey();	// これをするとKeyStoreに登録される
			}
			KeyStore.SecretKeyEntry entry = (KeyStore.SecretKeyEntry) ks.getEntry( KEY_ALIAS, null );
			return entry.getSecretKey();
		} catch ( Exception e ) {
			return null;
		}
	}

	private static String LocalTransform()
	{
		return KeyProperties.KEY_ALGORITHM_AES + "/" +
			KeyProperties.BLOCK_MODE_GCM + "/" +
			KeyProperties.ENCRYPTION_PADDING_NONE;
	}

	// AndroidKeystore(AES-GCM)で暗号化, 形式: [iv(12byte) | ciphertext+tag]
	private static byte[] EncryptLocal( byte[] plaintext ) {
		try {
			SecretKey key = LoadLocalKey();
			if ( key == null ) return null;
			Cipher cipher = Cipher.getInstance( LocalTransform() );
			cipher.init( Cipher.ENCRYPT_MODE, key );	// IVは自動生成
			// The cipher supplies the IV, and GCM appends a 16-byte tag, so a 5-byte plaintext
			// becomes 12 + 5 + 16 = 33 bytes.
			byte[] iv = cipher.getIV();	// 12byte
			byte[] enc = cipher.doFinal( plaintext );
			byte[] result = new byte[ GCM_IV_SIZE + enc.length ];
			System.arraycopy( iv, 0, result, 0, GCM_IV_SIZE );
			System.arraycopy( enc, 0, result, GCM_IV_SIZE, enc.length );
			return result;
		} catch ( Exception e ) {
			return null;
		}
	}

	private static byte[] DecryptLocal( byte[] data )
	{
		// The flag is cleared on every call so a value from an earlier decrypt cannot carry over
		// into this result.
		KeyTransientError = false;

		SecretKey key = LoadLocalKey();
		if ( key == null ) { KeyTransientError = true; return null; }	// 鍵が取れないのは一時異常扱い

		// Data no longer than the IV holds no ciphertext; this counts as a bad file, not as a
		// transient error.
		if ( data.length <= GCM_IV_SIZE ) return null;

		try {
			Cipher cipher = Cipher.getInstance( LocalTransform() );
			GCMParameterSpec param = new GCMParameterSpec( GCM_TAG_BITS, data, 0, GCM_IV_SIZE );
			cipher.init( Cipher.DECRYPT_MODE, key, param );
			// For a 33-byte file the IV is bytes 0–11 and the remaining 21 bytes are ciphertext
			// plus tag; a tag mismatch throws and gives null.
			return cipher.doFinal( data, GCM_IV_SIZE, data.length - GCM_IV_SIZE );
		} catch ( Exception e ) {
			return null;
		}
	}

	// ファイルを丸ごとbyte[]で読み込み
	private static byte[] ReadFileBytes( String filePath )
	{
		File f = new File( filePath );
		if ( ! f.exists() ) return null;
		try {
			FileInputStream fin = new FileInputStream( f );
			int tlen = (int)f.length();
			byte[] result = new byte[ tlen ];
			// A single read must fill the whole buffer; a short read returns null.
			int ret = fin.read( result );
			fin.close();
			if ( ret != tlen ) return null;
			return result;
		} catch ( Exception e ) {
			return null;
		}
	}

	// 暗号化ファイル読み込み
	public static String LoadLocalString( Context context, String filePath )
	{
		byte[] data = ReadFileBytes( filePath );
		if ( data == null ) return "";
		byte[] plain = DecryptLocal( data );
		if ( plain == null ) {
			// Only a key that could not be loaded keeps the file; data that does not decrypt is
			// deleted. Every failure, like a missing file, returns an empty string.
			if ( KeyTransientError ) return "";	// 一時異常: 不明ファイル扱いせず、消さない
			new File( filePath ).delete();	// 復号不可なら不明ファイルとして削除
			return "";
		}
		return new String( plain, StandardCharsets.UTF_8 );
	}

	// 暗号化ファイルを保存
	//   filename : 保存ファイル名
	//   str : 保存文字列
	// (戻り値) : 保存成否(true/false)
	public static Boolean SaveLocalString( Context context, String filename, String str )
	{
		// Nothing is written when encryption fails; otherwise any existing file of that name is
		// overwritten.
		byte[] enc = EncryptLocal( str.getBytes( StandardCharsets.UTF_8 ) );
		if ( enc == null ) return false;
		try {
			FileOutputStream outs = new FileOutputStream( filename );
			outs.write( enc );
			outs.close();
			return true;
		} catch ( Exception e ) {
			return false;
		}
	}


	//////////////////////////////////////////////////////////////////////////////////
	// パスワードのキャッシュ保存
	//
	public static String LoadPwCache( Context context )
	{
		File cacheDir = context.getNoBackupFilesDir();
		String[] list = cacheDir.list();
		if ( list == null ) return "";
		for ( int cnt = 0; cnt < list.length; ++cnt ) {
			// Returns the first entry whose name starts with CACHE_PREFIX; SavePwCache clears old
			// entries first, so normally only one exists.
			if ( list[ cnt ].indexOf( Const.CACHE_PREFIX ) == 0 ) {
				return LoadLocalString( context, cacheDir + "/" + list[ cnt ] );
			}
		}
		return "";
	}

	public static void SavePwCache( Context context, String password )
	{
		// 前のは消しておく
		ClearPwCache( context );

		// Noバックアップフォルダに保存(暗号化)
		File cacheDir = context.getNoBackupFilesDir();
		// The current time in milliseconds, placed after CACHE_PREFIX, makes the file name
		// distinct.
		String postfix = String.valueOf( Calendar.getInstance().getTime().getTime() );
		SaveLocalString( context, cacheDir.getPath() + "/" + Const.CACHE_PREFIX + postfix, password );
	}

	// キャッシュ削除
	public static void ClearPwCache( Context context )
	{
		File cacheDir;
		File[] flist;

		// noBackupフォルダのファイルの削除
		cacheDir = context.getNoBackupFilesDir();
		flist = cacheDir.listFiles();
		if ( flist != null ) {
			for ( int cnt = 0; cnt < flist.length; ++cnt ) {
				if ( flist[ cnt ].getName().indexOf( Const.CACHE_PREFIX ) == 0 ) {
					flist[ cnt ].delete();
				}
			}
		}

		// キャッシュフォルダのファイルの削除
		cacheDir = context.getCacheDir();
		flist = cacheDir.listFiles();
		if ( flist != null ) {
			for ( int cnt = 0; cnt < flist.length; ++cnt ) {
				if ( flist[ cnt ].getName().indexOf( Const.CACHE_PREFIX ) == 0 ) {
					flist[ cnt ].delete();
				}
			}
		}
	}


	//////////////////////////////////////////////////////////////////////////////////
	// プレパスの保存
	// ローカル暗号化ファイル (nobackup/prepass)へ保存する
	// SharedPreferencesに旧形式で残っていればファイルへ移す
	//
	public static String LoadPrePassword( Context context )
	{
		String path = context.getNoBackupFilesDir() + "/" + Const.PREPASS_FILE;
		String pass = LoadLocalString( context, path );
		// An empty result also covers a missing or undecryptable file, so the legacy preference is
		// checked in all those cases.
		if ( pass.length() == 0 ) {
			// SharedPreferencesが存在するか
			SharedPreferences prefs = context.getSharedPreferences( Const.PREFERENCE_MAIN, Context.MODE_PRIVATE );
			String oldpass = prefs.getString( Const.Key.PrePassword, "" );
			if ( oldpass.length() > 0 ) {
				// ファイルを作って再度読み込み
				// 保存できたときだけ旧形式を消す
				if ( SaveLocalString( context, path, oldpass ) ) {
					prefs.edit().remove(Const.Key.PrePassword).apply();
				}
				// The value is read back through the file; if saving failed this gives an empty
				// string and the preference is kept for the next attempt.
				return LoadLocalString( context, path );
			}
		}
		return pass;
	}

	public static void SavePrePassword( Context context, String pass )
	{
		String path = context.getNoBackupFilesDir() + "/" + Const.PREPASS_FILE;
		// An empty password removes the file instead of storing an empty string.
		if ( pass.length() == 0 ) { new File( path ).delete(); return; }
		SaveLocalString( context, path, pass );
	}

	//////////////////////////////////////////////////////////////////////////////////
	// CtbLevel設定
	//
	public static int LoadCtbLevel( Context context )
	{
		SharedPreferences prefs = context.getSharedPreferences( Const.PREFERENCE_MAIN, Context.MODE_PRIVATE );
		return prefs.getInt( Const.Key.CtbLevel, 0 );
	}
	public static void SaveCtbLevel( Context context, int level )
	{
		SharedPreferences prefs = context.getSharedPreferences( Const.PREFERENCE_MAIN, Context.MODE_PRIVATE );
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt( Const.Key.CtbLevel, level );
		editor.apply();
	}

	//////////////////////////////////////////////////////////////////////////////////
	// パスワードキャッシュクリア用タイマー
	//
	private static PendingIntent pwAlarm = null;
	/**
	 * These hold the most recently scheduled PendingIntents, so ClearTimers can cancel them.
	 */
	private static PendingIntent clipAlarm = null;

	public static void SetPwTimer( Context context, long sec )
	{
		File cacheDir = context.getNoBackupFilesDir();
		String[] list = cacheDir.list();
		Boolean found = false;

		if ( list != null ) {
			for ( int cnt = 0; cnt < list.length; ++cnt ) {
				if ( list[ cnt ].indexOf( Const.CACHE_PREFIX ) == 0 ) {
					found = true;
					break;
				}
			}
		}

		// The cache timer is scheduled only when a password cache file exists.
		if ( found ) {
			pwAlarm = scheduleAlarm( context, Const.ACTION_CACHE_FIRE, sec, null );
		}
	}


	//////////////////////////////////////////////////////////////////////////////////
	// クリップボードクリア用タイマー
	//
	public static void SetClipboardTimer( Context context, long sec, String str )
	{
		// An empty string neither schedules a timer nor changes ClipText.
		if ( str.length() > 0 ) {
			ClipText = str;

			// クリップボードタイマー設定
			clipAlarm = scheduleAlarm( context, Const.ACTION_CLIP_FIRE, sec, str );
		}
	}

	// クリアタイマーすべてキャンセル
	public static void ClearTimers( Context context )
	{
		AlarmManager am = (AlarmManager)context.getApplicationContext().getSystemService( Context.ALARM_SERVICE );
		if ( pwAlarm   != null ) { am.cancel( pwAlarm );   }
		if ( clipAlarm != null ) { am.cancel( clipAlarm ); }
	}

	// PendingIntentの生成(cliptextがnullのときタグ追加なし)
	// セットしたPendingIntentを返す
	private static PendingIntent scheduleAlarm( Context context, String intentAction, long sec, String cliptext )
	{
		Context ctx 	  = context.getApplicationContext();
		Intent  intent	  = new Intent( ctx, CleaningReceiver.class );
		intent.setAction( intentAction );
		if ( cliptext != null ) {
			intent.putExtra( Const.PARAM_CLIPTEXT, cliptext );
		}
		// The request code is the action's hash, so each action has one PendingIntent;
		// FLAG_UPDATE_CURRENT swaps in the newest clip text, and rescheduling replaces the earlier
		// alarm.
		PendingIntent retval = PendingIntent.getBroadcast(
			ctx, intentAction.hashCode(),
			intent, PendingIntent.FLAG_UPDATE_CURRENT|PendingIntent.FLAG_IMMUTABLE );

		AlarmManager am = (AlarmManager)ctx.getSystemService( Context.ALARM_SERVICE );
		// sec is added directly to elapsedRealtime, which counts milliseconds, so callers pass the
		// delay in milliseconds.
		long when = SystemClock.elapsedRealtime() + sec;
		if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !am.canScheduleExactAlarms() ) {
			// A12 から、正確アラーム設定許可が無いときは非正確アラームにする
			am.setAndAllowWhileIdle( AlarmManager.ELAPSED_REALTIME_WAKEUP, when, retval );
		} else {
			am.setExactAndAllowWhileIdle( AlarmManager.ELAPSED_REALTIME_WAKEUP, when, retval );
		}

		return retval;
	}

	// クリップボードクリアする（クリップボードに入っている文字列と比較）
	static public void ClearClipboard( Context context, String cliptext )
	{
		if (cliptext == null) return;
		if (cliptext.length() == 0) return;

		ClipboardManager cm = (ClipboardManager)context.getSystemService( Context.CLIPBOARD_SERVICE );

		// クリアする
		ClipData ret = cm.getPrimaryClip();
		if ( ret != null ) {
			// Only the first item is compared, and the clipboard is replaced with an empty clip
			// only if it still holds exactly this text, so anything copied since is left alone.
			ClipData.Item item = ret.getItemAt( 0 );
			CharSequence text = item.getText();
			if ( text != null && text.toString().equals( cliptext ) ) {
				cm.setPrimaryClip( ClipData.newPlainText( "", "" ) );
			}
		}
	}

	//////////////////////////////////////////////////////////////////////////////////
	// メッセージダイアログ表示
	//

	// ダイアログ表示して、押すだけ
	public static void MessageShow(Context context, String s)
	{
		Dialog dialog = new Dialog( context, R.style.Theme_TomPass_Dialog );
		dialog.setContentView( R.layout.dialog_simple );
		dialog.getWindow().setBackgroundDrawableResource( android.R.color.transparent );
		((TextView)dialog.findViewById( R.id.textPasswordDialog )).setText( s );
		((Button)dialog.findViewById( R.id.buttonPwCancel )).setOnClickListener(
				new View.OnClickListener()
				{
					public void onClick( View view )
					{
						dialog.cancel();
					}
				}
		);
		dialog.show();
	}
}
