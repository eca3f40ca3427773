/*
 * List adapter for stored records, built on the platform's two-line list item. Line one shows the
 * date and time joined by a space, and line two shows the network type.
 */
package ntu.speedman;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

/**
 * One row per stored record: its date and time over its network type.
 */
public class RecordAdapter extends ArrayAdapter<DataEntry> {

    public RecordAdapter(Context context, List<DataEntry> records) {
        super(context, android.R.layout.simple_list_item_2, records);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused as it is, and both texts are overwritten below, so no old value
        // stays.
        View row = convertView != null ? convertView
                : LayoutInflater.from(getContext()).inflate(android.R.layout.simple_list_item_2, parent, false);
        // The item comes from the list passed in, in that list's order.
        DataEntry record = getItem(position);
        ((TextView) row.findViewById(android.R.id.text1)).setText(record.date + " " + record.time);
        ((TextView) row.findViewById(android.R.id.text2)).setText(record.networkType);
        return row;
    }
}
