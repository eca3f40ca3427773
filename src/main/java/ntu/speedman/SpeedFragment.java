/*
 * Runs a staged network speed test behind one start button and shows ping, download and upload
 * figures next to an animated sprite whose kind follows the measured download rate. The stages are
 * AsyncTasks chained through their onPostExecute methods. PhoneInfo gathers device, network and
 * location data into json. PingTask reads one round-trip time from the system ping tool.
 * TestTcpDownload_v2 times an HTTP download and picks up a token and three thresholds,
 * TestTcpUpload_v2 streams data to the server, and QueryServer_v2 sends everything in one GET,
 * reads back the upload rate and stores the record. At each hand-over the old watchdog is removed
 * from handler and a new one armed; on timeout it cancels its task and guiHandler offers retry,
 * go-on or cancel. Results live in shared fields written by background threads and shown by
 * guiHandler and showResultDialog in the unit chosen in the settings file.
 */
package ntu.speedman;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.AnimationDrawable;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.telephony.CellLocation;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Must be hosted by MainActivity. set_layout and the start button's click handler cast
 * getActivity() to it and take db, teleManager, locMan and loc from it, and PhoneInfo reads its
 * rssi and rssiLTE fields, so any other host fails with a ClassCastException as soon as the view
 * is set up.
 */
public class SpeedFragment extends Fragment
{

    /**
     * Bundle keys for the last ping, download and upload results. onSaveInstanceState writes them
     * only after a ping time has been parsed, and set_layout reads them back when the fragment is
     * recreated.
     */
    static final String       STATE_DOWNLOAD      = "state_download";
    static final String       STATE_UPLOAD        = "state_upload";
    static final String       STATE_PING          = "state_ping";
    /**
     * Message codes for guiHandler. Each watchdog posts its EXCEPTION_ code once its delay runs
     * out, and saveResult posts SHOW_RESULT from the query's background thread so the result views
     * are set on the handler's thread.
     */
    protected static final int EXCEPTION_DOWNLOAD_1M = 101;
    protected static final int EXCEPTION_PHONE_INFO = 102;
    protected static final int EXCEPTION_UPLOAD  = 103;
    protected static final int EXCEPTION_QUERY   = 104;
    protected static final int EXCEPTION_PING    = 105;
    protected static final int SHOW_RESULT       = 106;
    public static final String tag = "SpeedTest";

    private ImageButton         imgButton;
    private TelephonyManager  teleManager;
    private ProgressBar       pb01;
    /**
     * The one armed watchdog. Each exception_ method replaces both handler and run with new
     * objects, so removeCallbacks(run) only reaches the newest one; that is why every stage's
     * onPostExecute removes the current watchdog before arming the next stage's.
     */
    private Handler           handler;
    private Runnable          run;
    private View              view;
    public PingTask           mTask;
    /**
     * Spinner dialog kept for the whole test. Stages set its message and show it again, error
     * paths and the result only hide it, and onDestroy dismisses it.
     */
    private ProgressDialog    myDialog;
    private Context           thisActivity;
    private LocationManager   locMan;
    /**
     * Location listener owned by MainActivity. start3GTest registers it for GPS and network
     * updates, and PhoneInfo and QueryServer_v2 read mHaveLocation, myLatitude, myLongitude and
     * myProvider from it.
     */
    private Ly_Location       loc;
    /**
     * Device, network and location record built by PhoneInfo. QueryServer_v2 rewrites its location
     * keys and sends its values, and saveResult reads it again to build the stored record.
     */
    public JSONObject         json;
    /**
     * Created empty at the end of PhoneInfo and filled by QueryServer_v2 with the server's upload
     * rate and public address, which saveResult reads back.
     */
    public JSONObject         json_feedback;
    private int               rssi;
    private int               rssiLTE;
    private SharedPreferences settings;
    private AnimationDrawable animationDrawable;
    private ImageView imageView;
    private ImageView fgimageView;
    private int screen_width;
    private int screen_height;
    private RelativeLayout relativeLayout;
    private Intent intent;

    /**
     * Name of the private preferences file (mode 0) that holds the speed unit and the server
     * address.
     */
    private static final String data="DATA";
    /**
     * Key of the chosen speed unit. The value stored is the view id of the chosen option, and
     * set_layout and SHOW_RESULT default to R.id.unit_first, shown as Mbps.
     */
    private static final String speed_unit="SPEED_UNIT";
    /**
     * Key of the speed-test server's address in the same file, and the address used until one is
     * set.
     */
    private static final String server_key="SERVER";
    private static final String default_server="203.0.113.10";
    /**
     * Read once in set_layout. Every stage connects to this address: ping by name, the download on
     * port 80, the upload on 443 and the query over HTTP on 80.
     */
    private String            serverAddress;
    /**
     * Session token taken from the download reply's token line. The upload stage writes it first
     * on its socket, and the query sends it as the t parameter.
     */
    public String               myToken_v2;
    /**
     * Round-trip time in ms from the ping reply's time= field. It stays 0 until one is parsed, and
     * 0 also means there is no result to save or restore.
     */
    public float              pingTime;
    public TextView           ping;
    /**
     * Download rate in kbps counted with 1024, so dividing by 1024 gives the Mbps that the
     * thresholds use and dividing by 8 gives kBps.
     */
    private double             http_download_v2;
    /**
     * Upload rate in the same kbps unit: the server's reported figure times 8. It is not reset
     * between runs.
     */
    private double             http_upload;
    public DBHelper           db;
    /**
     * One of the FLAG_ values, set by the download stage's sprite changes. It decides the sprite's
     * offset in every progress update and the text and image of the result dialog.
     */
    private int               flag_rab_tur=0;
    private double             threshold_v2=0.0;
    /**
     * Three Mbps cut-offs filled from the token line. While all three are still 0, every rate
     * fails the first three tests and the sprite becomes the rabbit car.
     */
    private double[]           threshold={0.0,0.0,0.0};
    /**
     * Timestamp parts that saveResult builds for the stored record.
     */
    private String time;
    private String date;
    private String dateFormat;

    /**
     * Sprite classes in rising speed order.
     */
    protected static final int FLAG_OLD_TURTLE=0,
                               FLAG_TURTLE=1,
                               FLAG_RABBIT=2,
                               FLAG_RABBIT_CAR=3;

    // TCP
    public TestTcpUpload_v2   task_tcp_upload_v2;
    public TextView           download_speed;
    public TextView           upload_speed;
    /**
     * Nanoseconds from the start of the download's measured interval to the end of reading.
     */
    public long               timeDownload;
    private TestTcpDownload_v2   task_tcp_download_v2;
    private QueryServer_v2              task_query_server_v2;
    private PhoneInfo         task_phone_info;

    private DrawerLayout drawerLayout;
    private NavigationView navigationView;
    private Toolbar myToolbar;

    private TextView complete;

    /**
     * Set only by the one-argument constructor. QueryServer_v2 calls updateHistoryList on it after
     * a successful run.
     */
    public MainActivity.HistoryPageFragmentListener mListener;

    public SpeedFragment() {
        super();
    }

    public SpeedFragment(MainActivity.HistoryPageFragmentListener listener) {
        super();
        mListener = listener;
    }

    /**
     * Rounds to two decimals by formatting and parsing back, so 3.14159 becomes 3.14.
     * DecimalFormat rounds half-even by default. The format uses '.', the only decimal point that
     * Double.valueOf reads, whatever the device's locale.
     */
    private double roundTwoDecimals(double x)
    {
        DecimalFormat nf = new DecimalFormat("#0.00", new DecimalFormatSymbols(Locale.US));
        return Double.valueOf(nf.format(x));
    }

    /**
     * The speed-test server's address from the settings; Main's stages read it too.
     */
    static String server(Context context)
    {
        return context.getSharedPreferences(data, 0).getString(server_key, default_server);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_speedtest, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        guiHandler.sendEmptyMessage(20);
        set_layout(view, savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);
        // Saves only when pingTime is non-zero. A run that never parsed a ping reply leaves the
        // bundle without these keys, and set_layout then reads 0 defaults and shows nothing.
        if(this.pingTime != 0)
        {
            Log.d(tag, "SaveInstanceState, pingTime= " + this.pingTime);
            savedInstanceState.putFloat(STATE_PING, this.pingTime);
            savedInstanceState.putDouble(STATE_DOWNLOAD, this.http_download_v2);
            savedInstanceState.putDouble(STATE_UPLOAD, this.http_upload);
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public void onDestroy()
    {
        Log.d(tag, "onDestroy");
        super.onDestroy();
        // cancel(false) only sets the flag that the tasks poll. A blocked socket read or a running
        // ping process goes on until it returns. Removing the pending watchdog keeps a timeout
        // dialog from being built after the fragment is gone.
        myDialog.dismiss();
        if(this.mTask != null)
            this.mTask.cancel(false);
        if(this.task_phone_info != null)
            this.task_phone_info.cancel(false);
        if(this.task_tcp_download_v2 != null)
            this.task_tcp_download_v2.cancel(false);
        if(this.task_tcp_upload_v2 != null)
            this.task_tcp_upload_v2.cancel(false);
        if(this.task_query_server_v2 != null)
            this.task_query_server_v2.cancel(false);
        if(this.handler != null)
            this.handler.removeCallbacks(this.run);

    }

    @Override
    public void onDestroyView()
    {
        Log.d(tag, "onDestroyView");
        super.onDestroyView();
    }

    ////////////////////////////////////////////////////////////////////////

    private void set_layout(View view, Bundle savedInstanceState)
    {
        // Wires the view to MainActivity's shared objects, sizes the race track, hooks up the
        // start button and repaints any restored results in the saved unit. start3GTest relies on
        // the fields set here, so this must run first, which onViewCreated ensures.
        this.thisActivity=getActivity();
        this.db = ((MainActivity)getActivity()).db;
        this.view = view;
        // The bar runs from 0 to 100, and the stages set fixed points on it: 13 to 18 for phone
        // info, 20 to 45 for the download, 50 to 85 for the upload, 90 and 95 for the query and
        // 100 for the result.
        this.pb01 = (ProgressBar) view.findViewById(R.id.progressBar01);
        pb01.setMax(100);
        this.complete = (TextView) view.findViewById(R.id.complete);

        DisplayMetrics dm = new DisplayMetrics();
        getActivity().getWindowManager().
                getDefaultDisplay().getMetrics(dm);
        screen_height = dm.heightPixels;
        screen_width = dm.widthPixels;

        this.relativeLayout =(RelativeLayout) view.findViewById(R.id.RelativeLayout02);
        // The track keeps a 640:350 ratio of the screen width. On a 1080-pixel-wide screen it is
        // 1080*350/640 = 590 pixels high after integer division.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(screen_width,
                screen_width*350/640);
        relativeLayout.setLayoutParams(layoutParams);

        this.fgimageView = (ImageView) view.findViewById(R.id.frontground);

        this.imgButton =  (ImageButton) view.findViewById(R.id.startTest);
        this.imgButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The test starts only when checkAndRequestPermissions returns true; otherwise the
                // click starts nothing.
                if( ((MainActivity)getActivity()).checkAndRequestPermissions() ) {
                    start3GTest();
                }
            }
        });

        // The telephony, location and database objects belong to MainActivity; this fragment only
        // keeps references to them.
        teleManager = ((MainActivity)getActivity()).teleManager;
        this.locMan = ((MainActivity)getActivity()).locMan;
        this.loc = ((MainActivity)getActivity()).loc;

        this.myDialog = new ProgressDialog(getActivity());
        this.myDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        // Not cancelable, so the user cannot back out of a running stage through the progress
        // dialog. Timeouts reach the user through guiHandler's dialogs instead.
        this.myDialog.setCancelable(false);
        this.myDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
        {
            public void onCancel(DialogInterface dialog)
            {
                getActivity().setProgressBarIndeterminateVisibility(true);
            }
        });
        this.ping=(TextView)view.findViewById(R.id.ping);
        this.download_speed=(TextView)view.findViewById(R.id.download_speed);
        this.upload_speed=(TextView)view.findViewById(R.id.upload_speed);

        // Restore the last results when the fragment is recreated
        if(savedInstanceState != null)
        {
            Log.d(tag, "onRestoreInstanceState");
            // getFloat and getDouble return 0 for a missing key, which happens whenever
            // onSaveInstanceState skipped saving because pingTime was 0.
            pingTime = savedInstanceState.getFloat(STATE_PING);
            this.http_download_v2 = savedInstanceState.getDouble(STATE_DOWNLOAD);
            this.http_upload = savedInstanceState.getDouble(STATE_UPLOAD);
        }
        else
        {
            Log.d(tag, "noSavedInstanceState");
        }

        TextView download_unit=(TextView)view.findViewById(R.id.download_unit);
        TextView upload_unit=(TextView)view.findViewById(R.id.upload_unit);
        TextView download=(TextView)view.findViewById(R.id.download_speed);
        TextView upload=(TextView)view.findViewById(R.id.upload_speed);
        this.settings=getActivity().getSharedPreferences(data, 0);
        this.serverAddress=server(getActivity());
        // The stored unit is a view id. Any id other than unit_first and unit_second falls to the
        // kbps branch below.
        int speed_unit=this.settings.getInt(SpeedFragment.speed_unit, R.id.unit_first);

        // Only values restored from the bundle are shown here; a fresh fragment keeps the layout's
        // own text.
        if(this.pingTime != 0)
        {
            this.ping.setText("    "+Float.toString(this.pingTime));
        }

        // Example: a stored 5120 kbps shows as 5.0 Mbps, 640.0 kBps or 5120.0 kbps in the three
        // branches. Double.toString prints the rounded value, so 5.00 appears as 5.0.
        if(speed_unit==R.id.unit_first)
        {
            download_unit.setText("Mbps");
            upload_unit.setText("Mbps");
            if(this.pingTime != 0)
            {
                download.setText("    " + Double.toString(roundTwoDecimals(http_download_v2 / 1024.0)));
                upload.setText("    " + Double.toString(roundTwoDecimals(http_upload / 1024.0)));
            }
        }

        else if(speed_unit==R.id.unit_second)
        {
            download_unit.setText("kBps");
            upload_unit.setText("kBps");
            if(this.pingTime != 0)
            {
                download.setText("  " + Double.toString(roundTwoDecimals(http_download_v2 / 8.0)));
                upload.setText("  " + Double.toString(roundTwoDecimals(http_upload / 8.0)));
            }
        }

        else
        {
            download_unit.setText("kbps");
            upload_unit.setText("kbps");
            if(this.pingTime != 0)
            {
                download.setText(" " + Double.toString(roundTwoDecimals(http_download_v2)));
                upload.setText(" " + Double.toString(roundTwoDecimals(http_upload)));
            }
        }
    }

    ////////////////////////////////////////////////////////////////////////
    private void start3GTest()
    {
        // Starts one run. It asks for location updates so the later stages can read a position,
        // resets the sprite to the old turtle at the track's left edge, locks the button, shows
        // the progress dialog and starts PhoneInfo, which chains the remaining stages. No watchdog
        // is armed for PhoneInfo here; exception_tcp_phone_info is armed only by the retry button
        // of its timeout dialog.
        Log.d( tag, "Start 3G Test..." );

        // Zero minimum time and distance ask for every update. loc keeps the latest position,
        // which PhoneInfo and QueryServer_v2 read later.
        this.locMan.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, this.loc);
        this.locMan.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, this.loc);

        this.imageView=(ImageView) view.findViewById(R.id.imageView1);
        // The sprite box is a quarter of the screen width wide and a third high, placed 100/640 of
        // the width from the top. The rabbit car later doubles the width.
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                screen_width/4,
                screen_width/3
        );
        layoutParams.topMargin=screen_width*100/640;
        layoutParams.leftMargin=0;
        this.imageView.setLayoutParams(layoutParams);

        // -- run ----------------------------------------------
        this.RUN = true;
        // -- buttons ------------------------------------------
        imgButton.setEnabled(false);
        fgimageView.setVisibility(View.GONE);
        layoutParams=(RelativeLayout.LayoutParams)this.imageView.getLayoutParams();
        layoutParams.leftMargin =0;
        this.imageView.setLayoutParams(layoutParams);

        // -- progress dialog  ---------------------------------
        this.myDialog.show();

        // -- phone information  --------------------------------
        this.task_phone_info = new PhoneInfo();
        this.task_phone_info.execute();
        // Every run starts as the old turtle, and flag_rab_tur is reset to match. The download
        // stage swaps the drawable when its rate crosses the thresholds.
        this.imageView.setBackgroundResource(R.drawable.old_turtle_anim);
        flag_rab_tur=FLAG_OLD_TURTLE;
        this.animationDrawable=(AnimationDrawable)this.imageView.getBackground();
        // The animation is started from a posted Runnable, so it runs on a later pass of the UI
        // thread's queue, after the new background has been set.
        this.imageView.post(new Runnable()
        {
            @Override
            public void run()
            {
                if(animationDrawable != null)
                {
                    animationDrawable.start();
                }
            }
        });
    }

    ////////////////////////////////////////////////////////////////////////
    private void exception_tcp_phone_info()
    {
        // Watchdog for PhoneInfo. After 20 s it cancels the task and asks guiHandler for the
        // phone-info timeout dialog. It is armed only from that dialog's retry button.
        this.handler=new Handler();
        this.run=new Runnable()
        {
            public void run()
            {
                if( task_phone_info != null )
                    task_phone_info.cancel(false);
                guiHandler.sendEmptyMessage(EXCEPTION_PHONE_INFO);
            }
        };
        this.handler.postDelayed(this.run, 20000);
    }

    /**
     * Ping watchdog, 30 s. cancel(false) does not stop blocking I/O, so the ping process is ended
     * too: its output closes and the task stops reading.
     */
    private void exception_ping()
    {
        this.handler=new Handler();
        this.run=new Runnable()
        {
            public void run()
            {
                if( mTask != null )
                {
                    mTask.cancel(false);
                    Process process = mTask.mProcess;
                    if( process != null )
                        process.destroy();
                }
                guiHandler.sendEmptyMessage(EXCEPTION_PING);
            }
        };
        this.handler.postDelayed(this.run, 30000);
    }

    private void exception_tcp_download_1M()
    {
        // Download watchdog, 60 s, twice the others, because the download reads until the server
        // closes the connection. On expiry guiHandler offers go-on, which starts the upload with
        // whatever download rate was reached, or retry.
        this.handler=new Handler();
        this.run=new Runnable()
        {
            @Override
            public void run() {
                if( task_tcp_download_v2 != null )
                    task_tcp_download_v2.cancel(false);
                guiHandler.sendEmptyMessage(EXCEPTION_DOWNLOAD_1M);
            }
        };
        this.handler.postDelayed(this.run, 60000);
    }

    private void exception_tcp_upload()
    {
        // Upload watchdog, 30 s. The send loop only ends when a write fails or the task is
        // cancelled, and cancel(false) is enough to stop it because the loop checks isCancelled on
        // each pass.
        this.handler=new Handler();
        this.run=new Runnable()
        {
            @Override
            public void run() {
                if( task_tcp_upload_v2 != null )
                    task_tcp_upload_v2.cancel(false);
                guiHandler.sendEmptyMessage(EXCEPTION_UPLOAD);
            }
        };
        this.handler.postDelayed(this.run, 30000);
    }

    private void exception_tcp_query()
    {
        // Query watchdog, 30 s. Its retry re-sends the query with the same token, and go-on after
        // an upload timeout also leads here.
        this.handler=new Handler();
        this.run=new Runnable()
        {
            @Override
            public void run() {
                if( task_query_server_v2 != null )
                    task_query_server_v2.cancel(false);
                guiHandler.sendEmptyMessage(EXCEPTION_QUERY);
            }
        };
        this.handler.postDelayed(this.run, 30000);
    }

    ////////////////////////////////////////////////////////////////////////

    Handler guiHandler=new Handler()
    {
        // Built with the no-argument Handler constructor when the fragment is created, so it
        // delivers on the creating thread's looper; that lets saveResult post SHOW_RESULT from a
        // background thread. Each EXCEPTION_ case hides the progress dialog and builds an
        // AlertDialog whose buttons either restart a stage and re-arm its watchdog, or give back
        // the start button and stop the sprite.
        @Override
        public void handleMessage(final Message msg)
        {
            if(!Thread.currentThread().isInterrupted())
            {
                switch(msg.what)
                {
                    case EXCEPTION_DOWNLOAD_1M:
                        // hide, not dismiss, so the next stage's progress updates can show the
                        // same dialog again.
                        myDialog.hide();
                        new AlertDialog.Builder(getActivity())
                                .setTitle(getText(R.string.except_downloadTimeout).toString())
                                .setMessage(getText(R.string.except_download).toString())
                                .setPositiveButton(getText(R.string.except_goon).toString(), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        // Go on skips the rest of the download. The upload starts
                                        // on port 443 as if the download had finished, with
                                        // whatever token the download had already read.
                                        task_tcp_upload_v2=new TestTcpUpload_v2();
                                        task_tcp_upload_v2.execute(new String[] {serverAddress, String.valueOf(443)});
                                        exception_tcp_upload();
                                    }
                                })
                                .setNegativeButton(getText(R.string.except_retry).toString(), new DialogInterface.OnClickListener(){
                                    public void onClick(DialogInterface dialog, int which) {
                                        task_tcp_download_v2=new TestTcpDownload_v2();
                                        task_tcp_download_v2.execute(serverAddress, String.valueOf(80));
                                        exception_tcp_download_1M();
                                    }
                                })
                                .setOnCancelListener(new DialogInterface.OnCancelListener(){
                                    @Override
                                    public void onCancel(DialogInterface dialog) {
                                        imgButton.setEnabled(true);
                                        imageView.post(new Runnable(){
                                            public void run(){
                                                if(animationDrawable != null){
                                                    animationDrawable.stop();
                                                }
                                            }
                                        });
                                    }
                                })
                                .show();
                        break;

                    case EXCEPTION_PHONE_INFO:
                        myDialog.hide();
                        new AlertDialog.Builder(getActivity())
                                .setTitle(getText(R.string.except_serverTimeout).toString())
                                .setMessage(getText(R.string.except_server).toString())
                                .setPositiveButton(getText(R.string.except_retry).toString(), new DialogInterface.OnClickListener(){
                                    public void onClick(DialogInterface dialog, int which) {
                                        RUN = false;
                                        // Retry rebuilds the record from scratch: the new
                                        // PhoneInfo replaces json, and its success chains the ping
                                        // stage as before.
                                        task_phone_info = new PhoneInfo();
                                        task_phone_info.execute();
                                        exception_tcp_phone_info();
                                    }
                                })
                                .setNegativeButton(getText(R.string.except_cancel).toString(), new DialogInterface.OnClickListener(){
                                    public void onClick(DialogInterface dialog, int which) {
                                        imgButton.setEnabled(true);
                                        imageView.post(new Runnable(){
                                            public void run() {
                                                if(animationDrawable != null)
                                                    animationDrawable.stop();
                                            }
                                        });
                                    }
                                })
                                .setOnCancelListener(new DialogInterface.OnCancelListener(){
                                    @Override
                                    public void onCancel(DialogInterface dialog) {
                                        imgButton.setEnabled(true);
                                        imageView.post(new Runnable(){
                                            public void run(){
                                                if(animationDrawable != null)
                                                    animationDrawable.stop();
                                            }
                                        });
                                    }
                                })
                                .show();
                        break;

                    case EXCEPTION_UPLOAD:
                        myDialog.hide();
                        new AlertDialog.Builder(getActivity())
                                .setTitle(getText(R.string.except_uploadTimeout).toString())
                                .setMessage(getText(R.string.except_upload).toString())
                                .setPositiveButton(getText(R.string.except_goon).toString(), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        // Go on after an upload timeout asks the server for
                                        // results with the token already held.
                                        task_query_server_v2 = new QueryServer_v2();
                                        task_query_server_v2.execute(myToken_v2);
                                        exception_tcp_query();
                                    }
                                })
                                .setNegativeButton(getText(R.string.except_retry).toString(), new DialogInterface.OnClickListener(){
                                    public void onClick(DialogInterface dialog, int id) {
                                        task_tcp_upload_v2 = new TestTcpUpload_v2();
                                        task_tcp_upload_v2.execute(serverAddress, String.valueOf(443));
                                        exception_tcp_upload();
                                    }
                                })
                                .setOnCancelListener(new DialogInterface.OnCancelListener(){
                                    @Override
                                    public void onCancel(DialogInterface dialog) {
                                        imgButton.setEnabled(true);
                                        imageView.post(new Runnable(){
                                            public void run(){
                                                if(animationDrawable != null){
                                                    animationDrawable.stop();
                                                }
                                            }
                                        });
                                    }
                                })
                                .show();
                        break;

                    case EXCEPTION_QUERY:
                        myDialog.hide();
                        new AlertDialog.Builder(getActivity())
                                .setTitle(getText(R.string.except_serverTimeout).toString())
                                .setMessage(getText(R.string.except_server).toString())
                                .setPositiveButton(getText(R.string.except_retry).toString(), new DialogInterface.OnClickListener(){
                                    public void onClick(DialogInterface dialog, int id) {
                                        task_query_server_v2 = new QueryServer_v2();
                                        task_query_server_v2.execute(myToken_v2);
                                        exception_tcp_query();
                                    }
                                })
                                .setNegativeButton(getText(R.string.except_cancel).toString(), new DialogInterface.OnClickListener(){
                                    public void onClick(DialogInterface dialog, int which) {
                                        imgButton.setEnabled(true);
                                        imageView.post(new Runnable(){
                                            public void run(){
                                                if(animationDrawable != null){
                                                    animationDrawable.stop();
                                                }
                                            }
                                        });
                                    }
                                })
                                .setOnCancelListener(new DialogInterface.OnCancelListener(){
                                    @Override
                                    public void onCancel(DialogInterface dialog) {
                                        imgButton.setEnabled(true);
                                        imageView.post(new Runnable(){
                                            public void run(){
                                                if(animationDrawable != null){
                                                    animationDrawable.stop();
                                                }
                                            }
                                        });
                                    }
                                })
                                .show();
                        break;

                    case EXCEPTION_PING:
                        myDialog.hide();
                        new AlertDialog.Builder(getActivity())
                                .setTitle(getText(R.string.except_pingTimeout).toString())
                                .setMessage(getText(R.string.except_ping).toString())
                                .setPositiveButton(getText(R.string.except_retry).toString(), new DialogInterface.OnClickListener(){
                                    public void onClick(DialogInterface dialog, int which) {
                                        RUN = false;
                                        // The new PingTask gets its own process and pipe; the
                                        // watchdog already destroyed the process of the cancelled
                                        // one.
                                        mTask = new PingTask();
                                        mTask.execute(serverAddress);
                                        exception_ping();
                                    }
                                })
                                .setNegativeButton(getText(R.string.except_cancel).toString(), new DialogInterface.OnClickListener(){
                                    public void onClick(DialogInterface dialog, int which) {
                                        imgButton.setEnabled(true);
                                        imageView.post(new Runnable(){
                                            public void run(){
                                                if(animationDrawable != null)
                                                    animationDrawable.stop();
                                            }
                                        });
                                    }
                                })
                                .setOnCancelListener(new DialogInterface.OnCancelListener(){
                                    @Override
                                    public void onCancel(DialogInterface dialog) {
                                        imgButton.setEnabled(true);
                                        imageView.post(new Runnable(){
                                            public void run(){
                                                if(animationDrawable != null)
                                                    animationDrawable.stop();
                                            }
                                        });
                                    }
                                })
                                .show();
                        break;

                    case SHOW_RESULT:
                        // Finds the views again and re-reads the unit, so a unit changed in the
                        // settings applies to the new result. The conversions match set_layout:
                        // 2560 kbps shows as 2.5 Mbps, 320.0 kBps or 2560.0 kbps.
                        TextView ping=(TextView)view.findViewById(R.id.ping);
                        TextView download=(TextView)view.findViewById(R.id.download_speed);
                        TextView upload=(TextView)view.findViewById(R.id.upload_speed);
                        settings= getActivity().getSharedPreferences(data, 0);

                        int speed_unit=settings.getInt(SpeedFragment.speed_unit, R.id.unit_first);
                        ping.setText("    "+Float.toString(pingTime));

                        if(speed_unit==R.id.unit_first)
                        {
                            download.setText("    "+Double.toString(roundTwoDecimals(http_download_v2/1024.0)));
                            upload.setText("    "+Double.toString(roundTwoDecimals(http_upload/1024.0)));
                        }
                        else if(speed_unit==R.id.unit_second)
                        {
                            download.setText("  "+Double.toString(roundTwoDecimals(http_download_v2/8.0)));
                            upload.setText("  "+Double.toString(roundTwoDecimals(http_upload/8.0)));
                        }
                        else
                        {
                            download.setText(" "+Double.toString(roundTwoDecimals(http_download_v2)));
                            upload.setText(" "+Double.toString(roundTwoDecimals(http_upload)));
                        }
                        break;
                }
            }
            super.handleMessage(msg);
        }
    };

    ////////////////////////////////////////////////////////////////////////
    class PingTask extends AsyncTask<String, Void, Void>
    {
        /**
         * Process running the ping tool. The ping watchdog destroys it to end the blocked read,
         * and doInBackground clears it in finally.
         */
        Process   mProcess;
        /**
         * Pipe that carries the tool's output from the background thread to mReader, which
         * onProgressUpdate reads on the UI thread. PipedInputStream has a bounded buffer, so the
         * background write waits whenever the UI side falls behind.
         */
        PipedOutputStream mPOut;
        PipedInputStream  mPIn;
        LineNumberReader  mReader;
        /**
         * Set on the UI thread by onProgressUpdate and read by the background loop: whether the
         * header line has been seen, and whether the first reply has been parsed.
         */
        boolean           getPingRequest;
        boolean           getPingResponse;

        @Override
        protected void onPreExecute()
        {
            Log.d( tag, "Ping : onPreExecute" );
            this.mPOut = new PipedOutputStream();
            try
            {
                // If the pipe cannot be connected, the task cancels itself and onPostExecute never
                // runs, so the chain stops there until the ping watchdog fires and offers a retry.
                mPIn = new PipedInputStream( mPOut );
                mReader = new LineNumberReader( new InputStreamReader( mPIn ) );
            }
            catch( IOException e )
            {
                cancel(true);
            }
            getPingRequest = false;
            getPingResponse = false;
        }

        ////////////////////////////////////////////////////

        @Override
        protected Void doInBackground(String... arg0)
        {
            // Runs ping against the server with no count, so the tool keeps going. The loop copies
            // each chunk of output into the pipe and asks the UI thread to parse it, and it stops
            // once both flags show that the header and one reply were parsed. Because the flags
            // are set by an onProgressUpdate that runs after publishProgress returns, the break
            // comes on a later chunk, not on the one that carried the reply.
            Log.d( tag, "Ping : doInBackground" );
            try
            {
                // redirectErrorStream merges the tool's error output into the same stream, so
                // error text reaches the parser as ordinary lines.
                mProcess = new ProcessBuilder()
                        .command("/system/bin/ping", arg0[0])
                        .redirectErrorStream(true)
                        .start();

                try
                {
                    InputStream  input  = mProcess.getInputStream();
                    OutputStream output = mProcess.getOutputStream();
                    byte[] buf = new byte[1024];
                    int len = -1;
                    // read returns -1 only when the process's output closes, which happens when
                    // the tool exits or the watchdog destroys the process.
                    while((len = input.read(buf)) != -1)
                    {
                        mPOut.write(buf, 0, len);

                        // stop once the header and the first reply have been parsed
                        if(getPingRequest & getPingResponse)
                            break;
                        publishProgress();
                    }
                    Log.d( tag, "Ping : finished read Ping's Response" );
                    output.close();
                    input.close();
                    mPOut.close();
                    mPIn.close();
                }
                finally
                {
                    Log.d( tag, "Ping : mProcess destroy" );
                    // Destroying the process in finally ends the tool whether the loop broke early
                    // or failed.
                    mProcess.destroy();
                    mProcess = null;
                }
            }
            // Network unreachable
            catch(java.io.IOException e)
            {
                Log.d( tag, "Ping : network unreachable" );
                if(isCancelled())
                    return null;
            }
            return null;
        }

        ////////////////////////////////////////////////////

        @Override
        protected void onProgressUpdate(Void... values)
        {
            // Drains whatever text the pipe holds. Worked line: in "64 bytes from host: icmp_seq=1
            // ttl=57 time=12.3 ms", the word starting with "time" splits on "=" into "time" and
            // "12.3", so pingTime becomes 12.3. Later replies are skipped.
            Log.d( tag, "Ping : onProgressUpdate" );
            try
            {
                while(mReader.ready())
                {
                    String p_data = mReader.readLine();
                    Log.d( tag, "Ping : " + p_data );
                    // first line is the ping header
                    if(getPingRequest == false)
                    {
                        getPingRequest = true;
                        continue;
                    }
                    // first reply carries time=...
                    if(getPingResponse == false)
                    {
                        getPingResponse = true;
                    }
                    else
                    {
                        continue;
                    }

                    // Each space-separated word is tested, and only one that begins with "time" is
                    // parsed, so a reply without it leaves pingTime as it was.
                    String[] pingArr = p_data.split(" ");
                    for(String p:pingArr)
                    {
                        if( p.indexOf("time") == 0 )
                        {
                            String[] pingS = p.split("=");
                            pingTime = Float.parseFloat(pingS[1]);
                            Log.d( tag, "Ping : ping time = " + pingS[1] );
                        }
                    }
                }
            }
            catch( IOException e )
            {
                Log.d( tag, "IOExcpetion : " + e );
            }
        }

        @Override
        protected void onPostExecute(Void result)
        {
            Log.d(tag, "Ping : onPostExecute");
            try
            {
                mReader.close();
            }
            catch( Exception e )
            {
                Log.d( tag, "Excpetion : " + e );
            }

            // The download starts even when no reply was parsed; pingTime then keeps its earlier
            // value, which is 0 on a first run. Closing mReader first also closes the pipe's read
            // end.
            task_tcp_download_v2 = new TestTcpDownload_v2();
            task_tcp_download_v2.execute(serverAddress, Integer.toString(80));
            // Removes the ping watchdog before arming the 60 s download one; otherwise the ping
            // timeout dialog would appear in the middle of the download.
            if(handler != null)
                handler.removeCallbacks(run);
            exception_tcp_download_1M();
        }
    }

    ////////////////////////////////////////////////////////////////////////

    public class PhoneInfo extends AsyncTask<Void, Integer, Boolean>
    {
        @Override
        protected Boolean doInBackground(Void... arg0)
        {
            Log.d( tag, "PhoneInfo : doInBackground" );
            // Builds json in three steps (network, cell, location) and publishes 1, 2 and 3 so the
            // dialog message follows. json is replaced on every run, so a retry never mixes old
            // and new values. It returns false only when cancelled after the network step. JSON
            // errors in the network and location steps are logged, and any exception in the cell
            // step leads to fallback values.
            json = new JSONObject();

            publishProgress(1);

            try
            {
                json.put("imei", "000000000000000");

                ConnectivityManager connManager = (ConnectivityManager)thisActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
                Network network=connManager.getActiveNetwork();
                NetworkCapabilities networkCapabilities=connManager.getNetworkCapabilities(network);

                // The branches are tried in order, so a network that reports both Wi-Fi and VPN
                // transports takes the Wi-Fi branch.
                if(networkCapabilities==null)
                {
                    Log.d(tag,"No transport interface found.");
                    // wifi_on takes three kinds of value: "0" for no Wi-Fi, "1" for Wi-Fi without
                    // connection info, or the SSID. QueryServer_v2 treats anything but "0" as
                    // Wi-Fi and sends that value as the network name.
                    json.put("wifi_on", "0");
                }
                else if(networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI))
                {
                    Log.d( tag, "Transport wifi found.");
                    json.put("wifi_on", "1");

                    WifiManager wifiManager = (WifiManager) thisActivity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                    WifiInfo wifiInfo = wifiManager.getConnectionInfo();

                    if(wifiInfo != null)
                    {
                        // IP address
                        int ip = wifiInfo.getIpAddress();
                        String myip = String.format("%d.%d.%d.%d", (ip & 0xff), (ip >> 8 & 0xff), (ip >> 16 & 0xff), (ip >> 24 & 0xff));
                        json.put("ip", myip);


                        // signal strength < 0
                        json.put("wifi_on", wifiInfo.getSSID());
                        // https_download holds the Wi-Fi RSSI in dBm here; QueryServer_v2 sends it
                        // as wp.
                        json.put("https_download", wifiInfo.getRssi());

                    }
                    else
                    {
                        json.put("wifi_on", "1");
                        // -999999 marks an RSSI that could not be read.
                        json.put("https_download", "-999999");
                    }
                }

                else if(networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR))
                {
                    Log.d(tag, "TRANSPORT_CELLULAR found.");
                    try{
                        // Every non-loopback IPv4 address on every interface is written to the
                        // same key, so the last one enumerated is kept. With no such address the
                        // ip key stays absent, and the query and saveResult use 127.0.0.1.
                        for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();)
                        {
                            NetworkInterface intf = en.nextElement();
                            for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements();)
                            {
                                InetAddress inetAddress = enumIpAddr.nextElement();
                                if (!inetAddress.isLoopbackAddress() && inetAddress instanceof Inet4Address)
                                {
                                    String myip = inetAddress.getHostAddress();
                                    json.put("ip", myip);
                                    Log.d(tag, "Local IP = " + inetAddress.getHostAddress());
                                }
                            }
                        }
                    } catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                    json.put("wifi_on", "0");
                }

                else if(networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN))
                {
                    Log.d(tag, "TRANSPORT_VPN found.");
                    try{
                        // Same address scan as the cellular branch.
                        for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();)
                        {
                            NetworkInterface intf = en.nextElement();
                            for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements();)
                            {
                                InetAddress inetAddress = enumIpAddr.nextElement();
                                if (!inetAddress.isLoopbackAddress() && inetAddress instanceof Inet4Address)
                                {
                                    String myip = inetAddress.getHostAddress();
                                    json.put("ip", myip);
                                    Log.d(tag, "Local IP = " + inetAddress.getHostAddress());
                                }
                            }
                        }
                    } catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                    json.put("wifi_on", "0");
                }

                else if(networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET))
                {
                    Log.d(tag, "TRANSPORT_ETHERNET found");
                    try{
                        // Same address scan as the cellular branch.
                        for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();)
                        {
                            NetworkInterface intf = en.nextElement();
                            for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements();)
                            {
                                InetAddress inetAddress = enumIpAddr.nextElement();
                                if (!inetAddress.isLoopbackAddress() && inetAddress instanceof Inet4Address)
                                {
                                    String myip = inetAddress.getHostAddress();
                                    json.put("ip", myip);
                                    Log.d(tag, "Local IP = " + inetAddress.getHostAddress());
                                }
                            }
                        }
                    } catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                    json.put("wifi_on", "0");
                }

                else
                {
                    Log.d(tag,"Transport not recognizable.");
                    json.put("wifi_on", "0");
                }

            }

            catch(JSONException e)
            {
                e.printStackTrace();
            }

            // Cancellation is checked only here, between the network step and the cell step.
            if(isCancelled()) return false;

            // A CDMA phone's cell location is no GsmCellLocation: it counts as none, like null.
            CellLocation location = teleManager.getCellLocation();
            GsmCellLocation cell_location = location instanceof GsmCellLocation ? (GsmCellLocation) location : null;

            publishProgress(2);

            // When cell_location is null, getCid throws a NullPointerException that the outer
            // catch turns into the full fallback set, overwriting the values already put. A
            // JSONException is caught by the inner catch instead, and the values written so far
            // stay.
            try
            {
                try
                {
                    // sip_download and cell_address carry MainActivity's rssi and rssiLTE fields
                    // as text.
                    json.put("sip_download", ((MainActivity)thisActivity).rssi + "");
                    json.put("carrier", teleManager.getNetworkOperator());
                    json.put("network_type", teleManager.getNetworkType() + "");
                    json.put("cell_cid", cell_location.getCid() + "");
                    json.put("cell_lac", cell_location.getLac() + "");
                    json.put("cell_location", "None");
                    json.put("cell_address", ((MainActivity)thisActivity).rssiLTE + "");
                }
                catch(JSONException e)
                {
                    e.printStackTrace();
                }
            }
            catch(Exception e)
            {
                // 97 is handled without any visible change; the dialog keeps the cell message.
                publishProgress(97);
                try
                {
                    json.put("sip_download", "-9999");
                    json.put("carrier", "None");
                    json.put("network_type", "-1");
                    json.put("cell_cid", "-1");
                    json.put("cell_lac", "-1");
                    json.put("cell_location", "None");
                    json.put("cell_address", "-9999");
                }
                catch(JSONException e2)
                {
                    e2.printStackTrace();
                }
            }

            try
            {
                // Location
                if( loc.mHaveLocation )
                {
                    // -1 for both coordinates marks no location. QueryServer_v2.onPreExecute
                    // writes these keys again from loc before the query is sent.
                    json.put("latitude", loc.myLatitude);
                    json.put("longitude", loc.myLongitude);
                    json.put("geo_provider", loc.myProvider);
                }
                else
                {
                    json.put("latitude", -1);
                    json.put("longitude", -1);
                    json.put("geo_provider", "None");
                }
            }
            catch(JSONException e)
            {
                e.printStackTrace();
            }
            try
            {
                Log.d( tag, "PhoneInfo : json = " + json.toString(4) );
            }
            catch(JSONException e)
            {
                e.printStackTrace();
            }

            publishProgress(3);

            // json_feedback is created only here, so QueryServer_v2 depends on a PhoneInfo run
            // having finished first.
            json_feedback = new JSONObject();
            return true;
        }

        /**
         * PhoneInfo publishes only 1, 2, 97 and 3; 13, 15 and 18 are its share of the progress
         * bar.
         */
        protected void onProgressUpdate(Integer... progress)
        {
            switch(progress[0])
            {
                case 1:
                    pb01.setProgress(13);
                    myDialog.setMessage(getText(R.string.msgPhoneInformation));
                    // The dialog is shown again here because an earlier error path may have hidden
                    // it.
                    if(!isCancelled()) myDialog.show();
                    break;
                case 2:
                    pb01.setProgress(15);
                    myDialog.setMessage(getText(R.string.msgCellInformation));
                    break;
                case 3:
                    pb01.setProgress(18);
                    myDialog.setMessage(getText(R.string.msgServerIdToken));
                    break;
                case 101:
                    myDialog.hide();
                    break;
                case 96:
                    myDialog.hide();
                    fgimageView.setVisibility(View.VISIBLE);
                    UserInfo.show(getActivity(),null , getText(R.string.msgNoToken).toString());
                    break;
                case 97:
                    break;
                case 99:
                    myDialog.hide();
                    fgimageView.setVisibility(View.VISIBLE);
                    UserInfo.show(getActivity(), "\u57fa\u5730\u53f0\u8cc7\u8a0a", getText(R.string.msgConnectionTimeout).toString());
                    break;
                default:
                    myDialog.hide();
                    fgimageView.setVisibility(View.VISIBLE);
                    UserInfo.show(getActivity(), "\u624b\u6a5f\u8cc7\u8a0a", getText(R.string.msgConnectionTimeout).toString());
            }
        }

        @Override
        protected void onPostExecute(Boolean result)
        {
            Log.d( tag, "PhoneInfo : onPostExecute" );
            if(result == true)
            {
                Log.d(tag,"PhoneInfo : onPostExecute with result == true");
                // On success the ping stage starts. Any armed watchdog, such as the phone-info one
                // set by a retry, is removed before the 30 s ping watchdog is armed.
                mTask = new PingTask();
                mTask.execute(serverAddress);
                if(handler != null)
                    handler.removeCallbacks(run);
                exception_ping();
            }
        }
    }

    ////////////////////////////////////////////////////////////////////////


    private boolean RUN;

    /**
     * Upload stage on port 443. It sends the token, waits for one reply byte, then writes a fixed
     * digit string until a write fails or the task is cancelled. The rate is not measured on the
     * device: QueryServer_v2 reads it from the server's reply.
     */
    public class TestTcpUpload_v2 extends AsyncTask<String, Integer, String>
    {
        InetAddress serverAddr_v2;
        /**
         * Shared by doInBackground and send_file_v2, and closed in doInBackground's finally.
         */
        Socket socket_v2;
        InputStream in_v2;
        final String tag_tcp_upload2 = "TestTcpUpload_v2";

        @Override
        protected String doInBackground(String... params)
        {
            Log.d( tag_tcp_upload2, "TestTcpUpload_v2 : doInBackground" );

            // The caller passes the address and the port. Any other count ends the task with null,
            // so onPostExecute starts nothing.
            if(params.length != 2)
                return null;

            publishProgress(10);

            String IP = params[0];
            // Integer.valueOf throws NumberFormatException for a non-numeric port; every caller
            // passes 443.
            int portNum = Integer.valueOf(params[1]);
            try
            {
                serverAddr_v2 = InetAddress.getByName(IP);
            }
            catch(UnknownHostException e)
            {
                e.printStackTrace();
                return null;
            }
            try
            {
                if(isCancelled()) return null;
                socket_v2 = new Socket(serverAddr_v2, portNum);
                in_v2 = socket_v2.getInputStream();
                OutputStream out = socket_v2.getOutputStream();
                // getBytes uses the platform default charset. If the download stage read no token
                // line, myToken_v2 is null, getBytes throws, and the generic catch reports that as
                // 99.
                out.write(myToken_v2.getBytes());
                // Blocks until the server sends one byte, or closes, which gives -1. The value is
                // only logged, so any reply lets the upload go on. The read timeout is set later
                // in send_file_v2, so this read has none.
                int ack = in_v2.read();
                Log.d(tag_tcp_upload2, "TestTcpUpload_v2 :  ACK : "+ack);

                publishProgress(11);

                // The stage succeeds whatever send_file_v2 returns. Its loop normally ends with a
                // failed write once the server closes, which returns false, and
                // publishProgress(12) follows either way.
                send_file_v2(null, IP, portNum);

                publishProgress(12);
            }
            catch(IOException e)
            {
                e.printStackTrace();
                // After a cancel the task returns quietly; only a failure that was not cancelled
                // shows the timeout message. After 99 the upload watchdog stays armed and later
                // shows its own dialog.
                if(isCancelled()) return null;
                publishProgress(99);
                return null;
            }
            catch(Exception e){
                e.printStackTrace();
                if(isCancelled()) return null;
                publishProgress(99);
                return null;
            }
            finally
            {
                // Closed here even if send_file_v2 already closed it; closing a closed Socket has
                // no effect.
                try
                {
                    if(socket_v2 != null)
                        socket_v2.close();
                }
                catch(IOException e)
                {
                    e.printStackTrace();
                }
            }
            if(isCancelled()) return null;
            publishProgress(102);
            return "ok";
        }

        /**
         * Streams data over socket_v2. It connects a new socket only if the caller's is missing or
         * not connected, and in finally it closes only a socket it created itself.
         */
        private boolean send_file_v2(String file, String IP, int portNum)
        {
            Log.d(tag_tcp_upload2,"TestTcpUpload_v2v : enter send_file_v2");
            boolean socketCreateFlag = false;
            int c = 0;
            try
            {
                if( socket_v2 == null || !socket_v2.isConnected() )
                {
                    Log.d( tag_tcp_upload2, "TestTcpUpload : socket_v2 not connected, connect now" );
                    InetAddress serverAddr = InetAddress.getByName(IP);
                    socket_v2 = new Socket(serverAddr, portNum);
                    socketCreateFlag = true;
                }
                // The 6 s timeout applies to reads on this socket; writes do not time out through
                // it.
                socket_v2.setSoTimeout(6000);
                if(isCancelled()) return false;
                publishProgress(11);
                OutputStream out = socket_v2.getOutputStream();
                OutputStreamWriter writer = new OutputStreamWriter(out);

                Log.d(tag_tcp_upload2, "TestTcpUpload_v2 : Start send now");

                // 1001 makes onProgressUpdate start a Timer that advances the bar while the loop
                // writes, since the loop itself reports no amount the bar could show.
                publishProgress(1001);
                // keeps sending until the server ends the connection or the task is cancelled
                while(socket_v2.isConnected() && !isCancelled())
                {
                    // Socket.isConnected stays true once a socket has connected, so this loop ends
                    // when a write or flush throws, or at a cancel. The catch returns false. Each pass
                    // writes the same fixed digit string, and c counts passes for the log in
                    // finally.
                    String context="1234567890123456789012345678901234567890123456789012345678901234123456789012345678901234567890123456789012345678901234567890123412345678901234567890123456789012345678901234567890123456789012341234567890123456789012345678901234567890123456789012345678901234123456789012345678901234567890123456789012345678901234567890123412345678901234567890123456789012345678901234567890123456789012341234567890123456789012345678901234567890123456789012345678901234123456789012345678901234567890123456789012345678901234567890123412345678901234567890123456789012345678901234567890123456789012341234567890123456789012345678901234567890123456789012345678901234123456789012345678901234567890123456789012345678901234567890123412345678901234567890123456789012345678901234567890123456789012341234567890123456789012345678901234567890123456789012345678901234";
                    // OutputStreamWriter buffers, so the bytes reach the socket on flush. Each
                    // pass writes the whole string once.
                    writer.write(context);
                    c++;
                    // 102 reaches an empty case; it only makes onProgressUpdate move the sprite to
                    // the bar's current value, which the Timer keeps raising.
                    publishProgress(102);
                    out.flush();
                }
                Log.d(tag_tcp_upload2,"TestTcpUpload_v2 : socket_v2 isn't connected!!");
                if(isCancelled()) return false;
                publishProgress(12);
            }
            catch(FileNotFoundException e)
            {
                e.printStackTrace();
                return false;
            }
            catch(IOException e)
            {
                e.printStackTrace();
                return false;
            }
            catch(Exception e)
            {
                return false;
            }
            finally
            {
                Log.d( tag_tcp_upload2, "TestTcpUpload_v2 : Send_file_v2 finnaly,and c="+Integer.toString(c));
                if(socketCreateFlag == true)
                {
                    try
                    {
                        socket_v2.close();
                    }
                    catch(IOException e)
                    {
                        e.printStackTrace();
                    }
                }
            }
            return true;
        }

        @Override
        protected void onPostExecute(String result)
        {
            Log.d(tag_tcp_upload2, "TestTcpUpload_v2 : onPostExecute and token is " + myToken_v2);
            // null means the stage failed or returned early, and the chain stops there; after a
            // failure the upload watchdog's dialog later offers go-on or retry.
            if(result == null)
                return;

            // The query starts with the same token, and the upload watchdog is swapped for the
            // query one.
            task_query_server_v2 = new QueryServer_v2();
            task_query_server_v2.execute(myToken_v2);
            if(handler != null)
                handler.removeCallbacks(run);
            exception_tcp_query();
        }

        @Override
        protected void onProgressUpdate( Integer... progress )
        {
            // The upload uses 10, 11 and 12 for 50, 53 and 85 percent, 99 for failure, 102 to
            // reposition the sprite and 1001 to start the timer.
            switch(progress[0])
            {
                case 5:
                    pb01.setProgress(20);
                    myDialog.setMessage(getText(R.string.msgDownloadPrepare));
                    break;
                case 6:
                    pb01.setProgress(23);
                    myDialog.setMessage(getText(R.string.msgDownloadStart));
                    break;
                case 7:
                    pb01.setProgress(45);
                    myDialog.setMessage(getText(R.string.msgDownloadComplete));
                    break;
                case 9:
                    myDialog.setMessage(getText(R.string.msgDownloadServerConnect));
                    if(!isCancelled()) myDialog.show();
                    break;
                case 10:
                    pb01.setProgress(50);
                    myDialog.setMessage(getText(R.string.msgUploadPrepare));
                    if(!isCancelled()) myDialog.show();
                    break;
                case 11:
                    pb01.setProgress(53);
                    myDialog.setMessage(getText(R.string.msgUploadStart));
                    break;
                case 12:
                    pb01.setProgress(85);
                    myDialog.setMessage(getText(R.string.msgUploadComplete));
                    break;
                case 98:
                    fgimageView.setVisibility(View.VISIBLE);
                    UserInfo.show(getActivity(),null , getText(R.string.msgNoSdcard).toString());
                    break;
                case 99:
                    myDialog.hide();
                    fgimageView.setVisibility(View.VISIBLE);
                    UserInfo.show(getActivity(), getText(R.string.msg_uploadTest).toString(), getText(R.string.msgConnectionTimeout).toString());
                    break;
                case 102:
                    break;
                case 1001:
                    Timer timer=new Timer();
                    // The first tick comes after 1 s, then one every 0.5 s. Ten ticks of 3 take
                    // the bar from 53 to 83 about 5.5 s after the loop starts, and the eleventh
                    // cancels the Timer. Each 1001 gets a Timer with its own thread.
                    timer.schedule(new UploadProgressTask(timer), 1000, 500);
                    break;
                default:
                    double sent=100.0*((double)progress[0]/1048576.0);
                    sent=23+(sent*20/100);
                    pb01.setProgress((int) sent);
                    break;
            }

            // After every update the sprite follows the bar: leftMargin is
            // progress*screen_width/130, so on a 1080-pixel screen 53 gives 440. The rabbit car is
            // twice as wide and shifted 40 steps left, giving 108. Unlike in the download stage,
            // the small sprites get no 10-step offset here.
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) imageView.getLayoutParams();
            if (flag_rab_tur==FLAG_RABBIT_CAR)
            {
                layoutParams.leftMargin = (pb01.getProgress()-40) * screen_width / 130;
            } else
            {
                layoutParams.leftMargin = pb01.getProgress() * screen_width / 130;
            }
            imageView.setLayoutParams(layoutParams);
        }
    }

    ////////////////////////////////////////////////////////////////////////

    public class TestTcpDownload_v2 extends AsyncTask<String, Integer, String>
    {
        /**
         * Download stage. It sends an HTTP/1.0 GET over a raw socket to port 80 and reads the
         * reply line by line until the server closes. Line lengths are counted, and line ends are
         * not, so the rates below are text length per time. Along the way it takes the token and
         * thresholds from the reply, switches the sprite once from a one-second sample after the
         * first two seconds, and then again from the final rate.
         */
        InetAddress serverAddr_v2;
        Socket socket_v2;
        PrintWriter out_v2;
        BufferedReader in_v2;
        final String tag_tcp_download2 = "TestTcpDownload_v2";
        /**
         * Length of the last line read, and the running count since the measured interval started.
         */
        private int bytesRead;
        private int currentRead;
        public double elapsedSeconds;
        /**
         * Characters per second of elapsed time: slot n holds the lines read in the interval from
         * n-1 to n seconds. The array belongs to the task object, so each retry starts with zeros.
         */
        private int[] bytesReadArray=new int[20];

        @Override
        protected String doInBackground(String... params)
        {
            Log.d(tag_tcp_download2, "TestTcpDownload_v2 : doInBackground");
            System.gc();
            if(params.length != 2)
            {
                return null;
            }
            String IP = params[0];
            int portNum = Integer.valueOf(params[1]);
            try
            {
                serverAddr_v2 = InetAddress.getByName(IP);
            }
            catch(UnknownHostException e)
            {
                e.printStackTrace();
                return null;
            }
            try
            {
                if(isCancelled())return null;
                publishProgress(9);
                socket_v2 = new Socket(serverAddr_v2, portNum);
                out_v2 = new PrintWriter(new BufferedWriter(new OutputStreamWriter(socket_v2.getOutputStream())));
                Log.d(tag_tcp_download2, "TestTcpDownload_v2 : GET /download_speed2");
                // HTTP/1.0 without keep-alive lets the server end the reply by closing the
                // connection, which is what ends the read loop below. The empty println ends the
                // request headers.
                out_v2.println("GET /download_speed3.php HTTP/1.0");
                out_v2.println();
                out_v2.flush();
                if(isCancelled())return null;
                publishProgress(5);
                in_v2 = new BufferedReader(new InputStreamReader(socket_v2.getInputStream()));
                publishProgress(6);

                long startTime = System.nanoTime();
                // start of the measured interval, moved once the first two seconds are over
                long CycleStart = startTime;
                boolean start=false, end=false;

                bytesRead=0;
                currentRead=0;

                // The status line is left out of every count. It is read after startTime, though,
                // so the wait for it is part of the elapsed time.
                String inText = in_v2.readLine();
                bytesRead=inText.length();

                while(true)
                {
                    inText = in_v2.readLine();
                    if(inText == null)
                    {
                        break;
                    }
                    bytesRead=inText.length();
                    currentRead+=bytesRead;
                    // A line starting with "token" is split on "=". Field 1 is the token, and
                    // fields 3, 5 and 7 each give a threshold as the text before their first "M",
                    // so a field "5M" yields 5.0. The line's length still counts toward the rate.
                    if(inText.startsWith("token"))
                    {
                        Log.d(tag_tcp_download2,inText);
                        String[] token=inText.split("=");
                        myToken_v2=token[1];
                        String[] threshold00=token[3].split("M");
                        threshold[0]=Double.valueOf(threshold00[0]);
                        String[] threshold01=token[5].split("M");
                        threshold[1]=Double.valueOf(threshold01[0]);
                        threshold_v2=Double.valueOf(threshold01[0]);
                        String[] threshold02=token[7].split("M");
                        threshold[2]=Double.valueOf(threshold02[0]);
                        Log.d(tag_tcp_download2,"Token : "+myToken_v2+" , Threshold : "+threshold[0]+", "+threshold[1]+", "+threshold[2]);
                    }
                    // elapsed counts from startTime, before the first line was read. CycleEnd also
                    // serves as the time this line arrived.
                    long CycleEnd=System.nanoTime();
                    double elapsed=(double)(CycleEnd-startTime)/1000000000;
                    elapsedSeconds=elapsed;

                    // 123456789 matches no case in onProgressUpdate. It reaches the default
                    // branch, which moves the bar from elapsedSeconds.
                    publishProgress(123456789);


                    // Characters are bucketed by elapsed seconds rounded up, so a line read at 0.3
                    // s lands in slot 1 and one read at 2.1 s in slot 3. The array has 20 slots,
                    // indexes 0 to 19; lines read after 19 s count in no slot.
                    if((int)Math.ceil(elapsed) < bytesReadArray.length)
                        bytesReadArray[(int)Math.ceil(elapsed)]+=bytesRead;

                    // The first two seconds are left out of the sprite sample. The first line read
                    // after 2 s restarts the interval at its arrival and restarts currentRead with
                    // its own length.
                    if (start==false && elapsed>2)
                    {
                        Log.d(tag_tcp_download2, "TestTcpDownload_v2 : (Real)Start after 2 sec");
                        CycleStart=CycleEnd;
                        start=true;
                        currentRead=bytesRead;
                    }
                    if (start==true && end == false)
                    {
                        // Once more than one second has passed since that restart, the rate is
                        // computed once; end keeps it from repeating. Example: 1,310,720
                        // characters in 1.25 s give 1310720*8/1024/1.25 = 8192 kbps, which is 8
                        // Mbps. With thresholds 2, 5 and 10 that is the rabbit, code 40001.
                        if ((double)(CycleEnd - CycleStart) / 1000000000 > 1)
                        {
                            http_download_v2 = (double) currentRead * 8.0 / 1024.0 / (double) (CycleEnd - CycleStart) * 1000000000.0;

                            Log.d(tag_tcp_download2, "TestTcpDownload_v2 : speed(Mbps) = " + Double.toString(http_download_v2 / 1024.0));

                            // Below threshold[0] the old turtle stays. From threshold[0] up to
                            // threshold[1] it is the turtle, from threshold[1] up to threshold[2]
                            // the rabbit, and from threshold[2] up the rabbit car.
                            if (http_download_v2 / 1024.0 < threshold[0])
                            {
                                Log.d(tag_tcp_download2, "TestTcpDownload_v2 :Still Old_Turtle");
                            } else if (http_download_v2 / 1024.0 >= threshold[0] && http_download_v2 / 1024.0 < threshold[1])
                            {
                                Log.d(tag_tcp_download2, "TestTcpDownload_v2 : Turn Turtle");
                                publishProgress(40000);
                            } else if (http_download_v2 / 1024.0 >= threshold[1] && http_download_v2 / 1024.0 < threshold[2])
                            {
                                Log.d(tag_tcp_download2, "TestTcpDownload_v2 : Turn Rabbit");
                                publishProgress(40001);
                            } else
                            {
                                Log.d(tag_tcp_download2, "TestTcpDownload_v2 : Turn RabbitCar");
                                publishProgress(40002);
                            }
                            end = true;

                        }
                    }
                    // Cancellation is polled once per line; cancel(false) does not interrupt a
                    // readLine that is waiting on a silent server.
                    if(isCancelled())
                    {
                        if(socket_v2 != null)
                            socket_v2.close();
                        return null;
                    }

                }
                long end2=System.nanoTime();
                long max=0;
                // The final rate is the busiest full second. Slots 0 and 1 are skipped, and the
                // loop stops before the slot of the last, partial second, or at the array's end.
                // After 7.4 s of reading, ceil gives 8, so slots 2 to 7 are compared.
                for (int i=2; i<(int) Math.ceil(((double)(end2 - startTime)) / ((double)(1000000000))) && i<bytesReadArray.length; i++)
                {
                    Log.d(tag_tcp_download2,"SpeedArray["+Integer.toString(i)+"] = "+(double)bytesReadArray[i]*8.0/1024.0/1024.0+"Mbps");
                    if(bytesReadArray[i]>max)
                    {
                        max=bytesReadArray[i];
                    }
                }

                timeDownload=(end2 - CycleStart);
                // max is a character count for one second, so max*8/1024 is kbps. A busiest slot
                // of 655,360 characters gives 5120 kbps, which is 5 Mbps. A download that ends
                // within 2 s compares no slot, and the rate is 0.
                http_download_v2 = (double) max*8.0 / 1024.0 ;
                http_download_v2 = roundTwoDecimals(http_download_v2);
                Log.d(tag_tcp_download2,"TestTcpDownload_v2 : downloadspeed = "+http_download_v2/1024.0);
                // The sprite is chosen again from the final rate, so it can differ from the one
                // picked from the sample. A final rate below threshold[0] publishes nothing and
                // leaves the earlier choice in flag_rab_tur.
                if (http_download_v2 / 1024.0 < threshold[0])
                {
                    Log.d(tag_tcp_download2, "TestTcpDownload_v2 : Still Old_Turtle in the end");
                } else if (http_download_v2 / 1024.0 >= threshold[0] && http_download_v2 / 1024.0 < threshold[1])
                {
                    Log.d(tag_tcp_download2, "TestTcpDownload_v2 : Turn Turtle in the end");
                    publishProgress(40000);
                } else if (http_download_v2 / 1024.0 >= threshold[1] && http_download_v2 / 1024.0 < threshold[2])
                {
                    Log.d(tag_tcp_download2, "TestTcpDownload_v2 : Turn Rabbit in the end");
                    publishProgress(40001);
                } else
                {
                    Log.d(tag_tcp_download2, "TestTcpDownload_v2 : Turn RabbitCar in the end");
                    publishProgress(40002);
                }
                if(isCancelled())
                {
                    if(socket_v2 != null)
                        socket_v2.close();
                    return null;
                }
                publishProgress(7);
            }
            catch(IOException e)
            {
                // A failed connection or read publishes 99. Its handler ends the run: it removes
                // the download watchdog, re-enables the start button and stops the sprite.
                e.printStackTrace();
                if(isCancelled())
                    return null;
                publishProgress(99);
                return null;
            }
            finally
            {
                try
                {
                    if(socket_v2 != null)
                        socket_v2.close();
                }
                catch(IOException e)
                {
                    e.printStackTrace();
                }
            }
            if(isCancelled()) return null;
            publishProgress(102);
            return "ok";
        }

        @Override
        protected void onPostExecute(String result)
        {
            Log.d(tag_tcp_download2, "TestTcpDownload_v2 : onPostExcecute");
            if(result == null)
                return;
            // The upload starts on port 443, and the 60 s download watchdog gives way to the 30 s
            // upload one.
            task_tcp_upload_v2 = new TestTcpUpload_v2();
            task_tcp_upload_v2.execute(serverAddress, Integer.toString(443));
            if(handler != null)
                handler.removeCallbacks(run);
            exception_tcp_upload();
        }

        @Override
        protected void onProgressUpdate( Integer... progress )
        {
            // The download uses 9, 5, 6 and 7 for its steps, the default branch for time-based
            // progress, 99 for failure and 40000 to 40002 for sprite changes.
            switch(progress[0])
            {
                case 5:
                    pb01.setProgress(20);
                    myDialog.setMessage(getText(R.string.msgDownloadPrepare));
                    break;
                case 6:
                    pb01.setProgress(23);
                    myDialog.setMessage(getText(R.string.msgDownloadStart));
                    break;
                case 7:
                    pb01.setProgress(45);
                    myDialog.setMessage(getText(R.string.msgDownloadComplete));
                    break;
                case 9:
                    myDialog.setMessage(getText(R.string.msgDownloadServerConnect));
                    if(!isCancelled()) myDialog.show();
                    break;
                case 10:
                    pb01.setProgress(50);
                    myDialog.setMessage(getText(R.string.msgUploadPrepare));
                    break;
                case 11:
                    pb01.setProgress(53);
                    myDialog.setMessage(getText(R.string.msgUploadStart));
                    break;
                case 12:
                    pb01.setProgress(85);
                    myDialog.setMessage(getText(R.string.msgUploadComplete));
                    break;
                case 98:
                    fgimageView.setVisibility(View.VISIBLE);
                    UserInfo.show(getActivity(),null , getText(R.string.msgNoSdcard).toString());
                    break;
                case 99:
                    myDialog.hide();
                    fgimageView.setVisibility(View.VISIBLE);
                    UserInfo.show(getActivity(), getText(R.string.msg_downloadTest).toString(), getText(R.string.msgConnectionTimeout).toString());
                    if(handler != null)
                        handler.removeCallbacks(run);
                    imgButton.setEnabled(true);
                    imageView.post(new Runnable(){
                        public void run() {
                            if (animationDrawable != null)
                                animationDrawable.stop();
                        }
                    });
                    break;
                case 102:
                    break;
                case 1001:
                    Timer timer=new Timer();
                    timer.schedule(new UploadProgressTask(timer), 1000, 500);
                    break;
                // Each sprite change rebuilds the layout params with a fresh top margin and a zero
                // left margin, swaps the drawable, and starts its animation after layout. The code
                // after the switch then sets the left margin from the bar.
                case 40000:
                    flag_rab_tur=FLAG_TURTLE;
                    System.gc();
                    RelativeLayout.LayoutParams layoutParams2 = new RelativeLayout.LayoutParams(
                            screen_width/4,
                            screen_width/3
                    );
                    layoutParams2.topMargin=screen_width*100/640;
                    imageView.setLayoutParams(layoutParams2);
                    imageView.setBackgroundResource(R.drawable.turtle_anim);
                    animationDrawable=(AnimationDrawable)imageView.getBackground();
                    imageView.post(new Runnable(){
                        public void run() {
                            if(animationDrawable != null){
                                animationDrawable.start();
                            }
                        }
                    });
                    break;
                case 40001:
                    flag_rab_tur=FLAG_RABBIT;
                    System.gc();
                    RelativeLayout.LayoutParams layoutParams3 = new RelativeLayout.LayoutParams(
                            screen_width/4,
                            screen_width/3
                    );
                    layoutParams3.topMargin=screen_width*100/640;
                    imageView.setLayoutParams(layoutParams3);
                    imageView.setBackgroundResource(R.drawable.rabbit_anim);
                    animationDrawable=(AnimationDrawable)imageView.getBackground();
                    imageView.post(new Runnable(){
                        public void run() {
                            if (animationDrawable != null)
                            {
                                animationDrawable.start();
                            }
                        }
                    });
                    break;
                case 40002:
                    flag_rab_tur=FLAG_RABBIT_CAR;
                    System.gc();
                    // The rabbit car's box is half the screen wide, twice the size of the others.
                    RelativeLayout.LayoutParams layoutParams4 = new RelativeLayout.LayoutParams(
                            screen_width/2,
                            screen_width/3
                    );
                    layoutParams4.topMargin=screen_width*100/640;
                    imageView.setLayoutParams(layoutParams4);
                    imageView.setBackgroundResource(R.drawable.rabbit_car_anim);
                    animationDrawable=(AnimationDrawable)imageView.getBackground();
                    imageView.post(new Runnable(){
                        public void run() {
                            if (animationDrawable != null) {
                                animationDrawable.start();
                            }
                        }
                    });
                    break;
                default:
                    // progress grows with the elapsed download time, capped at 20
                    double downloadProgress=elapsedSeconds/8.0;

                    // At elapsedSeconds = 4 s this gives 20 * 0.5 = 10, so the bar shows 33. From
                    // 8 s on it stays at 43.
                    downloadProgress=20.0*downloadProgress;
                    downloadProgress=downloadProgress>20.0?20.0:downloadProgress;
                    downloadProgress=23+downloadProgress;

                    pb01.setProgress((int) downloadProgress);
                    break;
            }
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) imageView.getLayoutParams();
            // The rabbit car sprite is screen_width/2 wide instead of /4 and is placed
            // 40 steps further left.
            if (flag_rab_tur==FLAG_RABBIT_CAR)
            {
                layoutParams.leftMargin = (pb01.getProgress()-40) * screen_width / 130;
            } else
            {
                // (progress-10)*screen_width/130: at 23 on a 1080-pixel screen the sprite sits
                // 13*1080/130 = 108 pixels in.
                layoutParams.leftMargin = (pb01.getProgress()-10) * screen_width / 130;
            }
            imageView.setLayoutParams(layoutParams);


        }
    }

    ////////////////////////////////////////////////////////////////////////

    private String twoDigits(int x)
    {
        // Pads to at least two digits: 7 gives "07" and 12 stays "12". A four-digit year keeps all
        // four digits, so date carries the full year while dateFormat passes year%100.
        String output;
        DecimalFormat nf=new DecimalFormat("00");
        output=nf.format(x);
        return output;
    }

    /**
     * Called on the UI thread from QueryServer_v2.onPostExecute after saveResult has stored the
     * record. Picks the finish text and small animation from flag_rab_tur, unlocks the start
     * button, moves the bar to 100 and the sprite to the end of the track, and swaps the progress
     * dialog for the result dialog.
     */
    public void showResultDialog(){
        Log.d(tag, "Show_list_view : Enter");
        String user_speed=Double.toString(http_upload);
        getActivity().setProgressBarIndeterminateVisibility(false);
        View dialogview=((LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                .inflate(R.layout.custom_dialog, (ViewGroup)view.findViewById(R.id.root));
        AlertDialog.Builder dialog=new AlertDialog.Builder(getActivity());
        dialog.setView(dialogview);
        TextView finishtext=(TextView)dialogview.findViewById(R.id.finish_text);
        ImageView finishimage=(ImageView)dialogview.findViewById(R.id.finish_image);
        // FLAG_OLD_TURTLE, the value every run starts with, takes the final else.
        if(flag_rab_tur==FLAG_RABBIT_CAR)
        {
            finishtext.setText(R.string.verygoodconnection);
            finishimage.setBackgroundResource(R.drawable.small_rabbit_car_anim);
            animationDrawable=(AnimationDrawable)finishimage.getBackground();
            finishimage.post(new Runnable(){
                public void run() {
                    if (animationDrawable != null){
                        animationDrawable.start();
                    }
                }
            });
        }
        else if(flag_rab_tur==FLAG_RABBIT)
        {
            finishtext.setText(R.string.goodconnection);
            finishimage.setBackgroundResource(R.drawable.small_rabbit_anim);
            animationDrawable=(AnimationDrawable)finishimage.getBackground();
            finishimage.post(new Runnable(){
                public void run() {
                    if (animationDrawable != null){
                        animationDrawable.start();
                    }
                }
            });
        }
        else if(flag_rab_tur==FLAG_TURTLE)
        {
            finishtext.setText(R.string.badconnection);
            finishimage.setBackgroundResource(R.drawable.small_turtle_anim);
            animationDrawable=(AnimationDrawable)finishimage.getBackground();
            finishimage.post(new Runnable(){
                public void run() {
                    if (animationDrawable != null){
                        animationDrawable.start();
                    }
                }
            });
        }
        else
        {
            finishtext.setText(R.string.verybadconnection);
            finishimage.setBackgroundResource(R.drawable.small_old_turtle_anim);
            animationDrawable=(AnimationDrawable)finishimage.getBackground();
            finishimage.post(new Runnable(){
                public void run() {
                    if (animationDrawable != null){
                        animationDrawable.start();
                    }
                }
            });
        }
        dialog.setInverseBackgroundForced(true);
        dialog.setTitle(getText(R.string.msgComplete).toString());
        // The Ok button has no action of its own; pressing it only closes the dialog.
        dialog.setPositiveButton("Ok", new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
            }
        });
        // -- unlock the button
        imgButton.setEnabled(true);
        imageView.post(new Runnable(){
            public void run() {
                if (animationDrawable != null){
                    animationDrawable.stop();
                }
            }
        });
        pb01.setProgress(100);
        // At 100 on a 1080-pixel screen the sprite's left margin is 100*1080/130 = 830; the rabbit
        // car gets 60*1080/130 = 498.
        final RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) imageView.getLayoutParams();
        if (this.flag_rab_tur==FLAG_RABBIT_CAR)
        {
            layoutParams.leftMargin = (int) (pb01.getProgress() - 40.0) * screen_width / 130;
        } else
        {
            layoutParams.leftMargin = (int) pb01.getProgress() * screen_width / 130;
        }
        imageView.setLayoutParams(layoutParams);
        this.myDialog.hide();
        dialog.show();
        // The foreground image hidden in start3GTest comes back once the result is up.
        fgimageView.setVisibility(View.VISIBLE);
        System.gc();
    }

    /**
     * Final stage. Sends the measured values as query parameters of one HTTP GET, reads the upload
     * rate and public address from the reply, stores the record through saveResult, then shows the
     * summary.
     */
    public class QueryServer_v2 extends AsyncTask <String, Integer, String>
    {
        public InputStream in;
        public InetAddress serverAddr_v2;
        String public_ip;
        private static final String tag_query = "QueryServer_v2";

        @Override
        protected void onPreExecute()
        {
            // Runs on the UI thread before the request. It refreshes json's location keys from
            // loc, so the query and the stored record use a position even if it arrived after
            // PhoneInfo ran.
            Log.d(tag, tag_query + " : onPreExecute");
            try
            {
                // Location
                if( loc.mHaveLocation )
                {
                    json.put("latitude", loc.myLatitude);
                    json.put("longitude", loc.myLongitude);
                    json.put("geo_provider", loc.myProvider);
                }
                else
                {
                    json.put("latitude", -1);
                    json.put("longitude", -1);
                    json.put("geo_provider", "None");
                }

                Log.d(tag, tag_query + " : onPreExecute :" + loc.mHaveLocation + ", " + loc.myLatitude + ", " + loc.myLongitude);
            }
            catch(JSONException e)
            {
                e.printStackTrace();
            }
        }

        // Encodes a query parameter value; a missing value is still sent as "null"
        private String encode(String value) throws UnsupportedEncodingException
        {
            return URLEncoder.encode(String.valueOf(value), "UTF-8");
        }

        @Override
        protected String doInBackground(String... arg0)
        {
            Log.d(tag, tag_query + " : doInBackground");
            // The token arrives as the task's argument, and every caller passes myToken_v2. ds is
            // the download rate in kBps (kbps/8), and pi is the ping time as text.
            String token = arg0[0];
            String download_v2 = Double.toString(http_download_v2/8.0);
            String ping_v2 = Float.toString(pingTime);

            Log.d( tag, tag_query + " :" + json.toString() );

            String private_ip="127.0.0.1";
            try
            {
                private_ip = json.getString("ip");
            }
            catch(JSONException e)
            {
                // keep the loopback default
            }

            String latitude=null;
            String longitude=null;
            String wifi_on=null;
            String wifi_name=null;
            String wifi_signalA=null;
            String cell_cid=null;
            String cell_lac=null;
            String cell_imei=null;
            String cell_carrier=null;
            String cell_location=null;
            String cell_address=null;
            String network_type=null;
            String network_signalA=null;
            // A missing key ends this block and leaves every later field null.
            try
            {
                latitude = json.getString("latitude");
                longitude = json.getString("longitude");
                wifi_on = json.getString("wifi_on");

                // "0" means no Wi-Fi: the name becomes None and wp stays null. Any other value is
                // taken as the network name (an SSID, or "1" when Wi-Fi info could not be read),
                // and wo is sent as "1".
                if(wifi_on.equals("0") == true)
                {
                    wifi_name = "None";
                }
                else
                {
                    wifi_name = wifi_on;
                    wifi_on = "1";
                    wifi_signalA = json.getString("https_download");
                }

                cell_cid = json.getString("cell_cid");
                cell_lac = json.getString("cell_lac");
                cell_imei = json.getString("imei");
                cell_carrier = json.getString("carrier");
                cell_location = json.getString("cell_location");
                cell_address = json.getString("cell_address");
                network_type = json.getString("network_type");
                network_signalA = json.getString("sip_download");
            }
            catch(JSONException e)
            {
                Log.d(tag, tag_query + " :" + e.toString());
            }

            // -- Check cancellation ---------------------------------
            if(isCancelled()) return null;
            publishProgress(3);

            Log.d(tag, tag_query + " : start retrieve data from server");
            try
            {
                Log.d(tag, tag_query + " : " + "http://" + serverAddress + ":" + Integer.toString(80) + "/upload_speed.php?t="+token+"&ips="+private_ip+"&la="+latitude+"&lo="+longitude+"&wo="+wifi_on+"&wn="+wifi_name+"&wp="+wifi_signalA+"&cc="+cell_cid+"&cl="+cell_lac+"&ds="+download_v2+"&im="+cell_imei+"&ca="+cell_carrier+"&celll="+cell_location+"&cella="+cell_address+"&nt="+network_type+"&gp="+network_signalA+"&pi="+ping_v2);
                // Every value is URL-encoded as UTF-8, so an "&" or a space inside a value stays
                // part of that value. The log line above shows the same URL without encoding.
                URL url = new URL( "http://" + serverAddress + ":" + Integer.toString(80) + "/upload_speed.php?t="+encode(token)+"&ips="+encode(private_ip)+"&la="+encode(latitude)+"&lo="+encode(longitude)+"&wo="+encode(wifi_on)+"&wn="+encode(wifi_name)+"&wp="+encode(wifi_signalA)+"&cc="+encode(cell_cid)+"&cl="+encode(cell_lac)+"&ds="+encode(download_v2)+"&im="+encode(cell_imei)+"&ca="+encode(cell_carrier)+"&celll="+encode(cell_location)+"&cella="+encode(cell_address)+"&nt="+encode(network_type)+"&gp="+encode(network_signalA)+"&pi="+encode(ping_v2) );
                in = ((HttpURLConnection)url.openConnection()).getInputStream();
                BufferedReader reader = null;
                try
                {
                    reader = new BufferedReader(new InputStreamReader(in));
                    String line;
                    while((line = reader.readLine()) != null)
                    {
                        // upload result line
                        if(line.startsWith("upload") == true)
                        {
                            // A reply line such as "upload=120.5<br>public ip=..." is split on
                            // "<br>" and each part on "=". upload becomes 120.5*8 = 964 kbps, and
                            // the text after "public ip=" becomes the public address.
                            String[] lineT = line.split("<br>");
                            for(String uploadrate : lineT)
                            {
                                String[] rate = uploadrate.split("=");
                                if(uploadrate.startsWith("upload") == true)
                                {
                                    // A malformed number throws NumberFormatException, which the
                                    // outer catch treats as a failed query.
                                    http_upload = Double.parseDouble(rate[1])*8.0;
                                }
                                else if(uploadrate.startsWith("public ip") == true)
                                {
                                    public_ip = rate[1];
                                }
                                Log.d(tag, tag_query + " :" + uploadrate);
                            }
                        }
                        Log.d( tag, tag_query + " :" + line);
                    }
                    publishProgress(101);
                }
                catch(IOException exception)
                {
                    Log.d( tag, tag_query + " : readStream 's IOException");
                    exception.printStackTrace();
                    // Rethrown so that the outer catch reports the failure once, after finally has
                    // closed the reader.
                    throw exception;
                }
                finally
                {
                    if(reader != null)
                    {
                        Log.d( tag, tag_query + " : Finally");
                        try
                        {
                            reader.close();
                        }
                        catch(IOException e)
                        {
                            e.printStackTrace();
                        }
                    }
                }
            }
            catch(Exception e)
            {
                // A failed request or reply tells the user and stores no record; as in the upload
                // stage, the query watchdog stays armed and later offers a retry. http_upload is
                // not reset per run, so a reply without an upload line keeps the previous value.
                Log.d( tag, "Retrieve data exception.");
                e.printStackTrace();
                if(isCancelled()) return null;
                publishProgress(99);
                return null;
            }
            if(isCancelled()) return null;
            // Rounded once the whole reply has been read, then stored with the public address for
            // saveResult.
            http_upload = roundTwoDecimals(http_upload);
            try
            {
                // org.json drops a key put with a null value. A missing public address therefore
                // shows up in saveResult as "Unknown".
                json_feedback.put("ipS", public_ip);
                json_feedback.put("http_upload", http_upload);
                // saveResult runs on this background thread. It writes the database and sends
                // SHOW_RESULT so the text views are set on the UI thread.
                saveResult();
            }
            catch(JSONException e)
            {
                e.printStackTrace();
            }
            if(isCancelled()) return null;
            Log.d( tag, tag_query + " : upload speed is " + http_upload + ", public IP is " + public_ip );

            // "ok" lets onPostExecute show the summary; a null result after a cancel or a failure
            // shows nothing more.
            return "ok";
        }

        @Override
        protected void onProgressUpdate(Integer... progress)
        {
            // The query uses 3 for 90 percent with the query message and 101 for 95 once the reply
            // has been read; showResultDialog then sets 100.
            switch(progress[0])
            {
                case 3:
                    pb01.setProgress(90);
                    if(!isCancelled()) myDialog.show();
                    myDialog.setMessage(getText(R.string.msgQueryStart));
                    break;
                case 99:
                    myDialog.hide();
                    fgimageView.setVisibility(View.VISIBLE);
                    UserInfo.show(getActivity(), "\u6e2c\u901f\u7d50\u679c", getText(R.string.msgConnectionTimeout).toString());
                    break;
                case 101:
                    pb01.setProgress(95);
                    break;
            }
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) imageView.getLayoutParams();
            if (flag_rab_tur==FLAG_RABBIT_CAR)
            {
                layoutParams.leftMargin = (pb01.getProgress() - 40) * screen_width / 130;
            } else
            {
                layoutParams.leftMargin = pb01.getProgress() * screen_width / 130;
            }
            imageView.setLayoutParams(layoutParams);
        }

        @Override
        protected void onPostExecute(String result)
        {
            Log.d( tag, tag_query + " : onPostExecute" );
            // Removes the query watchdog, then shows the summary and has mListener refresh the
            // history list with the stored record.
            if( result == null ) return;
            if( handler != null ) handler.removeCallbacks(run);
            showResultDialog();
            mListener.updateHistoryList();
        }
    }

    private void saveResult()
    {
        // Runs on the query's background thread. Collects ping, rates, network kind, addresses and
        // coordinates from json and json_feedback, timestamps them with the device clock, hands
        // one DataEntry to db, then posts SHOW_RESULT so the main screen shows the same values.
        Log.d(tag, "Get result : Enter");

        try
        {
            Log.d(tag, "Get_result : upload = " + json_feedback.getString("http_upload"));
        }
        catch(JSONException e)
        {
            e.printStackTrace();
        }

        String private_ip="127.0.0.1";
        try
        {
            private_ip = json.getString("ip");
        }
        catch(JSONException e)
        {
            Log.d(tag, "Can't fetch private ip");
        }

        String public_ip="Unknown";
        try
        {
            public_ip = json_feedback.getString("ipS");
        }
        catch(JSONException e)
        {
            Log.d(tag, "Can't fetch public ip");
        }

        Double latitude;
        Double longitude;
        String wifi_on;
        String network_type = "0";

        try
        {
            latitude = json.getDouble("latitude");
            longitude = json.getDouble("longitude");
        }
        catch(JSONException e)
        {
            latitude = -1.0;
            longitude = -1.0;
        }

        try
        {
            wifi_on = json.getString("wifi_on");
            Log.d(tag, "wo: " + wifi_on + " network_type: " + network_type);
            // Any wifi_on other than "0" records the network as wifi. Otherwise the
            // TelephonyManager type code, which PhoneInfo stored as text, is read back as an int
            // and named; the fallback -1 and any unlisted code become Unknown.
            if(!wifi_on.equals("0"))
            {
                network_type = "wifi";
            }
            else
            {
                if((json.getInt("network_type")) == TelephonyManager.NETWORK_TYPE_UNKNOWN ) { network_type = "Unknown"; }
                else
                {
                    switch(json.getInt("network_type"))
                    {
                        case TelephonyManager.NETWORK_TYPE_UNKNOWN:
                            network_type = "Unknown"; break;
                        case TelephonyManager.NETWORK_TYPE_GPRS:
                            network_type = "GPRS"; break;
                        case TelephonyManager.NETWORK_TYPE_EDGE:
                            network_type = "EDGE"; break;
                        case TelephonyManager.NETWORK_TYPE_UMTS:
                            network_type = "UMTS"; break;
                        case TelephonyManager.NETWORK_TYPE_HSDPA:
                            network_type = "HSDPA"; break;
                        case TelephonyManager.NETWORK_TYPE_HSUPA:
                            network_type = "HSUPA"; break;
                        case TelephonyManager.NETWORK_TYPE_HSPA:
                            network_type = "HSPA"; break;
                        case TelephonyManager.NETWORK_TYPE_CDMA:
                            network_type = "CDMA"; break;
                        case TelephonyManager.NETWORK_TYPE_EVDO_0:
                            network_type = "EVDO rev. 0"; break;
                        case TelephonyManager.NETWORK_TYPE_EVDO_A:
                            network_type = "EVDO rev. A"; break;
                        case TelephonyManager.NETWORK_TYPE_EVDO_B:
                            network_type = "EVDO rev. B"; break;
                        case TelephonyManager.NETWORK_TYPE_1xRTT:
                            network_type = "1xRTT"; break;
                        case TelephonyManager.NETWORK_TYPE_LTE:
                            network_type = "LTE"; break;
                        case TelephonyManager.NETWORK_TYPE_HSPAP:
                            network_type = "HSPA+"; break;
                        case TelephonyManager.NETWORK_TYPE_IDEN:
                            network_type = "iDen"; break;
                        case TelephonyManager.NETWORK_TYPE_EHRPD:
                            network_type = "eHRPD"; break;
                        default:
                            network_type = "Unknown"; break;
                    }
                }
            }
        }
        catch(JSONException e)
        {
            // A missing wifi_on or an unreadable network_type lands here, and the record gets
            // network type wifi and public address Unknown.
            wifi_on = "Unknown";
            Log.d(tag, "wo: " + wifi_on + " network_type: " + "wifi");
            public_ip = "Unknown";
            network_type = "wifi";
        }

        Log.d( tag, "Get_result :" + json.toString());
        Log.d( tag, "Get_result : wo:" + wifi_on + ", public_ip:" + public_ip + ", private_ip:" + private_ip
                + ", latitude:" + Double.toString(latitude) +", longitude:" + Double.toString(longitude)
                + ", network_type:" + network_type);

        // Get current date
        final Calendar c = Calendar.getInstance();

        // Calendar.MONTH counts from 0, hence the +1. date keeps the full year and dateFormat its
        // last two digits, and both of them and time start with a space.
        date = " " + twoDigits(c.get(Calendar.YEAR))
                + "/" + twoDigits(c.get(Calendar.MONTH)+1)
                + "/" + twoDigits(c.get(Calendar.DAY_OF_MONTH));
        dateFormat = " " + twoDigits(c.get(Calendar.YEAR)%100)
                + "/" + twoDigits(c.get(Calendar.MONTH)+1)
                + "/" + twoDigits(c.get(Calendar.DAY_OF_MONTH));
        time = " " + twoDigits(c.get(Calendar.HOUR_OF_DAY))
                + ":" + twoDigits(c.get(Calendar.MINUTE))
                + ":" + twoDigits(c.get(Calendar.SECOND));

        Log.d(tag, "Get_result : db.addEntry");

        // The stored rates are the same kbps values the result screen converts, and pingTime is in
        // ms.
        db.addEntry(new DataEntry( date, dateFormat, time, pingTime, http_download_v2, http_upload, network_type, public_ip,private_ip, latitude,longitude) );

        Log.d( tag, "date= "+ date +", dateFormat= "+ dateFormat +", time= " + time );

        guiHandler.sendEmptyMessage(SHOW_RESULT);
    }

    public class UploadProgressTask extends TimerTask
    {
        int times=0;
        /**
         * Kept so that run can cancel the Timer that scheduled it, since each 1001 update creates
         * its own Timer.
         */
        private final Timer timer;

        UploadProgressTask(Timer timer)
        {
            this.timer=timer;
        }

        public void run()
        {
            // Runs on the Timer's own thread. Ten calls add 3 each, and the eleventh call cancels
            // the Timer, which ends this task and the thread.
            if(times++<10)
            {
                int now=pb01.getProgress();
                now+=3;
                pb01.setProgress(now);
            }
            else
            {
                timer.cancel();
            }
        }
    }
}
