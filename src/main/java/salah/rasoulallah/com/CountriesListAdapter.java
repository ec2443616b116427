/*
 * Builds one row for each StatisticsData entry in a ranked country list. Each row shows a
 * zero-padded rank, the country name, the count with thousands separators, the user code and a
 * flag image. The flag comes from looking up the lowercased country name in AppData.flags and
 * using the result as a drawable name. Names not in the map fall back to "ic_launcher". A fresh
 * row view is inflated on every call; convertView is not reused.
 */
package salah.rasoulallah.com;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Locale;

public class CountriesListAdapter extends ArrayAdapter<onlineAnalysis.StatisticsData> {
    private final Context context;
    private final ArrayList<onlineAnalysis.StatisticsData> statisticsDataArray;
    Typeface font;

    public CountriesListAdapter(Context context, ArrayList<onlineAnalysis.StatisticsData> objects, Activity activity) {
        super(context, R.layout.country_list_item, objects);
        this.context = context;
        this.statisticsDataArray = objects;

        // The font is loaded once per adapter and shared by every row.
        font = Typeface.createFromAsset(context.getAssets(), "about.otf");
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View rowView = inflater.inflate(R.layout.country_list_item, parent, false);
        TextView order = rowView.findViewById(R.id.txtOrder);
        TextView from = rowView.findViewById(R.id.txtViewFrom);
        TextView count = rowView.findViewById(R.id.txtViewCount);
        TextView userId = rowView.findViewById(R.id.txtViewUserId);
        ImageView imgFlag = rowView.findViewById(R.id.imgViewFlag);
        order.setTypeface(font);
        from.setTypeface(font);
        count.setTypeface(font);
        userId.setTypeface(font);

        onlineAnalysis.StatisticsData item = statisticsDataArray.get(position);
        String ord = "";
        // Pads single-digit ranks: position 0 gives "01", 8 gives "09", 9 gives "10".
        if (position < 9)
            ord = "0" + (position + 1);
        else ord = (position + 1) + "";
        // These two checks rewrite the country field on the item itself, so the new name stays in
        // the backing list after this row is drawn.
        if (item.country.toLowerCase().equals("israel"))
            item.country = "Palestine";
        if (item.country.toLowerCase().contains("palestinian"))
            item.country = "Palestine";
        String countryCode = AppData.flags.containsKey(item.country.toLowerCase()) ? AppData.flags.get(item.country.toLowerCase()) : "ic_launcher";
        order.setText(ord);
        from.setText(item.country);
        // count must be a string that parses as an int, e.g. "1234567" shows as "1,234,567".
        // Locale.ENGLISH keeps comma separators and Latin digits whatever the device locale.
        count.setText(String.format(Locale.ENGLISH, "%,d", Integer.parseInt(item.count)));
        userId.setText("code : " + item.userId);

        countryCode=countryCode.trim().toLowerCase();
        // getIdentifier returns 0 when no drawable has that name.
        int imageResource = context.getResources().getIdentifier("drawable/" + countryCode, null, context.getPackageName());


        imgFlag.setImageResource(imageResource);


        return rowView;
    }


}
