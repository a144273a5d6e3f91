/*
 * Copies a binary bundled as a raw resource into the app's private storage, makes it executable,
 * and asks a terminal emulator app to run it through a RUN_SCRIPT intent. Each onStart calls
 * prepare, which unpacks the file only when it is missing and then applies the execute bit. On the
 * first successful pass for this activity instance, prepare also calls tryLaunch; the button
 * handler calls tryLaunch as well. tryLaunch builds a shell command with inline environment
 * variables and starts the intent only if some activity can resolve it.
 */
package me.ivysaur.ncdcinstaller;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Environment;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.TimeZone;

@TargetApi(9)
public class MainActivity extends Activity
{	
	/**
	 * prepare clears this before its automatic launch, so later onStart calls, such as returning
	 * from the terminal, do not relaunch; a new activity instance starts with it true again.
	 */
	boolean isFirstLaunch = true;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }
    
    @Override
    public void onStart() {
    	super.onStart();
    	prepare();
    }
    
    public void btLaunch_onClick(View v) {
    	tryLaunch();
    }

	/**
	 * Returns true when at least one activity matching the default category can receive the
	 * intent, so startActivity is never called with no receiver.
	 */
	private boolean isCallable(Intent intent) {
		List<ResolveInfo> list = getPackageManager().queryIntentActivities(
			intent, 
			PackageManager.MATCH_DEFAULT_ONLY
		);
		return (list.size() > 0);
	}
    
    public String getNcdcPath()
    {
    	return getFilesDir().getPath() + "/ncdc";
    }
        
    @SuppressLint("WorldReadableFiles")
	public void prepare() {
    	
    	TextView txStatus = findViewById(R.id.txStatus);
    	Button btLaunch = findViewById(R.id.btLaunch);
    	
    	txStatus.setText("Loading...");
    	btLaunch.setVisibility(View.INVISIBLE);
    	// tryLaunch disables the button, so it is re-enabled here each time the activity starts
    	// again.
    	btLaunch.setEnabled(true);
    	
    	// Check if ncdc is unpacked
    	txStatus.setText("Checking ncdc binary...");    	
    	File f = new File(this.getNcdcPath());
    	// An existing file is reused as it is; the copy only runs when the file is absent.
    	if (!f.exists())
    	{
    		// Unpack it
    		txStatus.setText("Unpacking ncdc...");

    		InputStream src = getResources().openRawResource(R.raw.ncdc);
    		OutputStream dest;
    		try {
    			// openFileOutput writes under getFilesDir, so the name "ncdc" matches the path
    			// from getNcdcPath.
    			dest = openFileOutput("ncdc", Context.MODE_WORLD_READABLE);
    		} catch (FileNotFoundException e) {
    			txStatus.setText("Absurd failure");
    			return;
    		}
    		
    		try {
	    		byte[] buffer = new byte[8192];
	    		int len;
	    		while ((len = src.read(buffer)) != -1) dest.write(buffer, 0, len);
	    		src.close();
	    		dest.close();
    		} catch (IOException e) {
    			txStatus.setText("File copy failure");
    			try { src.close(); } catch (IOException e2) {}
    			try { dest.close(); } catch (IOException e2) {}
    			// Deleting the partial copy makes the next prepare retry the unpack instead of
    			// keeping a truncated file.
    			f.delete();
    			return;
    		}
    	}
    	
    	// Make sure ncdc has +x
    	
    	if (!f.setExecutable(true, false))
    	{
    		// setExecutable(true, false) sets execute permission for every user, not only the
    		// owner, so a process outside this app can run it.
    		txStatus.setText("Error applying +x");
    	}
    	else
    	{
    		txStatus.setText("Ready.");
    		btLaunch.setVisibility(View.VISIBLE);
    		
    		// On the first application launch, attempt to automatically launch
    		// the application.
    		if (isFirstLaunch)
    		{
    			isFirstLaunch = false;
    			tryLaunch();
    		}
    	}
    	
    	
    }

	public void tryLaunch() {
		
    	TextView txStatus = findViewById(R.id.txStatus);
    	Button btLaunch = findViewById(R.id.btLaunch);

    	txStatus.setText("Launching...");
    	btLaunch.setEnabled(false);

		String sdcard = Environment.getExternalStorageDirectory().getPath();
    	
    	// Use a temp directory on external storage, falling back to /tmp
    	// if it can't be created.
    	String s_tmpdir = "/tmp";
    	File tmpdir = new File(sdcard + "/.ncdc/tmp_dir");
    	if (tmpdir.exists() || tmpdir.mkdirs()) {
			s_tmpdir = sdcard + "/.ncdc/tmp_dir";
    	}
    	
    	String tz_id = TimeZone.getDefault().getID();
    	String tz_prefix = "";
    	// With the ID "Europe/Berlin", the prefix is "TZ=Europe/Berlin "; an empty ID adds
    	// nothing.
    	if (tz_id.length() > 0) tz_prefix = "TZ=" + tz_id + " ";
    		
		// Environment variables are passed inline as part of the command.
    	String command = tz_prefix
    			+ "HOME=" + sdcard + "/"
    			+ " NCDC_DIR=" + sdcard + "/.ncdc"
    			+ " TMPDIR=" + s_tmpdir
    			+ " " + this.getNcdcPath()
    			+ " ; exit";

	    // The trailing "; exit" makes the terminal's shell exit once the binary returns.
	    Intent i = new Intent("jackpal.androidterm.RUN_SCRIPT");
	    i.addCategory(Intent.CATEGORY_DEFAULT);
	    i.putExtra(
	    		"jackpal.androidterm.iInitialCommand",
	    		command	
	    );
	    
	    if (!isCallable(i)) {
	    	txStatus.setText("Terminal emulator not available!");
	    } else {
	    	txStatus.setText("Launching...");
	    	startActivity(i);
	    }
	}
}
