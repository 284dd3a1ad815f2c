package com.solvivex;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.parser.Parser;

/**
 * Fetches the feed, overwrites TC.xml, then always starts FileProcess.
 */
public class XMLDownloader extends AsyncTask <Document, Document, Document> {

	private final String address = "http://feeds.feedburner.com/ThoughtCatalog?format=xml";
	/**
	 * These are static, so each new instance replaces the activity and context seen by any task
	 * still running.
	 */
	private static SherlockActivity activity;
	private static Context activityContext;
	private static final String DEBUG_TAG = null;
	private ArticleAdapter adapter;
	
	public XMLDownloader(Context context, SherlockActivity importedActivity, ArticleAdapter importedAdapter){
		super();
		activity = importedActivity;
		activityContext = context;
		adapter = importedAdapter;
	}
	@Override
	protected void onPreExecute() {
		Toast.makeText(activityContext, "Starting download...", Toast.LENGTH_SHORT).show();
	}
	
	@Override
	protected Document doInBackground(Document... params) {
		Document document = null;
		try {
			// The 30-second timeout applies to jsoup's connect and read. On an IOException the
			// result is null.
			document = Jsoup.connect(address).parser(Parser.xmlParser()).timeout(30000).get();
		} catch (IOException e) {
			e.printStackTrace();
		}
	return document;
	}
	@Override
	protected void onPostExecute(Document result) {
		// make sure there's something and then save it
		if (result != null) { 
			Log.i(DEBUG_TAG, result.text());
			// no need to check whether the storage is mounted; checked previously in UpdateLogic
			File file;
            File SDCardRoot = Environment.getExternalStorageDirectory();
        	file = new File(SDCardRoot,"/TCOffline/TC.xml");
            
        	try {
        		// The feed is written to TC.xml.part, which replaces TC.xml only once whole; on a
        		// write error the last file stays and the failure toast below is shown.
        		File part = new File(file.getPath() + ".part");
        		BufferedWriter out = new BufferedWriter(new FileWriter(part));
        		try {
        			// This saves jsoup's re-serialized document, not the raw response.
        			out.write(result.toString());
        			out.flush();
        		} finally {
        			out.close();
        		}
        		part.renameTo(file);
        	} catch (Exception e) {
        		result = null;
        	}
        	
		}	

		// if the download failed, notify the user
		if(result == null){
			Toast.makeText(activityContext, "Unable to finish download. Attempting to " +
					"revert to last file...", Toast.LENGTH_LONG).show();
		}
		
		FileProcess fp = new FileProcess(activity, adapter, activityContext);
		fp.execute();
	}

}
