package ntu.speedman;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * One result's details, by DataActivity's rules; the back key returns to the history list.
 */
public class DataFragment extends Fragment {
    /** The views of activity_data, in the order that showEntry fills. */
    static final int[] DETAIL_IDS = {R.id.show_date, R.id.show_time, R.id.show_ping, R.id.show_download_speed,
            R.id.show_upload_speed, R.id.show_network_type, R.id.show_public_ip, R.id.show_private_ip,
            R.id.show_latitude, R.id.show_longitude};

    DataEntry mData;
    MainActivity.HistoryPageFragmentListener mListener;

    public static DataFragment newInstance(DataEntry data, MainActivity.HistoryPageFragmentListener listener) {
        DataFragment fragment = new DataFragment();
        // Kept in the arguments, which the platform restores when it recreates the fragment.
        Bundle args = new Bundle();
        args.putSerializable("entry", data);
        fragment.setArguments(args);
        fragment.mListener = listener;
        return fragment;
    }

    /**
     * Fills ten views, given in DETAIL_IDS' order, with the entry's values: speeds in the unit
     * whose radio button id is selectedUnit, and "None" for coordinates of -1.
     */
    static void showEntry(View root, int[] ids, DataEntry entry, int selectedUnit) {
        double divisor = 1;
        String unit = " kbps";
        if (selectedUnit == R.id.unit_first) {
            divisor = 1024;
            unit = " Mbps";
        } else if (selectedUnit == R.id.unit_second) {
            divisor = 8;
            unit = " kBps";
        }
        boolean located = entry.latitude.intValue() != -1 || entry.longitude.intValue() != -1;
        String[] values = {entry.date, entry.time, Float.toString(entry.ping) + " ms",
                MapActivity.twoDecimal(entry.download / divisor) + unit,
                MapActivity.twoDecimal(entry.upload / divisor) + unit, entry.networkType, entry.publicIp,
                entry.privateIp, located ? MapActivity.coordinate(entry.latitude) : "None",
                located ? MapActivity.coordinate(entry.longitude) : "None"};
        for (int i = 0; i < ids.length; i++)
            ((TextView) root.findViewById(ids[i])).setText(values[i]);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.activity_data, container, false);
        mData = (DataEntry) getArguments().getSerializable("entry");
        showEntry(view, DETAIL_IDS, mData,
                getActivity().getSharedPreferences("DATA", 0).getInt("SPEED_UNIT", R.id.unit_first));
        view.setFocusableInTouchMode(true);
        view.requestFocus();
        view.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (keyCode != KeyEvent.KEYCODE_BACK)
                    return false;
                if (event.getAction() == KeyEvent.ACTION_UP)
                    mListener.onSwitchBack();
                return true;
            }
        });
        return view;
    }
}
