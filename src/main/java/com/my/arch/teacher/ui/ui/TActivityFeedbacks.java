/*
 * Lists the feedback items a teacher has received, filtered by batch and fetched from the server
 * one page at a time. init reads the language, credentials and batch list from the local database
 * and fills the batch spinner. Selecting the spinner's first entry starts the first request
 * through onItemSelected, clearAll and getDetails. AsyncHttpPost posts the offset lfirst and page
 * size llimit, reads the server's total and hands the feedback array to BackgroundProcess, which
 * parses it off the UI thread, saves each student's first name locally and builds the page. Its
 * onPostExecute appends the page to the ten parallel a_* lists and to a_items, advances lfirst and
 * updates the title, and the list's load-more callback repeats getDetails until lfirst reaches
 * total. The err and destroy flags decide whether retry acts and whether the showEmpty, showError
 * and showList states are still applied.
 */
package com.my.arch.teacher.ui.ui;

import com.my.arch.other.Constants;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Display;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.gc.materialdesign.views.ProgressBarCircularIndeterminate;
import com.my.arch.R;
import com.my.arch.http.RestClient;
import com.my.arch.other.LoadMoreListView;
import com.my.arch.other.MyFunctions;
import com.my.arch.teacher.ui.adapters.TFeedbacksListAdapter;
import com.my.arch.teacher.ui.adapters.TFeedbacksRecords;
import com.my.arch.teacher.ui.database.TDBAdapter;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Acts as its own click listener for the retry button and its own selection listener for the batch
 * spinner.
 */
@SuppressWarnings(value={"unchecked", "deprecation"})
public class TActivityFeedbacks extends AppCompatActivity implements View.OnClickListener,AdapterView.OnItemSelectedListener {
	//variables
	String[] imageUrls;
	DisplayImageOptions options;
	ImageLoadingListener animateFirstListener;
	ImageLoaderConfiguration config;
    ImageLoader imageLoader;
	MyFunctions mf;
	ProgressDialog pd;
    Context context;
    Activity activity;
    TDBAdapter dba;
    TFeedbacksListAdapter iadapter=null;
    ArrayList<TFeedbacksRecords> a_items;
    // Parallel lists: index i of every a_* list describes the same feedback, so setAdapter needs
    // them all the same length.
    ArrayList<String> a_fid=new ArrayList<String>();
    ArrayList<String> a_sid=new ArrayList<String>();
    ArrayList<String> a_firstname=new ArrayList<String>();
    ArrayList<String> a_batch_code=new ArrayList<String>();
    ArrayList<String> a_type=new ArrayList<String>();
    ArrayList<String> a_body=new ArrayList<String>();
    ArrayList<String> a_filename=new ArrayList<String>();
    ArrayList<String> a_filepath=new ArrayList<String>();
    ArrayList<String> a_created_at=new ArrayList<String>();
    ArrayList<String> a_status=new ArrayList<String>();
    // These three lists line up with the spinner's entries: index 0 is the "Select All" entry, and
    // index n+1 is the nth batch row read in init.
    List<CharSequence> ubc_codes=new ArrayList<CharSequence>();
	List<CharSequence> ubc_batches=new ArrayList<CharSequence>();
	List<CharSequence> ubc_nos=new ArrayList<CharSequence>();
	//variables
	 
	//UI variables
	TextView tvInfo;
    Spinner spin;
	LinearLayout lr1,lr2;
	LoadMoreListView list;
	TextView mtv1;
	ProgressBarCircularIndeterminate mpb1;
	Button mbtn1;
	//UI variables
	
	//Global Variables
	String api_key="",tid="",username="",password="",batch_code="ALL",no_of_subscribers="",no_of_feedbacks="",timezone="";
	// Kept so onDestroy and onItemSelected can cancel a request or parse that is still running.
	AsyncHttpPost ap=null;
	BackgroundProcess bp=null;
	// destroy becomes 1 in onDestroy and stops later showEmpty, showError and showList calls. err
	// is 1 only while the error state is shown, and retry acts only then.
	int destroy=0,err=0;
    // lfirst is both the server offset and the number of rows loaded so far, total is the server's
    // count for the current filter, ctotal is the size of the last page and llimit is the page
    // size sent with each request.
    int llimit=50,ctotal=0,lfirst=0,total=0;
	//Global Variables
	
	//LifeCycle Oncreate->Onstart->Onpause->Onstop->Ondestroy
	@Override
    public void onPause() 
	{
	    super.onPause();  // Always call the superclass method first
	 
	}
	
	@Override
    public void onResume() 
	{
	    super.onResume();  // Always call the superclass method first
	    int lang=0;
	    // Reads the saved language from row 1; if the cursor holds several rows, the last one
	    // wins, and with no rows lang stays 0.
	    Cursor cl=dba.selectByID101(1);
		cl.moveToFirst();
		while (cl.isAfterLast() == false) 
		{
			lang=Integer.parseInt(cl.getString(cl.getColumnIndex("language")));
			cl.moveToNext();
		}
		//Language change
		switch (lang) 
		{
			// 0 selects English, 1 selects French, and any other value falls back to English.
			case 0: //English
					Locale.setDefault(Locale.ENGLISH);
					final Configuration configs = new Configuration();
					configs.locale = Locale.ENGLISH;
					getBaseContext().getResources().updateConfiguration(configs,getBaseContext().getResources().getDisplayMetrics());
				    break;
			case 1: //French
					Locale.setDefault(Locale.FRENCH);
					final Configuration configs1 = new Configuration();
					configs1.locale = Locale.FRENCH;
					getBaseContext().getResources().updateConfiguration(configs1,getBaseContext().getResources().getDisplayMetrics());
					break;
			default:
					  Locale.setDefault(Locale.ENGLISH);
					  final Configuration configs2 = new Configuration();
					  configs2.locale = Locale.ENGLISH;
					  getBaseContext().getResources().updateConfiguration(configs2,getBaseContext().getResources().getDisplayMetrics());
		}
		//Language Change
	}
	
	@Override
	public void onDestroy() 
	{
	    super.onDestroy();  
	    // Unregisters the two receivers that init registers, so init must have run first.
	    unregisterReceiver(retry);
	    unregisterReceiver(gotop);
	    //disable background process 
	    destroy=1;
		if (bp != null && bp.getStatus() != AsyncTask.Status.FINISHED) 
        {
			// A task cancelled this way calls onCancelled instead of onPostExecute, so its results
			// never reach the list.
			bp.cancel(true);
        }
		if (ap != null && ap.getStatus() != AsyncTask.Status.FINISHED) 
        {
			ap.cancel(true);
        }
	    dba.close();
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) 
	{
	   super.onConfigurationChanged(newConfig);
	}
	
	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
		finish();
	}
	//LifeCycle Oncreate->Onstart->Onpause->Onstop->Ondestroy
	
	//UI Methods
	public void showEmpty()
	{
		if(destroy!=1)
		{
		// The cleared lists make setAdapter add nothing, so the adapter is refreshed to an empty
		// list.
		err=0;
		clearAll();
		setAdapter();
		lr1.setVisibility(View.GONE);
		lr2.setVisibility(View.VISIBLE);
		mtv1.setVisibility(View.VISIBLE);
		mpb1.setVisibility(View.GONE);
		mbtn1.setVisibility(View.GONE);
		mtv1.setText("No Feedbacks Found.");
		}
	}
	
	public void showLoading()
	{
		// Unlike the other show* methods, this one has no destroy guard; getDetails calls it only
		// for a first page.
		err=0;
		clearAll();
		setAdapter();
		lr1.setVisibility(View.GONE);
		lr2.setVisibility(View.VISIBLE);
		mtv1.setVisibility(View.VISIBLE);
		mpb1.setVisibility(View.VISIBLE);
		mbtn1.setVisibility(View.GONE);
		mtv1.setText("Loading...");
	}
	public void showError(String error)
	{
		if(destroy!=1)
		{
		// The dialog is built before err is set, but its RETRY button is read only when tapped, by
		// which time err is already 1.
		showErrorDialog("Error Message",error);
		err=1;
		clearAll();
		setAdapter();
		lr1.setVisibility(View.GONE);
		lr2.setVisibility(View.VISIBLE);
		mtv1.setVisibility(View.VISIBLE);
		mpb1.setVisibility(View.GONE);
		mbtn1.setVisibility(View.VISIBLE);
		mtv1.setText("Oops!!! Please Try Again!");
		}
	}
	public void showErrorDialog(String title,String message)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setNegativeButton("RETRY", new DialogInterface.OnClickListener() 
        {
			 @Override
             public void onClick(DialogInterface dialog, int id) 
        	 {
				 dialog.dismiss();
				 // RETRY restarts from the first page only while the error state is current; if a
				 // later load has set err back to 0, it only closes the dialog.
				 if(err==1)
				 {
					 clearAll();
					 getDetails();	 
				 }
        	 }
		});
        builder.setPositiveButton("DISMISS",new DialogInterface.OnClickListener() 
        {
			 @Override
             public void onClick(DialogInterface dialog, int id) 
        	 {
				 dialog.dismiss();
        	 }
		});
        final AlertDialog dialog = builder.create();
        dialog.show();
	}
	public void showList()
	{
		if(destroy!=1)
		{
		err=0;
		// setAdapter appends every a_* row to a_items, so this suits a_items that are still empty,
		// as after fillData following clearAll.
		setAdapter();
		lr1.setVisibility(View.VISIBLE);
		lr2.setVisibility(View.GONE);
		mtv1.setVisibility(View.VISIBLE);
		mpb1.setVisibility(View.GONE);
		mbtn1.setVisibility(View.GONE);
		mtv1.setText("Success");
		}
	}
	//UI Methods
	
	//Other Methods
	private void setAdapter() 
	{
		// a_items is not cleared here, so each call adds all of the parallel rows again; this
		// depends on the a_* lists having equal length.
		for(int i=0;i< a_fid.size();i++)
			{
				a_items.add(new TFeedbacksRecords(a_fid.get(i),a_sid.get(i),a_firstname.get(i),a_batch_code.get(i),a_type.get(i),a_body.get(i),a_filename.get(i),a_filepath.get(i),a_created_at.get(i),a_status.get(i)));
			}
			iadapter.notifyDataSetChanged();		
		}
	private void clearAll()
	{
	    // Resetting lfirst to 0 makes the next getDetails treat its request as a first page, with
	    // full-screen loading and error states.
	    ctotal=0;lfirst=0;total=0;
		a_items.clear();
		a_fid.clear();
		a_sid.clear();
		a_firstname.clear();
		a_batch_code.clear();
		a_type.clear();
		a_body.clear();
		a_filename.clear();
		a_filepath.clear();
		a_created_at.clear();
		a_status.clear();
	}
	//Other Methods
	
	//Main Function oncreate->onstart-Widgets+init
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		Display getOrient = getWindowManager().getDefaultDisplay();
		if(getOrient.getWidth()==getOrient.getHeight())
		{
		    // Every branch requests portrait, so the shape of the display does not change the
		    // result.
		    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		} 
		 else 
		 {
		    if(getOrient.getWidth() < getOrient .getHeight())
		    {
		    	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		    }
		    else
		    {
		    	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		    }
		 }
	    setContentView(R.layout.tlayout_feedbacks);
	    // init must run after setContentView, because it looks up views from that layout.
	    init();
	}
	@Override
	public void onStart() 
	{
	    super.onStart();   
	    	    
	}
	@Override
	public void onStop() 
	{
	    super.onStop();      
	}
	private void init()
	{
		context=this;
		activity=this;
		mf= new MyFunctions(this);
		dba = new TDBAdapter(this);
	    dba.open();
		//Language change
	     int lang=0;
		 // Applies the saved language in the same way as onResume.
		 Cursor cl=dba.selectByID101(1);
		 cl.moveToFirst();
		 while (cl.isAfterLast() == false) 
		 {
			lang=Integer.parseInt(cl.getString(cl.getColumnIndex("language")));
			cl.moveToNext();
	      }
		 switch (lang) 
		 {
		 	case 0: //English
		 			Locale.setDefault(Locale.ENGLISH);
		 			final Configuration configs = new Configuration();
		 			configs.locale = Locale.ENGLISH;
		 			getBaseContext().getResources().updateConfiguration(configs,getBaseContext().getResources().getDisplayMetrics());
		 			break;
		 	case 1: //French
		 			Locale.setDefault(Locale.FRENCH);
		 			final Configuration configs1 = new Configuration();
		 			configs1.locale = Locale.FRENCH;
		 			getBaseContext().getResources().updateConfiguration(configs1,getBaseContext().getResources().getDisplayMetrics());
		 			break;
		 	default:
		 			Locale.setDefault(Locale.ENGLISH);
		 			final Configuration configs2 = new Configuration();
		 			configs2.locale = Locale.ENGLISH;
		 			getBaseContext().getResources().updateConfiguration(configs2,getBaseContext().getResources().getDisplayMetrics());
		 }
		 //Language Change
		 //Actionbar
		 ActionBar bar = getSupportActionBar();
		 // The action bar title set here is later replaced by the "Feedbacks (loaded/total)" title
		 // in BackgroundProcess.
		 bar.setBackgroundDrawable(getResources().getDrawable(R.drawable.ticon_title_bar_bg));
		 bar.setDisplayShowHomeEnabled(true);
		 bar.setDisplayHomeAsUpEnabled(true);
		 bar.setTitle(R.string.str_feedbacks);
		 bar.setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_TITLE | ActionBar.DISPLAY_SHOW_CUSTOM );
		 //assign values
		 animateFirstListener = new MyFunctions.AnimateFirstDisplayListener();
		 // The shared ImageLoader is set up here, and then both its disk and memory caches are
		 // emptied each time the activity is created.
		 config = new ImageLoaderConfiguration.Builder(this)
		               .threadPriority(Thread.NORM_PRIORITY - 2)
		               .denyCacheImageMultipleSizesInMemory()
		               .diskCacheFileNameGenerator(new Md5FileNameGenerator())
		               .tasksProcessingOrder(QueueProcessingType.LIFO)
		               .build();
		 imageLoader=ImageLoader.getInstance(); // Get singleton instance
		 imageLoader.init(config);
		 imageLoader.clearDiskCache();            // Deletes all remaining cache files from disk.
		 imageLoader.clearMemoryCache();
		 animateFirstListener =new MyFunctions.AnimateFirstDisplayListener();
		
		 // The profile drawable stands in while an image loads, when its URI is empty and when
		 // loading fails; images are drawn with corners of radius 10.
		 options = new DisplayImageOptions.Builder()
		 .showImageOnLoading(R.drawable.sicon_profile) // resource or drawable
		 .showImageForEmptyUri(R.drawable.sicon_profile) // resource or drawable
		 .showImageOnFail(R.drawable.sicon_profile) // resource or drawable
		 .resetViewBeforeLoading(true)
		 .imageScaleType(ImageScaleType.EXACTLY)
		 .bitmapConfig(Bitmap.Config.RGB_565)
		 .cacheInMemory(true)
		 .cacheOnDisk(true)
		 .considerExifParams(true)
		 .displayer(new RoundedBitmapDisplayer(10)) // round image
		 .build();
		 pd = new ProgressDialog(this);
		 pd.setMessage(getResources().getString(R.string.str_wait_loading));
		 pd.setIndeterminate(true);
		 pd.setCancelable(false);
		 
		 dba.updateByID9(1,"0","0");
		 
		 tvInfo=(TextView) findViewById(R.id.tvInfo);
		 spin=(Spinner) findViewById(R.id.spin1);
		 tvInfo.setText(getResources().getString(R.string.str_feedback_info3));
			
		 lr1=(LinearLayout) findViewById(R.id.lr1);
		 lr2=(LinearLayout) findViewById(R.id.lr2);
		 lr1.setVisibility(View.GONE);
		 lr2.setVisibility(View.VISIBLE);
			   
		 mtv1=(TextView) findViewById(R.id.mtv1);
		 mpb1=(ProgressBarCircularIndeterminate) findViewById(R.id.mpb1);
		 mbtn1=(Button) findViewById(R.id.mbtn1); 
		 mbtn1.setOnClickListener(this);
		 list=(LoadMoreListView) findViewById(R.id.list1);
		 // Scrolling to the end fetches the next page only while rows remain. For example, with
		 // total 120 and 50 rows loaded, lfirst is 50, so another request is sent; at 120 the
		 // footer shows that the list is complete.
		 list.setOnLoadMoreListener(new LoadMoreListView.OnLoadMoreListener() 
		 {
	         @Override
	         public void onLoadMore() 
	         {
	        	  if(lfirst>=total)
	        	  	list.showComplete();
	              else	 
	            	  getDetails();
	         }
	     });
		 //get databse details
		 a_items=new ArrayList<TFeedbacksRecords>();
		 // Other screens can trigger a retry of the current page or a scroll to the top through
		 // these two actions; onDestroy unregisters both.
		 registerReceiver(retry,new IntentFilter("com.my.arch.retry"));
		 registerReceiver(gotop,new IntentFilter("com.my.arch.gotop"));
		 SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(TActivityFeedbacks.this);
		 api_key=sharedPreferences.getString("api_key","");
		 // Teacher credentials and counts come from row 1 of the local table; they are later sent
		 // with each request and passed to the list adapter.
		 Cursor c=dba.selectByID1(1);
		 c.moveToFirst();
		 while (c.isAfterLast() == false) 
		 {
			 tid=c.getString(c.getColumnIndex("tid"));
			 no_of_subscribers=c.getString(c.getColumnIndex("no_of_subscribers"));
			 no_of_feedbacks=c.getString(c.getColumnIndex("no_of_feedbacks"));
			 username=c.getString(c.getColumnIndex("username"));
			 password=c.getString(c.getColumnIndex("password"));
			 timezone=c.getString(c.getColumnIndex("timezone"));
			 c.moveToNext();
		} 
		 //set up adapters
	      ubc_batches.clear();
	      ubc_codes.clear();
	      ubc_nos.clear();
			ArrayAdapter<String> adapter1 = new ArrayAdapter<String>(activity, android.R.layout.simple_spinner_item);
			adapter1.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			// Spinner entry 0 is "Select All", paired with the filter value "ALL" and a subscriber
			// count of "0".
			adapter1.add("Select All");
			ubc_batches.add("ALL");
			ubc_codes.add("ALL");
			ubc_nos.add("0");
			String bc="",bt="",bn="";
			            Cursor c1=dba.selectAll3();
			            c1.moveToFirst();
				 		while (c1.isAfterLast() == false) 
				 		{
				 			bc=c1.getString(c1.getColumnIndex("batch_code"));
				 			bt=c1.getString(c1.getColumnIndex("title"));
				 			bn=c1.getString(c1.getColumnIndex("no_of_subscribers"));
				 			// ubc_batches keeps the raw batch code used as the request filter,
				 			// while the spinner shows "code (title)".
				 			ubc_batches.add(bc);
				 			ubc_codes.add(bc+" ("+bt+")");
			    		    ubc_nos.add(bn);
				 			adapter1.add(bc+" ("+bt+")");
				 			c1.moveToNext();
				 		}
			spin.setAdapter(adapter1);
			spin.setOnItemSelectedListener(this);
		 //variables and adapter
		 iadapter=new TFeedbacksListAdapter(activity,a_items,api_key,tid,username,password,timezone);
		 list.setAdapter(iadapter);
		 // No fetch is started in init itself; the selection listener for position 0 sends the
		 // first request.
		 spin.setSelection(0);
	}
	//Main Function onstart-Widgets+init
		
	//HTTP and background thread
	protected void getDetails()
	{
		if(mf.isConnectingToInternet())
	    	{
	    	    // lfirst 0 means a first page, which replaces the whole screen with a loading
	    	    // state; later pages only show the list footer's spinner.
	    	    if(lfirst==0)
	    	    	showLoading();
	    	    else
	    	    	list.showLoading();
			ap=new AsyncHttpPost();
	    	ap.execute(Constants.TCOMMON_API + "get_feedbacks");
	    	}
	    	else
	    	{
	    		// Without a connection, a first page shows the full error state with its retry
	    		// button, and a later page only the footer's retry.
	    		if(lfirst==0)
	    			showError("No internet connection!");
	    		else
	    			list.showRetry();
	    	}
	}
	
	private void refresh_list()
	{
		try
		{
			Cursor c;
			if(batch_code=="ALL")
				c=dba.selectAll8();
			else
				c=dba.selectByBATCHCODE8(batch_code);
			// An empty cursor shows the empty state; otherwise every row is loaded at once.
			if(c.getCount()==0)
				showEmpty();
			else
				fillData(c);
		}
		catch(Exception e)
		{
			showError(e.toString());
			mf.showDialog(getResources().getString(R.string.str_error_message),getResources().getString(R.string.str_exception));
		}
	}
	
	private void fillData(Cursor c)
	{
		int count=c.getCount();
		// The whole local result is treated as a single page, so llimit, ctotal and total all
		// equal the row count and no further load is triggered.
		llimit=count;
		ctotal=count;
		lfirst=0;
		total=count;
		c.moveToFirst();
		while (c.isAfterLast() == false) 
		{
			String fid=c.getString(c.getColumnIndex("fid"));
			String sid=c.getString(c.getColumnIndex("sid"));
			String bcode=c.getString(c.getColumnIndex("batch_code"));
			String type=c.getString(c.getColumnIndex("type"));
			String body=c.getString(c.getColumnIndex("body"));
			String filename=c.getString(c.getColumnIndex("filename"));
			String filepath=c.getString(c.getColumnIndex("filepath"));
			String created_at=c.getString(c.getColumnIndex("created_at"));
			String status=c.getString(c.getColumnIndex("status"));
			//student name from the local table
			String firstname="";
			// Takes the student's first name from the local student table; the last matching row
			// wins, and the name stays empty when none matches.
			Cursor cs=dba.selectBySID2(sid);
			cs.moveToFirst();
			while (cs.isAfterLast() == false) 
			{
				firstname=cs.getString(cs.getColumnIndex("firstname"));
				cs.moveToNext();
			}
			a_fid.add(fid);
			a_sid.add(sid);
			a_firstname.add(firstname);
			a_batch_code.add(bcode);
			a_type.add(type);
			a_body.add(body);
			a_filename.add(filename);
			a_filepath.add(filepath);
			a_created_at.add(created_at);
			a_status.add(status);
			c.moveToNext();
		}
		// showList then moves the parallel rows into a_items through setAdapter.
		showList();
	}
		 
	public class AsyncHttpPost extends AsyncTask<String, String, String>
	{
	@Override
	protected void onPreExecute() 
	{
		super.onPreExecute();
	}
	
	@Override
	protected String doInBackground(String... params)
	{
	RestClient client = null;
	try
	{
					client = new RestClient(params[0]);
					// Posts the form fields with the key both as the Authorization header and as a
					// parameter. For example, the second page of a filter sends lfirst=50 and
					// llimit=50.
					client.AddHeader("Content-Type", "application/x-www-form-urlencoded");
					client.AddHeader("Authorization", api_key);
					client.AddParam("api_key", api_key);
					client.AddParam("tid", tid);
					client.AddParam("batch_code", batch_code);
					client.AddParam("lfirst", ""+lfirst);
					client.AddParam("llimit", ""+llimit);
					client.Execute(RestClient.RequestMethod.POST);
					return client.getResponse();
	}
	catch(Exception e)
	{
					// Any failure yields null, and onPostExecute turns it into the exception
					// branch when parsing fails.
					return null;
	}       
	}
	
	@Override
	protected void onPostExecute(String result)
	{
	try
	{
				JSONObject jObject=new JSONObject(result);
				boolean error=jObject.getBoolean("error");
				if(!error)
				{
					{
						// total is stored before the rows are parsed, so the end-of-list checks
						// use the count reported by this response.
						total=Integer.parseInt(jObject.getString("total"));
						JSONArray feedbacks_array=jObject.getJSONArray("feedbacks");
						// Parsing and the database writes move to a second task; the array is
						// passed on as its JSON text and parsed again there.
						bp=new BackgroundProcess();
						bp.execute(feedbacks_array+"");
					}		
				}
				else
				{
					// When the server flags an error, a first page shows the error state with its
					// retry, and a later page the footer's retry.
					String message=jObject.getString("message");
					mf.showToast(message);
					if(lfirst==0)
						showError(message);
					else
						list.showRetry();
				}
	}
    catch(Exception e)
	{
    	// A response that cannot be read shows the full error state, even for a later page.
    	showError(getResources().getString(R.string.str_exception));
	}
	}
	
	}
		 
	public class BackgroundProcess extends AsyncTask<String , String, String>
    {
		// This page's rows; the list's own a_items changes on the UI thread only.
		ArrayList<TFeedbacksRecords> page = new ArrayList<TFeedbacksRecords>();

		@Override
		protected void onPreExecute() 
		{
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(String... params) 
		{
			try
			{
				try
				{
					String res = params[0];
					// These locals shadow the activity's batch_code only inside this method; the
					// request filter is not changed.
					String fid="",sid="",firstname="",batch_code="",type="",body="",filename="",filepath="",created_at="",status="";
							JSONArray jArray=new JSONArray(res);

	   						// Cancellation is checked once, before the loop. A cancel during the
	   						// loop still stores the rows, but a cancelled task never lists them.
	   						if(isCancelled())
	   						{
	   							return "Unable to fetch data!";
	   						}
	   						
							if(jArray.length()==0)
							{
								// "0" tells onPostExecute that the page held no rows, which is
								// different from the empty-string success result.
								return "0";
							}
							
							for (int i = 0; i < jArray.length(); i++) 
							{
								JSONObject jObject = jArray.getJSONObject(i);
								fid=jObject.getString("fid");	
								sid=jObject.getString("sid");	
								firstname=jObject.getString("firstname");	
								batch_code=jObject.getString("batch_code");	
								type=jObject.getString("type");	
								body=jObject.getString("body");	
								filename=jObject.getString("filename");	
								filepath=jObject.getString("filepath");	
								created_at=jObject.getString("created_at");	
								status=jObject.getString("status");
								
								//save students if not present
								Cursor c5=dba.selectBySID2(sid);
								// Exactly one existing row for the student is updated with the
								// name; otherwise a new row is inserted, with every other field
								// left blank.
								if(c5.getCount()==1)
									dba.updateBySID2(sid,"","",firstname,
											"","","","","","","","","","",
											"","","","","","","","","","",
											"");
								else
									dba.insert2(sid,"","",firstname,
											"","","","","","","","","","",
											"","","","","","","","","","",
											"");
								c5.close();
								//save students if not present
								
								// This page gets the row; onPostExecute appends it to the parallel
								// lists and to a_items, since calling setAdapter would append every
								// row a second time.
								page.add(new TFeedbacksRecords(fid,sid,firstname,batch_code,type,body,filename,filepath,created_at,status));
							}	
					// An empty string is the success signal; any other text is an error message
					// shown to the user.
					return "";
				}
				catch (Exception e) 
				{   
					return e.toString();
				}
			}
			catch (Exception e) 
			{   
				return e.toString();
			}	
		}

		@Override
		protected void onCancelled() 
		{
			super.onCancelled();
		}

		@Override
		protected void onPostExecute(String result) 
	   	{
			super.onPostExecute(result);
	   			try
	   			{
	   				// The page reaches the parallel lists and the offset here, on the UI thread.
	   				for(TFeedbacksRecords r:page)
	   				{
	   					a_fid.add(r.fid);a_sid.add(r.sid);a_firstname.add(r.firstname);a_batch_code.add(r.batch_code);a_type.add(r.type);
	   					a_body.add(r.body);a_filename.add(r.filename);a_filepath.add(r.filepath);a_created_at.add(r.created_at);a_status.add(r.status);
	   				}
	   				// lfirst advances by the page size only on success. For example, 50 rows at
	   				// lfirst 50 make it 100.
	   				if(result.length()==0)
	   				{
	   					ctotal=page.size();
	   					lfirst=lfirst+ctotal;
	   				}
	   				//set title
	   				getSupportActionBar().setTitle("Feedbacks ("+lfirst+"/"+total+")");
	   			
	   				// Only the unfiltered view's total counts all feedbacks, so only then is the
	   				// new count broadcast along with the stored subscriber count.
	   				if(batch_code.equals("ALL"))
	   				{
	   					no_of_feedbacks=total+"";
	   					//update drawer
	   					Intent intent = new Intent();
	   					intent.setAction("com.my.archteacher.refresh_numbers");
	   					intent.putExtra("no_of_subscribers",no_of_subscribers);
	   					intent.putExtra("no_of_feedbacks",no_of_feedbacks);
	   	   				sendBroadcast(intent);
	   				}
	   					
	   				if(result.length()!=0)
		   			{
		   				if(result.equals("0"))
		   				{
		   					// An empty page at offset 0 means the filter has no feedbacks; at a
		   					// later offset it ends paging or just closes the footer.
		   					if(lfirst==0)
		   						showEmpty();
		   					else
		   					{
		   						if(lfirst>=total)
		   							list.showComplete();
		   		                else	 
		   		                	list.onLoadMoreComplete();
		   					}
		   				}	
		   				else
		   				{	
		   					// A parse failure on a first page shows the full error state; on a
		   					// later page the footer offers a retry unless every row is already
		   					// loaded.
		   					if(lfirst==0)
		   						showError(result);
		   					else
		   					{
		   						if(lfirst>=total)
		   							list.showComplete();
		   		                else	 
		   		                	list.showRetry();
		   					}
		   				}
		   			}
		   			else	
		   			{
		   				// This repeats showList's view changes without setAdapter, which would
		   				// append every row a second time.
		   				a_items.addAll(page);
		   				iadapter.notifyDataSetChanged();
		   				if(lfirst>=total)
		   					list.showComplete();
		                else	 
		                	list.onLoadMoreComplete();
						err=0;
						lr1.setVisibility(View.VISIBLE);
						lr2.setVisibility(View.GONE);
						mtv1.setVisibility(View.VISIBLE);
						mpb1.setVisibility(View.GONE);
						mbtn1.setVisibility(View.GONE);
						mtv1.setText("Success");
		   			}
	      		} 
	   			catch(Exception e) 
	   			{
	   				showError(e.toString());
	   			}
	   	}
    }
		 
	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
	    // The action bar's Up button closes this screen the same way Back does.
	    switch (item.getItemId()) 
	    {
	         case android.R.id.home:
	           // This is called when the Home (Up) button is pressed
	           // in the Action Bar.
	        	finish();
	           return true;
	       }

	   return super.onOptionsItemSelected(item);
	}
	 
	//HTTP and background thread
	
	//Switch Listener
	@Override
	public void onClick(View v) 
	{
		switch (v.getId()) 
    	{
    		case R.id.mbtn1: //retry
    				// The button is visible only in the error state, and restarts from the first
    				// page because clearAll resets the offset.
    				if(err==1)
    				{
    					clearAll();
    					getDetails();
    				}
    				break;
    	}
	}
	//Switch Listener
	
	//Recievers
	private BroadcastReceiver retry=new BroadcastReceiver() 
    {
         @Override
         public void onReceive(Context context, Intent intent) 
         {
        	try
        	{
        		// Fetches again from the current lfirst, so a failed later page is retried without
        		// reloading the earlier ones.
        		getDetails();
        	} 
        	catch (Exception e) 
        	{
				showError(e.toString());
			}
         }
    }; 
    private BroadcastReceiver gotop=new BroadcastReceiver() 
    {
         @Override
         public void onReceive(Context context, Intent intent) 
         {
	         try
	         {
			     // Scrolls the feedback list back to its first row.
			     list.setSelection(0);
			 } 
	     	catch (Exception e) 
	        {
				showError(e.toString());
			}
         }
    };
	//Recievers
    
    //select listener
	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) 
	{
		// Positions past 0 index ubc_batches directly, because it was filled in the same order as
		// the spinner's adapter.
		if(position==0)
				batch_code="ALL";
		else
			batch_code=ubc_batches.get(position).toString();
					
		// The previous filter's requests are cancelled, and clearAll resets lfirst to 0, so the
		// new filter is fetched from its first page.
		if(ap!=null) ap.cancel(true);
		if(bp!=null) bp.cancel(true);
		clearAll();
		
		getDetails();
	}
	@Override
	public void onNothingSelected(AdapterView<?> arg0) 
	{
		
	}
	//select listener
}
