/*
 * Runs the network speed test and shows its result. The start button's listener leads to
 * start3GTest, which asks for location fixes, resets the needle, shows a spinner dialog, runs a
 * fresh SpeedTestTask and posts a 20 s timeout. The schedule*Timeout helpers share timerHandler
 * and timerRunnable, so each call replaces the last. saveResult turns resultJson and serverJson
 * into a DataEntry, stores it and posts message 106 to uiHandler; showResultDialog picks a
 * message, an animation and a needle position from connectionQuality. onResume shows the last
 * speeds in the unit chosen in the "DATA" preferences.
 */
package ntu.speedman;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.drawable.AnimationDrawable;
import android.location.LocationManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.format.Time;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

import util.data.DataCache;

/*
 * Measure the performance of wifi & mobile
 */
public class Main extends Activity {

	
	TelephonyManager telephony;
	/**
	 * Both signal fields start at -9999 in onCreate, before the signal listener is registered.
	 */
	int lastSignalDbm;
	int lastSignalLevel;
	/**
	 * Every task field that is non-null is cancelled in onDestroy.
	 */
	public PingTask pingTask;
	private PingTask latencyTask;
	SpeedTestTask speedTestTask;
	UploadTask uploadTask;
	DownloadTask downloadTask;
	WifiInfo wifiInfo;
	WifiManager wifiManager;
	/**
	 * onResume treats a ping of 0 as no finished test and then leaves the speed views untouched.
	 */
	public float ping;
	
	public long startTime;
	/**
	 * Values 3, 2 and 1 each pick their own dialog text and animation; any other value, including
	 * the initial 0, picks the last one. Only 3 also shifts the needle left.
	 */
	int connectionQuality = 0;
	// Screen's width,height
	private int screenHeight;
	/**
	 * Used both to size the gauge layout and to turn progress into a needle margin.
	 */
	int screenWidth;
	
	/**
	 * Filled by saveResult, each with a leading space, and passed into the stored DataEntry.
	 */
	String dateText;
	String shortDateText;
	String timeText;
	
	/**
	 * Displayed unchanged under the kbps label, or divided by 1024 for Mbps and by 8 for kBps.
	 */
	double downloadSpeed;
	double uploadSpeed;
	
	/**
	 * Shared by scheduleTimeout and the four static schedule helpers; each call replaces both
	 * fields without removing the earlier post, so onDestroy can remove only the runnable posted
	 * last.
	 */
	Handler timerHandler;
	Runnable timerRunnable;


	

	// UI relative
	ProgressBar progressBar;
	
	
	public TextView pingView;
	public TextView downloadSpeedView;
	public TextView uploadSpeedView;
	private TextView completeText;
	boolean testRunning;
	
	SharedPreferences prefs;
	
	double maxSpeed = 0;
	double[] speedSamples = {0, 0, 0};

	AnimationDrawable resultAnimation;
	ImageView needleImage;
	ImageView frontImage;
	private RelativeLayout speedLayout;
	ImageButton startButton;
	
	ProgressDialog progressDialog;
	// Location relative
	LocationManager locationManager;
	Ly_Location locationListener;
	private DataCache dataCache;
	
	/**
	 * saveResult reads ip, latitude, longitude, wifi_on and network_type from resultJson, and ipS
	 * and http_upload from serverJson.
	 */
	public JSONObject resultJson, serverJson;
	public String responseText;
	
	public SpeedMonitor speedMonitor;
	
	public DBHelper database;

	// Collect the test result and store it in the database
	static void saveResult(Main main) {
		Log.d("Main", "Get result : Enter");
		// These defaults stay 0.0 when a JSON read fails before them; the try block reads in order
		// ip, ipS, latitude, longitude, wifi_on, so a missing "ip" leaves all five fields at their
		// defaults.
		Double latitude = 0.0;
		Double longitude = 0.0;
		try {
			// This read only logs the value; a missing key is printed and the save goes on.
			Log.d("Main", "Get_result : upload = " + main.serverJson.getString("http_upload"));
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		String wifiOn = null;
		String privateIp = null;
		String publicIp = null;
		String networkType;
		try {
			privateIp = main.resultJson.getString("ip");
			publicIp = main.serverJson.getString("ipS");
			latitude = main.resultJson.getDouble("latitude");
			longitude = main.resultJson.getDouble("longitude");
			wifiOn = main.resultJson.getString("wifi_on");
			// Any wifi_on value other than "0", e.g. "1", marks the record as wifi without looking
			// at network_type.
			if (!wifiOn.equals("0")) {
				networkType = "wifi";
			} else {
				// -1 is also treated as unknown, and an unlisted code gives null.
				switch (main.resultJson.getInt("network_type")) {
				case -1:
				case TelephonyManager.NETWORK_TYPE_UNKNOWN:
					networkType = "Unknown";
					break;
				case TelephonyManager.NETWORK_TYPE_GPRS:
					networkType = "GPRS";
					break;
				case TelephonyManager.NETWORK_TYPE_EDGE:
					networkType = "EDGE";
					break;
				case TelephonyManager.NETWORK_TYPE_UMTS:
					networkType = "UMTS";
					break;
				case TelephonyManager.NETWORK_TYPE_CDMA:
					networkType = "CDMA";
					break;
				case TelephonyManager.NETWORK_TYPE_EVDO_0:
					networkType = "EVDO rev. 0";
					break;
				case TelephonyManager.NETWORK_TYPE_EVDO_A:
					networkType = "EVDO rev. A";
					break;
				case TelephonyManager.NETWORK_TYPE_1xRTT:
					networkType = "1xRTT";
					break;
				case TelephonyManager.NETWORK_TYPE_HSDPA:
					networkType = "HSDPA";
					break;
				case TelephonyManager.NETWORK_TYPE_HSUPA:
					networkType = "HSUPA";
					break;
				case TelephonyManager.NETWORK_TYPE_HSPA:
					networkType = "HSPA";
					break;
				case TelephonyManager.NETWORK_TYPE_IDEN:
					networkType = "iDen";
					break;
				case TelephonyManager.NETWORK_TYPE_EVDO_B:
					networkType = "EVDO rev. B";
					break;
				case TelephonyManager.NETWORK_TYPE_LTE:
					networkType = "LTE";
					break;
				case TelephonyManager.NETWORK_TYPE_EHRPD:
					networkType = "eHRPD";
					break;
				case TelephonyManager.NETWORK_TYPE_HSPAP:
					networkType = "HSPA+";
					break;
				default:
					networkType = null;
					break;
				}
			}
		} catch (JSONException e1) {
			// A missing or mistyped key anywhere in the block stores a null type, while the fields
			// read before the failure keep their values.
			networkType = null;
		}
		Log.d("Main", "Get_result :" + main.resultJson.toString());
		Log.d("Main",
				"Get_result : wo:" + wifiOn + ", public_ip:" + publicIp + ", private_ip:" + privateIp + ", latitude:"
				+ Double.toString(latitude) + ", longitude:" + Double.toString(longitude)
				+ ", network_type:" + networkType);
		Time time = new Time();
		time.setToNow();
		// Time.month counts from 0, hence +1; twoDigits pads each part, e.g. month index 2 → "03".
		main.dateText = " " + twoDigits(time.year) + "/" + twoDigits(time.month + 1) + "/" + twoDigits(time.monthDay);
		// year % 100 keeps the last two digits of the year, and twoDigits pads them, e.g. 5 →
		// "05".
		main.shortDateText = " " + twoDigits(time.year % 100) + "/" + twoDigits(time.month + 1) + "/" + twoDigits(time.monthDay);
		// Time.hour runs 0–23, so the text is a 24-hour HH:mm:ss with a leading space.
		main.timeText = " " + twoDigits(time.hour) + ":" + twoDigits(time.minute) + ":" + twoDigits(time.second);
		Log.d("Main", "Get_result : db.addEntry");
		main.database.addEntry(new DataEntry(main.dateText, main.shortDateText, main.timeText, main.ping,
				main.downloadSpeed, main.uploadSpeed,
				networkType, publicIp, privateIp, latitude, longitude));
		// Message 106 goes to uiHandler only after addEntry has returned.
		main.uiHandler.sendEmptyMessage(106);
	}

	// Start the test over the mobile network
	static void start3GTest(Main main) {
		Log.d("Main", "start 3G Test ");
		// The front image is hidden for the run and shown again in showResultDialog.
		main.frontImage.setVisibility(View.GONE);
		// As in onResume, updates need fine location granted; without it the run has no fix.
		if (main.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
			// Both providers ask for updates with no minimum time or distance.
			main.locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0L, 0.0F, main.locationListener);
			main.locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0L, 0.0F, main.locationListener);
		}
		// The flag is cleared on each start, so a true value left by an earlier run does not carry
		// over.
		main.locationListener.mHaveLocation = false;
		RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) main.needleImage.getLayoutParams();
		// A margin of 0 puts the needle at the gauge's left edge before any speed is shown.
		layoutParams.leftMargin = 0;
		main.needleImage.setLayoutParams(layoutParams);
		main.progressDialog.show();
		// An AsyncTask can be executed only once, so every run builds a new SpeedTestTask.
		main.speedTestTask = new SpeedTestTask(main);
		main.speedTestTask.execute();
		main.scheduleTimeout();
	}

	// Two-digit number format
	static String twoDigits(int n) {
		// The "00" pattern pads to at least two digits, e.g. 7 → "07", while 123 stays "123".
		DecimalFormat df = new DecimalFormat("00");
		return df.format(n);
	}

	// Number format
	static double roundTwoDecimals(double speed) {
		// The formatted text is parsed back by Double.valueOf, which reads only '.' as the decimal
		// point, so the format uses '.' whatever the device's locale, e.g. 3.14159 → 3.14.
		DecimalFormat twoDForm = new DecimalFormat("#0.00", new DecimalFormatSymbols(Locale.US));
		return Double.valueOf(twoDForm.format(speed));
	}

	// Time out function (not including disconnection)
	final void scheduleTimeout() {
		// new Handler() binds to the calling thread's looper; the runnable is posted 20000 ms (20
		// s) ahead.
		timerHandler = new Handler();
		timerRunnable = new TimeoutRunnable (this);
		timerHandler.postDelayed(timerRunnable, 20000);
	}

	/**
	 * Posts a PingTimeoutRunnable 30 s ahead, replacing the shared timer fields.
	 */
	static void schedulePingTimeout(Main main) {
		main.timerHandler = new Handler();
		main.timerRunnable = new PingTimeoutRunnable(main);
		main.timerHandler.postDelayed(main.timerRunnable, 30000);
	}

	/**
	 * Posts a DownloadTimeoutRunnable 60 s ahead, the longest of the timeouts here.
	 */
	static void scheduleDownloadTimeout(Main main) {
		main.timerHandler = new Handler();
		main.timerRunnable = new DownloadTimeoutRunnable(main);
		main.timerHandler.postDelayed(main.timerRunnable, 60000);
	}

	/**
	 * Posts an UploadTimeoutRunnable 30 s ahead, replacing the shared timer fields.
	 */
	static void scheduleUploadTimeout(Main main) {
		main.timerHandler = new Handler();
		main.timerRunnable = new UploadTimeoutRunnable(main);
		main.timerHandler.postDelayed(main.timerRunnable, 30000);
	}

	/**
	 * Posts a ResultTimeoutRunnable 30 s ahead, replacing the shared timer fields.
	 */
	static void scheduleResultTimeout(Main main) {
		main.timerHandler = new Handler();
		main.timerRunnable = new ResultTimeoutRunnable(main);
		main.timerHandler.postDelayed(main.timerRunnable, 30000);
	}

	/*
	 * Show test result in a dialog
	 */
	public final void showResultDialog() {
		Log.d("Main", "Show_list_view : Enter");

		try {
			serverJson.getString("http_upload");

			
		} catch (JSONException e1) {
			e1.printStackTrace();
		}

		// Turns off the title-bar spinner enabled by the FEATURE_INDETERMINATE_PROGRESS request in
		// onCreate.
		setProgressBarIndeterminateVisibility(false);

		LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		View layout = inflater.inflate(R.layout.custom_dialog,
				(ViewGroup) findViewById(R.id.root));

		// Set dialog builder
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
		dialogBuilder.setView(layout);

		TextView completedText = (TextView) layout
				.findViewById(R.id.finish_text);
		ImageView finishImage = (ImageView) layout
				.findViewById(R.id.finish_image);
		// set background image
		if (connectionQuality == 3) {
			completedText.setText(R.string.verygoodconnection);
			finishImage.setBackgroundResource(R.anim.small_rabbit_car_anim);
			resultAnimation = (AnimationDrawable) finishImage.getBackground();
			finishImage.post(new CarAnimationRunnable (this));
		}

		else if (connectionQuality == 2) {
			completedText.setText(R.string.goodconnection);
			finishImage.setBackgroundResource(R.anim.small_rabbit_anim);
			resultAnimation = (AnimationDrawable) finishImage.getBackground();
			finishImage.post(new RabbitAnimationRunnable (this));
		}

		else if (connectionQuality == 1) {
			completedText.setText(R.string.badconnection);
			finishImage.setBackgroundResource(R.anim.small_turtle_anim);
			resultAnimation = (AnimationDrawable) finishImage.getBackground();
			finishImage.post(new TurtleAnimationRunnable (this));
		}

		else {
			completedText.setText(R.string.verybadconnection);
			finishImage.setBackgroundResource(R.anim.small_old_turtle_anim);
			resultAnimation = (AnimationDrawable) finishImage.getBackground();
			finishImage.post(new OldTurtleAnimationRunnable (this));
		}

		dialogBuilder.setInverseBackgroundForced(true);
		dialogBuilder.setTitle(this.getText(R.string.msgComplete).toString());
		dialogBuilder.setPositiveButton("Ok", new OkClickListener (this));
		startButton.setEnabled(true);
		// Show
		
		needleImage.post(new NeedleResetRunnable (this));
		// With progress at 100, the margin is (100 − 40) × width / 130 for quality 3, otherwise
		// 100 × width / 130; on a 1080 px screen that gives 498 or 830 px after integer division.
		progressBar.setProgress(100);
		
		RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) needleImage.getLayoutParams();
		if(connectionQuality == 3){
			layoutParams.leftMargin = (progressBar.getProgress()-40)*screenWidth/130;	
		}
		else
			layoutParams.leftMargin = progressBar.getProgress()*screenWidth/130;
			
		
		needleImage.setLayoutParams(layoutParams);
		
		// hide keeps the dialog object for the next run; onDestroy dismisses it.
		progressDialog.hide();
		
		dialogBuilder.show();
		frontImage.setVisibility(View.VISIBLE);
		System.gc();
		
		
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		Log.d("Main", "on create ");
		database = new DBHelper(this);
		Log.d("Main", "set_layout ");
		// Window features must be requested before setContentView, which comes next.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);//設定視窗成下載模式		
		this.requestWindowFeature(-3);
		
		setContentView(R.layout.main);
		progressBar = (ProgressBar) findViewById(R.id.progressBar01);
				
		progressBar.setMax(100);
		completeText = (TextView) findViewById(R.id.complete);
		//找出螢幕長度
		DisplayMetrics dm = new DisplayMetrics();
		this.getWindowManager().getDefaultDisplay().getMetrics(dm);
		screenHeight = dm.heightPixels;
        screenWidth = dm.widthPixels;
        /*
         * 讓圖片符合螢幕大小
         */
		speedLayout = (RelativeLayout) findViewById(R.id.RelativeLayout02);
		// The gauge height keeps a 640:350 ratio to the screen width, e.g. 1080 px wide → 1080 ×
		// 350 / 640 = 590 px after integer division.
		speedLayout.setLayoutParams(new LinearLayout.LayoutParams(screenWidth,
				screenWidth * 350 / 640));
		frontImage = (ImageView) findViewById(R.id.frontground);
		needleImage = (ImageView) findViewById(R.id.imageView1);
		
		startButton = (ImageButton) findViewById(R.id.startTest);
		startButton.setOnClickListener(new StartButtonListener (this));
		
		
		lastSignalDbm = -9999;
		lastSignalLevel = -9999;
		telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		SignalStrengthListener phoneSignalListener = new SignalStrengthListener (this);
		// One listener receives both the newer and the older signal-strength callbacks.
		telephony.listen(phoneSignalListener, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS
                | PhoneStateListener.LISTEN_SIGNAL_STRENGTH);
		// Get location from network and GPS
		locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		locationListener = new Ly_Location();
		dataCache = new DataCache();
		// Set progress dialog
		progressDialog = new ProgressDialog(this);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setCancelable(true);
		// The dialog is cancelable, so the back key can close it, and that cancel goes to
		// CancelDialogListener.
		progressDialog.setOnCancelListener(new CancelDialogListener(this));
		// UI relative
		pingView = (TextView) findViewById(R.id.ping);
		downloadSpeedView = (TextView) findViewById(R.id.download_speed);
		uploadSpeedView = (TextView) findViewById(R.id.upload_speed);
		
		// Sent last, once every view and service field above is set.
		uiHandler.sendEmptyMessage(20);
               
	}
	

	
	/**
	 * Set up as a field initialiser, so it exists before onCreate sends message 20.
	 */
	Handler uiHandler = new UiHandler (this);
	
	// Cancel and destroy all task
	@Override
	public void onDestroy() {
		super.onDestroy();
		
		progressDialog.dismiss();
		// Cancel download task (thread)
		if (pingTask != null)
			pingTask.cancel(false);

		
		if (latencyTask !=null)
			latencyTask.cancel(false);

		if (speedTestTask != null)
			speedTestTask.cancel(false);
		if (uploadTask != null)
			uploadTask.cancel(false);
		if (downloadTask != null)
			downloadTask.cancel(false);

		// Cancel timeout handler
		if (timerHandler != null)
			timerHandler.removeCallbacks(timerRunnable);

		// Ends the whole app process, including the other tab activities hosted with this one,
		// right after the cleanup above.
		android.os.Process.killProcess(android.os.Process.myPid());
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();// call Activity.onResume()
		System.gc();

		// GPS updates come as often as they arrive, while network updates are at least 1000 ms
		// apart. They are requested only once fine location is granted, as MainActivity does.
		if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
			locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0,
					0, locationListener);

			locationManager.requestLocationUpdates(
					LocationManager.NETWORK_PROVIDER, 1000, 0, locationListener);
		}

		TextView downloadUnit = (TextView) findViewById(R.id.download_unit);
		TextView uploadUnit = (TextView) findViewById(R.id.upload_unit);
		TextView download = (TextView) findViewById(R.id.download_speed);
		TextView upload = (TextView) findViewById(R.id.upload_speed);
		
		prefs = getSharedPreferences("DATA", 0);
		int selectedUnit = prefs.getInt("SPEED_UNIT", R.id.unit_first);
		
		if(selectedUnit == R.id.unit_first){
			downloadUnit.setText("Mbps");
			uploadUnit.setText("Mbps");
			// Before the first result ping is 0, so only the unit labels change. Afterwards, e.g.
			// downloadSpeed 5120 shows "    5.0" in Mbps, because roundTwoDecimals returns a
			// double and Double.toString drops trailing zeros.
			if(this.ping != 0)
			{
				download.setText("    " + Double.toString(roundTwoDecimals(downloadSpeed/1024)));
				upload.setText("    " + Double.toString(roundTwoDecimals(uploadSpeed/1024)));
			}
		}else if(selectedUnit == R.id.unit_second){
			downloadUnit.setText("kBps");
			uploadUnit.setText("kBps");
			if(this.ping != 0)
			{
				download.setText("  " + Double.toString(roundTwoDecimals(downloadSpeed/8)));
				upload.setText("  " + Double.toString(roundTwoDecimals(uploadSpeed/8)));
			}
		}else{
			downloadUnit.setText("kbps");
			uploadUnit.setText("kbps");
			if(this.ping != 0)
			{
				download.setText(" " + Double.toString(roundTwoDecimals(downloadSpeed)));
				upload.setText(" " +Double.toString(roundTwoDecimals(uploadSpeed)));
			}
		}
		

	}

	@Override
	public void onStop() {
		super.onStop();
		
		// Updates stop whenever the activity is stopped and are asked for again in onResume and at
		// each test start.
		locationManager.removeUpdates(locationListener);

	}

	
	
}
