package com.solvivex;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Environment;

import com.actionbarsherlock.app.SherlockActivity;

import java.io.File;
import java.util.List;

import org.jsoup.Jsoup;
import org.jsoup.parser.Parser;

/**
 * Reads the cached TC.xml, puts each item's title into the adapter in the feed's order and turns
 * the spinner off. A missing or unreadable file leaves the rows as they were.
 */
public class FileProcess extends AsyncTask <Void, Void, List<String>> {

	private SherlockActivity activity;
	private ArticleAdapter adapter;
	
	public FileProcess(SherlockActivity importedActivity, ArticleAdapter importedAdapter, Context context){
		super();
		activity = importedActivity;
		adapter = importedAdapter;
	}
	
	@Override
	protected List<String> doInBackground(Void... params) {
		File file = new File(Environment.getExternalStorageDirectory(), "/TCOffline/TC.xml");
		try {
			return Jsoup.parse(file, "UTF-8", "", Parser.xmlParser()).select("item > title").eachText();
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
	
	@Override
	protected void onPostExecute(List<String> titles) {
		if (titles != null) {
			adapter.clear();
			adapter.addAll(titles);
		}
		activity.setSupportProgressBarIndeterminateVisibility(false);
	}

}
