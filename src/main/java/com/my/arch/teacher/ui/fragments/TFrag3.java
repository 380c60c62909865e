/*
 * Shows the teacher's profile photo and lets the user replace it with a gallery picture that is
 * uploaded in three chained steps. Clicking the photo, its row, btnProfile, or btnChange3 while
 * change is 0 opens the gallery picker. onActivityResult records the chosen file, builds a name
 * from the current timestamp and the file's extension, and sets change to 1. A later click on
 * btnChange3 runs CopyingTask, which copies the picture through sendFile; AsyncHttpPost then
 * uploads the copy with a progress bar, and AsyncHttpPost2 reports the new filename to the server
 * and the local database. The fields f, fname, ext, filepath and filename carry state between
 * these steps, so each step reads what the step before it filled in.
 */
package com.my.arch.teacher.ui.fragments;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.my.arch.R;
import com.my.arch.apache.CustomMultiPartEntity;
import com.my.arch.http.RestClient;
import com.my.arch.other.Constants;
import com.my.arch.other.MyFunctions;
import com.my.arch.teacher.ui.database.TDBAdapter;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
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
 * Holds the picked-image state between the picker result and the upload tasks; the three
 * AsyncTasks are inner classes, so they read and write these fields directly.
 */
public class TFrag3 extends Fragment implements View.OnClickListener {
	Activity activity;
	TDBAdapter dba;
	ImageView imgProfile;
	Button btnProfile,btnChange;
	LinearLayout lrProfile;
	ProgressDialog pd,upd;
	/**
	 * api_key comes from the default shared preferences, and tid, timezone and
	 * profile_photo_filename come from the local database in init; filename and filepath stay
	 * empty until sendFile has copied a picture that passes its checks.
	 */
	String api_key = "",tid="",profile_photo_filename="",timezone = "",filename = "",filepath = "";
	/**
	 * It is 0 until a picture has been picked and parsed, and 1 afterwards; btnChange3 opens the
	 * picker for 0 and starts the upload for 1, and any failed pick sets it back to 0.
	 */
	int change = 0;
	ImageLoader imageLoader;
	ImageLoaderConfiguration config;
	ImageLoadingListener animateFirstListener;
	DisplayImageOptions options;
	String[] imageUrls;
	Bitmap bmp = null;
	/**
	 * Kept as a field so the cancel button of the upload dialog can reach the running task.
	 */
	AsyncHttpPost asyncHttpPost = null;
	File f = null;
	/**
	 * Filled by onActivityResult with the picked file's path and name, the raw timestamp, the
	 * cleaned 14-character fname, a scratch string, and the extension, which is used both for the
	 * type check and for the copied file's name.
	 */
	String path = "",name = "",timestamp = "",fname = "",temp = "",ext = "";
	MyFunctions mf;
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        
        View rootView = inflater.inflate(R.layout.tlayout_frag3, container, false);
        
        return rootView;
    }

	 @Override
	    public void onResume() {    
	    	super.onResume();
	    	// Re-reads the language setting on every resume so the resources follow the value the
	    	// database row holds now. The loop keeps the last row's value; with no rows lang stays
	    	// 0, and a non-numeric value makes parseInt throw.
	    	Cursor cl = dba.selectByID101(1);
			cl.moveToFirst();
	        int lang = 0;
	        while (!cl.isAfterLast()){
	     		
	        	lang = Integer.parseInt(cl.getString(cl.getColumnIndex("language")));
	        	cl.moveToNext();
	        }
	        cl.close();
			// A value of 1 selects French, while 0 and any other value fall back to English.
			// Locale.setDefault changes the JVM default, and updateConfiguration makes the
			// activity's resources load strings for that locale.
			switch(lang)
			{
			case 0:
				Locale.setDefault(Locale.ENGLISH);
				 
				Configuration configs = new Configuration();
	 			
	 			configs.locale = Locale.ENGLISH;
	 			activity.getBaseContext().getResources().updateConfiguration(configs, activity.getBaseContext().getResources().getDisplayMetrics());
	 			break;
			case 1:
				Locale.setDefault(Locale.FRENCH);
				 
				Configuration configf = new Configuration();
	 			
	 			configf.locale = Locale.FRENCH;
	 			activity.getBaseContext().getResources().updateConfiguration(configf, activity.getBaseContext().getResources().getDisplayMetrics());
	 			break;
			default:
				Locale.setDefault(Locale.ENGLISH);
				 
				Configuration config = new Configuration();
	 			
	 			config.locale = Locale.ENGLISH;
	 			activity.getBaseContext().getResources().updateConfiguration(config, activity.getBaseContext().getResources().getDisplayMetrics());
	 			break;
			}
	    	
	    }
	
	@Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // init needs the activity and looks up views through activity.findViewById, which finds
        // this fragment's views only once its layout is attached, as it is by this point.
        activity = getActivity();
       
        init();
	}
	
	/**
	 * Creates mf and opens dba, which onResume and the click handlers rely on, so it has to run
	 * before them.
	 */
	private void init() {
		mf = new MyFunctions(activity);
		dba = new TDBAdapter(activity);
		dba.open();
		
		// Repeats the language lookup from onResume, so the strings read further down already use
		// the stored language.
		Cursor cl = dba.selectByID101(1);
		cl.moveToFirst();
        int lang = 0;
        while (!cl.isAfterLast()){
     		
        	lang = Integer.parseInt(cl.getString(cl.getColumnIndex("language")));
        	cl.moveToNext();
        }
		switch(lang)
		{
		case 0:
			Locale.setDefault(Locale.ENGLISH);
			 
			Configuration configs = new Configuration();
 			
 			configs.locale = Locale.ENGLISH;
 			activity.getBaseContext().getResources().updateConfiguration(configs, activity.getBaseContext().getResources().getDisplayMetrics());
 			break;
		case 1:
			Locale.setDefault(Locale.FRENCH);
			 
			Configuration configf = new Configuration();
 			
 			configf.locale = Locale.FRENCH;
 			activity.getBaseContext().getResources().updateConfiguration(configf, activity.getBaseContext().getResources().getDisplayMetrics());
 			break;
		default:
			Locale.setDefault(Locale.ENGLISH);
			 
			Configuration config = new Configuration();
 			
 			config.locale = Locale.ENGLISH;
 			activity.getBaseContext().getResources().updateConfiguration(config, activity.getBaseContext().getResources().getDisplayMetrics());
 			break;
		}
		
		// LIFO order loads the most recently requested image first, and the lowered thread
		// priority keeps loading behind the UI thread; denyCacheImageMultipleSizesInMemory keeps a
		// single decoded size per image in the memory cache.
		config = new ImageLoaderConfiguration.Builder(activity)
		.threadPriority(Thread.NORM_PRIORITY - 2)
		.denyCacheImageMultipleSizesInMemory()
		.diskCacheFileNameGenerator(new Md5FileNameGenerator())
		.tasksProcessingOrder(QueueProcessingType.LIFO)
		.build();
		
		imageLoader = ImageLoader.getInstance();
		imageLoader.init(config);
		
		animateFirstListener = new MyFunctions.AnimateFirstDisplayListener();
		
		// The profile icon is shown while loading, for an empty URI and on failure; RGB_565 stores
		// two bytes per pixel instead of four, and images are cached both in memory and on disk.
		options = new DisplayImageOptions.Builder()
		.showImageOnLoading(R.drawable.ticon_profile) // resource or drawable
		.showImageForEmptyUri(R.drawable.ticon_profile) // resource or drawable
		.showImageOnFail(R.drawable.ticon_profile) // resource or drawable
		.resetViewBeforeLoading(true)
		.imageScaleType(ImageScaleType.EXACTLY)
		.bitmapConfig(Bitmap.Config.RGB_565)
		.cacheInMemory(true)
	    .cacheOnDisk(true)
			        .considerExifParams(true)
			        .displayer(new FadeInBitmapDisplayer(300)).displayer(new RoundedBitmapDisplayer(0))
					        .build();
		// output message
		pd = new ProgressDialog(activity);
		// Shared by CopyingTask and AsyncHttpPost2, each of which sets its own message before
		// showing it.
		pd.setMessage(getResources().getString(R.string.str_wait_loading));
		pd.setIndeterminate(true);
		pd.setCancelable(false);
		//make ImageView referece
		imgProfile = (ImageView) activity.findViewById(R.id.imgProfile);
		imgProfile.setOnClickListener(this);
		btnProfile = (Button) activity.findViewById(R.id.btnProfile);
		btnProfile.setOnClickListener(this);
		lrProfile = (LinearLayout) activity.findViewById(R.id.lrProfile);
		lrProfile.setOnClickListener(this);

		btnChange = (Button) activity.findViewById(R.id.btnChange3);
		btnChange.setOnClickListener(this);
		//get shared preference values
		SharedPreferences settings1 = PreferenceManager.getDefaultSharedPreferences(activity);
		api_key = settings1.getString("api_key", "");
		//get tid,timezone,profile photo filename for local database 
		Cursor c = dba.selectByID1(1);
		c.moveToFirst();
        while (!c.isAfterLast()){
     		
        	tid = c.getString(c.getColumnIndex("tid"));
    		timezone = c.getString(c.getColumnIndex("timezone"));
    		profile_photo_filename = c.getString(c.getColumnIndex("profile_photo_filename"));
        	c.moveToNext();
        }
		//image load using IMAGELOADER lib
		imageUrls = new String[1];
        // The stored filename is appended to the files API base to form the download URL.
        imageUrls[0] = Constants.TFILES_API +profile_photo_filename;
        imageLoader.displayImage(imageUrls[0], imgProfile, options, animateFirstListener);
		
	}

	@Override
	public void onClick(View v) {
		// The photo, its surrounding row and btnProfile all open the same gallery picker with
		// request code 0; btnChange3 either does the same or starts the upload, depending on
		// change.
		switch(v.getId())
		{
		case R.id.imgProfile:
			//when clicking an image you can also load gallery images
			@SuppressWarnings("deprecation")
			Intent choosePictureIntent1 = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            
            startActivityForResult(choosePictureIntent1, 0);
			
			break;
		case R.id.lrProfile:
			//when clicking an text you can also load gallery images
			@SuppressWarnings("deprecation")
			Intent choosePictureIntent3 = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            
            startActivityForResult(choosePictureIntent3, 0);
			
			break;
		case R.id.btnProfile:
			//when clicking an button you can also load gallery images			
			@SuppressWarnings("deprecation")
			Intent choosePictureIntent2 = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            
            startActivityForResult(choosePictureIntent2, 0);
			
			break;
		case R.id.btnChange3:
			switch(change)
			{
			case 0:	
				// clicking button you can also upload images			
				@SuppressWarnings("deprecation")
				Intent choosePictureIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
	            
	            startActivityForResult(choosePictureIntent, 0);
				
				
	        	break;
			// Uploads only with a network connection and an extension found in
			// PROFILE_PHOTO_IMAGE_TYPES; the list lookup uses equals, so the case must match
			// exactly.
			case 1:
				if(mf.isConnectingToInternet())
				{
					if(Arrays.asList(Constants.PROFILE_PHOTO_IMAGE_TYPES).contains(ext))
					{
						CopyingTask ct = new CopyingTask();
						ct.execute("");
					}
					else
					{
						mf.showDialog(getResources().getString(R.string.str_alert_message),getResources().getString(R.string.str_file_error3));	
					}
				}
				else
				{
					mf.showDialog(getResources().getString(R.string.str_alert_message),getResources().getString(R.string.str_no_network));	
				}
				
				
	        	break;
			// Reached only if change holds some value other than 0 or 1, which this class never
			// assigns.
			default:
				mf.showDialog(getResources().getString(R.string.str_alert_message),getResources().getString(R.string.str_file_error3));	
				break;
			}
			break;
		}
		
	}
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	    super.onActivityResult(requestCode, resultCode, data);
	    //we set resultcode=0 when result is cancelled and resultcode=-1 when result is ok
	    if (resultCode == Activity.RESULT_OK)
	    { 
	    	try {
	        // Set before the parsing below; the catch puts it back to 0, so a failure at any step
	        // leaves btnChange3 in picker mode.
	        change = 1;
	        Uri imageFileUri = data.getData();
	    	BitmapFactory.Options bmpFactoryOptions = new BitmapFactory.Options();
	    	bmpFactoryOptions.inJustDecodeBounds = true;
	    	
		    // With inJustDecodeBounds set, decoding reads only the image size into
		    // bmpFactoryOptions and returns no bitmap; opening the stream also throws here if the
		    // URI cannot be read.
		    bmp = BitmapFactory.decodeStream(activity.getContentResolver().openInputStream(imageFileUri),null, bmpFactoryOptions);
			
	        imgProfile.setImageURI(imageFileUri);
	        
	        
			
			// The real file-system path is needed because sendFile copies the picture through a
			// FileInputStream on f.
			f = new File(mf.getRealPathFromURI(data.getDataString()));
			path = f.getAbsolutePath();
			name = f.getName();
			timestamp = mf.getTimestamp();
			fname = timestamp.trim();
			// Dots, dashes, spaces and colons become underscores, and the loop below then drops
			// every underscore; for example, ab-cd ef becomes ab_cd_ef and then abcdef.
			fname = fname.replace('.', '_');
			fname = fname.replace('-', '_');
			fname = fname.replace(' ', '_');
			fname = fname.replace(':', '_');
			temp = "";
			for(int i= 0;i<fname.length();i++)
			{
				if(fname.charAt(i) != '_')
				{
					temp = temp +fname.charAt(i);
				}
			}
			// Only the first 14 remaining characters are kept; if fewer than 14 remain, substring
			// throws, and the catch shows the file error toast and resets change to 0.
			fname = temp.substring(0, 14);
			
			// ext is checked against the allowed types when btnChange3 is pressed and also becomes
			// the copied file's extension.
			ext = mf.getFileExt(name);
	        }
	        catch(Exception e)
	        {
	        	change = 0;
	        	mf.showToast(getResources().getString(R.string.str_file_error1));	
	        }
	    }
	    else
	    {
	    	change = 0;
	    	mf.showToast(getResources().getString(R.string.str_file_error1));
	    	
	    }
	}
	//this method is used to save temp files to local storage
	public String sendFile(String fname,String ext,File f)
	{
		// Returns an empty string when the copy is ready for upload and a user message otherwise;
		// any exception is returned as its text instead of being thrown. filepath and filename are
		// set only on success, and AsyncHttpPost and AsyncHttpPost2 read them next.
		try {
			InputStream in = null;
			OutputStream out = null;
			//here path is where we store temp images
			File dir = new File(Constants.PROFILE_IMAGES_PATH);

			if(!dir.exists()){
				dir.mkdirs();
			}
			// The copy is named from the cleaned timestamp and the original extension, so fname
			// abcdef with ext jpg gives abcdef.jpg; an existing file with that name is overwritten
			// by the copy below.
			File nfile = new File(dir,fname+"."+ext);
				//if the file does not exists then we create it 
				if(!nfile.exists())
				{
					  nfile.createNewFile();
				  }
				  if(f.exists())
				  {
					  in = new FileInputStream(f);
					  out = new FileOutputStream(nfile);
	
					  // Transfer bytes from in to out
					  byte[] buf = new byte[10*1024];
					  int len;
					  // Copies in 10 KB chunks until read reports the end of the stream.
					  while ((len = in.read(buf)) > 0) {
						out.write(buf, 0, len);
					  }
					  in.close();
					  out.close();
					  if(nfile.exists())
					  {
						  if(nfile.length() > 0)
						  {
							  // The network is checked here as well as before and after the copy,
							  // and its absence returns the same message as a missing source file.
							  if(mf.isConnectingToInternet())
							  {
								  if(nfile.exists())
								  {
									  // For example, 6,291,456 bytes is 6144 KB or 6 MB and is
									  // refused, while exactly 5,242,880 bytes is 5.0 MB and
									  // passes, because the test is strictly greater than 5.
									  double file_size = nfile.length();
									  double kilobytes = (file_size / 1024);
									  double megabytes = (kilobytes / 1024);
								        if( megabytes > 5)
								        {
								        	return getResources().getString(R.string.str_file_error4);	
								        }
								        else
								        {
								        	//size is within the limit, so remember the copy for the upload
								        	filepath = nfile.getAbsolutePath();
								        	filename = nfile.getName();
								        	return "";
								        }
								  }
								  else
								  {
									  return getResources().getString(R.string.str_file_error5);	
								  }
					    		  
						    
							  }
							  else
							  {
								  return getResources().getString(R.string.str_file_error5);	
							  }
							
						
						  }
						  else
						  {
							 return getResources().getString(R.string.str_file_error6);
						  }
					  }
					  else
					  {
						  return getResources().getString(R.string.str_file_error6);	
					  }
					  
				  }
				  else
				  {
					  return getResources().getString(R.string.str_file_error5);					  
				  }
			
		} catch (Exception e) {
			return e.toString();
		}
	}
	/**
	 * Runs sendFile off the UI thread behind the shared progress dialog and starts the upload only
	 * if sendFile returned an empty string.
	 */
	public class CopyingTask extends AsyncTask<String,String,String>
	{
		protected void onPreExecute() {
			super.onPreExecute();
			pd.setMessage(getResources().getString(R.string.str_file_optimizing));
			// output message
			pd.show();
		}

		@Override
		protected String doInBackground(String... arg0) {
			try
	    	{
				   
					 // Reads fname, ext and f exactly as onActivityResult left them.
					 return sendFile(fname,ext,f);
		    	
	    		
	    	}
	    	catch(Exception e)
	    	{
	    		return e.toString();
	    	}
		}
		
		protected void onPostExecute(String result)
		{
			super.onPostExecute(result);
			pd.dismiss();
			// Every non-empty result leads to the same poor-network dialog, whichever message
			// sendFile produced.
			if(result.length()==0)
			{
				if(mf.isConnectingToInternet())
				{
					// Created only after sendFile has set filepath, because AsyncHttpPost copies
					// filepath into sourceFile when it is constructed.
					asyncHttpPost = new AsyncHttpPost();
					asyncHttpPost.execute(Constants.TCOMMON_API + "profile_photo_upload");
					
				}
				else
				{
					mf.showDialog(getResources().getString(R.string.str_alert_message),getResources().getString(R.string.str_no_network));	
				}
			}
			else
			{
				mf.showDialog(getResources().getString(R.string.str_error_message),getResources().getString(R.string.str_poor_network));	
				
			}
			
		}
	}
	//this task uploads the image stored at filepath to the server
	public class AsyncHttpPost extends AsyncTask<String, String, String> {
		/**
		 * Initialised at construction, so the task uploads whatever filepath held at that moment.
		 */
		File sourceFile = new File(filepath);
		/**
		 * Set from the entity's content length before the request runs; the progress listener
		 * divides by it.
		 */
		long totalSize = 0;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			upd = new ProgressDialog(activity);
			upd.setMessage(getResources().getString(R.string.str_file_info1));
			upd.setIndeterminate(false);
			upd.setMax(100);
			upd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			upd.setCancelable(false);
			// Because the dialog cannot be dismissed with back, this button is the only way to
			// stop the upload; it cancels the task and tells the user.
			upd.setButton(getResources().getString(R.string.str_cancel), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // make sure to keep a reference to 'ASync' for cancel() to work
                	asyncHttpPost.cancel(true);
                	upd.dismiss();
                	mf.showDialog(getResources().getString(R.string.str_alert_message),getResources().getString(R.string.str_file_info2));
                }
            });
			upd.show();
			
		}

		@Override
		protected void onProgressUpdate(String... values) {
			super.onProgressUpdate(values);
			
			// values[0] is the percentage string produced by the progress listener, from 0 to 100.
			upd.setProgress(Integer.parseInt(values[0]));
			
		}

		@Override
		protected String doInBackground(String... params) {
			try {
				if (!sourceFile.isFile()) {
					 
					return "Error: Invalid file!";
				} else {
					try {
												
						@SuppressWarnings("deprecation")
						HttpClient httpclient = new DefaultHttpClient();
						HttpContext localContext = new BasicHttpContext();
						HttpPost httppost = new HttpPost(params[0]);
						

						try {
							CustomMultiPartEntity entity = new CustomMultiPartEntity(
									new CustomMultiPartEntity.ProgressListener() {
										@Override
										public void transferred(long num) {
											// Converts bytes sent to a whole percentage; for
											// example, 512 of 2048 bytes gives 25.
											publishProgress("" + (int) ((num / (float) totalSize) * 100));
										}
									});
							
							
							// The server receives the file under the form field uploaded_file.
							entity.addPart("uploaded_file", new FileBody(new File(sourceFile.getAbsolutePath())));
							totalSize = entity.getContentLength();
							httppost.setEntity(entity);							
		
							HttpResponse response = httpclient.execute(httppost,localContext);
							String responseString = EntityUtils.toString(response.getEntity());
							
							
							// The raw body goes to onPostExecute, which expects JSON with error
							// and message fields.
							return responseString;
						
							
							
						} catch (Exception e) {
							// writing error to Log
							System.out.println(e);
							// A null result, like the invalid-file text above, fails JSON parsing
							// in onPostExecute and ends in the exception dialog.
							return null;
						}
						
		
					} catch (Exception e) {
						return e.toString();
					}
					
				}
				
			} catch (Exception e) {
				return e.toString();
			}
		}

		@Override
		protected void onPostExecute(String result) {
			upd.dismiss();
			try
			{
				// Only a response whose error is false chains to AsyncHttpPost2; the server's
				// message is shown as a toast either way.
				JSONObject jObject = new JSONObject(result);
				Boolean error = jObject.getBoolean("error");
				if(error)
				{
					String message = jObject.getString("message");
					mf.showToast(message);
				}
				else
				{
					String message = jObject.getString("message");
					mf.showToast(message);
					//then store the new filename on the server in a separate task
					AsyncHttpPost2 at = new AsyncHttpPost2();
					at.execute(Constants.TCOMMON_API + "profile_photo_update");
					
					
				}	
			}
			catch(Exception e)
			{
				mf.showDialog(getResources().getString(R.string.str_error_message),getResources().getString(R.string.str_exception));	
			}
		}
	}
	/**
	 * Tells the server the new filename for this teacher once the upload has succeeded, then
	 * records it locally.
	 */
	public class AsyncHttpPost2 extends AsyncTask<String, String, String> {
		
		protected void onPreExecute() {
			super.onPreExecute();
			pd.setMessage(getResources().getString(R.string.str_wait_loading));
			pd.show();
		}

		
		@Override
		protected String doInBackground(String... params) {
			String result = null;
			
			   String url = params[0];
			   try {
			        
			        RestClient client = new RestClient(url);
			        
			        
					client.AddHeader("Content-Type", "application/x-www-form-urlencoded");
					// The api key is sent both as the Authorization header and as a form
					// parameter, together with tid, the uploaded filename and a fresh timestamp.
					client.AddHeader("Authorization", api_key);
					client.AddParam("api_key", api_key);
					client.AddParam("tid", tid);
					client.AddParam("profile_photo_filename",filename );
					client.AddParam("timestamp",mf.getTimestamp());
					
			        
			        client.Execute(RestClient.RequestMethod.POST);
			        
			        result =  client.getResponse();
			     
			    } catch (Exception e) {
			    }
			// result stays null if the request throws; onPostExecute then fails to parse it and
			// shows the exception dialog.
			return result;
		}
		
		@Override
		protected void onPostExecute(String result) {
			pd.dismiss();
			try {
				JSONObject jObject = new JSONObject(result);
				Boolean error = jObject.getBoolean("error");
				if(error)
				{
					String message = jObject.getString("message");
					mf.showToast(message);
				}
				else
				{
					//viewing message 
					String message = jObject.getString("message");
					mf.showToast(message);
					// The new filename reaches the local database through dba.updateByID14 with id
					// 1 only after the server accepts it, so the local record is never changed by
					// a failed update.
					dba.updateByID14(1, filename);					
				}
			}
			catch(Exception e)
			{
				mf.showDialog(getResources().getString(R.string.str_error_message),getResources().getString(R.string.str_exception));		
			}

		}
	}
	
}
