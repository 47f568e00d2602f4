/*
 * Holds a DocumentFile with its path, name, extension and directory flag.
 */
package jp.fendatix.tompass;

import androidx.documentfile.provider.DocumentFile;

public class DocInfo {
    DocumentFile doc;
    String uripath;
    String name;
    String ext;
    Boolean isDir;
}
