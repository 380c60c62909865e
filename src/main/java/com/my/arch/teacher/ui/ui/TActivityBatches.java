/*
 * Shows a teacher's classes (batches) in a load-more list and lets the teacher create a new one.
 * On setup it reads the stored language, the teacher's account row and the API key, then
 * getDetails posts the credentials to the get_all_updates endpoint through AsyncHttpPost. A
 * successful answer's batches array is handed as text to BackgroundProcess, which rewrites the
 * local batch table off the UI thread and returns the rows to the UI thread for display. Eleven
 * parallel string lists plus a_items hold the shown batches, and the lfirst, ctotal and total
 * counters with the err and destroy flags decide whether the list, loading, empty or error view is
 * visible. Creating a class runs showAddDialog, then AsyncHttpPostCreateBatch, then starts
 * TServiceSendEmail, opens a congratulations dialog and reloads everything.
 */
package com.my.arch.teacher.ui.ui;

import com.my.arch.other.Constants;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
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
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.gc.materialdesign.views.ProgressBarCircularIndeterminate;
import com.my.arch.R;
import com.my.arch.http.RestClient;
import com.my.arch.other.LoadMoreListView;
import com.my.arch.other.MyFunctions;
import com.my.arch.teacher.ui.adapters.TBatchesListAdapter;
import com.my.arch.teacher.ui.adapters.TBatchesRecords;
import com.my.arch.teacher.ui.database.TDBAdapter;
import com.my.arch.teacher.ui.services.TServiceSendEmail;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Registered as the click listener for mbtn1, the retry button on the status panel.
 */
public class TActivityBatches extends AppCompatActivity implements View.OnClickListener{

	Context context;Activity activity;
	/**
	 * ap and bp keep the latest list request and its parsing task so onDestroy can cancel them;
	 * destroy becomes 1 in onDestroy and stops showEmpty, showError and showList from touching
	 * views; err is 1 only while the error state is shown, and the retry paths reload only then.
	 */
	AsyncHttpPost ap=null;BackgroundProcess bp=null;int destroy=0;int err=0;
	ProgressDialog pd;
	MyFunctions mf;TDBAdapter dba;
	ImageLoaderConfiguration config;ImageLoader imageLoader;ImageLoadingListener animateFirstListener;DisplayImageOptions options;
	ProgressBarCircularIndeterminate mpb1;LoadMoreListView list;LinearLayout lr1,lr2;TextView mtv1;Button mbtn1;
	
	/**
	 * a_items is the list the adapter shows; the a_* string lists hold one column each and must
	 * stay equal in length and order, since setAdapter reads them by a shared index.
	 */
	TBatchesListAdapter iadapter=null;ArrayList<TBatchesRecords> a_items;ArrayList<String> a_bid=new ArrayList<String>();
	ArrayList<String> a_tid=new ArrayList<String>();ArrayList<String> a_scode=new ArrayList<String>();ArrayList<String> a_pwd=new ArrayList<String>();
	ArrayList<String> a_title=new ArrayList<String>();ArrayList<String> a_refer=new ArrayList<String>();ArrayList<String> a_verf=new ArrayList<String>();
	ArrayList<String> a_created=new ArrayList<String>();ArrayList<String> a_changed=new ArrayList<String>();ArrayList<String> a_nos=new ArrayList<String>();
	ArrayList<String> a_status=new ArrayList<String>();
	
	/**
	 * Account values are filled in init from the first table's row and the preferences; title,
	 * reference and batch_code carry the add dialog's input to the create request and to the
	 * dialogs after it.
	 */
	String api_key="";String tid="";String username="";String password="";String teacher_code="";String display_name="";
	String reference="";String batch_code="";String title="";String timezone="";
	
	/**
	 * lfirst counts rows loaded so far and total is the limit it is compared with; clearAll sets
	 * all three counters to 0 and only fillData sets total to a row count, so after a network load
	 * lfirst is at least total and the list reports complete. llimit starts at 1000 and is
	 * reassigned only by fillData.
	 */
	int llimit=1000;int ctotal=0;int lfirst=0;int total=0;
	/**
	 * Refresh broadcast: drops all shown rows and counters before reloading, so the reload starts
	 * on the full-screen loading state.
	 */
	private BroadcastReceiver refreshReceiver=new BroadcastReceiver(){
		@Override
		public void onReceive(Context context, Intent intent) { 
    		clearAll();
    		getDetails();
    	}	
    };
    /**
     * Retry broadcast reloads without clearing, so with lfirst above 0 getDetails uses the list
     * footer instead of the full-screen loader.
     */
    private BroadcastReceiver retry=new BroadcastReceiver(){
		@Override
		public void onReceive(Context context, Intent intent) { 
			try{
	    		getDetails();
	    	}catch(Exception ex){
	    		showError(ex.toString());
	    	}
    	}	
    };
    /**
     * Scrolls the list back to its first row; a failure goes to the error state.
     */
    private BroadcastReceiver gotop=new BroadcastReceiver(){
		@Override
		public void onReceive(Context context, Intent intent) { 
			try{
				list.setSelection(0);
			}catch(Exception ex){
	    		showError(ex.toString());
	    	}
    	}	
    };
	
    @Override
	public void onPause(){
		super.onPause();
	}
	
	@Override
	public void onResume(){
		super.onResume();
		// Same lookup as init, repeated each time the activity returns: the loop keeps the
		// language column of the last row returned, no row leaves 0, and 0 gives English, 1 French
		// and any other value English.
		int lang=0;
		Cursor cl=dba.selectByID101(1);cl.moveToFirst();
		while(cl.isAfterLast()==false){
			lang=Integer.parseInt(cl.getString(cl.getColumnIndex("language")));
			cl.moveToNext();
		}
		switch(lang){
		case 0:
			Locale.setDefault(Locale.ENGLISH);
			Configuration configs=new Configuration();
			configs.locale=Locale.ENGLISH;
			// updateConfiguration switches the base context's resources to the chosen locale, so
			// resource strings read afterwards come in that language.
			getBaseContext().getResources().updateConfiguration(configs,getBaseContext().getResources().getDisplayMetrics());
			break;
		case 1:
			Locale.setDefault(Locale.FRENCH);
			Configuration configf=new Configuration();
			configf.locale=Locale.FRENCH;
			getBaseContext().getResources().updateConfiguration(configf,getBaseContext().getResources().getDisplayMetrics());
			break;
		default:
			Locale.setDefault(Locale.ENGLISH);
			Configuration confige=new Configuration();
			confige.locale=Locale.ENGLISH;
			getBaseContext().getResources().updateConfiguration(confige,getBaseContext().getResources().getDisplayMetrics());
			break;
		}
	}
	
    @Override
    public void onDestroy(){
    	super.onDestroy();
    	// The three receivers registered in init are removed here; unregisterReceiver throws for a
    	// receiver that is not registered, so each must have been registered exactly once.
    	unregisterReceiver(refreshReceiver);
    	unregisterReceiver(retry);
    	unregisterReceiver(gotop);
    	// destroy is set before the tasks are cancelled so any show* call that still arrives
    	// leaves the views alone; cancel(true) also makes AsyncTask skip onPostExecute for a task
    	// that has not finished.
    	destroy=1;
    	if(bp!=null && bp.getStatus()!=AsyncTask.Status.FINISHED){
			 bp.cancel(true);
		}
    	if(ap!=null && ap.getStatus()!=AsyncTask.Status.FINISHED){
			 ap.cancel(true);
		}
    	// The database adapter opened in init is closed last, after cancellation of both tasks has
    	// been requested.
    	dba.close();
    }
    
    @Override
    public void onConfigurationChanged(Configuration newConfig){
    	super.onConfigurationChanged(newConfig);
    }
    
    @Override 
    public void onBackPressed(){
		super.onBackPressed(); 
		finish();
	}
    
    /**
     * Empty state: clears every row and counter, lets setAdapter push the now empty lists to the
     * adapter, and shows the status panel with text only and no retry button.
     */
    public void showEmpty(){
    	if(destroy!=1){
	    	err=0;
	    	clearAll();setAdapter();
	    	lr1.setVisibility(View.GONE);lr2.setVisibility(View.VISIBLE);
	    	mtv1.setVisibility(View.VISIBLE);mpb1.setVisibility(View.GONE);mbtn1.setVisibility(View.GONE);
	    	mtv1.setText("No Classes Found.");
    	}
    }
    
    /**
     * Full-screen loading state for the first page; it runs regardless of destroy and resets err,
     * so a click on mbtn1 during loading does nothing.
     */
    public void showLoading(){
    	err=0;
    	clearAll();setAdapter();
    	lr1.setVisibility(View.GONE);lr2.setVisibility(View.VISIBLE);
    	mtv1.setVisibility(View.VISIBLE);mpb1.setVisibility(View.VISIBLE);mbtn1.setVisibility(View.GONE);
	    mtv1.setText("Loading...");
	}
    
    /**
     * Error state: opens the message dialog, then sets err to 1 before any dialog click can
     * arrive, so both its RETRY button and mbtn1 will reload; the list is emptied and the panel
     * shows the retry button.
     */
    public void showError(String error){
    	if(destroy!=1){
	    	showErrorDialog("Error Message",error);
	    	err=1;
	    	clearAll();setAdapter();
	    	lr1.setVisibility(View.GONE);lr2.setVisibility(View.VISIBLE);
	    	mtv1.setVisibility(View.VISIBLE);mpb1.setVisibility(View.GONE);mbtn1.setVisibility(View.VISIBLE);
	    	mtv1.setText("Oops!!! Please Try Again!");
    	}
    }
    
    /**
     * RETRY reloads from scratch only while err is 1, so a dialog left open after a later
     * successful load just closes; DISMISS only closes it.
     */
    public void showErrorDialog(String title,String message){
		AlertDialog.Builder builder=new AlertDialog.Builder(context);
		builder.setTitle(title);builder.setMessage(message);
		builder.setNegativeButton("RETRY", new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog,int id){	
				dialog.dismiss();
				if(err==1){
					clearAll();
					getDetails();
				}	
			}
		});
		builder.setPositiveButton("DISMISS", new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog,int id){
				dialog.dismiss();
			}
		});	
		AlertDialog dialog=builder.create();		
		dialog.show();
	}
    
    /**
     * Shows the list panel after setAdapter has turned the parallel lists into records; fillData
     * uses it, while network pages reach the adapter in BackgroundProcess.onPostExecute instead.
     */
    public void showList(){
    	if(destroy!=1){
    		err=0;
    		setAdapter();
    		lr1.setVisibility(View.VISIBLE);lr2.setVisibility(View.GONE);
	    	mtv1.setVisibility(View.VISIBLE);mpb1.setVisibility(View.GONE);mbtn1.setVisibility(View.GONE);
	    	mtv1.setText("Success");
    	}
    }
    
    /**
     * Appends one record per index of the parallel lists to a_items and refreshes the adapter; it
     * does not clear a_items first, so callers clear or fill the lists just before. After clearAll
     * the loop runs zero times and the adapter just redraws empty.
     */
    private void setAdapter(){	
		for(int i=0;i<a_bid.size();i++){
			a_items.add(new TBatchesRecords(a_bid.get(i),a_tid.get(i),a_scode.get(i),a_pwd.get(i),a_title.get(i),a_refer.get(i),a_verf.get(i),
			a_created.get(i),a_changed.get(i),a_nos.get(i),a_status.get(i)));
		}
		iadapter.notifyDataSetChanged();
    }
    
    /**
     * Resets the three paging counters and empties a_items together with every parallel list,
     * keeping them equal in length; llimit is left as it is.
     */
    private void clearAll(){
    	ctotal=0;lfirst=0;total=0;
    	a_items.clear();a_bid.clear();a_tid.clear();a_scode.clear();
    	a_pwd.clear();a_title.clear();a_refer.clear();a_verf.clear();
    	a_created.clear();a_changed.clear();a_nos.clear();a_status.clear();
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        
        // Each of the three branches requests portrait, so the screen is locked to portrait
        // whatever the display's width and height.
        Display getOrient=getWindowManager().getDefaultDisplay();
        int w=getOrient.getWidth();int h=getOrient.getHeight();
        if(w==h){
        	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}else if(w<h){
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	    }else{
	    	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	    }
        // The layout must be set before init, which looks up its views by id.
        setContentView(R.layout.tlayout_batches);
        init();
    }
    
    @Override
    public void onStart(){
    	super.onStart();
    }
    
    @Override
    public void onStop(){
    	super.onStop();
    }
    
    private void init(){
    	// The refresh receiver is registered first and the other two near the end of init; all
    	// three are removed in onDestroy.
    	registerReceiver(refreshReceiver,new IntentFilter("com.my.archteacher.batches.refresh"));
    	context=this;activity=this;mf=new MyFunctions(this);
    	
    	// The database stays open for the activity's lifetime and is closed in onDestroy.
    	dba=new TDBAdapter(this);
		dba.open();
		int lang=0;
		Cursor cl=dba.selectByID101(1);cl.moveToFirst();
		while(cl.isAfterLast()==false){
			lang=Integer.parseInt(cl.getString(cl.getColumnIndex("language")));
			cl.moveToNext();
		}
		switch(lang){
		case 0:
			Locale.setDefault(Locale.ENGLISH);
			Configuration configs=new Configuration();
			configs.locale=Locale.ENGLISH;
			getBaseContext().getResources().updateConfiguration(configs,getBaseContext().getResources().getDisplayMetrics());
			break;
		case 1:
			Locale.setDefault(Locale.FRENCH);
			Configuration configf=new Configuration();
			configf.locale=Locale.FRENCH;
			getBaseContext().getResources().updateConfiguration(configf,getBaseContext().getResources().getDisplayMetrics());
			break;
		default:
			Locale.setDefault(Locale.ENGLISH);
			Configuration confige=new Configuration();
			confige.locale=Locale.ENGLISH;
			getBaseContext().getResources().updateConfiguration(confige,getBaseContext().getResources().getDisplayMetrics());
			break;
		}
    	
    	// The title set here is replaced by "Classes (loaded/page)" after each network load.
    	ActionBar bar=getSupportActionBar();
		bar.setBackgroundDrawable(getResources().getDrawable(R.drawable.ticon_title_bar_bg));
    	bar.setDisplayShowHomeEnabled(true);
    	bar.setDisplayHomeAsUpEnabled(true);
    	bar.setTitle("Classes");
		bar.setDisplayOptions (ActionBar.DISPLAY_SHOW_HOME
					| ActionBar.DISPLAY_HOME_AS_UP
					| ActionBar.DISPLAY_SHOW_CUSTOM
					| ActionBar.DISPLAY_SHOW_TITLE);
		
		animateFirstListener=new MyFunctions.AnimateFirstDisplayListener();
		// Passes this configuration to the shared ImageLoader singleton and clears its disk and
		// memory caches on every entry to the activity.
		config=new ImageLoaderConfiguration.Builder(this).threadPriority(Thread.NORM_PRIORITY-2)
			.denyCacheImageMultipleSizesInMemory().diskCacheFileNameGenerator(new Md5FileNameGenerator())
			.tasksProcessingOrder(QueueProcessingType.LIFO).build();
    	imageLoader=ImageLoader.getInstance();
    	imageLoader.init(config);
    	imageLoader.clearDiskCache();imageLoader.clearMemoryCache();
    	
    	animateFirstListener=new MyFunctions.AnimateFirstDisplayListener();
    	
    	// The profile drawable is shown while loading, for an empty URI and on failure; images are
    	// decoded as RGB_565 and drawn with corners rounded at radius 10.
    	options=new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.sicon_profile)
		.showImageForEmptyUri(R.drawable.sicon_profile).showImageOnFail(R.drawable.sicon_profile)
		.resetViewBeforeLoading(true).imageScaleType(ImageScaleType.EXACTLY)
		.bitmapConfig(Bitmap.Config.RGB_565)
		.cacheInMemory(true).cacheOnDisk(true).considerExifParams(true)
		.displayer(new RoundedBitmapDisplayer(10)).build();
    	
    	// Non-cancelable wait dialog shown by AsyncHttpPostCreateBatch for the whole create
    	// request.
    	pd=new ProgressDialog(this);
    	pd.setMessage(getResources().getString(R.string.str_wait_loading));
        pd.setIndeterminate(true);
        pd.setCancelable(false);
        
        // lr1 holds the list and lr2 the status panel; the status panel shows first, until a load
        // finishes.
        lr1=(LinearLayout)findViewById(R.id.lr1);lr2=(LinearLayout)findViewById(R.id.lr2);
	    lr1.setVisibility(View.GONE);lr2.setVisibility(View.VISIBLE);
	    
	    mtv1=(TextView)findViewById(R.id.mtv1);
	    mpb1=(ProgressBarCircularIndeterminate)findViewById(R.id.mpb1);
	    // mbtn1 is the status panel's retry button, handled in onClick.
	    mbtn1=(Button)findViewById(R.id.mbtn1);mbtn1.setOnClickListener(this);
    	
    	list=(LoadMoreListView)findViewById(R.id.list1);
    	// Called when the list is scrolled to its end: once lfirst reaches total the footer shows
    	// complete, otherwise another request starts. With total at 0, even lfirst 0 satisfies
    	// lfirst>=total.
    	list.setOnLoadMoreListener(new LoadMoreListView.OnLoadMoreListener(){
			@Override
			public void onLoadMore(){
				if(lfirst>=total){
					list.showComplete();
				}else{
					getDetails();
				}
			}
		});
    	
		// a_items must exist before clearAll or setAdapter first runs, which happens at the end of
		// init.
		a_items=new ArrayList<TBatchesRecords>();
    	registerReceiver(retry,new IntentFilter("com.my.arch.retry"));
		registerReceiver(gotop,new IntentFilter("com.my.arch.gotop"));
		// The API key comes from the default shared preferences, with an empty string when none is
		// stored.
		api_key=PreferenceManager.getDefaultSharedPreferences(this).getString("api_key","");
		// As in the language loop, the values of the last row returned win; with no row the
		// account fields stay empty strings.
		Cursor c=dba.selectByID1(1);c.moveToFirst();
		while(c.isAfterLast()==false){
			tid=c.getString(c.getColumnIndex("tid"));
			teacher_code=c.getString(c.getColumnIndex("teacher_code"));
			display_name=c.getString(c.getColumnIndex("display_name"));
			username=c.getString(c.getColumnIndex("username"));
			password=c.getString(c.getColumnIndex("password"));
			timezone=c.getString(c.getColumnIndex("timezone"));
			c.moveToNext();
		}
		// The adapter gets the account values read above, so they must be loaded before this line.
		iadapter=new TBatchesListAdapter(activity,a_items,api_key,tid,username,password,timezone);
		list.setAdapter(iadapter);
		// First load: counters reset to 0 so getDetails shows the full-screen loader.
		clearAll();getDetails();
    }
    
    /**
     * Starts one list request. lfirst 0 means nothing is shown yet, so loading and offline go to
     * the full-screen states; otherwise the list footer shows loading or retry. ap is replaced on
     * each call, so onDestroy can cancel only the latest request.
     */
    protected void getDetails(){	
    	if(mf.isConnectingToInternet()){
    		if(lfirst==0){
    			showLoading();
    		}else{	
    			list.showLoading();
    		}
		   	ap=new AsyncHttpPost();ap.execute(Constants.TCOMMON_API + "get_all_updates");
	   	}else{
	   		if(lfirst==0){
	   			showError("No internet connection!");
	   		}else{	
	   			list.showRetry();
	   		}
	   	}
    }

    /**
     * Rebuilds the screen from the locally stored batch table instead of the network: no rows
     * gives the empty state, otherwise fillData; a failure shows both the error state and a
     * generic error dialog.
     */
    private void refresh_list(){
    	try{
    		Cursor c=dba.selectAll3();
			if(c.getCount()==0){
				showEmpty(); 
			}else{
		    	fillData(c);
			}
		}catch(Exception ex){
			showError(ex.toString());mf.showDialog(getResources().getString(R.string.str_error_message),getResources().getString(R.string.str_exception));
		}
    }
    
    /**
     * Loads every cursor row in one pass: llimit, ctotal and total become the row count and lfirst
     * 0, then each row's eleven columns go to the parallel lists in the same order and showList
     * builds the records. For 4 rows, total is 4 and lfirst 0, so a later scroll to the end calls
     * getDetails.
     */
    private void fillData(Cursor c){
    	
    	llimit=c.getCount();ctotal=c.getCount();lfirst=0;total=c.getCount();
    	
    	c.moveToFirst();
		while(c.isAfterLast()==false){
			String a1=c.getString(c.getColumnIndex("bid"));String a2=c.getString(c.getColumnIndex("tid"));
			String a3=c.getString(c.getColumnIndex("batch_code"));String a4=c.getString(c.getColumnIndex("password"));
			String a5=c.getString(c.getColumnIndex("title"));String a6=c.getString(c.getColumnIndex("reference"));
			String a7=c.getString(c.getColumnIndex("verification"));String a8=c.getString(c.getColumnIndex("created_at"));
			String a9=c.getString(c.getColumnIndex("changed_at"));String a10=c.getString(c.getColumnIndex("no_of_subscribers"));
			String a11=c.getString(c.getColumnIndex("status"));
			
			a_bid.add(a1);a_tid.add(a2);a_scode.add(a3);a_pwd.add(a4);a_title.add(a5);a_refer.add(a6);a_verf.add(a7);
			a_created.add(a8);a_changed.add(a9);a_nos.add(a10);a_status.add(a11);
			c.moveToNext();
		}
    	showList();
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu){
  	  getMenuInflater().inflate(R.menu.taction_menu3, menu); 
  	  return super.onCreateOptionsMenu(menu);
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item){
  	  boolean result=true;
  	  switch(item.getItemId()){
  	  	case android.R.id.home: finish();break;
  	  	case R.id.madd:showAddDialog();break;
  	  	default:
  		  result=super.onOptionsItemSelected(item);
  	  }
  	  return result;
    }
    
    @Override
	public void onClick(View v){
		switch(v.getId()){
			case R.id.mbtn1:
				if(err==1){
					clearAll();getDetails();
				}
				break;
		}
	}
    
    /**
     * Fields shared by the add dialog and the congratulations dialog; dialog refers to whichever
     * of the two was created last.
     */
    Dialog dialog;Button btnSave,btnCancel;EditText etTitle,etRefer;TextView dtv1,dtv2,dtv3;Button dbtn1,dbtn2;
    
    /**
     * Opens the create-class form with the next class code, made of the teacher code followed by a
     * number. With no rows the number is 1; otherwise the part after the teacher code in the last
     * listed code is parsed and incremented, so teacher code AB with last code AB7 gives AB8.
     */
    private void showAddDialog(){
		try{
			// If the last code is shorter than the teacher code or its remainder is not an
			// integer, substring or parseInt throws and the catch shows a batch error dialog
			// without opening the form.
			if(a_scode.size()==0){
				batch_code=teacher_code+"1";
			}else{
				String code=a_scode.get(a_scode.size()-1);
				String acode=code.substring(teacher_code.length(),code.length());
				int count=Integer.parseInt(acode);batch_code=teacher_code+(count+1);
			}
			dialog=new Dialog(this);
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialog.setContentView(R.layout.tdialog_batch);
		    
			// Not cancelable: it closes only through Cancel or a successful create.
			dialog.setCancelable(false);
		    
		    dtv1=(TextView)dialog.findViewById(R.id.dtv1);dtv2=(TextView)dialog.findViewById(R.id.dtv2);
		    dtv1.setText(batch_code);dtv2.setText("This is the unique code for this class.");
		    
		    etTitle=(EditText)dialog.findViewById(R.id.etTitle);etRefer=(EditText)dialog.findViewById(R.id.etReference);
		    btnSave=(Button)dialog.findViewById(R.id.btnSave);btnSave.setText(R.string.str_add);
		    btnSave.setOnClickListener(new android.view.View.OnClickListener(){	
		    
				@Override
				public void onClick(View v){
					// Title and reference are written to the activity fields because the create
					// task reads them there; an empty reference takes the title, so title Maths
					// with no reference sends Maths for both. An empty title marks the field and
					// sends nothing.
					title=etTitle.getText().toString();
					reference=etRefer.getText().toString();
					if(reference.length()==0){
						reference=title;
					}
					if(title.length()==0){
						etTitle.setError(getResources().getString(R.string.str_invalid_field));
					}else{
						// Each click with a title starts its own create task; offline shows a
						// network alert and leaves the form open.
						if(mf.isConnectingToInternet()){
							AsyncHttpPostCreateBatch at=new AsyncHttpPostCreateBatch();
							at.execute(Constants.TCOMMON_API + "create_new_batch");
						}else{	
							mf.showDialog(getResources().getString(R.string.str_alert_message),getResources().getString(R.string.str_no_network));
						}
					}
				}
			});
		    
		    btnCancel=(Button)dialog.findViewById(R.id.btnCancel);btnCancel.setText(R.string.str_cancel);
		    btnCancel.setOnClickListener(new android.view.View.OnClickListener(){
		    
				@Override
				public void onClick(View v){
					dialog.dismiss();
				}
			});
		    dialog.show();
		}catch(Exception e1){
			mf.showDialog(getResources().getString(R.string.str_error_message),getResources().getString(R.string.str_batch_error1));
		}
	}
    
    /**
     * INVITE closes this dialog and hands title and batch_code to MyFunctions.inviteDialog,
     * reporting failures in a toast; SEND MESSAGE closes it and finishes the activity. Unlike the
     * add dialog it can be cancelled with back.
     */
    public void showNDialog(){
    	dialog=new Dialog(this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.tlayout_ndialog3);
	    
		dialog.setCancelable(true);
	    
	    dtv1=(TextView)dialog.findViewById(R.id.dtv1);dtv2=(TextView)dialog.findViewById(R.id.dtv2);dtv3=(TextView)dialog.findViewById(R.id.dtv3);
	    dtv1.setText("Congratulations! Your new class is created & ready to use!  ");
	    // title and batch_code still hold the values from the create request, because showNDialog
	    // runs before the fields are reset.
	    dtv2.setText("Ask your "+title+" Students & their Parents to Download \"Class Connect App\" & subscribe to the code: "
	    +batch_code+".\n\nApp available on Android, Windows & iOS. ");
	    dtv3.setText("Click INVITE to Invite Them Now.");
	    dbtn1=(Button)dialog.findViewById(R.id.dbtn1);dbtn1.setText("INVITE");
	    dbtn2=(Button)dialog.findViewById(R.id.dbtn2);dbtn2.setText("SEND MESSAGE");
	    dbtn1.setOnClickListener(new android.view.View.OnClickListener(){
	   	    
			@Override
			public void onClick(View v){
				dialog.dismiss();
				try{
					mf.inviteDialog(title,batch_code);
				}catch(Exception ex){
					mf.showToast("Error: "+ex.toString());
				}
			}
		});
	    dbtn2.setOnClickListener(new android.view.View.OnClickListener(){
	   	    
			@Override
			public void onClick(View v){
				dialog.dismiss();
				finish();
			}
		});
	    dialog.show();
    }
    
    /**
     * Turns the batches array, passed as one JSON string, into local table rows and display
     * records. doInBackground returns "" on success, "0" for an empty array and otherwise a
     * message; onPostExecute picks the screen state from that code.
     */
    public class BackgroundProcess extends AsyncTask<String,String,String>{
    	// This page's rows; the list's own a_items changes on the UI thread only.
    	ArrayList<TBatchesRecords> page=new ArrayList<TBatchesRecords>();
    	
		@Override
		protected void onPreExecute(){
			super.onPreExecute();
		}
		
		@Override
		protected String doInBackground(String...params){
			
			String result="";
			try{
				// A parse failure, or a missing key in any object, ends the loop with the
				// exception text as result; rows inserted before it stay in the table and in page.
				String res=params[0].toString();
				try{
					JSONArray jArray=new JSONArray(res);				
					
					// A cancelled task leaves the table as it was.
					if(this.isCancelled()){
						result="Unable to fetch data!";
					}else{
						// The cached table is replaced by the answer, an empty one included.
						dba.deleteAll3();
						if(jArray.length()==0){
							result="0";
						}else{
							for(int i=0;i<jArray.length();i++){
								JSONObject jObject2=jArray.getJSONObject(i);
								String s1=jObject2.getString("bid");String s3=jObject2.getString("batch_code");
								String s4=jObject2.getString("password");String s5=jObject2.getString("title");
								String s6=jObject2.getString("reference");String s7=jObject2.getString("verification");
								String s8=jObject2.getString("created_at");String s9=jObject2.getString("changed_at");
								String s10=jObject2.getString("no_of_subscribers");String s11=jObject2.getString("status");
								
								// The record takes this activity's tid rather than a value from
								// the JSON.
								dba.insert3(s1,tid,s3,s4,s5,s6,s7,s8,s9,s10,s11);
								page.add(new TBatchesRecords(s1,tid,s3,s4,s5,s6,s7,s8,s9,s10,s11));
							}
							result="";
						}
					}								
				}catch(Exception ex){
					result=ex.toString();
				}
			}catch(Exception ex){
				result=ex.toString();
			}
			return result;
		}
		
		@Override
		protected void onCancelled(){
			super.onCancelled();
		}
	
		@Override
		protected void onPostExecute(String result){
				
			super.onPostExecute(result);
			
			try{
				// Every a_* list gets exactly one entry per batch, in the same order, because
				// setAdapter pairs them by index; they change here, on the UI thread.
				for(TBatchesRecords r:page){
					a_bid.add(r.bid);a_tid.add(r.tid);a_scode.add(r.batch_code);a_pwd.add(r.password);a_title.add(r.title);a_refer.add(r.reference);a_verf.add(r.verification);
					a_created.add(r.created_at);a_changed.add(r.changed_at);a_nos.add(r.no_of_subscribers);a_status.add(r.status);
				}
				// Counters move only on success: for a first page of 3 rows ctotal becomes 3 and
				// lfirst 0+3, so the title reads Classes (3/3).
				if(result.length()==0){
					ctotal=page.size();lfirst=lfirst+ctotal;
				}
				getSupportActionBar().setTitle("Classes ("+lfirst+"/"+ctotal+")");
				if(result.length()!=0){
					// An empty answer on the first page shows the empty state and opens the add
					// dialog straight away.
					if(result.equals("0")){
						if(lfirst==0){
							showEmpty();showAddDialog();
						}else{
							if(lfirst>=total){
								list.showComplete();
							}else{
								list.onLoadMoreComplete();
							}
						}
					}else{
						// Other failures use the full-screen error only when nothing is loaded
						// yet; with rows already shown the footer shows complete or retry.
						if(lfirst==0){
							showError(result);
						}else{
							if(lfirst>=total){
								list.showComplete();
							}else{
								list.showRetry();
							}
						}
					}
				}else{
					// Records come from page rather than from setAdapter, so a_items grows by the
					// same rows the parallel lists just received.
					a_items.addAll(page);
					iadapter.notifyDataSetChanged();
					if(lfirst>=total){
						list.showComplete();
					}else{
						list.onLoadMoreComplete();
					}
					
					// The status panel is set here directly instead of through showList, whose
					// setAdapter would append the parallel lists to a_items a second time.
					err=0;
				    lr1.setVisibility(View.VISIBLE);lr2.setVisibility(View.GONE);
			    	mtv1.setVisibility(View.VISIBLE);mpb1.setVisibility(View.GONE);mbtn1.setVisibility(View.GONE);
			    	mtv1.setText("Success");
				}
			}catch(Exception ex){
				showError(ex.toString());
			}
		}
	}
    
    /**
     * Posts the account credentials as form fields, with the API key also in the Authorization
     * header, and returns the raw body; any exception yields null, which the JSON parse in
     * onPostExecute cannot handle, so its catch shows the generic error state.
     */
    public class AsyncHttpPost extends AsyncTask<String,String,String>{
    	
		@Override
		protected void onPreExecute(){
			super.onPreExecute();
		}
		
		@Override
		protected String doInBackground(String...params){
			String response=null;
			try{
				RestClient client=new RestClient(params[0]);
		    	client.AddHeader("Content-Type", "application/x-www-form-urlencoded");
		    	client.AddHeader("Authorization", api_key);
				client.AddParam("api_key",api_key);
				client.AddParam("tid",tid);
				client.AddParam("username",username);
				client.AddParam("password",password);
				client.Execute(RestClient.RequestMethod.POST);
				response=client.getResponse();
			}catch(Exception ex){
				
			}
			return response;
		}
	
		@Override
		protected void onPostExecute(String result){	
			try{
				JSONObject jObject=new JSONObject(result);
				boolean error=jObject.getBoolean("error");
				// A server-side error shows a toast and the error state with its retry.
				if(error){
					String message=jObject.getString("message");
					mf.showToast(message);showError(message);
				}else{
					// The array is turned back into text and parsed again by BackgroundProcess,
					// which does the table writes off the UI thread; bp is kept so onDestroy can
					// cancel it.
					JSONArray batches_array=jObject.getJSONArray("batches");
					bp=new BackgroundProcess();bp.execute(batches_array+"");
				}
			}catch(Exception ex){
				showError(getResources().getString(R.string.str_exception));
			}
		}
	}
    
    /**
     * Sends the add dialog's title, reference and batch_code with the credentials, the value of
     * mf.getTimestamp() and the account timezone; the wait dialog covers the request from
     * onPreExecute to onPostExecute.
     */
    public class AsyncHttpPostCreateBatch extends AsyncTask<String,String,String>{
    	
		@Override
		protected void onPreExecute(){
			super.onPreExecute();
			pd.setMessage(getResources().getString(R.string.str_wait_loading));
			pd.show();
		}
		
		@Override
		protected String doInBackground(String...params){
			String response=null;
			try{
				RestClient client=new RestClient(params[0]);
		    	client.AddHeader("Content-Type", "application/x-www-form-urlencoded");
		    	client.AddHeader("Authorization", api_key);
				client.AddParam("api_key",api_key);
				client.AddParam("tid",tid);
				client.AddParam("username",username);
				client.AddParam("password",password);
				client.AddParam("title",title);
				client.AddParam("reference",reference);
				client.AddParam("batch_code",batch_code);
				client.AddParam("timestamp",mf.getTimestamp());
				client.AddParam("timezone",timezone);
				client.Execute(RestClient.RequestMethod.POST);
				response=client.getResponse();
			}catch(Exception ex){
				
			}
			return response;
		}
	
		@Override
		protected void onPostExecute(String result){	
			// Dismissed first so the wait dialog closes on every outcome, parse failures included.
			pd.dismiss();
			try{
				JSONObject jObject=new JSONObject(result);
				boolean error=jObject.getBoolean("error");
				// A server error only shows its message; the add dialog stays open so the input
				// can be changed and saved again.
				if(error){
					String message=jObject.getString("message");
					mf.showToast(message);
				}else{
					// This has to run before showNDialog, which reassigns the shared dialog
					// field. Run after it, it would close the new congratulations dialog and leave
					// the add dialog open.
					dialog.dismiss();
					String message=jObject.getString("message");
					mf.showToast(message);
					
					// TServiceSendEmail gets the new class's code and name along with the
					// account's username, display name and key, and the template name createclass.
					Intent k=new Intent(TActivityBatches.this,TServiceSendEmail.class);
					k.putExtra("api_key",api_key);k.putExtra("tid",tid);k.putExtra("template","createclass");
					k.putExtra("to",username);k.putExtra("name",display_name);k.putExtra("classcode",batch_code);
					k.putExtra("classname",title);
					startService(k);
					
					showNDialog();
					// Rows and counters are reset, so the reload starts on the full-screen loader
					// and brings in the new class.
					clearAll();getDetails();
				}
			}catch(Exception ex){
				// A null or malformed answer shows a generic error dialog and leaves the add
				// dialog open.
				mf.showDialog(getResources().getString(R.string.str_error_message),getResources().getString(R.string.str_exception));
			}
		}
	}
    
}
