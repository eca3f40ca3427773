/*
 * Hosts a four-tab ViewPager whose adapter builds the speed, history, map and settings pages and
 * lets those pages, through one shared listener, swap the history page for an entry's detail page
 * and rebuild the history list or the map. The activity also keeps the latest GSM and LTE signal
 * readings from a telephony listener. It registers a location listener for GPS and network updates
 * between onResume and onStop, and handles the location permission request and its follow-up
 * dialog. Pages reach shared state such as db, mViewPager and the screen size through this
 * activity's public fields, and the process is killed when the activity is destroyed.
 */
package ntu.speedman;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.TabLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ImageSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MainActivity extends AppCompatActivity {
    public final static String tag = "Main";
    public String getTag(){return tag;}

    static final String STATE_PING = "state_ping";
    static final String STATE_DOWNLOAD = "state_download";
    static final String STATE_UPLOAD = "state_upload";

    public SectionsPagerAdapter mSectionsPagerAdapter;
    private Toolbar myToolbar;

    public TabLayout tabLayout;
    public ViewPager mViewPager;
    public LocationManager locMan;
    public TelephonyManager teleManager;

    /**
     * Last signal readings in dBm, written by the phone state listener; both hold -9999 from
     * set_layout until the first callback sets them.
     */
    int rssi;
    int rssiLTE;

    /**
     * Screen size in pixels, read once from the default display in set_layout.
     */
    public int screen_height;
    public int screen_width;

    public DBHelper db;
    /**
     * Receives location updates from both providers between onResume and onStop.
     */
    protected Ly_Location loc;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created before set_layout builds the pager, so it is already set when a page reads db
        // through this activity.
        db = new DBHelper(this);
        set_layout(savedInstanceState);
    }

    private void set_layout(Bundle savedInstanceState){
        setContentView(R.layout.activity_main2);
        myToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(myToolbar);

        mSectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());
        mViewPager = (ViewPager) findViewById(R.id.container);
        mViewPager.setAdapter(mSectionsPagerAdapter);
        mViewPager.setOffscreenPageLimit(0);

        tabLayout = (TabLayout)findViewById(R.id.tabs);
        // The tabs take their count and labels from the adapter through setupWithViewPager, so
        // getPageTitle supplies each tab's icon and text.
        tabLayout.setupWithViewPager(mViewPager);

        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        screen_height = metrics.heightPixels;
        screen_width = metrics.widthPixels;
        rssi = -9999;
        rssiLTE = -9999;

        teleManager = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
        PhoneStateListener mPhoneStateListener = new PhoneStateListener() {
            @Override
            public void onSignalStrengthsChanged(SignalStrength signalStrength) {
                // Converts the GSM reading in ASU to dBm as 2 × ASU − 113; for example ASU 20
                // gives 40 − 113 = −73.
                rssi = signalStrength.getGsmSignalStrength() * 2 - 113;
                String[] strength = signalStrength.toString().split(" ");
                // rssiLTE changes only while the network type is LTE; on any other type it keeps
                // its last value.
                if(teleManager.getNetworkType() == TelephonyManager.NETWORK_TYPE_LTE){
                    Log.d(tag,"Network Type = LTE");
                    try {
                        // Takes the ninth space-separated token of the SignalStrength string form
                        // and applies the same conversion, so a token of 20 also gives −73.
                        rssiLTE = Integer.parseInt(strength[8]) * 2 - 113;
                    } catch (NumberFormatException | ArrayIndexOutOfBoundsException e) {
                        // A shorter string or a non-numeric ninth token, as newer versions write,
                        // leaves rssiLTE as it was.
                    }
                }
                Log.d(tag,"rssi = " +rssi);
                Log.d(tag,"rssiLTE = " +rssiLTE);
            }
        };
        // The callback above fires through the LISTEN_SIGNAL_STRENGTHS flag; the older
        // LISTEN_SIGNAL_STRENGTH flag drives a separate single-value callback that this listener
        // does not override.
        teleManager.listen(mPhoneStateListener,
                PhoneStateListener.LISTEN_SIGNAL_STRENGTHS | PhoneStateListener.LISTEN_SIGNAL_STRENGTH);

        // Get location
        locMan = (LocationManager)this.getSystemService(Context.LOCATION_SERVICE);
        // Only built here; updates are requested in onResume once fine location permission is
        // granted.
        loc = new Ly_Location();

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        Log.d(tag,"onSaveInstanceState");
        super.onSaveInstanceState(outState);
    }


    @Override
    public void onResume(){
        super.onResume();
        // Without fine location permission nothing is requested, so loc gets no updates until the
        // permission is granted and the activity resumes again. GPS reports every change with no
        // time or distance limit, the network provider at most once per 1000 ms.
        if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED){
            locMan.requestLocationUpdates( LocationManager.GPS_PROVIDER, 0, 0, loc);
            locMan.requestLocationUpdates( LocationManager.NETWORK_PROVIDER, 1000, 0, loc);
        }
        System.gc();
    }

    @Override
    public void onPause(){
        Log.d(tag,"onPause");
        super.onPause();
    }


    @Override
    public void onStop(){
        Log.d(tag,"onStop");
        super.onStop();
        // Updates stop at onStop rather than onPause, so they keep arriving while the activity is
        // only partly covered.
        locMan.removeUpdates(loc);
    }


    @Override
    public void onDestroy(){
        Log.d(tag,"onDestroy");
        super.onDestroy();
        // After the platform's destroy work the whole process is ended, which also drops the
        // telephony listener, static state and db.
        android.os.Process.killProcess(android.os.Process.myPid());
    }



    /**
     * Returns true when fine location is already granted; otherwise it starts the system request
     * and returns false, and the user's answer arrives later in onRequestPermissionsResult under
     * request code 51. The list form lets more permissions join the same request.
     */
    public boolean checkAndRequestPermissions(){
        int locationPermis = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION);
        List<String> listPermission = new ArrayList<>();
        if(locationPermis != PackageManager.PERMISSION_GRANTED) listPermission.add(Manifest.permission.ACCESS_FINE_LOCATION);

        if (!listPermission.isEmpty()){
            // 51 is the request code for the location permission
            ActivityCompat.requestPermissions(this,listPermission.toArray(new String[listPermission.size()]),51);
            return false;
        }
        return true;
    }


    /**
     * Dispatches on the request code; any code other than 50 and 51 falls through the switch and
     * nothing further happens.
     */
    @Override
    public void onRequestPermissionsResult(int rc,@NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(rc,permissions,grantResults);
        switch (rc){
            // phone state permission request
            case 50:{
                // An empty grantResults, as when the request is interrupted, is treated as a
                // denial; on a grant the permission is checked again before logging.
                if (grantResults.length >0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
                    if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED){
                        Log.d(tag,"User grants the permission for READ_PHONE_STATE");
                    }else{
                        Log.d(tag,"User does not grant the permission for READ_PHONE_STATE");
                    }
                }
                else{
                    Log.d(tag,"User does not grant the permission for READ_PHONE_STATE");
                }
                break;
            }
            // location permission request
            case 51:{
                // The map starts with fine location marked granted and is then overwritten by
                // pairing each requested permission with its result by index; for example
                // permissions [ACCESS_FINE_LOCATION] with results [PERMISSION_DENIED] leave it
                // DENIED and take the else branch. With empty results nothing is logged or asked.
                Map<String, Integer> perms = new HashMap<>();
                perms.put(Manifest.permission.ACCESS_FINE_LOCATION, PackageManager.PERMISSION_GRANTED);
                if (grantResults.length > 0) {
                    for (int i = 0; i < permissions.length; i++)
                        perms.put(permissions[i], grantResults[i]);
                    if (perms.get(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED){
                        Log.d(tag,"User grants the permission for READ_PHONE_STATE and FINE_LOCATION");
                    }
                    else{
                        Log.d(tag,"Some permissions are not granted ask again ");
                        //permission is denied (this is the first time, when "never ask again" is not checked) so ask again explaining the usage of permission
                        if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION)) {
                            //Show permission explanation dialog...
                            showDialogOK(getResources().getString(R.string.request_permission_rationale),
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            switch (which) {
                                                case DialogInterface.BUTTON_POSITIVE: {
                                                    // OK calls checkAndRequestPermissions again, which
                                                    // re-requests under code 51 and brings the answer
                                                    // back into this method, so the dialog can repeat
                                                    // for as long as the user keeps denying while the
                                                    // rationale is still shown.
                                                    checkAndRequestPermissions();
                                                    break;
                                                }
                                                case DialogInterface.BUTTON_NEGATIVE:
                                                    Log.d(tag,"User does not grant the permission for READ_PHONE_STATE");
                                                    break;
                                            }
                                        }
                                    });
                        }else {
                            //Toast explaining that the permission was denied
                            Toast.makeText(this, R.string.requst_permission_denied, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }
        }

    }

    /**
     * Both buttons share one listener, which tells them apart by its which argument:
     * BUTTON_POSITIVE for OK and BUTTON_NEGATIVE for Cancel.
     */
    private void showDialogOK(String message, DialogInterface.OnClickListener okListener){
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton("OK",okListener)
                .setNegativeButton("Cancel",okListener)
                .create()
                .show();
    }


    /**
     * newInstance stores the section number in the arguments bundle, which the platform keeps when
     * it recreates the fragment with its empty constructor.
     */
    public static class PlaceholderFragment extends Fragment {
        private static final String ARG_SECTION_NUMBER = "section_number";
        public PlaceholderFragment() {
        }

        public static PlaceholderFragment newInstance(int sectionNumber) {
            PlaceholderFragment fragment = new PlaceholderFragment();
            Bundle args = new Bundle();
            args.putInt(ARG_SECTION_NUMBER, sectionNumber);
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            // Passing false leaves attaching the view to the container to the fragment machinery.
            View rootView = inflater.inflate(R.layout.fragment_speedtest, container, false);
            return rootView;
        }
    }


    /**
     * Callbacks that pages use to change the pager: onSwitchToNextFragment shows one entry's
     * detail at index 1, onSwitchBack returns index 1 to the list, updateHistoryList rebuilds the
     * list and updateMap rebuilds the map.
     */
    public interface HistoryPageFragmentListener {
        void onSwitchToNextFragment(DataEntry data);
        void onSwitchBack();
        void updateHistoryList();
        void updateMap();
    }


    /**
     * Besides the saved state FragmentStatePagerAdapter keeps for pages that leave the screen,
     * this adapter holds references to the fragments at pager indexes 1, 2 and 3 in
     * mFragmentAtPos1, mFragmentAtPos2 and mFragmentAtPos3. The listener swaps or removes those
     * fragments and then calls notifyDataSetChanged.
     */
    public class SectionsPagerAdapter extends FragmentStatePagerAdapter {
        private FragmentManager mFragmentManager;
        public Fragment mFragmentAtPos1;
        public Fragment mFragmentAtPos2;
        public Fragment mFragmentAtPos3;

        /**
         * One listener instance is shared by every page the adapter builds or reattaches.
         */
        public HistoryPageListener listener = new HistoryPageListener();

        public SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
            mFragmentManager = fm;
        }

        /**
         * Called only when the adapter holds no fragment for the position. Index 1 returns
         * mFragmentAtPos1, so a DataFragment set by the listener is what the history tab shows;
         * indexes 0, 2 and 3 get new fragments, and 2 and 3 are recorded. Any other index gets a
         * settings page, though getCount keeps positions within 0 to 3.
         */
        @Override
        public Fragment getItem(int position) {
            Fragment fragment;
            switch (position){
                case 0:{
                    Log.d(tag,"Postion 1");
                    fragment = new SpeedFragment(listener);
                    break;
                }
                case 1:{
                    Log.d(tag,"Position 2");
                    if(mFragmentAtPos1 == null) {
                        mFragmentAtPos1 = HistoryFragment.newInstance(listener);
                    }else{
                        Log.d(tag,"mFragmentAtPos1 is not null");
                    }
                    fragment = mFragmentAtPos1;
                    break;
                }
                case 2:{
                    Log.d(tag,"Postion 3");
                    fragment = new MapFragment(listener);
                    mFragmentAtPos2 = fragment;
                    break;
                }

                case 3: {
                    Log.d(tag,"Postion 4");
                    fragment = new SettingsFragment(listener);
                    mFragmentAtPos3 = fragment;
                    break;
                }
                default:
                    Log.d(tag,"Position else");
                    fragment = new SettingsFragment(listener);

            }
            return fragment;
        }

        /**
         * The super call returns the fragment already held for this position or calls getItem. At
         * index 1 an existing mFragmentAtPos1 is returned in place of createdFragment, so the
         * pager keeps the one the listener chose; at indexes 2 and 3 the reference always takes
         * the fragment just returned.
         */
        @Override
        public Object instantiateItem(ViewGroup container, int position){
            Log.d(tag,"instantiateItem " + position);
            Fragment createdFragment = (Fragment)super.instantiateItem(container, position);
            // After a recreation the super call returns the fragments that the platform restored
            // with their empty constructors: they get the listener here, and the new adapter holds
            // them.
            if (createdFragment instanceof SpeedFragment) ((SpeedFragment) createdFragment).mListener = listener;
            if (createdFragment instanceof HistoryFragment) ((HistoryFragment) createdFragment).mListener = listener;
            if (createdFragment instanceof DataFragment) ((DataFragment) createdFragment).mListener = listener;
            if (createdFragment instanceof MapFragment) ((MapFragment) createdFragment).mListener = listener;
            if (createdFragment instanceof SettingsFragment) ((SettingsFragment) createdFragment).mListener = listener;
            switch(position){
                case 1:
                    if (mFragmentAtPos1 == null)
                        mFragmentAtPos1 = createdFragment;
                    return mFragmentAtPos1;
                case 2:
                    mFragmentAtPos2 = createdFragment;
                    return createdFragment;
                case 3:
                    mFragmentAtPos3 = createdFragment;
                    return createdFragment;
                default:
                    return createdFragment;
            }
        }
        /**
         * notifyDataSetChanged asks this for every live page, and POSITION_NONE drops that page so
         * the pager calls instantiateItem again. Every HistoryFragment or DataFragment gets
         * POSITION_NONE, so each listener call rebuilds index 1 from mFragmentAtPos1. A
         * MapFragment stays while it is the current item or while index 3 has never been
         * instantiated, and is rebuilt otherwise. Every other page stays.
         */
        @Override
        public int getItemPosition(Object object){
            if (object instanceof HistoryFragment && mFragmentAtPos1 instanceof DataFragment) {
                Log.d(tag,"Position None");
                return POSITION_NONE;
            }else if (object instanceof DataFragment && mFragmentAtPos1 instanceof HistoryFragment) {
                Log.d(tag,"Position None2");
                return POSITION_NONE;
            }else if (object instanceof HistoryFragment){
                Log.d(tag,"Position None3");
                return POSITION_NONE;
            }else if (object instanceof DataFragment){
                Log.d(tag,"Position None4");
                return POSITION_NONE;
            }else if (object instanceof MapFragment){
                if (mViewPager.getCurrentItem() == 2) {
                    Log.d(tag,"Position Unchanged Map");
                    return POSITION_UNCHANGED;
                }else{
                    if (mFragmentAtPos3 == null)
                        return POSITION_UNCHANGED;
                    Log.d(tag,"Position None Map");
                    return POSITION_NONE;
                }

            }else
                return POSITION_UNCHANGED;
        }


        /**
         * Builds the label as a newline, then a space at index 1 that the icon span covers, then
         * the title, so the icon and the title share the second line.
         */
        @Override
        public CharSequence getPageTitle(int position) {
            String PageTitle;
            Drawable iconPic;
            switch (position) {
                case (0):
                    PageTitle = "Speed";
                    iconPic = getDrawable(R.drawable.tab_speedtest);
                    break;
                case (1):
                    PageTitle = "History";
                    iconPic = getDrawable(R.drawable.tab_history);
                    break;
                case (2):
                    PageTitle = "Map";
                    iconPic = getDrawable(R.drawable.tab_map);
                    break;
                case (3):
                    PageTitle = "Setting";
                    iconPic = getDrawable(R.drawable.tab_settings);
                    break;
                default:
                    PageTitle = "Null";
                    iconPic = getDrawable(R.drawable.tab_settings);
            }

             SpannableStringBuilder sb = new SpannableStringBuilder("\n "+PageTitle);
             try {
                 // Bounds start at 5 px, so the icon is drawn 5 px smaller than its intrinsic size
                 // each way; for example a 48 × 48 icon is drawn at 43 × 43. On any failure the
                 // text is returned without the icon.
                 iconPic.setBounds(5, 5, iconPic.getIntrinsicWidth(), iconPic.getIntrinsicHeight());
                 ImageSpan imageSpan = new ImageSpan(iconPic, ImageSpan.ALIGN_BASELINE);
                 sb.setSpan(imageSpan, 1, 2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
             }
             catch (Exception e) {
             }
             return sb;
        }

        @Override
        public int getCount() {
            // Four pages at indexes 0 to 3, matching the cases in getItem and getPageTitle.
            return 4;
        }

        /**
         * Each method removes the old fragment from the fragment manager before overwriting the
         * only reference to it, then calls notifyDataSetChanged so getItemPosition drops the page
         * and instantiateItem picks up the new reference.
         */
        public class HistoryPageListener implements HistoryPageFragmentListener{

            @Override
            public void onSwitchToNextFragment(DataEntry data){
                // Needs mFragmentAtPos1 to be set, which it is once index 1 has been instantiated.
                mFragmentManager.beginTransaction().remove(mFragmentAtPos1).commit();
                mFragmentAtPos1 = DataFragment.newInstance(data,listener);
                notifyDataSetChanged();
            }
            @Override
            public void onSwitchBack(){
                mFragmentManager.beginTransaction().remove(mFragmentAtPos1).commit();
                // Only a detail page is replaced by a new list; if index 1 already holds a list,
                // the reference keeps that same instance.
                if (mFragmentAtPos1 instanceof DataFragment)
                    mFragmentAtPos1 = HistoryFragment.newInstance(listener);
                notifyDataSetChanged();
            }
            @Override
            public void updateHistoryList(){
                Log.d(tag,"UpdateHisoryList delete mFragmentAtPos1");
                mFragmentManager.beginTransaction().remove(mFragmentAtPos1).commit();
                mFragmentAtPos1 = HistoryFragment.newInstance(listener);
                notifyDataSetChanged();
            }

            @Override
            public void updateMap(){
                // Does nothing until the map page has been built once, because mFragmentAtPos2 is
                // set only by getItem or instantiateItem at index 2.
                if(mFragmentAtPos2 != null) {
                    Log.d(tag,"Update map from settings");
                    mFragmentManager.beginTransaction().remove(mFragmentAtPos2).commit();
                    mFragmentAtPos2 = new MapFragment(listener);
                    notifyDataSetChanged();
                }
            }
        }
    }
}
