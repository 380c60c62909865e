/*
 * Builds the teacher screen that attaches one file and sends it to a student as a message. The
 * picker result in onActivityResult sets the shared fields fname and ext. Images then pass through
 * BackgroundProcess and sendFile() to AsyncHttpPost. Other files are copied by CopyingTask and
 * then passed to send(). A successful multipart upload chains into AsyncHttpPost2, which posts the
 * message, stores it through TDBAdapter, broadcasts a refresh and finishes the activity. The tasks
 * share the fragment's fields, so filepath and filename must be set before an AsyncHttpPost is
 * constructed. reset2() clears the picked-file state whenever a pick starts, fails or is
 * abandoned.
 */
package com.my.arch.teacher.ui.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TableRow;
import android.widget.TextView;

import com.my.arch.R;
import com.my.arch.apache.CustomMultiPartEntity;
import com.my.arch.http.RestClient;
import com.my.arch.other.Constants;
import com.my.arch.other.MyFunctions;
import com.my.arch.teacher.ui.database.TDBAdapter;
import com.my.arch.teacher.ui.ui.TActivityLogin;
import com.my.arch.teacher.ui.ui.TActivitySplash;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Locale;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/**
 * Handles its own button clicks. The detail rows get per-file listeners that replace this one.
 */
public class TFragmentShareFile2 extends Fragment implements View.OnClickListener{
	
	Context context;
	
	DisplayImageOptions options;
	ImageLoader imageLoader;
	ImageLoadingListener animateFirstListener;
	ImageLoaderConfiguration config;
	
	View rootView;
	ProgressDialog pd;
	
	Activity activity;
	
	MyFunctions mf;
	TDBAdapter dba;
	
	AlertDialog dialog2 = null;
	
    EditText etFileName;
    
    Button btnAttach,btnSend;
    
    /**
     * Loaded once in init(): api_key from default shared preferences, and the rest from the single
     * teacher row when its status is "1".
     */
    String api_key="",display_name="",profile_photo_filename="",profile_photo_filepath="",tid="";
    /**
     * filename and filepath name the file actually uploaded and sent with the message. ufilename
     * is the title typed by the user. AsyncHttpPost2 may prefix it before sending and storing it.
     */
    String filename="",filepath="",ufilename="",status="",timezone="",username="",password="";
    /**
     * Held in a field so the cancel button on the upload progress dialog can reach the running
     * task.
     */
    AsyncHttpPost asyncHttpPost = null;
    /**
     * originalFile is the picked file, or the transcoded one when compress_file is 1.
     * optimizedFile is the re-encoded image. nfile is the copy target under FILES_SENT_PATH.
     */
    File originalFile = null,optimizedFile = null,nfile = null;
	
	/**
	 * fname is the 14-character name derived from a timestamp in onActivityResult, and ext is the
	 * picked file's extension. Together they name every copy this screen writes.
	 */
	String timestamp = "",fname = "",ext = "";
    ProgressDialog upd;
	
    TableRow trFileDetails;
    TextView infoText1,infoText2,infoText3,infoText4,infoText5;
    double sizeMb1,sizeMb2,sizeBytes1,sizeBytes2;
    
    /**
     * Identify the receiving student and batch. feedback_reply "1" or "2" changes the message body
     * prefix in AsyncHttpPost2.
     */
    String sid = "",batch_code = "",feedback_reply = "0",sfirstname="";
    
    /**
     * A public no-arg constructor lets the system recreate the fragment. The values then come back
     * from the arguments bundle read in initViews.
     */
    public TFragmentShareFile2(){
    }

    /**
     * Stores the values in fields and also in the arguments bundle, because initViews reads the
     * bundle and overwrites the fields.
     */
    public TFragmentShareFile2(String batch_code,String sid,String feedback_reply,String sfirstname){
    	this.batch_code	= batch_code;
    	this.sid = sid;
    	this.feedback_reply = feedback_reply;
    	this.sfirstname = sfirstname;
    	// Kept as the arguments too, which the system hands back to the fragment it restores.
    	Bundle args = new Bundle();
    	// The array order (batch code, student id, reply flag, first name) must match the indexes
    	// read back in initViews.
    	args.putStringArray("args", new String[]{batch_code, sid, feedback_reply, sfirstname});
    	setArguments(args);
    }
    
    @Override
    public void onResume(){
    	super.onResume();
    }
    
    /***------ The ffmpeg data ------***/
    public String input_path = "",output_path = "",original_path = "",
    		optimized_path = "";

    /**
     * Describe the input (suffix 1) and transcoded output (suffix 2) of an audio or video file.
     * They are filled by CopyingTask2 and transcodingFinished.
     */
    String zfilename1 = "",zfilesize1 = "",zfiletype1 = "",zfileext1 = "";
    String zfilename2 = "",zfilesize2 = "",zfiletype2 = "",zfileext2 = "";
    
    String compress_path = Constants.COMPRESS_PATH;
    
    /**
     * mediaType 1 means audio and 2 means video, and chooses the viewer MIME type. compress_file 1
     * makes sendFile upload optimized_path instead of original_path. compress_image 1 makes
     * BackgroundProcess compress instead of just decoding.
     */
    int mediaType1 = 1,mediaType2 = 1,compress_file = 0,compress_image = 0;
    
    
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		rootView = inflater.inflate(R.layout.tlayout_files2, container, false);

        // initViews looks up views inside rootView, so the layout must be inflated before it runs.
        initViews();

		return rootView;
	}
    
    private void initViews(){    	
    	context=getActivity();
    	activity=getActivity();
    	// Assumes the fragment was created with the four-argument constructor. Without an "args"
    	// array this line throws.
    	String[] args = getArguments().getStringArray("args");
    	batch_code = args[0];
    	sid = args[1];
    	feedback_reply = args[2];
    	sfirstname = args[3];
    	// Finishing the activity does not return here. The rest of the setup still runs with the
    	// null values.
    	if((sid == null) || (batch_code == null) || (feedback_reply == null) || (sfirstname == null)){
    		activity.finish();
    	}
		
		Display display = activity.getWindowManager().getDefaultDisplay();
		
		// Each of the three branches requests portrait, so the screen is locked to portrait
		// whatever the display shape.
		if(display.getWidth()==display.getHeight())
			activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		else if(display.getWidth()<display.getHeight())
			activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		else
			activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		
        mf=new MyFunctions(activity);
        dba=new TDBAdapter(activity);
    	dba.open();
    	
    	int lang = 0;
		// The loop keeps the language of the last row it visits. When the cursor is empty, lang
		// stays 0.
		Cursor cl = dba.selectByID101(1);
		cl.moveToFirst();
        while (cl.isAfterLast() == false) {
      	  lang = Integer.parseInt(cl.getString(cl.getColumnIndex("language")));
      	  cl.moveToNext();
        }
        // 1 selects French. 0 and every other value select English. The locale is applied to the
        // activity's base resources, so strings loaded afterwards follow it.
        switch(lang){
  		case 0:
  			Locale locale = Locale.ENGLISH;
  			Locale.setDefault(locale);
  			Configuration config = new Configuration();
  			config.locale = locale;
  			activity.getBaseContext().getResources().updateConfiguration(config,
  					activity.getBaseContext().getResources().getDisplayMetrics());
  			break;
  		case 1:
  			Locale locale1 = Locale.FRENCH;
  			Locale.setDefault(locale1);
  			Configuration config2 = new Configuration();
  			config2.locale = locale1;
  			activity.getBaseContext().getResources().updateConfiguration(config2,
  					activity.getBaseContext().getResources().getDisplayMetrics());
  			break;
  		default:
  			Locale locale12 = Locale.ENGLISH;
  			Locale.setDefault(locale12);
  			Configuration config22 = new Configuration();
  			config22.locale = locale12;
  			activity.getBaseContext().getResources().updateConfiguration(config22,
  					activity.getBaseContext().getResources().getDisplayMetrics());
  		}
        
        animateFirstListener = new MyFunctions.AnimateFirstDisplayListener();
        
	     //UNIVERSAL IMAGE INITIALIZE
	     config=new ImageLoaderConfiguration.Builder(activity)
	      .threadPriority(Thread.NORM_PRIORITY - 2)
	      .denyCacheImageMultipleSizesInMemory()
	      .diskCacheFileNameGenerator(new Md5FileNameGenerator())
	      .tasksProcessingOrder(QueueProcessingType.LIFO)
	      .build();

	    // Initializes the shared ImageLoader singleton with this configuration. It then empties
	    // both caches each time the view is built.
	    imageLoader=ImageLoader.getInstance();
	    imageLoader.init(config);
	    imageLoader.clearDiskCache();
		imageLoader.clearMemoryCache();
		
	     animateFirstListener = new MyFunctions.AnimateFirstDisplayListener();
		 options=new DisplayImageOptions.Builder()
		       .showImageOnLoading(R.drawable.sicon_profile)
		       .showImageForEmptyUri(R.drawable.sicon_profile)
		       .showImageOnFail(R.drawable.sicon_profile)
		       .resetViewBeforeLoading(true)
		       .imageScaleType(ImageScaleType.EXACTLY)
		       .bitmapConfig(Bitmap.Config.RGB_565)
		       .cacheInMemory(true).cacheOnDisk(true)
		       .considerExifParams(true)
		       .displayer(new RoundedBitmapDisplayer(10))
		       .build();
		 
		 // The size and preview row stays hidden until BackgroundProcess or transcodingFinished
		 // has sizes to show.
		 trFileDetails=(TableRow) rootView.findViewById(R.id.trFileDetails);
		 trFileDetails.setVisibility(View.GONE);
		 
		 infoText1=(TextView) rootView.findViewById(R.id.tvi21);
		 infoText2=(TextView) rootView.findViewById(R.id.tvi22);
		 infoText3=(TextView) rootView.findViewById(R.id.tvi23);
		 
		 infoText4=(TextView) rootView.findViewById(R.id.tvi24);
		 // onClick has no case for these ids, so tapping them does nothing until a later step
		 // installs its own listener.
		 infoText4.setOnClickListener(this);
		 
		 infoText5=(TextView) rootView.findViewById(R.id.tvi25);
		 infoText5.setOnClickListener(this);
		 
		 //edittexts
		 etFileName=(EditText) rootView.findViewById(R.id.etFileName2);
		 
		 //buttons
		 btnSend=(Button) rootView.findViewById(R.id.btnSend2);
		 btnSend.setOnClickListener(this);
		 
		 btnAttach=(Button) rootView.findViewById(R.id.btnAttach2);
		 btnAttach.setOnClickListener(this);
		 
		 // init() runs last because reset2() touches btnAttach and trFileDetails, and it reads the
		 // database opened above.
		 init();
    }

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}
    
    private void init(){
    	// One progress dialog is reused by BackgroundProcess, CopyingTask, CopyingTask2 and
    	// AsyncHttpPost2, each of which sets its own message.
    	pd=new ProgressDialog(activity);
        pd.setMessage(getResources().getString(R.string.str_wait_loading));
        pd.setIndeterminate(true);
        pd.setCancelable(false);

        api_key=PreferenceManager.getDefaultSharedPreferences(activity).getString("api_key", "");
	    
	    // Exactly one teacher row is expected. Any other count sends the user to the splash screen
	    // and finishes this activity.
	    Cursor c=dba.selectByID1(1);
		if (c.getCount()==1)
		{
			c.moveToFirst();
			while (c.isAfterLast() == false) {
				status=c.getString(c.getColumnIndex("status"));
				c.moveToNext();
			}
			
			// Only status "1" loads the teacher fields. Any other value redirects to login.
			if(status.equals("1")){
				c=dba.selectByID1(1);
				c.moveToFirst();
				while (c.isAfterLast() == false) {
					display_name=c.getString(c.getColumnIndex("display_name"));
					tid=c.getString(c.getColumnIndex("tid"));
					profile_photo_filename=c.getString(c.getColumnIndex("profile_photo_filename"));
					profile_photo_filepath=c.getString(c.getColumnIndex("profile_photo_filepath"));
					timezone=c.getString(c.getColumnIndex("timezone"));
					username=c.getString(c.getColumnIndex("username"));
					password=c.getString(c.getColumnIndex("password"));
					c.moveToNext();
				}
				
				// Clears any leftover picked-file state and empties the compress folder before the
				// first pick.
				reset2();
			}
			else{
				Intent i=new Intent(activity, TActivityLogin.class);
				startActivity(i);
				activity.finish();
			}
		}
		else{
			Intent i=new Intent(activity, TActivitySplash.class);
			startActivity(i);
			activity.finish();
		}
    }
    
    @Override
    public void onClick(View v) {
  	  switch (v.getId()) {
  	  // Starting a new pick first discards the previous file, its sizes and any transcoded output.
  	  case R.id.btnAttach2:
  		  try{
  			/***Reset all the data***/
  			reset2();
  			
  			/* Starting file picker */
  			Intent i = new Intent(Intent.ACTION_GET_CONTENT);
  			i.setType("*/*");
  			// Request code 0 is the only case onActivityResult acts on.
  			startActivityForResult(i, 0);
  		  }
  		  catch (Exception e) {
  			  mf.showDialog(getResources().getString(R.string.str_error_message), getResources().getString(R.string.str_exception));
  		  }
  	  break;
  	  case R.id.btnSend2:
  		// The typed name is required. An empty field shows an inline error and nothing is sent.
  		ufilename=etFileName.getText().toString();
  		if(ufilename.length()==0){
  			etFileName.setError(getResources().getString(R.string.str_file_error2));
  		}
  		else{
  			// A file counts as attached only when the button no longer shows the default attach
  			// label and its text contains a dot. onActivityResult and BackgroundProcess set that
  			// text to fname.ext.
  			if(!(btnAttach.getText().toString()).equals(getResources().getString(R.string.str_file_attach)) && (btnAttach.getText().toString()).contains("."))
  			{
  				// The extension must appear in one of the four allowed type lists. Any other
  				// extension is rejected here even though picking it succeeded.
  				if(mf.isConnectingToInternet()){
  					/*** Image condition***/
  					if(Arrays.asList(Constants.FILE_IMAGE_TYPES).contains(ext) || 
  							Arrays.asList(Constants.FILE_AUDIO_TYPES).contains(ext) || 
  							Arrays.asList(Constants.FILE_VIDEO_TYPES).contains(ext) || 
  							Arrays.asList(Constants.FILE_DOC_TYPES).contains(ext)){
  						sendFile();
  					}
  					else{
  						mf.showDialog(getResources().getString(R.string.str_alert_message), 
  								getResources().getString(R.string.str_file_error3));
  					}
  				}
  				else{
  					mf.showDialog(getResources().getString(R.string.str_alert_message), 
  							getResources().getString(R.string.str_no_network));
  				}
  			}
  			else{
  				mf.showToast(getResources().getString(R.string.str_file_info6));
  			}
  		}
	  	break;
  	  }
    }
    
    /**
     * Images are uploaded straight from optimizedFile. Other types are first copied into
     * FILES_SENT_PATH and then uploaded from the copy.
     */
    private void sendFile(){
    	/*** Image condition***/
	  	if(Arrays.asList(Constants.FILE_IMAGE_TYPES).contains(ext)){
	  		/*** Validate the file again ***/
	    	if(optimizedFile.exists() && optimizedFile.length()>0)
	    	{
	    		if(mf.isConnectingToInternet()){
	    			if(optimizedFile.exists()){
		    			/** Checking the file size limit **/
		    			long lengthinBytes1=optimizedFile.length();
		    			double sizeMb1=(lengthinBytes1/1024.0)/1024.0;
		    			
		    			// The limit is in bytes: 61,440,000 bytes, or about 58.6 MB, passes. One
		    			// byte more shows the size error toast.
		    			if(lengthinBytes1<=6.144E07){
		    				filepath=optimizedFile.getAbsolutePath();
		  			  		filename=optimizedFile.getName();
		  			    	
	    					if(mf.isConnectingToInternet()){
		  			    	   // filepath was set just above and must be set first, because
		  			    	   // AsyncHttpPost reads it into sourceFile when it is constructed.
		  			    	   asyncHttpPost=new AsyncHttpPost();
		   	  			       asyncHttpPost.execute(Constants.TCOMMON_API + "message_file_upload");		
		  			    	}
		  			    	else{
		  			    		mf.showDialog(getResources().getString(R.string.str_alert_message), 
		  			    				getResources().getString(R.string.str_no_network));
		  			    	}
		    			}
		    			else{
		    				mf.showToast(getResources().getString(R.string.str_file_error4));
		    			}
	    			}
		    		else{
		    			mf.showToast(getResources().getString(R.string.str_file_error5));
		    		}
	  			}
	    		else{
	    			mf.showToast(getResources().getString(R.string.str_file_error5));
	    		}
	    	}
	    	else
	    	{
	    		mf.showToast(getResources().getString(R.string.str_file_error6));
	    	}
	    	}
	  	else{
	  		try{
	  			// compress_file is 1 only after transcodingFinished. In that case the transcoded
	  			// output is sent instead of the picked file.
	  			if(compress_file == 1){
	  				originalFile = new File(optimized_path);
	  			}
	  			else{
	  				originalFile = new File(original_path);
	  			}
	  			
	  			File dir = new File(Constants.FILES_SENT_PATH);
    		    if(!dir.exists()){
    		      dir.mkdirs();
    		    }
    		    // The copy is named fname.ext in FILES_SENT_PATH. For a transcoded file, ext was
    		    // already switched to the output extension.
    		    nfile = new File(dir,fname+"."+ext);
    		    
    		    // A new target is filled by CopyingTask on a background thread, which calls send()
    		    // when the copy succeeds. If a file with that name already exists, the copy is
    		    // skipped and the upload starts directly.
    		    if(!nfile.exists())
    		    {
    		    	nfile.createNewFile();
    		    	CopyingTask ct=new CopyingTask();
    				ct.execute("");	
    		    }
    		    else{
    		    	send();
    		    }
    		    	
	  		}
	  		catch(Exception e){
	  			mf.showToast(getResources().getString(R.string.str_exception));
	  		}
	  	}
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
  	  super.onActivityResult(requestCode, resultCode, data);
  	  // Any result other than RESULT_OK, including a cancelled picker, resets the picked-file
  	  // state and shows the error toast.
  	  if (resultCode == Activity.RESULT_OK) {
  		  switch (requestCode) {
  		  case 0:
  			  try{
  				  /* Getting file details */
  				  String real_path = "";
  				  // mf.getPath resolves the returned content Uri to a file path. original_path
  				  // keeps that path for the non-image upload branch.
  				  real_path = mf.getPath(activity,data.getData());
  				  
  				  original_path = real_path;
  				  
  				  originalFile = new File(real_path);
    			  timestamp = mf.getTimestamp();
    			  // Turns the timestamp into a short file name. The characters '.', '-', ' ' and
    			  // ':' become '_', and every '_' is then dropped.
    			  fname = timestamp.trim();
    			  fname = fname.replace('.', '_');
    			  fname = fname.replace('-', '_');
    			  fname = fname.replace(' ', '_');
    			  fname = fname.replace(':', '_');
    			  
    			  String temp = "";
  				  // Keeps only the characters that are not underscores. This also removes
  				  // underscores that were already in the timestamp.
  				  for(int i=0;i<fname.length();i++){
  					  if(fname.charAt(i)!='_'){
  						  temp = temp+fname.charAt(i);
  					  }
  				  }
    			  
    			  // Takes the first 14 remaining characters. For example, "12-34 56:78.90.12345"
    			  // becomes "123456789012345" and then "12345678901234". Fewer than 14 characters
    			  // throws, and the catch below resets and shows the error toast.
    			  fname = temp.substring(0,14);

  		    	  // ext drives every later branch: the type lists, the copy name, the upload type
  		    	  // and the database type.
  		    	  ext = mf.getFileExt(originalFile.getName());
  		    	  
  		    	  /*** Image condition***/
  		    	  if(Arrays.asList(Constants.FILE_IMAGE_TYPES).contains(ext)){
  		    		  
  		    		// Images always go through BackgroundProcess. The dialog only decides whether
  		    		// it compresses or just decodes and re-saves.
  		    		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
    		    	builder.setTitle("Confirm Message");
    		    	builder.setMessage("Do you want to optimize this Image?");
    		    	// The "YES" label sits on the negative button and sets compress_image to 1.
    		    	// "NO" sits on the positive button and sets it to 0.
    		    	builder.setNegativeButton("YES", new DialogInterface.OnClickListener() {
    		    		@Override
    		    		public void onClick(DialogInterface dialog, int id) {
      		    			compress_image = 1;
      		    			BackgroundProcess bp = new BackgroundProcess();
      		    			bp.execute("");
      		    		}
      		    	});
    		    	builder.setPositiveButton("NO", new DialogInterface.OnClickListener() {
      		    		@Override
      		    		public void onClick(DialogInterface dialog, int id) {
        		    		compress_image = 0;
	  	    				BackgroundProcess bp = new BackgroundProcess();
	      		    		bp.execute("");
      		    		}
      		    	});
    		    	AlertDialog dialog = builder.create();
    		    	dialog.show();
  		    	  }
  		    	  else if(Arrays.asList(Constants.FILE_AUDIO_TYPES).contains(ext) || 
      		    		Arrays.asList(Constants.FILE_VIDEO_TYPES).contains(ext) || 
      		    		Arrays.asList(Constants.FILE_DOC_TYPES).contains(ext))
      		    	  {
  		    		  	// Non-image files skip optimization. Setting the button text to fname.ext
  		    		  	// is what marks them as attached for the send check.
  		    		  	btnAttach.setText(fname+"."+ext);
  		    	  }
  		    	  else{
  		    		  btnAttach.setText(fname+"."+ext);
  		    	  }
    		}
    		catch (Exception e) {
    			// Reset and toast are tried a second time if the first attempt itself throws.
    			try{
    			  reset2();
    			  mf.showToast(getResources().getString(R.string.str_file_error1));
    			}
    			catch(Exception e2){
    			  reset2();
    			  mf.showToast(getResources().getString(R.string.str_file_error1));
    			}
    		}
    		break;
    	default:
    		break;
    		}
    	}
  	  else{
  		  try{
			  reset2();
			  mf.showToast(getResources().getString(R.string.str_file_error1));
  		  }
  		  catch(Exception e2){
			  reset2();
			  mf.showToast(getResources().getString(R.string.str_file_error1));
  		  }
  	  }
  	  
    }
    
    /**
     * Decodes the picked image, optionally compressed, and saves it as fname.ext in
     * FILES_SENT_PATH. It then reports the original and saved sizes. It returns "" on success,
     * "null" when no bitmap was produced, and the exception text on failure.
     */
    public class BackgroundProcess extends AsyncTask<String, String, String>{
  	  
    	/**
    	 * These shadow the fragment fields with the same names. The values computed here are only
    	 * used for this task's labels.
    	 */
    	double sizeMb1 = 0, sizeMb2 = 0;
    	String sizeLabel1 = "",sizeLabel2 = "";
    	
    	@Override
    	protected void onPreExecute() {
    		super.onPreExecute();
    		pd.setMessage(getResources().getString(R.string.str_file_optimizing));
            pd.show();
    	}
    	
    	@Override
        protected String doInBackground(String... params) {
        	String res="";
          	try{
          	  Bitmap bmp;
          	  // compress_image is set by the dialog button that started this task.
          	  if(compress_image == 1){
          		bmp = mf.compressImage(originalFile.getAbsolutePath());
          	  }
          	  else{
          		bmp = mf.getImageBitamp(originalFile.getAbsolutePath());
          	  }
          	  
          	  // A null bitmap skips saving and yields "null", which onPostExecute treats as a
          	  // failure.
          	  if(bmp!=null){
          		  File dir = new File(Constants.FILES_SENT_PATH);
        		  if(!dir.exists()){
        		    dir.mkdirs();
        		  }
        		  File nfile = new File(dir,fname+"."+ext);
        		  if(!nfile.exists()){
        			  nfile.createNewFile();
        		  }
        		  // optimizedFile must point at the file saved on the next line. sendFile later
        		  // checks its existence and length.
        		  optimizedFile = new File(Constants.FILES_SENT_PATH+fname+"."+ext);
	    		  mf.saveBitmapToSDBoolean(bmp, dir.getAbsolutePath(), fname+"."+ext);
    		  
	    	      // Sizes above 1 MB are shown in MB with two decimals, for example 1,572,864
	    	      // bytes gives "1.5MB". Sizes of 1 MB or less are recomputed in KB, for example
	    	      // 524,288 bytes gives "512.0KB".
	    	      sizeMb1 = originalFile.length()/1024.0/1024.0;
    		      double dd1 = (Math.round(sizeMb1 * 100))/100.0;
    		      sizeLabel1 = dd1 + "MB";
        		  if(sizeMb1<=1)
        		  {
        			  sizeMb1 = originalFile.length()/1024.0;
        			  dd1 = (Math.round(sizeMb1 * 100)) / 100.0;
        			  sizeLabel1 = dd1 + "KB";
        		  }
        		  
          	      sizeMb2 = optimizedFile.length()/1024.0/1024.0;
      		      double dd2 = (Math.round(sizeMb2 * 100))/100.0;
      		      sizeLabel2 = dd2 + "MB";
          		  if(sizeMb2<=1)
          		  {
          			  sizeMb2 = optimizedFile.length()/1024.0;
          			  dd2 = (Math.round(sizeMb2 * 100)) / 100.0;
          			  sizeLabel2 = dd2 + "KB";
          		  }
        		  
        		  res="";
          	  }
          	  else{
          		  res="null";
          	  }
          	}
          	catch(Exception e){
          		res=e.toString();
          	}
        	return res;
        }
    	
        @Override
    	protected void onProgressUpdate(String... values) {
    		super.onProgressUpdate(values);
    	}
        
     @Override
      protected void onPostExecute(final String result) {
     	super.onPostExecute(result);
     	
     	// Only an empty result counts as success. "null" and exception text both fall through to
     	// the reset branch.
     	if(result.length()==0){
     		trFileDetails.setVisibility(View.VISIBLE);
     	  	infoText1.setText(getResources().getString(R.string.str_file_type)+": ."+ext);
     	  	infoText2.setText(getResources().getString(R.string.str_file_actual_size)+": "+sizeLabel1);
     	  	infoText3.setText(getResources().getString(R.string.str_file_optimized_size)+": "+sizeLabel2);
     	  	btnAttach.setText(fname+"."+ext);
     	  	
     	  	infoText4.setText(Html.fromHtml("<u>"+getResources().getString(R.string.str_view)+"</u>"));
     	  	infoText5.setText(Html.fromHtml("<u>"+getResources().getString(R.string.str_view)+"</u>"));
     	  	
     	  	infoText4.setOnClickListener(new View.OnClickListener() {
    		  public void onClick(View v) {
    			  try {
    		          Intent intent = new Intent();
    		          intent.setAction(android.content.Intent.ACTION_VIEW);
    		          Uri uri = Uri.fromFile(originalFile);
    		          intent.setDataAndType(uri,"image/*");
    		          startActivity(intent);
    	          } 
    	          catch (Exception e) {
    	          	mf.showDialog(getResources().getString(R.string.str_error_message), getResources().getString(R.string.str_exception));
    	          }
    		  }
    	  	});
     	  	
     	  	infoText5.setOnClickListener(new View.OnClickListener() {
       		  public void onClick(View v) {

       			try {
       		          Intent intent = new Intent();
       		          intent.setAction(android.content.Intent.ACTION_VIEW);
       		          Uri uri = Uri.fromFile(optimizedFile);
       		          intent.setDataAndType(uri,"image/*");
       		          startActivity(intent);
       	          } 
       	          catch (Exception e) {
       	          	mf.showDialog(getResources().getString(R.string.str_error_message), getResources().getString(R.string.str_exception));
       	          }
       		  }
       	  	});
     	}
     	else{
     		// Clears the picked state so the send check rejects the file until a new pick
     		// succeeds.
     		mf.showToast(getResources().getString(R.string.str_file_error7));
     		reset2();
     	}
     	
     	pd.dismiss();
     }
    }
    
    /**
     * Uploads one file as multipart part "uploaded_file" and reports percent progress. The result
     * is the response body, an error string, or null.
     */
    public class AsyncHttpPost extends AsyncTask<String, String, String> 
    {
  	  /**
  	   * The source path is read from filepath once, when the task object is created, not when it
  	   * executes.
  	   */
  	  File sourceFile = new File(filepath);
  	  
  	  /**
  	   * Zero until the entity length is known. Progress callbacks divide by it.
  	   */
  	  long totalSize=0;
  	  
  	  @Override
  	  protected void onPreExecute(){
  		 super.onPreExecute();
  		 upd=new ProgressDialog(activity);
  		 upd.setMessage(getResources().getString(R.string.str_file_info1));
  		 upd.setIndeterminate(false);
  		 upd.setMax(100);
  		 upd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
  		 upd.setCancelable(false);
  		 // Cancelling interrupts the task. Per AsyncTask, a cancelled task does not call
  		 // onPostExecute, so no message is sent.
  		 upd.setButton(getResources().getString(R.string.str_cancel), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						
						asyncHttpPost.cancel(true);
						
					    upd.dismiss();
						
					    mf.showDialog(getResources().getString(R.string.str_alert_message), getResources().getString(R.string.str_file_info2));
				  }
			});
  		 upd.show();
  	  }
  	  
  	  /**
  	   * Receives the percent strings built in doInBackground and moves the horizontal bar from 0
  	   * to 100.
  	   */
  	  protected void onProgressUpdate(String... progress) {
  		  super.onProgressUpdate(progress);
  		  upd.setProgress(Integer.parseInt(progress[0]));
  	  }
  	  
  	    @Override
  	    protected String doInBackground(String... url) {
  	    try{
  	      // A missing file or a directory ends the upload before any request. The returned text is
  	      // not JSON, so onPostExecute shows the exception dialog.
  	      if (!sourceFile.isFile()) {
      	    return "Error: Invalid file!";
      	  }
  	      
  	      HttpClient httpClient = new DefaultHttpClient();
  	      HttpContext httpContext = new BasicHttpContext();
  	      HttpPost httpPost = new HttpPost(url[0]);
         
  	      try {
	           CustomMultiPartEntity multipartContent = new CustomMultiPartEntity(
	                  new CustomMultiPartEntity.ProgressListener(){
							@Override
							public void transferred(long num) {
							 // Percent of bytes written so far. For example, 524,288 of 2,097,152
							 // bytes gives 25.
							 publishProgress(""+(int)((num/(float)totalSize) * 100));
							}
	                  	});

           	   multipartContent.addPart("uploaded_file", new FileBody(new File(sourceFile.getAbsolutePath())));

           	   // The length is read before execute, so every transfer callback during the request
           	   // sees the full size.
           	   totalSize = multipartContent.getContentLength();
  
           	   httpPost.setEntity(multipartContent);
           	   // Blocks this background thread until the server answers. The whole response body
           	   // becomes the task result.
           	   HttpResponse response = httpClient.execute(httpPost, httpContext);
           	   return EntityUtils.toString(response.getEntity());
  	        }
  	        catch (Exception e) {
  	    	  // Request or entity failures return null. onPostExecute's JSON parse then fails and
  	    	  // shows the exception dialog.
  	    	  System.out.println(e);
  	    	  return null;
  	      }
  	    }
  	    catch(Exception e){
  	    	return e.toString();
  	    }
  	  }
  	    
    	  @Override
    	  protected void onPostExecute(String result) {
    	   upd.dismiss();
    	   try 
    	   {
    		   // Expects a JSON object with a boolean "error" and a "message". The message is
    		   // shown in both cases, and only error false goes on to send the chat message.
    		   JSONObject jObject = new JSONObject(result);
    		   boolean error = jObject.getBoolean("error");
    		   if (error) 
    		   {
    			   String message = jObject.getString("message");
    			   mf.showToast(message);
    		   } 
    		   else 
    		   {
    			   String message = jObject.getString("message");
    			   mf.showToast(message);

				   if(mf.isConnectingToInternet())
  					 sendMessage();
  				   else
  					 mf.showDialog(getResources().getString(R.string.str_alert_message), getResources().getString(R.string.str_no_network));
    		   }
    	   } 
    	   catch (Exception e) 
    	   {
    		   mf.showDialog(getResources().getString(R.string.str_error_message), getResources().getString(R.string.str_exception));
    	   }
    	  }
    }
    
    /**
     * Starts an upload of the file currently named by filepath. It is called after CopyingTask
     * succeeds or when the copy already exists.
     */
    public void send(){
    	if(mf.isConnectingToInternet()){
    		asyncHttpPost=new AsyncHttpPost();
    		asyncHttpPost.execute(Constants.TCOMMON_API + "message_file_upload");
    	}
    	else{
    		mf.showDialog(getResources().getString(R.string.str_alert_message), 
    				getResources().getString(R.string.str_no_network));
    	}
    }
    
  	/**
  	 * Runs after a successful upload, so filename already holds the uploaded file's name for the
  	 * message request.
  	 */
  	private void sendMessage(){
	      if(mf.isConnectingToInternet()){
				callServiceMessageSend();
	      }
	      else{
	    	  mf.showDialog(getResources().getString(R.string.str_alert_message), getResources().getString(R.string.str_no_network));
	      }
	}
	private void callServiceMessageSend(){
		AsyncHttpPost2 at=new AsyncHttpPost2();
		at.execute(Constants.TCOMMON_API + "send_message_to_student");
	}
	/**
	 * Posts the message that refers to the uploaded file. On success it records the message
	 * locally, broadcasts a list refresh and closes the activity.
	 */
	public class AsyncHttpPost2 extends AsyncTask<String, String, String> {

		 @Override
	     protected void onPreExecute() {
			 super.onPreExecute();
			 pd.setMessage(activity.getResources().getString(R.string.str_wait_loading));
			 pd.show();
	     }

	     @Override
	     protected String doInBackground(String... params) {
	         String result=null;
	    	
	         try{
	     		RestClient client = new RestClient(params[0]);
             	// The api key is sent both as the Authorization header and as a form parameter.
             	client.AddHeader("Content-Type", "application/x-www-form-urlencoded");
             	client.AddHeader("Authorization", api_key);
             	client.AddParam("api_key",api_key);
             	client.AddParam("tid",tid);
             	client.AddParam("sid",sid);
             	client.AddParam("batch_code",batch_code);
			 	
             	// The type follows ext. Images are sent as "image" and every other allowed
             	// extension as "file".
             	if(Arrays.asList(Constants.FILE_IMAGE_TYPES).contains(ext))
					client.AddParam("type","image");
			  	else
					client.AddParam("type","file");
             	
			 	// The prefix is written back into ufilename, so the local database row stores the
			 	// same body. For example, flag "2" with first name Sam and title Notes gives
			 	// "Message to Sam Notes".
			 	if(feedback_reply.equals("1"))
			 		ufilename = "Reply to Feedback: "+ufilename;
				else if(feedback_reply.equals("2"))
			 		ufilename = "Message to "+ sfirstname + " " + ufilename;
			 	// Each single quote is doubled before sending, for example "Tom's" becomes
			 	// "Tom''s".
			 	client.AddParam("body", ufilename.replaceAll("'","''"));
			  
			 	client.AddParam("feedback_reply",feedback_reply);
			 	client.AddParam("filename",filename);
			 
			 	client.AddParam("topic_id","0");
			 	client.AddParam("topic_title","");
			 	client.AddParam("topic_body","");
			 	client.AddParam("schedule_data","");
			  
			 	// A fresh timestamp is used for both created_at and scheduled_at. It is kept in
			 	// the field so the local insert stores the same value.
			 	timestamp=mf.getTimestamp();
			 	client.AddParam("created_at",timestamp);
			 	client.AddParam("scheduled_at",timestamp);
			 	client.AddParam("timezone", timezone);
			 
			 	client.Execute(RestClient.RequestMethod.POST);
			  	result=client.getResponse();
	     	   
	         } catch (Exception e){

	         }
	       // Any exception in building or sending leaves the result null. That makes onPostExecute
	       // show the error dialog.
	       return result;
	     }

	     @Override
	     protected void onPostExecute(String result) {
	            pd.dismiss();
	            try {
  		
					// Same response shape as the upload: "error" and "message". Only a false error
					// goes on to store the message and finish.
					JSONObject jObject = new JSONObject(result);
					boolean error = jObject.getBoolean("error");
					if (error) {
						String errorMsg = jObject.getString("message");
						
						mf.showToast(errorMsg);
					} else {
						String message = jObject.getString("message");
						
						mf.showToast(message);
						
						String type = "";
						if (Arrays.asList(Constants.FILE_IMAGE_TYPES).contains(ext))
							type = "image";
						else
							type = "file";
						
						if(type.equals("image")){
							// Both branches pass the same arguments apart from the type already
							// held in type.
							dba.insert12("0", tid, batch_code, type, ufilename,"", filename, filepath,"0","","","",timestamp, timestamp,"1","1","100");
						} else if(type.equals("file")){
							dba.insert12("0", tid, batch_code, type, ufilename,"", filename, filepath,"0","","","", timestamp, timestamp,"1","1","100");
						}
						
						Intent intent = new Intent();
			         	// Tells the listening screen to reload its message list so the new entry
			         	// appears.
			         	intent.setAction("com.my.arch.fragment4.refresh_list");
			         	context.sendBroadcast(intent);
						
						// Clears the typed name and upload fields before the activity is finished.
						reset();
						activity.finish();
					}
				} catch (Exception e) {
					mf.showDialog(activity.getResources().getString(R.string.str_error_message), activity.getResources().getString(R.string.str_exception));
	            }
	        
	           }

	     }
    
    /**
     * Clears the typed title and upload names. Unlike reset2, it leaves the file references and
     * the compress folder untouched.
     */
    public void reset(){
  	  etFileName.setText("");
  	  btnAttach.setText(getResources().getString(R.string.str_file_attach));
  	  timestamp="";fname="";ext="";
  	  filename="";filepath="";
  	  ufilename="";

  	  trFileDetails.setVisibility(View.GONE);
    }
    
    /**
     * Copies f into nfile and then checks the copy. On success it returns "" after setting
     * filepath and filename for the upload. Otherwise it returns a user message. nfile must
     * already be set by sendFile().
     */
    public String sendFile(File f){
  	  String result = "";
  	  try{
  		  if(f.exists()){
	  		  InputStream in = new FileInputStream(f);
	      	  // Opening the output stream truncates nfile, so a partial earlier copy is
	      	  // overwritten.
	      	  OutputStream out = new FileOutputStream(nfile);
	
	      	  byte[] buf = new byte[10 * 1024];
	      	  int len = 0;
	    	  // Copies in 10 KB chunks until read returns -1 at end of stream.
	    	  while ((len = in.read(buf)) > 0) {
	    		out.write(buf, 0, len);
	    	  }
	    	  in.close();
	    	  out.close();
	    	  
	    	  // An empty copy, for example from an empty source file, is rejected with the same
	    	  // message as an empty optimized image.
	    	  if(nfile.exists() && nfile.length()>0)
		    		{
		    			if(mf.isConnectingToInternet()){
		  	    			if(nfile.exists()){
		  		    			long lengthinBytes1=nfile.length();
		  		    			double sizeMb1=(lengthinBytes1/1024.0)/1024.0;
		  		    			
		  		    			// Same 61,440,000-byte limit as the image branch.
		  		    			if(lengthinBytes1<=6.144E07){
		  		  			    	filepath=nfile.getAbsolutePath();
		  		  			    	filename=nfile.getName();
		  		  			    	
		  		  			    	result = "";
		  		  			    }
		  		    			else{
		  		    				result = getResources().getString(R.string.str_file_error4);
		  		    			}
		  	    			}
		  		    		else{
		  		    			result = getResources().getString(R.string.str_file_error5);
		  		    		}
		    			}
		    			else{
		    				result = getResources().getString(R.string.str_file_error5);
		    			}
		    		}
		    		else
		    		{
		    			result = getResources().getString(R.string.str_file_error6);
		    		}
  		  }
  		  else{
  			  result = getResources().getString(R.string.str_file_error5);
  		  }
  		  	  
  	  }
  	  catch(Exception e){
  		  result = getResources().getString(R.string.str_exception);
  	  }
  	  
  	  return result;
    }
    
    /**
     * Runs the copy for non-image files off the main thread, then starts the upload when the copy
     * succeeds.
     */
    public class CopyingTask extends AsyncTask<String, String, String> {
  	  
  		@Override
  		protected void onPreExecute() {
  			super.onPreExecute();
  			pd.setMessage(getResources().getString(R.string.str_file_optimizing));
            pd.show();
  		}

  		@Override
          protected String doInBackground(String... params) {
  			String res="";
  			try{
  				// sendFile(File) reads nfile and writes filepath and filename, which send() then
  				// uses to build the upload task.
  				res = sendFile(originalFile);
  			}
  			catch(Exception e){
  				res = e.toString();
  			}
  		
        	return res;
  		}
  		
  		@Override
          protected void onPostExecute(final String result) {
       		super.onPostExecute(result);
       		pd.dismiss();
       		// An empty result means the copy passed every check. Any message resets the picked
       		// file and shows the poor-network dialog.
       		if(result.length() == 0){
       			send();
       		}
       		else{
       			reset2();
       			mf.showDialog(getResources().getString(R.string.str_error_message), getResources().getString(R.string.str_poor_network));
       		}
           }
  	}
    
    /**
     * Returns the screen to its no-file state: the picked file, name, extension, sizes and
     * transcoding data are cleared, and the compress folder is emptied.
     */
    public void reset2(){
    	originalFile = null;optimizedFile = null;
    	
    	timestamp="";fname="";ext="";
    	btnAttach.setText(getResources().getString(R.string.str_file_attach));
    	trFileDetails.setVisibility(View.GONE);
    	
  	  	/***------ The ffmpeg data ------***/
	  	zfilename1 = "";zfilesize1 = "";zfiletype1 = "";zfileext1 = "";
	    zfilename2 = "";zfilesize2 = "";zfiletype2 = "";zfileext2 = "";
	    input_path = "";output_path = "";original_path = "";optimized_path = "";
	    
	    sizeMb1 = 0; sizeMb2 = 0;sizeBytes1 = 0; sizeBytes2 = 0;
	    mediaType1 = 1;mediaType2 = 1;compress_file = 0;

    	// Creates the folder when missing. Otherwise it deletes every entry listed directly in it,
    	// which includes any earlier in./out. files.
    	File dir = new File(compress_path);
		if(!dir.exists()){
			dir.mkdirs();
		}
		else{
			/** Delete all files **/
			String[] children = dir.list(); 
			// Delete results are not checked, so an entry that cannot be removed stays in place.
			for (int i = 0; i < children.length; i++) {
				File file = new File(dir, children[i]);
				file.delete();
			}
		}
    }
    
/**
 * Copies an audio or video file into compress_path as in.<ext> and records its size. It then
 * builds an ffmpeg command string and output path for the matching target format.
 */
public class CopyingTask2 extends AsyncTask<String, String, String> {
    	
    	String lcommandStr;
    	String real_path = "";
    	public CopyingTask2(String real_path){
    		this.real_path= real_path;
    	}
    	
    	@Override
    	protected void onPreExecute() {
    		super.onPreExecute();
    		pd.setMessage(getResources().getString(R.string.str_file_optimizing));
    		pd.show();
    	}
    	
		@Override
        protected String doInBackground(String... arg0) {
        	String res="";
        	
        	try {
        		File f1 = new File(real_path);

	        	// zfileext1 comes from the source file, but the audio or video choice below tests
	        	// the fragment's ext field.
	        	zfileext1 = mf.getFileExt(f1.getName());
	        	String mimetype1 = "";
	        	String ext2 = "";
	        	
	        	// Audio gives an mp3 target with media type 1. Anything else is treated as video,
	        	// with an mp4 target and media type 2.
	        	if(Arrays.asList(Constants.FILE_AUDIO_TYPES).contains(ext)){
	        		zfiletype1 = "audio";
	        		zfiletype2 = "audio";
	        		
	        		mimetype1 = "audio/"+zfileext1;
	        		ext2 = "mp3";
	        		mediaType1 = 1;
	    	    	mediaType2 = 1;
	        		
	        	} else{
	        		zfiletype1 = "video";
	        		zfiletype2 = "video";
	        		
	        		mimetype1 = "video/"+zfileext1;
	        		ext2 = "mp4";
	        		mediaType1 = 2;
	    	    	mediaType2 = 2;
	        	}
	        
				File dir = new File(compress_path);
				if(!dir.exists()){
					dir.mkdirs();
				}
				
				// The input copy always has the same name, so each run overwrites the previous in.
				// file of that extension.
				File of = new File(compress_path+"/in."+zfileext1);
				if(!of.exists()){
					of.createNewFile();
				}
				
				InputStream in = new FileInputStream(f1);
	        	OutputStream out = new FileOutputStream(of);

	        	byte[] buf = new byte[10 * 1024];
	        	int len = 0;
	      	  	while ((len = in.read(buf)) > 0) {
	      		out.write(buf, 0, len);
	      	  	}
	      	  	in.close();
	      	  	out.close();
	      	  	
	      	  	zfilename1 = of.getName();
	      	  	sizeBytes1 = of.length();
	      	  	sizeMb1 = sizeBytes1/1024.0/1024.0;
	      	  	
	      	  	// For example, 3,145,728 bytes gives "3.0 MBs", and 307,200 bytes gives "300.0
	      	  	// KBs".
	      	  	if(sizeMb1<=1.0)
      		    {
      		      sizeMb1 = sizeBytes1/1024.0;
      		      double dd1 = (Math.round(sizeMb1 * 100)) / 100.0;
      		      zfilesize1 = dd1 + " KBs";
      		    }
      		    else
      		    {
      		      double dd1 = (Math.round(sizeMb1 * 100)) / 100.0;
      		      zfilesize1 = dd1 + " MBs";
      		    }
	      	  	
	      	  	input_path = of.getAbsolutePath();
	      	  	// The command reads from /sdcard/videokit while output_path is built from
	      	  	// compress_path. The two only name the same files when compress_path is that
	      	  	// folder.
	      	  	lcommandStr = 
	      	  			"ffmpeg -y -i /sdcard/videokit/"+
	      	  			of.getName()+
	      			  	" -strict experimental -s 320x240 -r 25 -vcodec mpeg4 -b 150k -ab 48000 -ac 2 -ar 22050 /sdcard/videokit/out.mp4";
	      	  
	      	  	output_path = compress_path+"/out.mp4";
	      	  	
	      	  	// The mp3 target re-encodes audio at 44100 Hz, stereo, 64k. The mp4 target scales
	      	  	// video to 320x240 at 25 fps with mpeg4.
	      	  	if(ext2.equals("mp3")){
	      	  		lcommandStr = 
	      	  			"ffmpeg -y -i /sdcard/videokit/"+
	      	  			of.getName()+
	      		  		" -ar 44100 -ac 2 -ab 64k -f mp3 /sdcard/videokit/out.mp3";
	      	  	
	      	  		output_path = compress_path+"/out.mp3";
	      	  	}
	      	  	else{
	      	  		lcommandStr = 
	      	  			"ffmpeg -y -i /sdcard/videokit/"+
	      	  			of.getName()+
	      		  		" -strict experimental -s 320x240 -r 25 -vcodec mpeg4 -b 150k -ab 48000 -ac 2 -ar 22050 /sdcard/videokit/out.mp4";
	      	  	
	      	  		output_path = compress_path+"/out.mp4";
	      	  	}
	      	  	
	      	  	res = "";
			} catch (Exception e) {
				res = e.toString();
			}
        	
        	return res;
        }
   
		@Override
        protected void onPostExecute(final String result) {
     		super.onPostExecute(result);
     		
     		pd.dismiss();
     		
     		// The || short-circuits, so a failed copy never reads lcommandStr, which stays null
     		// when an exception comes before it is assigned.
     		if(result.length()!=0 || lcommandStr.length()==0){
     			reset2();
		    	   
		    	mf.showDialog(getResources().getString(R.string.str_error_message), getResources().getString(R.string.str_exception));
     		}
         }
    }
    
    /**
     * Switches the upload to the transcoded output. It sets compress_file and optimized_path,
     * replaces ext with the output extension, and shows both sizes with links to play the input
     * and output.
     */
    public void transcodingFinished(){
     // With this flag set, sendFile copies from optimized_path rather than original_path.
     compress_file = 1;
  	 File f2 = new File(output_path);
  	 
  	 optimized_path = output_path;
  	 zfilename2 = f2.getName();
  	 zfileext2 = mf.getFileExt(f2.getName());
  	 
  	 sizeBytes2 = f2.length();
  	 sizeMb2 = sizeBytes2/1024.0/1024.0;
  	 
  	 if(sizeMb2<=1.0)
	    {
  		  sizeMb2 = sizeBytes2/1024.0;
  		  double dd1 = (Math.round(sizeMb2 * 100)) / 100.0;
  		  zfilesize2 = dd1 + " KBs";
	    }
	    else
	    {
	      double dd1 = (Math.round(sizeMb2 * 100)) / 100.0;
	      zfilesize2 = dd1 + " MBs";
	    }
  	 // From here on, the copy name, button text and upload use the output extension, for example
  	 // fname.mp3.
  	 ext = zfileext2;
  	 
  	 // zfilesize1 must already be set by CopyingTask2, or the actual-size line shows an empty
  	 // value.
  	 trFileDetails.setVisibility(View.VISIBLE);
     infoText1.setText(getResources().getString(R.string.str_file_type)+": ."+zfileext2);
  	 infoText2.setText(getResources().getString(R.string.str_file_actual_size)+": "+zfilesize1);
  	 infoText3.setText(getResources().getString(R.string.str_file_optimized_size)+": "+zfilesize2);
  	 btnAttach.setText(fname+"."+ext);
	  	
  	 infoText4.setText(Html.fromHtml("<u>"+getResources().getString(R.string.str_view)+"</u>"));
  	 infoText5.setText(Html.fromHtml("<u>"+getResources().getString(R.string.str_view)+"</u>"));
  	 
  	 infoText4.setOnClickListener(new View.OnClickListener() {
		  public void onClick(View v) {
			  
			  switch(mediaType1){
			  case 1:
				  try {
			          Intent intent = new Intent();
			          intent.setAction(android.content.Intent.ACTION_VIEW);
			          Uri uri = Uri.fromFile(new File(input_path));
			          intent.setDataAndType(uri,"audio/*");
			          startActivity(intent);
		          } 
		          catch (Exception e) {
		          	mf.showDialog(getResources().getString(R.string.str_error_message), getResources().getString(R.string.str_exception));
		          }
				  break;
			  case 2: 
				  try {
			          Intent intent = new Intent();
			          intent.setAction(android.content.Intent.ACTION_VIEW);
			          Uri uri = Uri.fromFile(new File(input_path));
			          intent.setDataAndType(uri,"video/*");
			          startActivity(intent);
		          } 
		          catch (Exception e) {
		          	mf.showDialog(getResources().getString(R.string.str_error_message), getResources().getString(R.string.str_exception));
		          }
				  break;
			  default:
			  }
		  }
	  	});
  	 
  	 // The second link plays output_path with the same type rule, based on mediaType2.
  	 infoText5.setOnClickListener(new View.OnClickListener() {
    		  public void onClick(View v) {
    			  
    			  switch(mediaType2){
    			  case 1:
					  try {
				          Intent intent = new Intent();
				          intent.setAction(android.content.Intent.ACTION_VIEW);
				          Uri uri = Uri.fromFile(new File(output_path));
				          intent.setDataAndType(uri,"audio/*");
				          startActivity(intent);
			          } 
			          catch (Exception e) {
			          	mf.showDialog(getResources().getString(R.string.str_error_message), getResources().getString(R.string.str_exception));
			          }
					  break;
				  case 2: 
					  try {
				          Intent intent = new Intent();
				          intent.setAction(android.content.Intent.ACTION_VIEW);
				          Uri uri = Uri.fromFile(new File(output_path));
				          intent.setDataAndType(uri,"video/*");
				          startActivity(intent);
			          } 
			          catch (Exception e) {
			          	mf.showDialog(getResources().getString(R.string.str_error_message), getResources().getString(R.string.str_exception));
			          }
					  break;
				  default:
    			  }
    		  }
    	  	});
  }
}
