package com.solvivex;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.util.Log;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Chooses between downloading the feed and loading the cached TC.xml. Each path that turns the
 * spinner on hands off to a task that loads the list. The two paths that start no task turn the
 * spinner off.
 */
public class UpdateLogic {
	
	private static final String DEBUG_TAG = null;

	/**
	 * A download happens only when the cached file is at least a day old and a network exists. A
	 * stale file with no network is still loaded.
	 */
	public void logic(Context context, SherlockActivity activity, ArticleAdapter adapter){
		try{
			// setup path to check the file
			File file = new File(Environment.getExternalStorageDirectory(),
		            "/TCOffline/TC.xml");
			
			// check if the storage is mounted (it should be)
			if(checkMount() == true){
				// make sure the directory structure exists
				File offlineFolder = new File(Environment.getExternalStorageDirectory(),"/TCOffline/");
				// The folder must exist before XMLDownloader opens TC.xml for writing. The result
				// is ignored because the folder may already be there.
				offlineFolder.mkdirs();
				
				// if the file exists
				if(checkIfExists(file) == true){
					
					// The title shows the cached file's own time in 12-hour form. For example,
					// 14:05 on 3 March becomes "03/03, 02:05 PM".
					SimpleDateFormat sdf = new SimpleDateFormat("MM/dd, hh:mm a");
					Date resultdate = new Date(file.lastModified());
					String formattedDate = sdf.format(resultdate);
					activity.getSupportActionBar().setTitle("Updated - " + formattedDate);
					
					// check if it needs an update or not
					if(checkIfNeedsUpdate(file) == true){
						
						// then, if there's internet
						if(checkIfNetworkAvailable(context) == true){
							
							// XMLDownloader starts FileProcess itself, whether or not the download
							// succeeded.
							activity.setSupportProgressBarIndeterminateVisibility(true);
							XMLDownloader dl = new XMLDownloader(context, activity, adapter);
			    			dl.execute();
							
						}
						else{
							Toast.makeText(context, "Network unavailable.", Toast.LENGTH_LONG).show();
							activity.setSupportProgressBarIndeterminateVisibility(true);
							FileProcess fp = new FileProcess(activity, adapter, context);
							fp.execute();
						}
						
					}
					else{
						activity.setSupportProgressBarIndeterminateVisibility(true);
						FileProcess fp = new FileProcess(activity, adapter, context);
						fp.execute();
					}
					
				}
				// if it doesn't exist, then update regardless
				else {
					if(checkIfNetworkAvailable(context) == true){
						activity.setSupportProgressBarIndeterminateVisibility(true);
						XMLDownloader dl = new XMLDownloader(context, activity, adapter);
		    			dl.execute();
					}
					else{
						Toast.makeText(context, "File does not exist; network unavailable.", Toast.LENGTH_LONG).show();
						// No task will run to turn the spinner off, so it is cleared here.
						activity.setSupportProgressBarIndeterminateVisibility(false);
					}
					
				}
				
			}
			else{
				Toast.makeText(context, "Media not mounted; can't load file.", Toast.LENGTH_LONG).show();
				activity.setSupportProgressBarIndeterminateVisibility(false);
			}
		}
		// catch all exception to test if there's an error on the system
		catch(Exception e){
			// The spinner is not touched here, so it keeps whatever state it had before the
			// exception.
			Toast.makeText(context, e.toString(), Toast.LENGTH_LONG).show();
		}
	}
	
	// always downloads when the network is available, regardless of the file's age
		public void logicAlwaysUpdate(Context context, SherlockActivity activity, ArticleAdapter adapter){
			// This is the same flow as logic() without the age check. With no network it still
			// falls back to the cached file.
			try{
				// setup path to check the file
				File file = new File(Environment.getExternalStorageDirectory(),
			            "/TCOffline/TC.xml");
				
				// check if the storage is mounted (it should be)
				if(checkMount() == true){
					// make sure the directory structure exists
					File offlineFolder = new File(Environment.getExternalStorageDirectory(),"/TCOffline/");
					offlineFolder.mkdirs();
					
					// if the file exists
					if(checkIfExists(file) == true){
						
						SimpleDateFormat sdf = new SimpleDateFormat("MM/dd, hh:mm a");
						Date resultdate = new Date(file.lastModified());
						String formattedDate = sdf.format(resultdate);
						activity.getSupportActionBar().setTitle("Updated - " + formattedDate);
						
						// download if there's internet, otherwise load the existing file
						if(checkIfNetworkAvailable(context) == true){
							
							activity.setSupportProgressBarIndeterminateVisibility(true);
							XMLDownloader dl = new XMLDownloader(context, activity, adapter);
			    			dl.execute();
							
						}
						else{
							Toast.makeText(context, "Network unavailable.", Toast.LENGTH_LONG).show();
							activity.setSupportProgressBarIndeterminateVisibility(true);
							FileProcess fp = new FileProcess(activity, adapter, context);
							fp.execute();
						}
						
					}
					// if it doesn't exist, then update regardless
					else {
						if(checkIfNetworkAvailable(context) == true){
							activity.setSupportProgressBarIndeterminateVisibility(true);
							XMLDownloader dl = new XMLDownloader(context, activity, adapter);
			    			dl.execute();
						}
						else{
							Toast.makeText(context, "File does not exist; network unavailable.", Toast.LENGTH_LONG).show();
							activity.setSupportProgressBarIndeterminateVisibility(false);
						}
						
					}
					
				}
				else{
					Toast.makeText(context, "Media not mounted; can't load file.", Toast.LENGTH_LONG).show();
					activity.setSupportProgressBarIndeterminateVisibility(false);
				}
			}
			// catch all exception to test if there's an error on the system
			catch(Exception e){
				Toast.makeText(context, e.toString(), Toast.LENGTH_LONG).show();
			}
		}
	
	// just checks if the file exists
	private boolean checkIfExists(File file){
		boolean result = false;
        if (file.exists()){
        	result = true;
            Log.i(DEBUG_TAG, "true"); 
        }
        else{
        	result = false;
            Log.i(DEBUG_TAG, "false");
        }
        return result;
	}
	
	// check whether an update is needed, based on file's last modification date
	private boolean checkIfNeedsUpdate(File file){
		boolean result = false;
		// This is only called after the file is known to exist, so lastModified is a real time.
		Date modified = new Date(file.lastModified());
		Date now = new Date(System.currentTimeMillis());
		//in milliseconds
		long diff = now.getTime() - modified.getTime();

		// Integer division truncates, so a file 23h59m59s old counts as 1439 minutes. A
		// modification time in the future gives a negative value, which means no update.
		long diffMinutes = diff / (60 * 1000);
        Log.i(DEBUG_TAG, diffMinutes + " minutes old."); 
        // 1440 minutes = 24 × 60, i.e. 86,400,000 ms.
        if(diffMinutes >= 1440){
        	// update needs to be made, 1 day old or greater
        	result = true;
        	Log.i(DEBUG_TAG, "true");
        } else{
        	// not yet time to update
        	result = false;
        	Log.i(DEBUG_TAG, "false");
        }
		return result;
	}
	
	// check if network is available or not
	private boolean checkIfNetworkAvailable(Context context){
		boolean result = false;
		ConnectivityManager conMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    	NetworkInfo activeNetwork = conMgr.getActiveNetworkInfo();
    	// Any non-null active network counts as available. Its connection state is not consulted.
    	if (activeNetwork != null){
    		result = true;
    	} else{
    		result = false;
    	}
    	return result;
	}
	
	// check that the storage is mounted
	private boolean checkMount(){
		boolean result = false;
		String state = Environment.getExternalStorageState();

		//Check the external storage's state
		if (Environment.MEDIA_MOUNTED.equals(state)) {
		    //We can read and write the media
		    result = true;
		}
		else{
			result = false;
		}
		return result;
	}
	
}
