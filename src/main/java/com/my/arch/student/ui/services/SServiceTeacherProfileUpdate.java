/*
 * Fetches one teacher's details from a remote endpoint, mirrors them into the local database, and
 * then downloads that teacher's profile photo. onHandleIntent opens the database adapter and a
 * freshly cleared image loader, reads tid, sid and api_key from the intent extras, and calls
 * connect. connect starts an AsyncHttpPost only when a connection is available, and otherwise
 * stops the service. The background step posts the three values as form parameters. onPostExecute
 * parses the JSON reply, updates or inserts the teacher row and starts the image load, whose
 * listener saves the bitmap and sends a refresh broadcast.
 */
package com.my.arch.student.ui.services;

import android.app.IntentService;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.view.View;

import com.my.arch.R;
import com.my.arch.http.RestClient;
import com.my.arch.other.Constants;
import com.my.arch.other.MyFunctions;
import com.my.arch.student.ui.database.SDBAdapter;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import org.json.JSONObject;

import java.io.File;

public class SServiceTeacherProfileUpdate extends IntentService
{
	MyFunctions mf;
	SDBAdapter dba;
	
	/**
	 * tid, sid and api_key are filled in onHandleIntent and then read by AsyncHttpPost on its
	 * background thread.
	 */
	String tid="",sid="",batch_code="",api_key="";
	
	ImageLoader imageLoader;
	ImageLoaderConfiguration config;
	DisplayImageOptions options;
	String[] imageUrls;
	ImageLoadingListener animateFirstListener;
	
	public SServiceTeacherProfileUpdate() 
	{
		super("ServiceTeacherProfileUpdate");
	}

	/**
	 * Accepts a name only when it is non-empty, is not "." or "..", and has no directory part,
	 * since File.getName keeps only the last path element. For example "a.jpg" passes, but
	 * "x/a.jpg" gives "a.jpg" and fails. It guards the server-supplied photo name before it is
	 * used as a file name.
	 */
	private static boolean isPlainFileName(String name)
	{
		return name != null && name.length() > 0 && !".".equals(name) && !"..".equals(name)
				&& new File(name).getName().equals(name);
	}

	@Override
	public void onDestroy() 
	{
		super.onDestroy();
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
	}

	@Override
	public void onHandleIntent(Intent intent)
	{
		try
		{
			mf=new MyFunctions(SServiceTeacherProfileUpdate.this);
			dba=new SDBAdapter(SServiceTeacherProfileUpdate.this);
			dba.open();
			
			// Builds the loader setup with a lowered thread priority, one cached size per image in
			// memory, MD5-named disk files and last-in-first-out task order.
			config = new ImageLoaderConfiguration.Builder(SServiceTeacherProfileUpdate.this).threadPriority(Thread.NORM_PRIORITY - 2).denyCacheImageMultipleSizesInMemory().diskCacheFileNameGenerator(new Md5FileNameGenerator()).tasksProcessingOrder(QueueProcessingType.LIFO).build();

			imageLoader = ImageLoader.getInstance();
			imageLoader.init(config);
			// Clearing both caches makes the photo come from the network instead of from a copy
			// kept by an earlier run.
			imageLoader.clearDiskCache();
			imageLoader.clearMemoryCache();
			
			animateFirstListener=new MyFunctions.AnimateFirstDisplayListener();
			
			options = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.sicon_profile).showImageForEmptyUri(R.drawable.sicon_profile).showImageOnFail(R.drawable.sicon_profile).resetViewBeforeLoading(true).imageScaleType(ImageScaleType.EXACTLY).bitmapConfig(Bitmap.Config.RGB_565).cacheInMemory(true).cacheOnDisk(true).considerExifParams(true).displayer(new FadeInBitmapDisplayer(300)).displayer(new RoundedBitmapDisplayer(10)).build();
			
			// A missing extras bundle or key throws here, so control goes to the catch and connect
			// is never reached.
			tid=intent.getExtras().getString("tid");
			sid=intent.getExtras().getString("sid");
			api_key=intent.getExtras().getString("api_key");
			connect();
		} 
		catch (Exception e)
		{
			// Every setup failure ends with the poor-network toast, and no request is made.
			mf.showToast(getResources().getString(R.string.str_poor_network));
		}
	}

	public void connect()
	{
		if(mf.isConnectingToInternet())
		{
			// doInBackground runs off the main thread, and onPostExecute gets its return value on
			// the main thread.
			AsyncHttpPost at=new AsyncHttpPost();
			at.execute(Constants.SCOMMON_API + "get_teacher_details");
		}
		else
		{
			stopSelf();
		}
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
			// Stays null when the request throws. The JSON parse in onPostExecute then fails, and
			// the generic exception toast is shown.
			String teacher_profile_response=null;
			try
			{
				RestClient teacher_profile_rc=new RestClient(params[0]);
				teacher_profile_rc.AddHeader("Content-Type","application/x-www-form-urlencoded");
				teacher_profile_rc.AddParam("api_key",api_key);
				teacher_profile_rc.AddParam("sid",sid);
				teacher_profile_rc.AddParam("tid",tid);
				teacher_profile_rc.Execute(RestClient.RequestMethod.POST);
				teacher_profile_response=teacher_profile_rc.getResponse();
			}
			catch (Exception e)
			{
				
			}
			return teacher_profile_response;
		}
		
		@Override
		protected void onPostExecute(String result)
		{
			try
			{
				JSONObject jObject=new JSONObject(result);
				// When the server sets "error", only its message is shown and the database is left
				// unchanged.
				if(jObject.getBoolean("error"))
				{
					String message=jObject.getString("message");
					mf.showToast(message);
				}
				else
				{
		        	String message=jObject.getString("message");
		        	JSONObject j    = jObject.getJSONObject("teacher_details");
		    		// Every key is read with getString, so one missing key throws JSONException,
		    		// and the row write and photo download are both skipped. This local tid
		    		// shadows the field.
		    		String tid = j.getString("tid"),
		    			timezone = j.getString("timezone"),
		    			firstname = j.getString("firstname"),
		    			middlename = j.getString("middlename"),
		    			lastname = j.getString("lastname"),
		    			display_name = j.getString("display_name"),
		    			gender = j.getString("gender"),
		    			date_of_birth = j.getString("date_of_birth"),
		    			age    = j.getString("age"),
		    			qualification = j.getString("qualification"),
		    			about_me = j.getString("about_me"),
		    			
		    			phone_number = j.getString("phone_number"),
		    			email_id = j.getString("email_id"),
		    			address = j.getString("address"),
		    			city = j.getString("city"),
		    			country = j.getString("country"),
		    			
		    			tprofile_photo_filename = j.getString("profile_photo_filename"),
		    			profile_photo_filepath = j.getString("profile_photo_filepath"),
		    			
		    			status = j.getString("status");
		    		
					// Exactly one matching row leads to an update. Zero rows, or for example two,
					// lead to insert2, which adds a new row.
					if(dba.selectByTID2(tid).getCount()==1)
					{
						//update
						dba.updateByTID2(tid, "", "", "", timezone, firstname, middlename, lastname, display_name, gender, 
							date_of_birth, age, qualification, about_me, "", phone_number, email_id, address, city, country, 
							tprofile_photo_filename, profile_photo_filepath, "", "", "", "", "", "", "", status);
					}
					else
					{
						//insert
						dba.insert2(tid, "", "", "", timezone, firstname, middlename, lastname, display_name, gender, 
								date_of_birth, age, qualification, about_me, "", phone_number, email_id, address, city, country, 
								tprofile_photo_filename, profile_photo_filepath, "", "", "", "", "", "", "", status);
					}
					
					imageUrls=new String[1];
					// The download URL is the files base plus the server filename, so a filename
					// "p.jpg" gives SFILES_API followed by "p.jpg".
					imageUrls[0]=Constants.SFILES_API+tprofile_photo_filename;
					
					imageLoader.loadImage(imageUrls[0],new SimpleImageLoadingListener(){
	                    @Override
	                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage)
	                    {
	                        // The listener runs after the download, so the save and the home
	                        // refresh broadcast happen only when a bitmap arrived and the name
	                        // passed isPlainFileName. The boolean returned by the save is ignored.
	                        if (loadedImage != null && isPlainFileName(tprofile_photo_filename))
	                        {
	                        	mf.saveBitmapToSDBoolean(loadedImage,Constants.PROFILE_IMAGES_PATH,tprofile_photo_filename);
	                            Intent k=new Intent();
	    						k.setAction("com.my.arch.home.refresh"); 
	    						sendBroadcast(k);
	                        }
	                    }
	                });
				}
			} 
			catch (Exception e)
			{
				mf.showToast(getResources().getString(R.string.str_exception));
			}
			
			// Runs after both the success and failure paths, so each handled intent ends by
			// stopping the service.
			stopSelf();
		}
	}
}
