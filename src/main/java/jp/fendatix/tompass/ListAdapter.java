/*
 * Shows each DocInfo row of a file list as a name label plus an icon button. The row whose uripath
 * equals the selected string is drawn as selected, and the label switches between monospace and
 * default type. The list passed in is kept by reference, so callers change that list and then call
 * notifyDataSetChanged to redraw.
 */
package jp.fendatix.tompass;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;

import java.util.List;

public class ListAdapter extends ArrayAdapter {
    private int layout;
    private List<DocInfo> pathData;
    private LayoutInflater inflater;
    private Resources res;
    /**
     * Uri string of the row to draw as selected. The constructor overwrites this with null, which
     * matches no row; clearSelect later sets it to the empty string.
     */
    private String select = "";
    private Boolean monofont = false;
    public ListAdapter(Context context, int resource, List<DocInfo> objects) {
        super(context, resource, objects);
        this.layout = resource;
        this.pathData = objects;
        this.res = context.getResources();
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.select = null;
    }
    /**
     * The list may pass in a recycled row as convertView. For that reason the typeface and both
     * selected flags are set on every path instead of being left from whatever row the view showed
     * before.
     */
    public View getView(int position, View convertView, ViewGroup parent) {
        if(convertView == null) {
            convertView = inflater.inflate(this.layout, null);
        }
        DocInfo doc = this.pathData.get(position);
        TextView filename = convertView.findViewById(R.id.textName);
        ImageButton imgView = convertView.findViewById(R.id.imageView);
        filename.setText(doc.name);
        if(this.monofont) {
            filename.setTypeface(Typeface.MONOSPACE);
        }else{
            filename.setTypeface(Typeface.DEFAULT);
        }
        // String.equals returns false for a null argument, so while select is null no row is
        // marked.
        if(doc.uripath.equals(this.select)){
            filename.setSelected(true);
            imgView.setSelected(true);
        }else{
            filename.setSelected(false);
            imgView.setSelected(false);
        }
        // Folders always get the folder icon. Files get an icon only for the four note extensions,
        // compared in lower case as stored in DocInfo.ext.
        if(doc.isDir) {
            imgView.setImageDrawable(ResourcesCompat.getDrawable(res, R.drawable.folder, null));
        }else{
            if(doc.ext.equals(".txt")) {
                imgView.setImageDrawable(ResourcesCompat.getDrawable(res, R.drawable.file_txt, null));
            }else if(doc.ext.equals(".chi")) {
                imgView.setImageDrawable(ResourcesCompat.getDrawable(res, R.drawable.file_chi, null));
            }else if(doc.ext.equals(".cta")) {
                imgView.setImageDrawable(ResourcesCompat.getDrawable(res, R.drawable.file_cta, null));
            }else if(doc.ext.equals(".ctb")) {
                imgView.setImageDrawable(ResourcesCompat.getDrawable(res, R.drawable.file_ctb, null));
            }
        }
        return convertView;
    }
    /**
     * Only stores the value. Rows change on the next redraw, for example after
     * notifyDataSetChanged, which chdir calls.
     */
    public void setSelect(String sel) {
        this.select = sel;
    }
    public void clearSelect() {
        this.select = "";
    }
    public void setMonoFont(Boolean mono) {
        this.monofont = mono;
    }
}
