/*
 * Lists every stored result, newest first, with the list read from the host activity's database
 * each time the view is created. A tap hands the tapped entry to the listener, which shows its
 * details.
 */
package ntu.speedman;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

/**
 * Lists the stored results, newest first; tapping one asks the listener to show its details.
 */
public class HistoryFragment extends Fragment {
    MainActivity.HistoryPageFragmentListener mListener;

    public static HistoryFragment newInstance(MainActivity.HistoryPageFragmentListener listener) {
        HistoryFragment fragment = new HistoryFragment();
        fragment.mListener = listener;
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ListView list = (ListView) inflater.inflate(R.layout.activity_history, container, false);
        // The host activity must be a MainActivity. A record saved after this view was made shows
        // only when the view is created again.
        list.setAdapter(new RecordAdapter(getActivity(), ((MainActivity) getActivity()).db.getAllDataEntry()));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // getItemAtPosition returns the adapter's item, which is a DataEntry from
                // getAllDataEntry.
                mListener.onSwitchToNextFragment((DataEntry) parent.getItemAtPosition(position));
            }
        });
        return list;
    }
}
