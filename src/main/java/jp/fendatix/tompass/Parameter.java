/*
 * Holds settings as plain fields; MainActivity fills rootPath, curPath, charCode, crCode,
 * fontPitch and timeout_pw from preferences.
 */
package jp.fendatix.tompass;

public class Parameter {
    String crCode;
    String charCode;
    String rootPath;
    String curPath;
    String separater;
    int seplen;
    Boolean masking;
    Boolean browser;
    Boolean screenoff;
    Boolean sync;
    String[] regex;
    String[] masklist;
    int fontSize;
    int fontPitch;
    int buttonSize;
    long timeout_pw;
    long timeout_clip;
    public Parameter(){}
}
