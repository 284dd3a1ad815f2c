package com.solvivex;

import android.content.Context;
import android.widget.ArrayAdapter;

/**
 * The list's adapter: a row shows an article's title.
 */
public class ArticleAdapter extends ArrayAdapter<String> {

	public ArticleAdapter(Context context){
		super(context, android.R.layout.simple_list_item_1);
	}

}
