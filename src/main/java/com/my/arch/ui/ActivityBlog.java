package com.my.arch.ui;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.my.arch.R;
import com.my.arch.gcm.QuickstartPreferences;

/**
 * Shows the page at pref blog_url under the title in pref blog_title. Both roles set the two
 * prefs before they open it: the blog menus, a blog push and the PDF "Internet Browser" choice.
 */
public class ActivityBlog extends AppCompatActivity
{
	WebView webView;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_blog);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		webView = (WebView) findViewById(R.id.webView);
		// The PDF viewer page runs on JavaScript, and links stay in this view.
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new WebViewClient());
		show();
	}

	/**
	 * A blog push reaches an open blog screen here (CLEAR_TOP | SINGLE_TOP).
	 */
	@Override
	protected void onNewIntent(Intent intent)
	{
		super.onNewIntent(intent);
		show();
	}

	private void show()
	{
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
		getSupportActionBar().setTitle(sp.getString(QuickstartPreferences.BLOG_TITLE, ""));
		webView.loadUrl(sp.getString(QuickstartPreferences.BLOG_URL, ""));
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		if(item.getItemId() == android.R.id.home)
		{
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
