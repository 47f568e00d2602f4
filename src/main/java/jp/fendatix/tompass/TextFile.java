/*
 * Converts text to and from files in a named encoding, on top of TomboFile's byte reading and
 * writing. Line ends are written with a chosen separator and read back as "\n".
 */
package jp.fendatix.tompass;

import android.content.Context;

import java.io.UnsupportedEncodingException;

public class TextFile extends TomboFile {

         static public String Read(Context context,String Path,String Encode){

            byte[]ary=ReadFile(context,Path);
            // On a failed read, "" comes back and Status keeps the error code that ReadFile set.
            if (ary == null) {
                return "";
            }
            String ret=GetByteToString(ary,Encode);
            Status = OK;
            return ret;
        }
        static public void Write(Context context,String Path,String mSrc,String Encode,String mcrlf){


            String sSrc=mSrc;
            // With "\r\n", "a\nb" is written as "a\r\nb", and GetByteToString turns it back into
            // "a\nb" when read.
            if (!mcrlf.equals("\n")) {
                sSrc=sSrc.replace("\n",mcrlf);
            }

            byte[] ary=null;
            try {
                ary=sSrc.getBytes(Encode);
            } catch (UnsupportedEncodingException e) {

            }
            WriteFile(context,Path, ary);
        }
}
