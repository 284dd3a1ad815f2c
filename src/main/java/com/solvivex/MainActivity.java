/*
 * Shows a ListView backed by an ArticleAdapter as the whole screen and hands the activity and
 * adapter to UpdateLogic on start; the Refresh menu item hands them over again through
 * logicAlwaysUpdate.
 */
package com.solvivex;

import android.os.Bundle;
import android.widget.ListView;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.Window;

/**
 * The start: lists the feed's articles, from the cache or a fresh download.
 */
public class MainActivity extends SherlockActivity {

	private ArticleAdapter adapter;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView, which Android enforces by throwing; it enables the
		// indeterminate spinner that FileProcess later turns off.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		adapter = new ArticleAdapter(this);
		ListView list = new ListView(this);
		list.setAdapter(adapter);
		setContentView(list);
		new UpdateLogic().logic(this, this, adapter);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.main, menu);
		return true;
	}
	
	// Refresh downloads whatever the cache's age
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.refresh) {
			new UpdateLogic().logicAlwaysUpdate(this, this, adapter);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

}
