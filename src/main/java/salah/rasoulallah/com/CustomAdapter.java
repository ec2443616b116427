/*
 * Shows a list of strings as centered, checkable rows in a custom font, with the row at
 * activePosition marked as checked. Rows reuse convertView when one is supplied.
 */
package salah.rasoulallah.com;

import android.content.Context;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;

public class CustomAdapter extends ArrayAdapter<String> {


    int activePosition = 0;
    /**
     * The same array handed to the superclass, read here directly by position.
     */
    String[] items;
    Typeface typeface;

    public CustomAdapter(Context context, int resource, int textViewResourceId,
                         String[] objects, int activePosition) {
        super(context, resource, textViewResourceId, objects);
        this.activePosition = activePosition;
        this.items = objects;
        // The typeface is loaded once, in the constructor, and shared by all rows.
        typeface = Typeface.createFromAsset(getContext().getAssets(), "about.otf");



    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // The resource ids passed to the constructor are not used here; rows are always
            // inflated from simple_list_item_checked.
            convertView = LayoutInflater.from(getContext())
                    .inflate(android.R.layout.simple_list_item_checked, parent, false);
        }


        // The simple_list_item_checked root is a CheckedTextView.
        if (convertView instanceof CheckedTextView) {

            CheckedTextView ctv = (CheckedTextView) convertView;
            ctv.setTypeface(typeface);
            ctv.setText(items[position]);
            ctv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
            // activePosition is fixed at construction, so the checked row only changes if a new
            // adapter is made.
            if (position == activePosition) {

                ctv.setChecked(true);
            }
            ctv.setGravity(Gravity.CENTER);

        }

        return convertView;
    }


}
