/*
 * Checks and generates password text. CheckInvalidChar accepts only printable ASCII without
 * spaces. CreatePassword builds 12 random characters from PW_AUTO and retries until each character
 * class appears.
 */
package jp.fendatix.tompass;

import java.security.SecureRandom;

/****************************************************************
 * パスワードテキストのチェックと、生成
 * パスワード文字："!#$%&=123456789abcdefghijkmnpqwxyzABCDEFGHJKLMNPQRSTUVWXYZ"
 ****************************************************************/
public class PasswordText {
	private static final String PW_KIGOU = "!#$%&=";
	/**
	 * The letters I, O and l are left out of the pool.
	 */
	private static final String PW_AUTO = PW_KIGOU + "123456789" + "abcdefghijkmnpqwxyz" + "ABCDEFGHJKLMNPQRSTUVWXYZ"; //(I,O,lを含まない)
	/**
	 * One shared SecureRandom serves every generated password.
	 */
	private static final SecureRandom RANDOM = new SecureRandom();

	
/** パスワード文字のチェック 
 * @param pass
 * @return true NGCHAR FOUND*/
public static Boolean CheckInvalidChar(String pass) {
	//-------------------
	char[] pws = pass.toCharArray();     
     for ( int L=0; L<pws.length; L++ ) {
	    int code = (int)pws[L];

	    // 空白・制御文字・非ASCII文字はNG
	    if (code <= (int)' ') return true;
	    // Together with the check above, this passes only codes 0x21 through 0x7E. An empty string
	    // passes.
	    if (code >= 0x7F) return true;
    }

    // 見つからなかった
    return false;
}


/** 
 * ランダム・パスワード生成 
 * 12文字 / 英大小、数字、記号が混在するようにで生成。
 */  
public static String CreatePassword() {	
	// ランダム文字列
	boolean smallF;
    boolean bigF;
    boolean numF;
    boolean kigoF;
    
    int     passLen = 12;
    char[]  passCH  = PW_AUTO.toCharArray(); 
    String  pass    = "";
    char    ret;
    
    // Each pass builds a whole new 12-character candidate and discards it unless all four classes
    // appear, so the number of tries varies.
    while (true) {
    	pass    = "";
    	smallF = false;
    	bigF   = false;
    	numF   = false;
    	kigoF  = false;
    
	    for (int i=0; i<passLen; i++) {
	    	// ランダムにchar選択
	    	int v = RANDOM.nextInt(PW_AUTO.length());
	    	ret = passCH[v];
	    	
	    	pass = pass + ret;
	    	
	    	if (ret >= 'a' && ret <='z') {
	    		smallF = true;
	    	} else if (ret >= 'A' && ret <='Z') {
	    		bigF = true;
	    	} else if (ret >= '0' && ret <='9') {
	    		numF = true;
	    	} else if (PW_KIGOU.contains(String.valueOf(ret))) {
	    		kigoF = true;
	    	}
	    }
	    
	    // A candidate such as one with no symbol fails here and the loop starts over from an empty
	    // string.
	    if (smallF && bigF && numF && kigoF) break;
    }
	return pass;
}

}
