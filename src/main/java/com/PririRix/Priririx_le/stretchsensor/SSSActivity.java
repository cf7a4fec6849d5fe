/*
 * Shows readings from a BLE stretch sensor as a bar graph, with fade-in seek bars that fix or
 * auto-scale the graph range, and can append each reading to a CSV file on external storage.
 * onCreateView builds the views, wires the seek bars, waits for the first layout pass to create
 * the BarGraph, then opens a new numbered log file. Each value from the sensor manager goes
 * through onHRValueReceived, which stamps it with elapsed time, draws it on the UI thread and,
 * while logging is on, writes one line to the file. mLineGraph stays null until that first layout
 * pass has run.
 */
package com.PririRix.Priririx_le.stretchsensor;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.PririRix.GraphingLib.BarGraph;
import com.PririRix.Priririx_le.R;
import com.PririRix.Priririx_le.profile.BleManager;
import com.PririRix.Priririx_le.profile.BleProfileActivity;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.UUID;

public class SSSActivity extends BleProfileActivity implements SSSManagerCallbacks{
	
	private final String TAG = "SSSActivity";
		
	private TextView current_value;
	/**
	 * Bundle keys under which onSaveInstanceState stores the graph flag, the repeat counter and
	 * the last raw value.
	 */
	private static final String HR_VALUE = "ss_value";
	private static final String GRAPH_STATUS = "graph_status";
	private static final String GRAPH_COUNTER = "graph_counter";
	static int HIGH=1;
	static int LOW=0;
	TextView txtDeprecatedMessage;

	private BufferedWriter outputFile;
	private boolean log_data = false;
	/**
	 * Taken when the activity object is built, so logged times are milliseconds since then, not
	 * since logging was switched on.
	 */
	private long start_timer = System.currentTimeMillis();

	/**
	 * Raw sensor value in tenths of a pF: a value of 1234 is shown and logged as 123.4 pf.
	 */
	private int mHrmValue;
	private long mHrmTimer;
	private Handler mHandler = new Handler();
	private BarGraph mLineGraph;
	private boolean isGraphInProgress = false;
	private boolean Already_Writing = false;
	private ImageView LineGraphView;
	/**
	 * Delay in milliseconds between runs of mRepeatTask.
	 */
	private int mInterval = 100;
	private int mCounter = 0;
	/**
	 * The layout listener is never removed, so this flag makes sure the BarGraph is built on the
	 * first layout pass only.
	 */
	private boolean Initiate = true;
	private LinearLayout Scales_View;
	FrameLayout backdrop;
	private SeekBar Max_bar;
	private TextView Max_text;
	private SeekBar Min_bar;
	private TextView Min_text;
	private TextView Max_scale_text;
	private TextView Min_scale_text;
	File logFile=null;
	/**
	 * Set by any seek-bar change and read by fade_out_timer to postpone hiding the scales.
	 */
	boolean touch_occured = false;
	boolean is_scales_visible = false;
	
	boolean isHighSpeed=true;
	int[] high_speed_buffer = new int[750];
	int high_speed_buffer_counter = 0;
	
	
	/**
	 * Fade-in makes the panel and both bars visible at its start, and at its end starts the 3
	 * second countdown to fading out.
	 */
	Animation.AnimationListener animationInListener = new Animation.AnimationListener() {
		@Override
		public void onAnimationStart(Animation animation) {
			Scales_View.setVisibility(View.VISIBLE);
			Max_bar.setVisibility(View.VISIBLE);
			Min_bar.setVisibility(View.VISIBLE);
		}
		@Override
		public void onAnimationRepeat(Animation animation) {
		}
		@Override
		public void onAnimationEnd(Animation animation) {
			mHandler.postDelayed(fade_out_timer, 3000L);
		}
	};	
	
	/**
	 * After the fade-out the views are set to GONE, so the hidden controls no longer take space or
	 * receive touches.
	 */
	Animation.AnimationListener animationOutListener = new Animation.AnimationListener() {
		@Override
		public void onAnimationStart(Animation animation) {
		}
		@Override
		public void onAnimationRepeat(Animation animation) {
		}
		@Override
		public void onAnimationEnd(Animation animation) {
			Scales_View.setVisibility(View.GONE);
			Max_bar.setVisibility(View.GONE);
			Min_bar.setVisibility(View.GONE);
		}
	};
		
	@Override
	public void onPause()
	{
		super.onPause();

		// Has the media scanner index the log file so it appears in the device's media store; the
		// completion callback does nothing.
		MediaScannerConnection.scanFile(this,  
                new String[] { logFile.toString() } , 
                null,
                new MediaScannerConnection.OnScanCompletedListener() {				

					@Override
					public void onScanCompleted(String path, Uri uri) {
					}			
        });		
	}

	@Override
	protected void onDestroy()
	{
		// The graph task stops and the log file is closed with the screen that started them.
		stopShowGraph();
		// outputFile is null when setFileWriter failed; closing the BufferedWriter flushes
		// anything still buffered.
		try {
			if (outputFile != null)
				outputFile.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		super.onDestroy();
	}
	
	
	@Override
	protected void onCreateView(final Bundle savedInstanceState) {
		setContentView(R.layout.linear_priririx_le_main_bar);
		// Views are set up before the log file is opened, so a storage failure only loses logging,
		// not the screen.
		setGUI();
		setFileWriter();
	}

	
	private void setGUI()
	{
		// Must run first, because the seek-bar setup and the layout wait use the fields it
		// assigns.
		Link_View_to_Variables();		
		Initialise_Seekbars();	
		Wait_for_view_expansion();
		
	}
	
	private void setFileWriter()
	{		
		boolean notDone = true;
		int fileCounter = 0;
		try {
			File logDir = new File(Environment.getExternalStorageDirectory().getPath() + "/PririRix Le Data/");
			/* Create the log-file folder if it doesn't exist */
			if(!logDir.exists())
				logDir.mkdir();
			
			/* Pick the first numbered file name that is not taken yet */
			while(notDone) {
				// Example: with 0PririRix Le Data.csv and 1PririRix Le Data.csv present, the loop
				// settles on 2PririRix Le Data.csv.
				logFile = new File(logDir, fileCounter + "PririRix Le Data.csv");
				if (logFile.exists()) {
					fileCounter ++;
					continue;
				}
				else
					notDone = false;	
			}
			// FileWriter without append creates the file empty; on an IOException outputFile is
			// left null.
			outputFile = new BufferedWriter(new FileWriter(logFile));
		} catch (IOException e) {
			e.printStackTrace();
			Toast.makeText(this, "No External Storage Detected, Please insert SD card to Record Data", Toast.LENGTH_LONG).show();
		}
	}
	
	public void graphTouched(View v)
	{
		// Touches while the scales already show do nothing and do not extend the fade-out timer.
		if (is_scales_visible == false ) 
		{
			show_scales();
		}
	}
	
	private Runnable fade_out_timer = new Runnable() {		
		@Override
		public void run() 
		{			
			// A seek-bar change in the last 3 seconds buys another 3 seconds; the flag is cleared
			// so the next check hides the scales unless the user moves a bar again.
			if (touch_occured)
			{
				touch_occured = false;
				mHandler.postDelayed(fade_out_timer, 3000L); // Set timer for 3 secs
			}
			else
			{
				hide_scales();
			}
		}	
	};
	
	private void show_scales()
	{		
		// Stops a second touch from restarting the fade-in while the scales are already visible.
		if (is_scales_visible == false)
		{
			is_scales_visible = true;
			AlphaAnimation animation1 = new AlphaAnimation(0.0f, 1.0f);
			animation1.setDuration(500);
			animation1.setStartOffset(0);
			// Keeps the final alpha after the animation ends instead of snapping back.
			animation1.setFillAfter(true);
			Scales_View.startAnimation(animation1);
			animation1.setAnimationListener(animationInListener);
		}		
	}
	
	private void hide_scales()
	{	
		// Cleared at the start of the fade-out, so a touch during the fade starts a new fade-in.
		is_scales_visible = false;
		AlphaAnimation animation1 = new AlphaAnimation(1.0f, 0.0f);
		animation1.setDuration(500);
		animation1.setStartOffset(0);
		animation1.setFillAfter(true);
		Scales_View.startAnimation(animation1);
		animation1.setAnimationListener(animationOutListener);	
	}
	
	private void hide_scales_immediate()
	{
		// Zero duration hides the range panel at once during setup, before the user has touched
		// the graph.
		AlphaAnimation animation1 = new AlphaAnimation(1.0f, 0.0f);
		animation1.setDuration(0);
		animation1.setStartOffset(0);
		animation1.setFillAfter(true);
		Scales_View.startAnimation(animation1);
		animation1.setAnimationListener(animationOutListener);	
	}

	
	private void Link_View_to_Variables()
	{
		LineGraphView = (ImageView) findViewById(R.id.graph_hrs);
		backdrop = (FrameLayout) findViewById(R.id.backdrop);
		Scales_View = (LinearLayout) findViewById(R.id.range_select);
		hide_scales_immediate();
		Max_bar = (SeekBar) findViewById(R.id.seekbar_max_range);
		Min_bar = (SeekBar) findViewById(R.id.seekbar_min_range);
		Max_text = (TextView) findViewById(R.id.textview_max_range);
		Min_text = (TextView) findViewById(R.id.textview_min_range);
		current_value = (TextView) findViewById(R.id.current_value);
		Max_scale_text = (TextView) findViewById(R.id.max_scale_text);
		Min_scale_text = (TextView) findViewById(R.id.min_scale_text);
		txtDeprecatedMessage = (TextView)findViewById(R.id.deprecated_msg);
			
	}
	
	private void Initialise_Seekbars()
	{
		// 1000 steps of 2 pF each give a 0 to 2000 pF range; the top step means automatic maximum
		// and step 0 automatic minimum.
		int seek_max = 1000;
		
		Max_bar.setMax(seek_max);
		Min_bar.setMax(seek_max);
		// Progress is set before the listeners are attached, so no callback runs while mLineGraph
		// is still null.
		Max_bar.setProgress(seek_max);
		Min_bar.setProgress(0);
    	Max_bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {    		
        	public void onProgressChanged(SeekBar seekBar, int progress,
        			boolean fromUser) {
				touch_occured = true; // reset timer
    			if (progress == seekBar.getMax())
    			{
    				Max_text.setText("Auto");
    				mLineGraph.enable_max_autoscale(true);
    				mLineGraph.resetAutoscale();
    			}
    			else
    			{
    				// Example: progress 250 shows 500.0pf and sets the graph maximum to 5000, the
    				// same value in the sensor's tenth-of-a-pF units.
    				String value = String.format("%.1f", progress*2.0f);
    				Max_scale_text.setText(value + "pf ");
        			Max_text.setText(value + "pf");
        			mLineGraph.setMax(progress*20);
        			mLineGraph.enable_max_autoscale(false);
        			// Pulling Min_bar down fires its own listener, which applies the new minimum
        			// to the graph as well.
        			if (progress < Min_bar.getProgress()) // prevent user from creating an invalid graph scale
    				{
    					Min_bar.setProgress(progress);
    				}      				
    			}    			
            }    		
            public void onStartTrackingTouch(SeekBar seekBar) {}    		
            public void onStopTrackingTouch(SeekBar seekBar) {}
        });
    	
    	
    	Min_bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {    		
        	public void onProgressChanged(SeekBar seekBar, int progress,
        			boolean fromUser) {
				touch_occured = true; // reset timer
    			// Step 0 switches the minimum back to auto-scaling and clears the graph's stored
    			// autoscale range.
    			if (progress == 0)
    			{
    				Min_text.setText("Auto");
    				mLineGraph.enable_min_autoscale(true);
    				mLineGraph.resetAutoscale();
    			}
    			else
    			{
    				String value = String.format("%.1f", progress*2.0f);
    				Min_scale_text.setText(value + "pf ");
	    			Min_text.setText(value + "pf");
	    			mLineGraph.setMin(progress*20);
	    			mLineGraph.enable_min_autoscale(false);   				
	    			// Raising Max_bar fires its listener, which sets the new maximum on the graph,
	    			// keeping min below max.
	    			if (progress > Max_bar.getProgress()) // prevent user from creating an invalid graph scale
    					{
    						Max_bar.setProgress(progress);
					}	  			
    			}    			
            }    		
            public void onStartTrackingTouch(SeekBar seekBar) {}    		
            public void onStopTrackingTouch(SeekBar seekBar) {}
        });		
    	
    	setExpiryMessage();
	}
	
	private void Wait_for_view_expansion()
	{
		ViewTreeObserver observer = LineGraphView.getViewTreeObserver();
		observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {
            	if (Initiate)
            	{
            		// The bar bitmap is decoded only once, here, and handed to the graph for
            		// drawing each point.
            		Bitmap bar = BitmapFactory.decodeResource(getResources(),R.drawable.bar);            		            		
            		mLineGraph = new BarGraph(LineGraphView, bar);
            		
            		Initiate = false;    
            	}                
            }            
        });
	}

	
	private void updateGraph(int sensor_number, final int hrmValue1, final boolean connected)      // Adds the new value to the bar graph on screen
	{
		// Posts the work onto the UI thread so the views are only touched there, whichever thread
		// delivers the value.
		runOnUiThread(new Runnable() {
	    	public void run() {
	    		if(connected)
	    		{	
	    			float hrmValue = hrmValue1/10.0f;
	    			// The raw value goes to the graph; only the text label is converted to pF.
	    			mLineGraph.add_point(hrmValue1, true);
	    			current_value.setText("Sensor: "+hrmValue+" pf");
	    			// Index 0 holds the graph's current maximum and index 1 its minimum, both in
	    			// raw tenths.
	    			int[] max_min = mLineGraph.max_min();
	    			// When in auto-scale, find the max and min scale	    			
	    			if (Min_bar.getProgress() == 0) // AUTO MIN
	    			{
	    				Min_scale_text.setText((max_min[1]/10.0f) + " pf ");	    				
	    			}
	    			if (Max_bar.getProgress() == 1000)	// AUTO MAX
	    			{
	    				Max_scale_text.setText((max_min[0]/10.0f) + " pf ");
	    			}
	    		}
	    		else
	    		{
	    			mLineGraph.Disconnected();
	    		}
	    	}
    	});
	}
	

	@Override
	public void onHRValueReceived(int BLE_Manager_ID, final int value) {
		mHrmValue = value;  // HRM Value
		mHrmTimer = (System.currentTimeMillis()-start_timer);  // Time in MS
		// Drawing happens before logging, so a slow file write cannot delay the screen update.
		updateGraph(0,mHrmValue, mDeviceConnected[0]);   // Updating Graph
		saveDatatoFile();		
	}
	
	private void saveDatatoFile()
	{
		if(log_data)
		{
			try
			{
				outputFile.write(String.valueOf(mHrmTimer)+","+mHrmValue/10.0f+",");
				outputFile.newLine();
				// Flushing after each line puts every reading in the file at once instead of
				// waiting for the buffer to fill.
				outputFile.flush();			
				Already_Writing = false;			
			}
			catch (Exception e){}
		}
	}
	

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Only the graph flag, counter and last value are kept; logging state and the file are
		// not.
		outState.putBoolean(GRAPH_STATUS, isGraphInProgress);
		outState.putInt(GRAPH_COUNTER, mCounter);
		outState.putInt(HR_VALUE, mHrmValue);
	}

	@Override
	protected int getDefaultDeviceName() {
		return R.string.hrs_default_name; 
	}

	@Override
	protected UUID getFilterUUID() {
		return SSSManager.SS_SERVICE_UUID; 
	}

	
	@Override
	protected void Start_Stop_Logging() {
		// Toggling only controls whether later readings are written; the log file is opened at
		// creation either way.
		log_data = !log_data;
		if(log_data)
			Toast.makeText(this, "Data logging started", Toast.LENGTH_SHORT).show();
		else
			Toast.makeText(this, "Data logging stopped", Toast.LENGTH_SHORT).show();
	}

	
	@Override
	protected BleManager<SSSManagerCallbacks> initializeManager() {
		final SSSManager manager = SSSManager.getHRSManager();
		// Routes the manager's callbacks, such as new values, to this activity.
		manager.setGattCallbacks(this);
		return manager;
	}

	@Override
	public void onHRSensorPositionFound(final String position) {
		setHRSPositionOnView(position);
	}

	private void setHRSPositionOnView(final String position) {
		runOnUiThread(new Runnable() {
			public void run() {
			}
		});
	}
	
	@Override
	public void onServicesDiscovered(final boolean optionalServicesFound) {
	}

	void startShowGraph() {
		isGraphInProgress = true;
		// The first run happens at once and schedules the following runs.
		mRepeatTask.run();
	}

	void stopShowGraph() {
		isGraphInProgress = false;
		// Cancels the pending repost, so the repeat chain ends even between runs.
		mHandler.removeCallbacks(mRepeatTask);
	}

	private Runnable mRepeatTask = new Runnable() {
		@Override
		public void run() {
			// Only re-posts itself every mInterval ms while the flag stays set; it does no other
			// work.
			if (isGraphInProgress) {
				mHandler.postDelayed(mRepeatTask, mInterval );
			}
		}
	};

	@Override
	public void onHRNotificationEnabled() {
		// Guard against starting a second, parallel repeat chain when notifications are enabled
		// again.
		if (!isGraphInProgress)
			startShowGraph();

	}
	
	void setExpiryMessage(){
		String message = " ** We will be launching our new android application soon. " +
				"This application will no longer be supported.";
				
		SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		// A message stored under EXPIRY_MESSAGE replaces the built-in default; a blank stored
		// value leaves the layout's text unchanged.
		String expiryMessage = mPrefs.getString("EXPIRY_MESSAGE", message);
		if(expiryMessage!=null && !expiryMessage.trim().equals("")){
			txtDeprecatedMessage.setText(expiryMessage);	
		}
	}

}
