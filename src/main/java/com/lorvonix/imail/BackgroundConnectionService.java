/*
 * Runs one mail check per intent. It reads the stored "user" value and logs in through the branch
 * that the address selects. Web branches post a login form and scrape the returned HTML, while the
 * IMAP and POP3 branches read the last inbox message through JavaMail. Each branch reduces what it
 * finds to a numeric string and fills the notification title and body. That value is compared with
 * the one saved under "email": a larger value posts a notification, and the new value then
 * replaces the saved one. A partial wake lock and a Wi-Fi lock are held from the start of each
 * check and released in onDestroy.
 */
package com.lorvonix.imail;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.wifi.WifiManager;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.text.Html;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.Random;

import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.Session;
import javax.mail.Store;
import javax.mail.internet.InternetAddress;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public class BackgroundConnectionService extends IntentService {




        public BackgroundConnectionService() {

                super("ConnectionServices");



        }



        /**
         * Because the ID is fixed, each notify call replaces the previous notification instead of
         * adding another.
         */
        public static final int NOTIFICATION_ID = 10001;
        /**
         * text is the ticker line; contentTitle and contentText become the notification's title
         * and body and are set by whichever branch ran last.
         */
        CharSequence text;
        CharSequence contentTitle;
        CharSequence contentText;
        /**
         * Holds the minute stamp or message count saved by the previous check.
         */
        String lastNewestMail;
        


		/**
		 * Both locks are created on the first intent and reused afterwards; they are acquired only
		 * when not already held and released in onDestroy.
		 */
		private PowerManager.WakeLock wl;
    	WifiManager.WifiLock wifiLock = null;

        @Override

        protected void onHandleIntent(Intent intent) {

			PowerManager pm = (PowerManager) this.getSystemService(Context.POWER_SERVICE);
			if (wl == null) wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "WakeUp");
			if (!wl.isHeld()) wl.acquire();
			WifiManager wifi = (WifiManager)this.getSystemService(Context.WIFI_SERVICE);
			if (wifiLock == null) wifiLock = wifi.createWifiLock(WifiManager.WIFI_MODE_FULL,"MyWifiLock");
			if(!wifiLock.isHeld())
				wifiLock.acquire();

                try {

                	SharedPreferences app_preferences = PreferenceManager.getDefaultSharedPreferences(this);
                	String user=app_preferences.getString("user",""); 	
                	// Fields split on '/': "name@host/pw" gives [name@host, pw].
                	String[] up=user.split("/");
                	// A tagged account "name@host/arubak/pw" splits into [name@host, arubak, pw],
                	// so the password is moved into slot 1.
                	if(user.contains("/arubak")) {up[1]=up[2];}
                	// Reverses the substitution made on the login screen, so the real commas and
                	// slashes are sent.
                	up[1]=up[1].replace("¹", ",").replace("²", "/");
                    String newestMail="";
                    text="Ci sono nuove email!";
                    // Defaults: the HTTP readers overwrite these with their own defaults, and the
                    // mail-store branches overwrite them with the sender and subject.
                    contentTitle="";
                    contentText="";    
                	if((user.contains("@libero")) || (user.contains("@inwind")) || (user.contains("@blu"))) {
                		// DefaultHttpClient keeps cookies between requests, so the inbox request
                		// below is sent with the session from this login post.
                		DefaultHttpClient httpclient = new DefaultHttpClient();
                		HttpPost httppost = new HttpPost("https://login.libero.it/logincheck.php");

                		try {

                			// Add your data

                			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();

                			nameValuePairs.add(new BasicNameValuePair("LOGINID",up[0]));

                			nameValuePairs.add(new BasicNameValuePair("PASSWORD",up[1]));

                			nameValuePairs.add(new BasicNameValuePair("SERVICE_ID","m_mail"));

                			nameValuePairs.add(new BasicNameValuePair("RET_URL","http://m.mailbeta.libero.it/m/wmm/auth/check"));

                			nameValuePairs.add(new BasicNameValuePair("LAYOUT","m"));

                			httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));



                			// Execute HTTP Post Request

                			httpclient.execute(httppost);
                			HttpPost httppost1 = new HttpPost("http://m.libero.it/mail");
                        	Random random = new Random();
                			// The user agent is a mobile browser string whose version digits are
                			// random values from 0 to 8.
                			httppost1.setHeader("User-Agent", 
                					"Mozilla/5.0 (iPhone; U; CPU iPhone OS "+random.nextInt(9)+"_"+random.nextInt(9)+"_"+random.nextInt(9)+" like Mac OS X; en) AppleWebKit/420+ (KHTML, like Gecko) Version/"+random.nextInt(9)+"."+random.nextInt(9) +" Mobile/1C25 Safari/419.3");

                			// Any failure in this branch is swallowed and leaves newestMail empty,
                			// so the numeric comparison below throws and the save is skipped.
                			newestMail=readLiberoInbox(httpclient.execute(httppost1).getEntity().getContent());
                			httpclient.getConnectionManager().shutdown();

                		} catch (Exception e) {

                		}
                	}





                	if((user.contains("@tiscali"))) {

                		// These settings go into the process-wide system properties.
                		// Session.getDefaultInstance returns the session built by the first call
                		// in the process, so values set here only apply if that first call came
                		// after them.
                		Properties props = System.getProperties();

                		props.setProperty("mail.imap.socketFactory.class", "javax.net.ssl.SSLSocketFactory");

                		props.setProperty("mail.imap.socketFactory.fallback", "false");

                		props.setProperty("mail.imaps.port", "993");
          		props.setProperty("mail.imaps.connectiontimeout", "5000");

          props.setProperty("mail.imaps.timeout", "5000");



                		// Get a Session object

                		Session session = Session.getDefaultInstance(props);



                		// Get a Store object

                		Store store = session.getStore("imaps");

                		
                		store.connect("imap.tiscali.it",up[0], up[1]);



                		// Get "INBOX"

                		Folder folder = store.getFolder("inbox");



                		folder.open(Folder.READ_ONLY);






                		// Only message handles are loaded; the loop starts and ends at the last
                		// index, so it reads just the newest message.
                		Message [] messages = folder.getMessages();




                		// An empty inbox leaves newestMail empty, which ends the same way as a
                		// failed check.
                		if(messages.length>0) {



                		// only the most recent message is looked at
                		for (int i=messages.length-1;i<messages.length;i++) {

                			// InternetAddress.toString joins the From addresses; a null result or
                			// subject keeps the default text.
                			String from = InternetAddress.toString( messages[i].getFrom() );
                			if(from!=null) {contentTitle=from;}
                			String subject = messages[i].getSubject();

                			if(subject!=null) {contentText=subject;}


                			Date date = messages[i].getReceivedDate();

                			if(date!=null) {

                				SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MMM/yyyy HH:mm", Locale.ITALIAN); 



                				// Formatting and then parsing at minute precision drops the
                				// seconds. The second format gives a 12-digit yyyyMMddHHmm stamp,
                				// so a later minute is always a larger number, and the final
                				// comparison relies on that.
                				Date myDate = dateFormat.parse(dateFormat.format(date));



                				SimpleDateFormat timeFormat = new SimpleDateFormat("yyyyMMddHHmm", Locale.ITALIAN);



                				newestMail=timeFormat.format(myDate);

                			}



                		} // for 

                		}

                		folder.close(true);

                		store.close();
                		
                		
                		
                }

                // Tagged accounts also come here; all three cases share the POP3S port and
                // timeouts.
                if((user.contains("@alice")) || (user.contains("@tin")) || (user.contains("/arubak"))) {

              		Properties props = System.getProperties();

                    props.setProperty("mail.pop3s.port",  "995");

                	props.setProperty("mail.pop3s.connectiontimeout", "5000");

                	props.setProperty("mail.pop3s.timeout", "5000");


              		// Get a Session object

              		Session session = Session.getDefaultInstance(props);



              		// Get a Store object

              		Store store = session.getStore("pop3s");
              		if((user.contains("@alice"))) {store.connect("in.alice.it",up[0], up[1]);}
              		if((user.contains("@tin"))) {store.connect("box.tin.it",up[0], up[1]);}
              		if((user.contains("/arubak"))) {store.connect("pop3."+up[0].substring(up[0].indexOf("@")+1),up[0], up[1]);}


              		// Get "INBOX"

              		Folder folder = store.getFolder("inbox");



              		folder.open(Folder.READ_ONLY);






              		Message [] messages = folder.getMessages();




              		if(messages.length>0) {



              		// only the most recent message is looked at
              		for (int i=messages.length-1;i<messages.length;i++) {

              			String from = InternetAddress.toString( messages[i].getFrom() );
              			// Removes UTF-8 Q-encoding markers and turns "=20" into a space; any other
              			// escape stays as it is.
              			if(from!=null) {contentTitle=from.replace("=?UTF-8?Q?", "").replace("=20", " ").replace("?=", "");}
              			String subject = messages[i].getSubject();

              			if(subject!=null) {contentText=subject;}


              			// This branch uses the sent date, while the IMAP branch uses the received
              			// date.
              			Date date = messages[i].getSentDate();



              			if(date!=null) {

              				SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MMM/yyyy HH:mm", Locale.ITALIAN); 



              				Date myDate = dateFormat.parse(dateFormat.format(date));



              				SimpleDateFormat timeFormat = new SimpleDateFormat("yyyyMMddHHmm", Locale.ITALIAN);



              				newestMail=timeFormat.format(myDate);

              			}



              		} // for 

              		}

              		folder.close(true);

              		store.close();



              }

                	// For this account the value compared below is a message count from the page,
                	// not a time stamp.
                	if((user.contains("@virgilio"))) {
                		DefaultHttpClient httpclient = new DefaultHttpClient();
                		HttpPost httppost = new HttpPost("https://mobimail.virgilio.it/cp/ps/Main/login/WrapLogin");

                		try {

                			// Add your data

                			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();

                			nameValuePairs.add(new BasicNameValuePair("u",up[0]));

                			nameValuePairs.add(new BasicNameValuePair("password",up[1]));

                			nameValuePairs.add(new BasicNameValuePair("d","virgilio.it"));

                			httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));



                			// Execute HTTP Post Request

                			httppost.setHeader("User-Agent", 
                					"IE");
                			newestMail=readVirgilioCount(httpclient.execute(httppost).getEntity().getContent());
                			httpclient.getConnectionManager().shutdown();

                		} catch (Exception e) {

                		}
                	}




                	
                	

        		// The default "0" means the first successful check with any positive value posts a
        		// notification.
        		lastNewestMail=app_preferences.getString("email", "0");
        		Log.i("infos", "infos:"+newestMail+" - "+lastNewestMail);
        			// Both values go through parseDouble. An empty or non-numeric string throws
        			// here, which jumps to the catch and leaves the saved value unchanged.
        			if(Double.parseDouble(newestMail)>Double.parseDouble(lastNewestMail))

        			{



        				addDefaultNotification();

        				

        			} 
        			
        			// The new value is saved even when it is not larger, so a lower value, such as
        			// a smaller count, becomes the new baseline.
        			lastNewestMail=newestMail;

        			SharedPreferences.Editor editor = app_preferences.edit();
                    editor.putString("email", lastNewestMail);
                    editor.commit();
        			

                        

                } catch (Exception e) {

                		Log.i("infos", "err:"+e);

                }
                System.gc();

                try {



                	this.stopSelf();

                } catch (Exception e1) {

                }

        }
        /**
         * Releases the locks taken in onHandleIntent, checking each one for null and for whether
         * it is held.
         */
        public void onDestroy()	{
    		super.onDestroy();
    		if (wl!=null && wl.isHeld()) {
    			wl.release();
    		}
    		if (wifiLock!=null && wifiLock.isHeld()) {
    			wifiLock.release();
    		}
    	}
        /**
         * Reads the page line by line until a line contains "row_mail_date". It splits that line
         * on "row_mail" and takes the sender from the second segment, the subject from the
         * second-to-last and the date from the last. Each segment is prefixed with '<' before
         * Html.fromHtml turns it into plain text. Returns "" when no line matches or any step
         * throws; title and body then keep the defaults set at the start.
         */
        private String readLiberoInbox(InputStream is) {



        		BufferedReader rd;
        		String line = "";
        		String total = "";
        		String from = "iMail";



        		contentTitle=from;
        		contentText="Ci sono nuove email!";

        		try {

        		        rd = new BufferedReader(new InputStreamReader(is));

        		        while (((line = rd.readLine()) != null) && (!line.contains("row_mail_date"))) {

        		        }



        		if(line!=null) {
        			String[] data=line.split("row_mail");


        			// Drops the first four characters of the converted text.
        			from = Html.fromHtml("<"+data[1]).toString().substring(4);

        			contentTitle=from;

        			from = Html.fromHtml("<"+data[data.length-2]).toString();

        			contentText=from;    			   	 			


        			// Turns '-', space and ':' into '/' and splits on it, so "D-M-Y h:m" becomes
        			// [D, M, Y, h, m].
        			data = Html.fromHtml("<"+data[data.length-1]).toString().replace("-", "/").replace(" ", "/").replace(":", "/").split("/");	




        			// Reorders the parts into Y M D h m, matching the yyyyMMddHHmm order used by
        			// the other branches.
        			total = data[2]+data[1]+data[0]+data[3]+data[4];

        		}
        		} catch (Exception e) {

        		}

                System.gc();
        		return total;



        	}
        /**
         * Finds the first line containing ">| Hai " and returns the text after "Hai " up to the
         * next space, so "…>| Hai 3 x" gives "3". Title and body are reset to defaults, since only
         * a count is read. Returns "" when no line matches.
         */
        private String readVirgilioCount(InputStream is) {



        		BufferedReader rd;
        		String line = "";
        		String total = "";
        		String from = "iMail";



        		contentTitle=from;
        		contentText="Ci sono nuove email!";

        		try {

        		        rd = new BufferedReader(new InputStreamReader(is));

        		        while (((line = rd.readLine()) != null) && (!line.contains(">| Hai "))) {

        		        }



        		if(line!=null) {
        			String[] data=line.split("Hai ");	

        			// If no space follows the number, indexOf returns -1 and substring throws; the
        			// catch then returns "".
        			total=data[1].substring(0,data[1].indexOf(" "));

        		}
        		} catch (Exception e) {

        		}

                System.gc();
        		return total;



        	}
        /**
         * Builds the notification from text, contentTitle and contentText as the last check left
         * them; tapping it opens HellowebviewActivity.
         */
        private void addDefaultNotification() {
        	NotificationManager notificationManager = (NotificationManager) getSystemService(
    			      Context.NOTIFICATION_SERVICE);
    			    int icon = R.drawable.icon_notif;
    			    long when = System.currentTimeMillis() ;
    			    Intent intent = new Intent(this, HellowebviewActivity.class);
    			    PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intent, 0);    		
    			    Notification notification = new Notification(icon, text, when);
    			    // The pattern alternates off and on durations: start at once, vibrate 100 ms,
    			    // pause 200 ms, vibrate 300 ms.
    			    notification.vibrate = new long[] {0,100,200,300}; 
    		        // The LED is red and blinks 300 ms on and 300 ms off.
    		        notification.ledARGB = Color.RED;
    	         	notification.ledOffMS = 300;
    	         	notification.ledOnMS = 300;
    	         	notification.defaults |= Notification.DEFAULT_LIGHTS;
    	            	notification.flags |= Notification.FLAG_SHOW_LIGHTS;

    	            	
    	            	// Auto-cancel removes the notification once the user taps it.
    	            	notification.flags |= Notification.FLAG_AUTO_CANCEL;
    			    notification.defaults |= Notification.DEFAULT_SOUND;
    	              notification.setLatestEventInfo(this, contentTitle, contentText,contentIntent);    			  
    			    notificationManager.notify(NOTIFICATION_ID, notification);
    			    System.gc();
    		
        }
        

}
