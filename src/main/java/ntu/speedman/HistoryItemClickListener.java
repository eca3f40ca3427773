/*
 * Opens the tapped history row's details. It stores the record on the activity and passes each
 * field as an Intent extra to DataActivity. The child activity is started inside the history
 * activity under the id "DataActivity".
 */
package ntu.speedman;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;

/**
 * Opens the tapped record in DataActivity, inside the history tab's activity group.
 */
public class HistoryItemClickListener implements AdapterView.OnItemClickListener {
    private final HistoryActivity activity;

    public HistoryItemClickListener(HistoryActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        DataEntry record = (DataEntry) parent.getItemAtPosition(position);
        // The whole record is kept on the activity, alongside the flattened extras below.
        activity.selectedRecord = record;
        // latitude and longitude are unboxed here, so a record without a fix carries -1 in both
        // extras.
        Intent intent = new Intent(activity, DataActivity.class)
                .putExtra("date", record.date)
                .putExtra("time", record.time)
                .putExtra("ping", record.ping)
                .putExtra("download_speed", record.download)
                .putExtra("upload_speed", record.upload)
                .putExtra("network_type", record.networkType)
                .putExtra("public_ip", record.publicIp)
                .putExtra("private_ip", record.privateIp)
                .putExtra("latitude", record.latitude.doubleValue())
                .putExtra("longitude", record.longitude.doubleValue());
        // The same id string is passed on each tap.
        activity.startChildActivity("DataActivity", intent);
    }
}
