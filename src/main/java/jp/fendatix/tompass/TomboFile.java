/*
 * Reads and writes whole files as byte arrays, at either a content URI (path starting "content:")
 * or an absolute file path starting "/". Results go into the shared static Status rather than
 * exceptions: each read or write sets it to OK or an error code, so a caller checks it right after
 * the call, before another call overwrites it. Reads fill a buffer sized from the file's reported
 * length, and text decoding turns CRLF into LF.
 */
package jp.fendatix.tompass;

import android.content.Context;
import android.net.Uri;

import androidx.documentfile.provider.DocumentFile;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

public class TomboFile {

    static public final int READERR_OPEN = -1;
    static public final int READERR_SIZE1 = -2;
    static public final int READERR_SIZE2 = -3;
    static public final int READERR_SIZE3 = -4;
    static public final int READERR_SIZE4 = -5;
    static public final int READERR_SIZE5 = -6;
    static public final int READERR_PASSWORD = -7;
    static public final int WRITEERR = -10;
    static public final int OK = 0;

    /**
     * Shared by every caller; it holds the outcome of the most recent operation that set it.
     */
    public static int Status = OK;

    protected static byte[] ReadFile(Context context, String Path){
        int bytemax=0;

        InputStream istream = null;
        Uri uri = Uri.parse(Path);

        // The path prefix picks the source: "content:" goes through the content resolver and a
        // leading "/" opens a plain file.
        if (Path.indexOf("content:")==0) {
            DocumentFile docfile=DocumentFile.fromSingleUri(context,uri);
            if(!docfile.exists()){
                Status=READERR_OPEN;
            }
            // The document's reported length sets the buffer size and how many bytes the loop
            // below expects.
            bytemax=(int)docfile.length();
            try{
            istream=context.getContentResolver().openInputStream(uri);}
            catch(Exception ex){
                Status=READERR_OPEN;
                return null;
            }
        }

        if (Path.indexOf("/")==0) {
            File infile=new File(Path);
            bytemax=(int)infile.length();
            try {
                istream=new FileInputStream(infile);
            } catch (Exception e) {
                Status=READERR_OPEN;
                return null;
            }
        }
        // For an empty file bytemax is 0, nothing is read, and an empty array comes back with OK.
        byte[] ary=new byte[bytemax];
        int i=0;
        try{
            // Reads until the buffer is full, as a stream may deliver it in parts; a stream that
            // ends first is reported as READERR_SIZE1.
            int n;
            while(i<bytemax && (n=istream.read(ary,i,bytemax-i))>0){
                i+=n;
            }
            istream.close();
            // For example, with bytemax 100 and a stream that ends after 60 bytes, i stops at 60
            // and the partial buffer is dropped.
            if (i!=bytemax){
                Status=READERR_SIZE1;
                return null;
            }
        }
        catch(Exception ex){
            // Closes again so the stream is released even when reading threw; a failure on this
            // close is ignored.
            try{ istream.close(); }catch(Exception e){}
            Status=READERR_SIZE2;
            return null;
        }

        Status=OK;
        return ary;
    }
    protected static void WriteFile(Context context, String Path,byte[] ary){
        OutputStream ostream=null;
        if (Path.indexOf("content:")==0){
            Uri uri=Uri.parse(Path);

            try {
                // "wt" truncates, so a shorter text leaves none of the old file's tail behind.
                ostream=context.getContentResolver().openOutputStream(uri, "wt");
            } catch (Exception e) {
                Status=WRITEERR;
                return;
            }
        }
        // A leading "/" writes a plain file, and FileOutputStream without append replaces any
        // existing content.
        if(Path.indexOf("/")==0){
            try{
                File outfile=new File(Path);
                ostream=new FileOutputStream(outfile);
            }
            catch (Exception ex){
                Status=WRITEERR;
                return;
            }
        }
        try{
            ostream.write(ary);
            ostream.close();
        }
        catch (Exception ex){
            try{ ostream.close(); }catch(Exception e){}
            Status=WRITEERR;
            return;
        }

        Status=OK;
    }

    /**
     * Decodes with the named charset and turns each CRLF into LF, so "a\r\nb" becomes "a\nb" while
     * a lone "\r" is kept; an unknown charset name gives "".
     */
    protected static String GetByteToString(byte[] ary, String Encode){

        String mstr="";
        try {
            mstr=new String(ary,Encode);
        } catch (UnsupportedEncodingException e) {
        }
        return mstr.replaceAll("\r\n","\n");
    }




}
