/*
 * Handles incoming push messages for a device registered in one of two roles, read from the local
 * SDBAdapter database on every delivery: 1 for student pushes and 2 for teacher pushes. For role
 * 1, a JSON payload is parsed, checked against subscribed batches and already stored message ids,
 * stored through SDBAdapter (with an optional image download), and summarised in a notification.
 * For role 2, feedback and subscriber pushes are recorded through TDBAdapter. In either role, blog
 * pushes store their title and link in shared preferences and raise their own notification. Many
 * fields are static, so running counts of messages, feedbacks and subscribers persist across
 * deliveries until reset() or reset2() clears them, and generateNotification reads the hint,
 * counters and parsed fields that onMessageReceived has just set, so it must run after them.
 */
package com.my.arch.gcm;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.view.View;

import com.google.android.gms.gcm.GcmListenerService;
import com.my.arch.R;
import com.my.arch.other.Constants;
import com.my.arch.other.Logs;
import com.my.arch.other.MyFunctions;
import com.my.arch.student.ui.database.SDBAdapter;
import com.my.arch.student.ui.services.SServiceMessageDeliver;
import com.my.arch.student.ui.ui.SActivityFlag;
import com.my.arch.teacher.ui.database.TDBAdapter;
import com.my.arch.teacher.ui.ui.TActivityFlag;
import com.my.arch.ui.ActivityBlog;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class MyGcmListenerService extends GcmListenerService
{
    /**
     * Both adapters are static and are reopened on every delivery; generateNotification queries
     * sdba, so it depends on onMessageReceived having opened it first.
     */
    static SDBAdapter sdba;
    static TDBAdapter tdba;
    /**
     * Notification id for blog pushes, pre-incremented before each notify, so blog notifications
     * from one service instance get ids 1, 2, 3 and so on and never replace each other or the id 0
     * notifications.
     */
    int blog=0;
    /**
     * Holds the raw push text and is later reused for notification text; being static, it is
     * shared by every instance in the process.
     */
    static String message = "";
    /**
     * Kind of the last push: 1 for a bare gcm ping, 2 for student text or any teacher JSON push, 3
     * image, 4 file, 5 schedule, 6 blog; generateNotification branches on it.
     */
    static int hint = 0;
    String blog_url = "";
    String blog_title = "";
    static String stype = "";
    static String sbody = "";
    static String stopic_title = "";
    static String sbatch_code = "";
    /**
     * Running count of student messages stored since the last reset(); only this and
     * ssubjects_counter feed the summary text.
     */
    static int scounter = 0;
    static int scounter1 = 0;
    static int scounter2 = 0;
    static int scounter3 = 0;
    static int scounter4 = 0;
    /**
     * Stays 0 while every message counted since the last reset came from the batch in subc_first,
     * and becomes 1 once another batch appears.
     */
    static int sstate = 0;
    static int ssubjects_counter = 0;
    static String subc_first = "";
    static String subc_second = "";
    /**
     * Distinct batch codes seen since the last reset(); its size is mirrored in ssubjects_counter.
     */
    static ArrayList<String> sa_subjects = new ArrayList<String>();
    /**
     * Teacher-side counts of feedback and subscriber pushes since the last reset2(), used to build
     * the summary text.
     */
    static int tcounter1 = 0;
    static int tcounter2 = 0;
    /**
     * Role read from the database: 1 selects the SDBAdapter path, 2 the TDBAdapter path, and any
     * other value makes onMessageReceived ignore the push.
     */
    static int gtype = 0;
    static Context context;
    MyFunctions mf;
    String stid = "";
    String smid = "";
    String sfeedback_reply = "";
    String sfilename = "";
    String sfilepath = "";
    String stopic_id = "";
    String stopic_body = "";
    String sschedule_data = "";
    String stimestamp = "";
    String ssid = "";
    ImageLoaderConfiguration config;
    ImageLoader imageLoader;
    ImageLoadingListener animateFirstListener;
    DisplayImageOptions options;
    String [] imageUrls;
    Cursor c;
    String satid="";
    String samid="";
    String sabatch_code="";
    String satype="";
    String sabody="";
    String safeedback_reply="";
    String safilename="";
    String safilepath="";
    String satopic_id="";
    String satopic_title="";
    String satopic_body="";
    String saschedule_data="";
    String satimestamp="";
    String ttid="";
    @Override
    public void onCreate()
    {
        super.onCreate();
    }

    @Override
    public void onStart(Intent intent, int startId)
    {
        super.onStart(intent, startId);
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }
    @Override
    public void onMessageReceived(String from, Bundle data)
    {
        try
        {
            // context is static and set to this service on every push, so generateNotification and
            // the image callback use the latest instance.
            context=this;
            mf=new MyFunctions(this);
            // Loader setup and display options are rebuilt on each push, and both caches are
            // emptied right after init, so a later loadImage cannot be served from anything cached
            // before this push.
            config = new ImageLoaderConfiguration.Builder(context).threadPriority(Thread.NORM_PRIORITY - 2).denyCacheImageMultipleSizesInMemory().diskCacheFileNameGenerator(new Md5FileNameGenerator()).tasksProcessingOrder(QueueProcessingType.LIFO).build();
            imageLoader = ImageLoader.getInstance();
            imageLoader.init(config);
            imageLoader.clearDiskCache();
            imageLoader.clearMemoryCache();
            animateFirstListener = new MyFunctions.AnimateFirstDisplayListener();
            options = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.sicon_profile).showImageForEmptyUri(R.drawable.sicon_profile).showImageOnFail(R.drawable.sicon_profile).resetViewBeforeLoading(true).imageScaleType(ImageScaleType.EXACTLY).bitmapConfig(Bitmap.Config.RGB_565).cacheInMemory(true).cacheOnDisk(true).considerExifParams(true).displayer(new RoundedBitmapDisplayer(5)).build();
            sdba = new SDBAdapter(context);
            sdba.open();
            tdba = new TDBAdapter(context);
            tdba.open();
            int type = 0;
            // The role comes from the last row returned for id 1; with no rows, type stays 0 and
            // neither branch below runs. A non-numeric value throws, and the outer catch logs it.
            Cursor cs = sdba.selectByID111(1);
            cs.moveToFirst();
            while (!cs.isAfterLast())
            {
                type = Integer.parseInt(cs.getString(cs.getColumnIndex(sdba.KEY_TYPE)));
                cs.moveToNext();
            }
            // Bundle.getString gives null for a push without a message key, and the equals calls
            // below then throw into the outer catch.
            message = data.getString("message");
            Logs.v("TEST", "MESSAGE: " + message);
            gtype = type;
            if (gtype == 1)
            {
                message = data.getString("message");
                Logs.v("GCMONMESSAGE", "MESSAGE: " + message);
                // A bare gcm ping only sets hint 1; nothing is stored and no notification is
                // raised.
                if (message.equals("gcm"))
                {
                    hint = 1;
                }
                else if (message.equals("blog"))
                {
                    hint = 6;
                    blog_url=data.getString("blog_url");
                    blog_title=data.getString("title");
                    generateNotification(context, message);
                }
                else
                {

                    // Any other text must be a JSON object carrying all fourteen keys read below;
                    // a missing key makes getString throw, the outer catch logs it, and nothing is
                    // stored.
                    JSONObject jObject = new JSONObject(message);
                    smid=jObject.getString("mid");
                    ssid=jObject.getString("sid");
                    stid=jObject.getString("tid");
                    sbatch_code=jObject.getString("batch_code");
                    stype=jObject.getString("type");
                    sbody=jObject.getString("body");
                    sfeedback_reply=jObject.getString("feedback_reply");
                    sfilename=jObject.getString("filename");
                    sfilepath=jObject.getString("filepath");
                    stopic_id=jObject.getString("topic_id");
                    stopic_title=jObject.getString("topic_title");
                    stopic_body=jObject.getString("topic_body");
                    sschedule_data=jObject.getString("schedule_data");
                    stimestamp=jObject.getString("scheduled_at");
                    Logs.v("GCMONMESSAGE:TID",stid);
                    Logs.v("GCMONMESSAGE:MID",smid);
                    Logs.v("GCMONMESSAGE:BATCH_CODE", sbatch_code);
                    Logs.v("GCMONMFESSAGE:TYPE", stype);
                    Logs.v("GCMONMESSAGE:BODY", sbody);
                    Logs.v("GCMONMESSAGE:FEEDBACK_REPLY", sfeedback_reply);
                    Logs.v("GCMONMESSAGE:FILENAME", sfilename);
                    Logs.v("GCMONMESSAGE:FILEPATH", sfilepath);
                    Logs.v("GCMONMESSAGE:TOPIC_ID", stopic_id);
                    Logs.v("GCMONMESSAGE:TOPIC_TITLE", stopic_title);
                    Logs.v("GCMONMESSAGE:TOPIC_BODY", stopic_body);
                    Logs.v("GCMONMESSAGE:SCHEDULE_DATA", sschedule_data);
                    Logs.v("GCMONMESSAGE:TIMESTAMP", stimestamp);
                    Logs.v("GCMONMESSAGE:SID", ssid);
                    // The sid sent in the push is replaced by the one in the local row with id 1
                    // when that row exists; otherwise the pushed sid is kept.
                    c=sdba.selectByID1(1);
                    c.moveToFirst();
                    if(!c.isAfterLast())
                    {
                        ssid=c.getString(c.getColumnIndex(sdba.KEY_SID));
                        c.moveToNext();
                    }
                    // Started before the subscription and duplicate checks, so the delivery
                    // service hears of every parsed push, including ones skipped below.
                    Intent smd = new Intent(context, SServiceMessageDeliver.class);
                    smd.putExtra("sid",ssid);
                    smd.putExtra("mid",smid);
                    startService(smd);
                    int flag=0;
                    // The push is kept only when exactly one stored batch row matches its batch
                    // code; zero or several matches are logged as not subscribed.
                    if((sdba.selectByBATCHCODE3(sbatch_code)).getCount()==1)flag=1;
                    if(flag==1)
                    {
                        // A message id that is already stored means a repeated delivery; it is
                        // logged and dropped without touching any counter.
                        if((sdba.selectByMID4(smid)).getCount()==0)
                        {
                            // Takes the counter from the matching batch row, adds one and saves it
                            // with the push's scheduled_at as the batch's last timestamp, so a
                            // stored 4 becomes 5. This runs before the insert, whether or not the
                            // insert then succeeds.
                            int batch_counter=0;
                            Cursor bc=sdba.selectByBATCHCODE3(sbatch_code);
                            bc.moveToFirst();
                            while(!bc.isAfterLast())
                            {
                                batch_counter=Integer.parseInt(bc.getString(bc.getColumnIndex(sdba.KEY_COUNTER)));
                                bc.moveToNext();
                                bc.close();
                            }
                            batch_counter++;
                            sdba.updateLASTTSCOUNTERByBATCHCODE3(sbatch_code,stimestamp,""+batch_counter);
                            long l=0;
                            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                            // Auto-download counts as on when the preference has never been set.
                            boolean cb = sp.getBoolean("auto_download", true);
                            if(stype.equals("text"))
                            {
                                hint=2;
                                // Text rows are stored with final values 2 and 100, the same pair
                                // the image callback writes through the load-status and percentage
                                // updates once its download is saved.
                                l=sdba.insert4(smid, stid, sbatch_code, ssid, stype, sbody, sfeedback_reply, sfilename, sfilepath, stopic_id, stimestamp, stimestamp, stimestamp, ""+mf.getTimestamp(), "1", "2", "100");
                            }
                            else if(stype.equals("image"))
                            {
                                hint=3;
                                // The folder path is built from the pushed batch code. in_app_dir
                                // requires the folder to resolve inside Constants.APP_DIR and the
                                // pushed filename to resolve inside that folder, and the folder is
                                // created only when both hold.
                                final String image_folder_path=Constants.APP_DIR+sbatch_code+"/Images/";
                                File image_path=new File(image_folder_path);
                                final boolean in_app_dir=isUnder(new File(Constants.APP_DIR), image_path) && isUnder(image_path, new File(image_path, sfilename));
                                if(in_app_dir) image_path.mkdirs();
                                if(cb)
                                {
                                    // Stored first with 1 and 0 as the final two values; the
                                    // callback below raises them to 2 and 100 after saving the
                                    // bitmap.
                                    l=sdba.insert4(smid, stid, sbatch_code, ssid, stype, sbody, sfeedback_reply, sfilename, sfilepath, stopic_id, stimestamp, stimestamp, stimestamp, ""+mf.getTimestamp(), "1", "1", "0");
                                    imageUrls = new String[1];
                                    imageUrls[0]=Constants.SFILES_API+sfilename;
                                    // Later pushes overwrite smid and sfilename, so the callback keeps this push's own.
                                    final String image_mid=smid, image_filename=sfilename;
                                    // The download is asynchronous, so the callback can run after
                                    // this push's notification has been raised. It acts only when
                                    // a bitmap arrived and the path checks passed, and then sends
                                    // the messages refresh broadcast.
                                    imageLoader.loadImage(imageUrls[0], new SimpleImageLoadingListener()
                                    {
                                        @Override
                                        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage)
                                        {
                                            if (loadedImage != null && in_app_dir)
                                            {
                                                mf.saveBitmapToSDBoolean(loadedImage, image_folder_path, image_filename);
                                                sdba.updateLOADSTATUSBYMID4(image_mid, "2");
                                                sdba.updatePERCENTAGEBYMID4(image_mid, "100");
                                                Intent messagesIntent = new Intent();
                                                messagesIntent.setAction("com.my.arch.messages.refresh");
                                                sendBroadcast(messagesIntent);
                                            }
                                        }
                                    });
                                }
                                else
                                {
                                    // With auto-download off, the image row keeps 0 and 0 as its
                                    // final values and nothing is fetched here.
                                    l= sdba.insert4(smid, stid, sbatch_code, ssid, stype, sbody, sfeedback_reply, sfilename, sfilepath, stopic_id, stimestamp, stimestamp, stimestamp, ""+mf.getTimestamp(), "1", "0", "0");
                                }
                            }
                            else if(stype.equals("file"))
                            {
                                hint=4;
                                // File rows are always stored as not loaded. Even with
                                // auto-download on, only the batch's Files folder is created here,
                                // after the same APP_DIR containment check.
                                l= sdba.insert4(smid, stid, sbatch_code, ssid, stype, sbody, sfeedback_reply, sfilename, sfilepath, stopic_id, stimestamp, stimestamp, stimestamp, ""+mf.getTimestamp(), "1", "0", "0");
                                if(cb)
                                {
                                    final String file_folder_path=Constants.APP_DIR+sbatch_code+"/Files/";
                                    File file_path=new File(file_folder_path);
                                    if(isUnder(new File(Constants.APP_DIR), file_path)) file_path.mkdirs();
                                }
                            }
                            else if(stype.equals("schedule"))
                            {
                                hint=5;
                                l=sdba.insert4(smid, stid, sbatch_code, ssid, stype, sbody, sfeedback_reply, sfilename, sfilepath, stopic_id, stimestamp, stimestamp, stimestamp, ""+mf.getTimestamp(), "1", "2", "100");
                            }
                            // insert4 returning 0 or less counts as a failed insert: nothing is
                            // counted, and only a log line follows.
                            if(l>0)
                            {
                                scounter++;
                                // The linear search keeps sa_subjects free of duplicates, so
                                // ssubjects_counter counts distinct batches.
                                boolean listed=false;
                                for(int i=0;i<sa_subjects.size();i++)
                                {
                                    if(sa_subjects.get(i).equals(sbatch_code))listed=true;
                                }
                                if(!listed)
                                {
                                    sa_subjects.add(sbatch_code);
                                    ssubjects_counter++;
                                }
                                // With batches A, A, B: the first push sets subc_first to A and
                                // sstate to 0, the second keeps 0, and the third sets 1, giving
                                // scounter 3 and ssubjects_counter 2. Once sstate is 1 the middle
                                // branch cannot match, so it stays 1 until scounter is back at 1.
                                if(scounter==1)
                                {
                                    sstate=0;
                                    subc_first=sbatch_code;
                                }
                                else if(subc_first.equals(sbatch_code)&&scounter>1&&sstate==0)
                                {
                                    sstate=0;
                                }
                                else
                                {
                                    sstate=1;
                                }
                                if(stype.equals("text"))
                                {
                                    scounter1++;
                                }
                                else if(stype.equals("image"))
                                {
                                    scounter2++;
                                }
                                else if(stype.equals("file"))
                                {
                                    scounter3++;
                                }
                                else if(stype.equals("schedule"))
                                {
                                    scounter4++;
                                    // A schedule push stores its topic first, then one schedule
                                    // row for each element of the schedule_data JSON array.
                                    sdba.insert5(stopic_id,stid,sbatch_code,stopic_title,stopic_body);
                                    JSONArray jArray = new JSONArray(sschedule_data);
                                    for(int i=0;i<jArray.length();i++)
                                    {
                                        JSONObject scheduleItem = jArray.getJSONObject(i);
                                        // topic_id is read outside the inner try, so an element
                                        // without it throws to the outer catch. That ends the loop
                                        // and skips the notification, even though the message row
                                        // and counters are already updated.
                                        String topicId = scheduleItem.getString("topic_id");
                                        try {
                                            // An element lacking date, time or details is still
                                            // stored, with all three left empty.
                                            String date = scheduleItem.getString("date");
                                            String time = scheduleItem.getString("time");
                                            String details = scheduleItem.getString("details");
                                            sdba.insert6(topicId, stid, sbatch_code, date, time, details);
                                        }
                                        catch(Exception e)
                                        {
                                            sdba.insert6(topicId, stid, sbatch_code, "", "", "");
                                        }
                                    }
                                }
                                // The raw push text is passed, but the role 1 branch of
                                // generateNotification replaces it with text built from the
                                // counters.
                                generateNotification(context, message);
                            }
                            else
                            {
                                Logs.v("GCMONMESSAGE:RESULT","MESSAGE NOT INSERTED "+l);
                            }
                        }
                        else
                        {
                            Logs.v("GCMONMESSAGE:RESULT", "MESSAGE EXISTED MID "+smid+" "+ssid);
                        }
                    }
                    else
                    {
                        Logs.v("GCMONMESSAGE:RESULT", "NOT SUBSCRIBED WITH "+sbatch_code+" "+ssid);
                    }
                }
            }
            else if(gtype==2)
            {
                // For role 2, everything other than gcm and blog is treated as JSON and handled
                // under hint 2.
                message = data.getString("message");
                Logs.v("GCMONMESSAGE", "MESSAGE: " + message);
                if (message.equals("gcm"))
                {
                    hint = 1;
                }
                else if (message.equals("blog"))
                {
                    hint = 6;
                    blog_url=data.getString("blog_url");
                    blog_title=data.getString("title");
                    generateNotification(context, message);
                }
                else
                {
                    hint = 2;
                }
                if (hint == 2)
                {
                    try
                    {
                        // Proceeds only when the last row returned for id 1 gives a non-empty tid;
                        // ttid is an instance field, so it keeps that value between pushes handled
                        // by the same instance.
                        Cursor c = tdba.selectByID1(1);
                        c.moveToFirst();
                        while (!c.isAfterLast())
                        {
                            ttid = c.getString(c.getColumnIndex(tdba.KEY_TID));
                            c.moveToNext();
                        }
                        if (!"".equals(ttid))
                        {
                            // Rows from this query supply the feedback and subscriber totals that
                            // are read and incremented below.
                            Cursor c1 = tdba.selectByID9(1);
                            JSONObject jObject = new JSONObject(message);
                            // A push_type other than feedback or subscriber is ignored, and JSON
                            // errors in this block are swallowed by the inner catch without a log
                            // line.
                            String push_type = jObject.getString("push_type");
                            if (push_type.equals("feedback"))
                            {
                                // every field must be present, otherwise the push is dropped
                                jObject.getString("fid");
                                String sid = jObject.getString("sid");
                                String firstname = jObject.getString("firstname");
                                String batchCode = jObject.getString("batch_code");
                                jObject.getString("type");
                                jObject.getString("body");
                                jObject.getString("filename");
                                jObject.getString("filepath");
                                jObject.getString("created_at");
                                jObject.getString("status");
                                // Feedback is recorded only for a batch with exactly one matching
                                // row. The sender is updated by sid if exactly one row matches,
                                // otherwise inserted, with only the first name filled and every
                                // other column empty.
                                if ((tdba.selectByBATCHCODE3(batchCode).getCount()) == 1)
                                {
                                    if ((tdba.selectBySID2(sid).getCount()) == 1)
                                    {
                                        tdba.updateBySID2(sid, "", "", firstname, "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "");
                                    } else
                                    {
                                        tdba.insert2(sid, "", "", firstname, "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "");
                                    }
                                    // The feedback total is taken from the last row of c1,
                                    // incremented and written back, so a stored 7 becomes 8.
                                    int counter = 0;
                                    c1.moveToFirst();
                                    while (!c1.isAfterLast())
                                    {
                                        counter = Integer.parseInt(c1.getString(c1.getColumnIndex(tdba.KEY_FEEDBACKS)));
                                        c1.moveToNext();
                                    }
                                    tdba.updateByID92(1, "" + (counter + 1));
                                    tcounter1++;
                                    // Text follows the running counts: the very first feedback
                                    // names its sender, and later ones are summarised. After two
                                    // subscribers, a feedback gives tcounter1 1 and tcounter2 2,
                                    // so the text reads You got 1 new feedback(s) and have 2 new
                                    // subscriber(s).
                                    if (tcounter1 == 1 && tcounter2 == 0)
                                    {
                                        message = firstname + " has sent you a feedback.";
                                    }
                                    else if (tcounter1 == 0 && tcounter2 != 0)
                                    {
                                        message = "You have " + tcounter2 + " new subscriber(s).";
                                    }
                                    else if (tcounter1 != 0 && tcounter2 == 0)
                                    {
                                        message = "You got " + tcounter1 + " new feedback(s).";
                                    }
                                    else if (tcounter1 != 0 && tcounter2 != 0)
                                    {
                                        message = "You got " + tcounter1 + " new feedback(s) and have " + tcounter2 + " new subscriber(s).";
                                    }
                                    generateNotification(context, message);
                                }
                            }
                            else if (push_type.equals("subscriber"))
                            {
                                String sid = jObject.getString("sid");
                                String firstname = jObject.getString("firstname");
                                String batchCode = jObject.getString("batch_code");
                                jObject.getString("timestamp");
                                // Same storage rule as for feedback pushes, but the subscriber
                                // total is incremented instead.
                                if ((tdba.selectByBATCHCODE3(batchCode).getCount()) == 1)
                                {
                                    if ((tdba.selectBySID2(sid).getCount()) == 1)
                                    {
                                        tdba.updateBySID2(sid, "", "", firstname, "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "");
                                    }
                                    else
                                    {
                                        tdba.insert2(sid, "", "", firstname, "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "");
                                    }
                                    int counter = 0;
                                    c1.moveToFirst();
                                    while (!c1.isAfterLast()) {
                                        counter = Integer.parseInt(c1.getString(c1.getColumnIndex(tdba.KEY_SUBSCRIBERS)));
                                        c1.moveToNext();
                                    }
                                    tdba.updateByID91(1, "" + (counter + 1));
                                    tcounter2++;
                                    // Only the first subscriber, with no feedback yet, is named
                                    // together with its batch; a second subscriber gives You have
                                    // 2 new subscriber(s).
                                    if (tcounter1 == 0 && tcounter2 == 1)
                                    {
                                        message = firstname + " has subscribed to " + batchCode;
                                    }
                                    else if (tcounter1 == 0 && tcounter2 != 0)
                                    {
                                        message = "You have " + tcounter2 + " new subscriber(s).";
                                    }
                                    else if (tcounter1 != 0 && tcounter2 == 0)
                                    {
                                        message = "You got " + tcounter1 + " new feedback(s).";
                                    }
                                    else if (tcounter1 != 0 && tcounter2 != 0)
                                    {
                                        message = "You got " + tcounter1 + " new feedback(s) and have " + tcounter2 + " new subscriber(s).";
                                    }
                                    generateNotification(context, message);
                                }
                            }
                        }
                    }
                    catch(Exception e)
                    {

                    }
                }
            }
        }
        catch(Exception e)
        {
            // Parse errors, JSON errors and failed queries from either role end up here; the
            // message row and counters may already be updated when this runs.
            Logs.v("GCMONMESSAGE:ERROR", e.getMessage());
        }
    }
    /**
     * Clears the student running counts so the next stored message starts a fresh summary; sstate
     * and subc_first are set again when scounter next becomes 1.
     */
    public void reset()
    {
        scounter=0;
        scounter1=0;
        scounter2=0;
        scounter3=0;
        scounter4=0;
        ssubjects_counter=0;
        sa_subjects.clear();
    }
    /**
     * Clears the teacher feedback and subscriber counts that drive the summary text.
     */
    public void reset2()
    {
        tcounter1=0;
        tcounter2=0;
    }
    /**
     * Compares canonical paths, so . and .. segments are resolved before the prefix test. A
     * separator is appended to the base so a sibling with a longer name does not match: with base
     * /data/app, target /data/appx gives false, /data/app/x gives true, and the base itself gives
     * true. An IOException counts as outside.
     */
    private static boolean isUnder(File base, File target)
    {
        try
        {
            String b = base.getCanonicalPath();
            String t = target.getCanonicalPath();
            return t.equals(b) || t.startsWith(b.endsWith(File.separator) ? b : b + File.separator);
        }
        catch(IOException e)
        {
            return false;
        }
    }
    /**
     * Blog pushes are handled first whatever the role; otherwise gtype picks the student or
     * teacher layout. Exceptions are caught in every branch, and only the blog branch logs them.
     */
    private void generateNotification(Context context, String message)
    {
        Logs.v("GCMONNOTIFICATIONgenerateNotification", message+"");
        if(hint==6)
        {
            try
            {
                // Title and link are written to default shared preferences; the intent built below
                // carries no extras, so these keys are the only place this method stores them.
                SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
                sharedPreferences.edit().putString("blog_title", blog_title).apply();
                sharedPreferences.edit().putString("blog_url", blog_url).apply();
                String title = "ArchTheWay - Blog";
                // The parameter is replaced by the blog title, which becomes both the ticker and
                // the content text.
                message=blog_title;
                Logs.v("TEST",blog_title);
                Logs.v("TEST",blog_url);
                int icon = R.drawable.sicon_notification;
                long when = System.currentTimeMillis();
                NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
                NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                Intent ni=new Intent(context,ActivityBlog.class);
                ni.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                PendingIntent intent = PendingIntent.getActivity(context,0,ni,0);
                Notification notification = builder.setContentIntent(intent).setSmallIcon(icon).setTicker(message).setWhen(when).setContentTitle(title).setContentText(message).build();
                notification.flags |= Notification.FLAG_AUTO_CANCEL;
                notification.flags |= Notification.FLAG_NO_CLEAR;
                notification.defaults|=0x20;
                notificationManager.notify(++blog, notification);
            }
            catch(Exception e)
            {
                Logs.v("GCMONMESSAGE:ERROR", e.getMessage());
            }
        }
        else if(gtype==1)
        {
            try
            {
                // Both refresh broadcasts go out first, so they are sent even if building the
                // notification then fails.
                Intent homeIntent = new Intent();
                homeIntent.setAction("com.my.arch.home.refresh");
                context.sendBroadcast(homeIntent);
                Intent messagesIntent = new Intent();
                messagesIntent.setAction("com.my.arch.messages.refresh");
                context.sendBroadcast(messagesIntent);
                String title = "";
                // Title is KEY_TITLE from the last batch row matching the pushed batch code, or
                // empty when none matches; moveToNext from the initial position lands on the first
                // row.
                Cursor cs = sdba.selectByBATCHCODE3(sbatch_code);
                cs.moveToNext();
                while (!cs.isAfterLast())
                {
                    title = cs.getString(cs.getColumnIndex(sdba.KEY_TITLE));
                    cs.moveToNext();
                }
                message="";
                String ticker;
                // Ticker shows the message body, or the topic title for schedules, cut to 30
                // characters, so a 45-character body shows its first 30.
                if(hint!=5)
                {
                    ticker=sbody;
                }
                else
                {
                    ticker=stopic_title;
                }
                if(ticker.length()>30) ticker=ticker.substring(0, 30);
                int icon = R.drawable.sicon_notification;
                long when = System.currentTimeMillis();
                NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
                NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                Intent ni=null;
                // Within one batch (sstate 0), a lone text shows its body and a lone image, file
                // or schedule shows 1 new image., 1 new document. or 1 new schedule.; more
                // messages show N new messages. Across batches the title becomes Arch and the text
                // N new messages from M subjects.; only the text case with several batches adds
                // the SPLASH extra.
                switch(hint)
                {
                    case 2:
                        if(sstate==0)
                        {
                            if(scounter==1)
                                message=sbody;
                            else
                                message=scounter+" new messages.";
                            ni=new Intent(context,SActivityFlag.class);
                        }
                        else if(sstate==1)
                        {
                            title="Arch";
                            message=scounter+" new messages from "+ssubjects_counter+" subjects.";
                            ni=new Intent(context,SActivityFlag.class);
                            ni.putExtra("SPLASH","SPLASH");
                        }
                        break;
                    case 3:
                        if(sstate==0)
                        {
                            if(scounter==1)
                                message=scounter+" new image.";
                            else message=scounter+" new messages.";
                            ni=new Intent(context,SActivityFlag.class);
                        }
                        else if(sstate==1)
                        {
                            title="Arch";
                            message=scounter+" new messages from "+ssubjects_counter+" subjects.";
                            ni=new Intent(context,SActivityFlag.class);
                        }
                        break;
                    case 4:
                        if(sstate==0)
                        {
                            if(scounter==1)
                                message=scounter+" new document.";
                            else message=scounter+" new messages.";
                            ni=new Intent(context,SActivityFlag.class);
                        }
                        else if(sstate==1)
                        {
                            title="Arch";
                            message=scounter+" new messages from "+ssubjects_counter+" subjects.";
                            ni=new Intent(context,SActivityFlag.class);
                        }
                        break;
                    case 5:
                        if(sstate==0)
                        {
                            if(scounter==1)
                                message=scounter+" new schedule.";
                            else message=scounter+" new messages.";
                            ni=new Intent(context,SActivityFlag.class);
                        }
                        else if(sstate==1)
                        {
                            title="Arch";
                            message=scounter+" new messages from "+ssubjects_counter+" subjects.";
                            ni=new Intent(context,SActivityFlag.class);
                        }
                        break;
                    default:
                        break;
                }
                // All role 1 notifications use id 0, so each one replaces the previous summary
                // instead of stacking.
                ni.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                PendingIntent intent = PendingIntent.getActivity(context,0,ni,0);
                Notification notification = builder.setContentIntent(intent).setSmallIcon(icon).setTicker(ticker).setWhen(when).setContentTitle(title).setContentText(message).build();
                notification.flags |= Notification.FLAG_AUTO_CANCEL;
                notification.flags |= Notification.FLAG_NO_CLEAR;
                notification.defaults|=0x20;
                notification.defaults|=Notification.DEFAULT_SOUND;
                notification.defaults|=Notification.DEFAULT_VIBRATE;
                notificationManager.notify(0, notification);
            }
            catch(Exception e)
            {

            }
        }
        else if(gtype==2)
        {
            try
            {
                // Teacher notifications show the counter text built in onMessageReceived and also
                // use id 0, replacing the last one.
                String title="Arch Teacher";
                int icon = R.drawable.ticon_notification;
                long when = System.currentTimeMillis();
                NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
                NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                Intent ni=new Intent(context,TActivityFlag.class);
                ni.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                PendingIntent intent = PendingIntent.getActivity(context,0,ni,0);
                Notification notification = builder.setContentIntent(intent).setSmallIcon(icon).setTicker(message).setWhen(when).setContentTitle(title).setContentText(message).build();
                notification.flags |= Notification.FLAG_AUTO_CANCEL;
                notification.flags |= Notification.FLAG_NO_CLEAR;
                notification.defaults|=0x20;
                notificationManager.notify(0, notification);
            }
            catch(Exception e)
            {

            }
        }
    }
}
