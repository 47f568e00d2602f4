/*
 * Reads and writes password-protected text files laid out as the ASCII header "BF01", a 4-byte
 * little-endian text length, then Blowfish-CBC ciphertext of 8 random bytes, the 16-byte MD5 of
 * the text, the text and zero padding. Both directions use the MD5 of the password's ASCII bytes
 * as key and the same fixed 8-byte IV, so Read undoes what Write builds. Each call resets the
 * shared Status to OK and sets an error code on failure, and Read also returns an empty string
 * when it fails.
 */
package jp.fendatix.tompass;

import android.content.Context;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;

//////////////////////////////////////////////////////////////////////////////////
// CHIファイル関連
//
public class ChiFile extends TomboFile
{
	private static final String CHI_HEADER = "BF01";	// ChiFileヘッダ
	private static final String IV = "BLOWFISH";		// blowfish用IV
	private static final int DATA_RAND_SIZE  = 8;		// 乱数サイズ
	private static final int DATA_SUM_SIZE   = 16;		// チェックサムサイズ
	
	// CHIファイルからパスワードで復号
	//   filename : ファイル名
	//   filecode : テキストのファイルコード
	//   linefmt  : テキストの改行コード
	//   decpass  : 復号パスワード
	//   ※エラーのときはStatusに入る
	// (戻り値) : 読み込んだテキスト
	//
	public static String Read( Context context, String filename, String filecode, String linefmt, String decpass )
	{
		// 状態クリア
		Status = OK;
		
		// 復号パスワード入力チェック
		if ( decpass.length() == 0 ) { Status = READERR_PASSWORD; return ""; }
		
		// ファイルを読み込む
		byte[] readbytelist = ReadFile( context, filename );
		if ( readbytelist == null ) return "";
		
		// ファイルサイズチェック
		int n = readbytelist.length;
		// Eight bytes are header plus length, so a file of 8 bytes or fewer leaves no ciphertext.
		if ( n <= 8 ) { Status = READERR_SIZE3; return ""; }
		
		// 平文部分サイズを取り出す
		int rawsize = 0;
		// Byte 7 is shifted in first and ends up most significant, so bytes 4–7 of 2C 01 00 00
		// give 0x012C = 300; a set top bit in byte 7 makes the value negative, and that is
		// rejected below.
		rawsize <<= 8; rawsize += 0xff & readbytelist[ 7 ];
		rawsize <<= 8; rawsize += 0xff & readbytelist[ 6 ];
		rawsize <<= 8; rawsize += 0xff & readbytelist[ 5 ];
		rawsize <<= 8; rawsize += 0xff & readbytelist[ 4 ];
		if ( rawsize < 0 ) { Status = READERR_SIZE4; return ""; }
		
		// 暗号部分を切り出す
		if ( n <= ( 8 + rawsize ) ) { Status = READERR_SIZE4; return ""; }
		byte[] rawbytelist = Arrays.copyOfRange( readbytelist, 8, n );
		
		// 復号(byte[]->byte[])
		try {
			// Any exception during the digest, key setup or decryption is reported as a password
			// error.
			byte[] hdig = MessageDigest.getInstance( "MD5" ).digest( decpass.getBytes( StandardCharsets.US_ASCII ) );
			BlowFish bf = new BlowFish( hdig );
			bf.setIV( IV.getBytes( StandardCharsets.US_ASCII ) );
			rawbytelist = bf.decryptCBC( rawbytelist );
		} catch ( Exception DEC_ex ) {
			Status = READERR_PASSWORD;
			return "";
		}
		
		// 平文部分サイズチェック
		n = rawbytelist.length;
		// The decrypted block must hold the random prefix, the checksum and the whole text, e.g.
		// at least 324 bytes for rawsize 300; bytes beyond that are padding and are ignored.
		if ( n < DATA_RAND_SIZE + DATA_SUM_SIZE + rawsize ) { Status = READERR_SIZE5; return ""; }
		
		// チェックサムのbyte[]切り出し
		byte[] chksumbytelist = Arrays.copyOfRange( rawbytelist, DATA_RAND_SIZE, DATA_RAND_SIZE + DATA_SUM_SIZE );
		
		// テキストのbyte[]切り出し
		byte[] textbytelist = Arrays.copyOfRange( rawbytelist, DATA_RAND_SIZE + DATA_SUM_SIZE, DATA_RAND_SIZE + DATA_SUM_SIZE + rawsize );
		
		// チェックサムのbyte[]計算と比較
		try {
			// A wrong password decrypts to unrelated bytes whose MD5 is not expected to match the
			// stored one, so a mismatch is reported as a password error.
			byte[] digest = MessageDigest.getInstance( "MD5" ).digest( textbytelist );
			for ( n = 0; n < DATA_SUM_SIZE; ++n ) {
				if ( chksumbytelist[ n ] != digest[ n ] ) { Status = READERR_PASSWORD; return ""; }
			}
		} catch ( Exception DIG_ex ) {
			Status = READERR_PASSWORD;
			return "";
		}
		
		String retval = GetByteToString( textbytelist, filecode );
		Status = OK;
		return retval;
	}
	
	// パスワードでCHIファイルにくるんで保存
	//   filename : ファイル名
	//   text     : 本文
	//   encpass  : 暗号パスワード
	//   filecode : テキストのファイルコード
	//   linefmt  : テキストの改行コード
	//   ※エラーのときはStatusに入る
	//
	public static void Write( Context context, String filename, String text, String encpass, String filecode, String linefmt )
	{
		Status = OK;
		
		// テキストを望む改行コードに
		if ( ! linefmt.equals( "\n" ) ) {
			// Text is held with \n breaks; each one becomes linefmt before encoding, and the
			// checksum covers the converted bytes.
			text = text.replace( "\n", linefmt );
		}
		
		// CHIヘッダバイト
		byte[] chiheadbytelist = CHI_HEADER.getBytes( StandardCharsets.US_ASCII );
		
		// 乱数8バイト
		byte[] randbytelist = new byte[ DATA_RAND_SIZE ];
		for ( int i = 0; i < DATA_RAND_SIZE; ++i ) {
			randbytelist[ i ] = (byte)( Math.random() * 255 );
		}
		
		// テキストのbyte[]とチェックサムバイト(byte->byte[])
		byte[] textbytelist, digest;
		try {
			textbytelist = text.getBytes( filecode );
			digest = MessageDigest.getInstance( "MD5" ).digest( textbytelist );
		} catch ( Exception ENC_ex ) {
			Status = WRITEERR;
			return;
		}
		
		// The length is stored little-endian, the way Read rebuilds it: 300 becomes 2C 01 00 00.
		byte[] rawsizebytelist = {
			(byte)( ( textbytelist.length >> 0  ) & 0xFF ),
			(byte)( ( textbytelist.length >> 8  ) & 0xFF ),
			(byte)( ( textbytelist.length >> 16 ) & 0xFF ),
			(byte)( ( textbytelist.length >> 24 ) & 0xFF )
		};
		
		// テキストのbyte[]に到達するために空白byteを詰める
		int blowfishAlign = ( ( textbytelist.length % 8 ) != 0 ) ? 8 - ( textbytelist.length % 8 ) : 0;
		
		// 乱数とチェックサムをテキストに追加
		// 有効な平文部分全体(byte[])
		byte[] rawbytelist = new byte[ blowfishAlign + DATA_RAND_SIZE + DATA_SUM_SIZE + textbytelist.length ];
		// The 24 bytes of prefix and checksum already fill three blocks, so padding the text to a
		// multiple of 8 aligns the whole array: 13 text bytes get 3 zero bytes at the end, 40
		// bytes in total.
		System.arraycopy( randbytelist,  0, rawbytelist, 0,                   DATA_RAND_SIZE );
		System.arraycopy( digest,        0, rawbytelist, DATA_RAND_SIZE,      DATA_SUM_SIZE );	// digest[ 0 ] - [ DATA_SUM_SIZE - 1 ]
		System.arraycopy( textbytelist,  0, rawbytelist, DATA_RAND_SIZE + DATA_SUM_SIZE, textbytelist.length );
		
		// 暗号化(byte[]->byte[])
		try {
			byte[] hdig = MessageDigest.getInstance( "MD5" ).digest( encpass.getBytes( StandardCharsets.US_ASCII ) );
			BlowFish bf = new BlowFish( hdig );
			bf.setIV( IV.getBytes( StandardCharsets.US_ASCII ) );
			rawbytelist = bf.encryptCBC( rawbytelist );
		} catch ( Exception ENC_ex ) {
			Status = WRITEERR;
			return;
		}
		
		// 書き込み用のバイト列を組み立てる
		byte[] writebytelist = new byte[ chiheadbytelist.length + rawsizebytelist.length + rawbytelist.length ];
		System.arraycopy( chiheadbytelist, 0, writebytelist, 0,                                       chiheadbytelist.length );
		System.arraycopy( rawsizebytelist, 0, writebytelist, chiheadbytelist.length,                  rawsizebytelist.length );
		// The header and length stay unencrypted in front of the ciphertext, at the offsets Read
		// uses.
		System.arraycopy( rawbytelist,     0, writebytelist, chiheadbytelist.length + rawsizebytelist.length, rawbytelist.length );
		
		WriteFile( context, filename, writebytelist );
	}
}
