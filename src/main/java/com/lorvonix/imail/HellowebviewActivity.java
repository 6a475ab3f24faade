/*
 * Hosts provider webmail pages in a WebView for a list of saved accounts. LoginTask reads the
 * current account entry from preferences and calls postWebview, which posts the credentials with
 * HttpClient. readLoginPage then scans the reply for a success line and a session query suffix,
 * and the session cookies are copied into the WebView's CookieManager before the inbox loads.
 * onPostExecute either fills the folder links through links or offers the choices in relog, and
 * the fields acc, paramet, ok, sito and linki carry state between these steps. A sliding menu
 * holds the folder list on one side and the account list on the other, and MyWebViewClient
 * restyles each finished page by injecting CSS and scripts.
 */
package com.lorvonix.imail;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.text.Html;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.google.ads.AdRequest;
import com.google.ads.AdView;
import com.slidingmenu.lib.SlidingMenu;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

@SuppressLint({ "NewApi", "HandlerLeak" })
public class HellowebviewActivity extends SherlockActivity {
	public WebView mWebView;
	// Static copy of mWebView, reassigned on every onCreate, so loadUrls can reach the WebView
	// without an activity reference.
	static WebView sWebView; 
	// sito is the final URL of the latest login attempt and is handed to relog. listacc is the
	// comma-separated account list from the "account" preference, where each entry is followed by
	// a comma.
	String sito, listacc;	
	// Current account entry copied from the "user" preference by LoginTask, in the form
	// user/password, or user/arubak/password for entries containing "/arubak".
	String acc;
	Spinner sp;
	SlidingMenu menu;
	// Query suffix taken from the login reply by readLoginPage, beginning with "&" when found and
	// empty otherwise; links appends it to the folder URLs.
	String paramet;
	// Set to 1 by links and reset by the next onPageFinished, which clears the WebView history at
	// that moment.
	public int clearHistoryOnLoad;
	// ok is 1 when readLoginPage found its marker line; progr holds the seek bar value chosen in
	// ShowDialog until OK saves it.
	int ok, progr;
	ArrayAdapter<CharSequence> arrayAdapter;
	// Preference file and key that hold the last seen versionCode for init.
	private static final String PRIVATE_PREF = "iMail";
	private static final String VERSION_KEY = "1";
    public String murl; 

	// Labels of the five folder rows; index i here matches linki[i] and folderIcons[i].
	String[] folderNames = { "Ricevuta", "Inviata", "Bozze",  "Spam", "Cestino" }; 
	// Indexes 0 to 4 are folder URLs and index 5 is the compose URL. All stay empty strings until
	// links has run.
	String[] linki = { "", "", "", "", "", "" };  
	// Six icons are listed, but the loop in onCreate reads only the first five.
	int[] folderIcons = { R.drawable.ic_menu_home, R.drawable.ic_menu_send,
			R.drawable.ic_menu_save_draft, R.drawable.ic_menu_report_spam,
			R.drawable.ic_menu_delete,
			R.drawable.ic_menu_info_details };

	// Detects a first install or an upgrade by comparing the package versionCode with the value
	// stored under VERSION_KEY.
	private void init() {
		SharedPreferences sharedPref = getSharedPreferences(PRIVATE_PREF, MODE_PRIVATE);
		int currentVersionNumber = 0;
		int savedVersionNumber = sharedPref.getInt(VERSION_KEY, 0);
		// If the package lookup throws, currentVersionNumber stays 0, the comparison below fails
		// and nothing is written.
		try {
			PackageInfo pi = getPackageManager().getPackageInfo(getPackageName(), 0);
			currentVersionNumber = pi.versionCode;
		} catch (Exception e) {
	}
	if (currentVersionNumber > savedVersionNumber) {
	    // A saved value of 0 means nothing was stored before. The default notification setting is
	    // then 5 steps, which ShowDialog shows as 25 minutes, and the dialog opens once.
	    if (savedVersionNumber == 0){
			SharedPreferences app_preferences = PreferenceManager.getDefaultSharedPreferences(this);
			SharedPreferences.Editor editor = app_preferences.edit();
			editor.putInt("notif", 5);
			editor.commit();
			ShowDialog();
			}
		// Storing the current version makes later launches with the same versionCode skip this
		// block.
		SharedPreferences.Editor editor = sharedPref.edit();
		editor.putInt(VERSION_KEY, currentVersionNumber);
		editor.commit();
	}
	}
	
	// Loads Url in whichever WebView the latest onCreate stored in sWebView.
	public static void loadUrls(String Url){
		sWebView.loadUrl(Url);
	}
	
	@Override
	@SuppressLint("SetJavaScriptEnabled")
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		// init runs before the WebView is set up, so its first-run dialog appears over the freshly
		// set content view.
		init();
        // The sync manager must exist before onResume and onPause call
        // CookieSyncManager.getInstance.
        CookieSyncManager.createInstance(this);

		try {
			// Starts the login in the background. Its UI steps go through runOnUiThread and
			// onPostExecute, which are posted to the main thread and so run after this method has
			// assigned mWebView and arrayAdapter.
			new LoginTask().execute();
			RatingHelper.app_launched(this);
			mWebView = (WebView) findViewById(R.id.webview);
			mWebView.getSettings().setJavaScriptEnabled(true);
			// Page loads, SSL errors and the injected styling are all handled by MyWebViewClient.
			mWebView.setWebViewClient(new MyWebViewClient());
			
			mWebView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
            mWebView.getSettings().setBuiltInZoomControls(true);
            mWebView.getSettings().setSupportZoom(true);
            

            
            sWebView = mWebView;

	      // Sends a broadcast with this action string; ShowDialog sends the same one after the
	      // notification interval is saved.
	      Intent intent = new Intent();
	      intent.setAction("com.lorvonix.imail.StartMyServiceAtBootReceiver");
	      this.sendBroadcast(intent);
			
			// LEFT_RIGHT gives two panels: the primary menu_frame holds the folder list and the
			// secondary_menu holds the account list and buttons.
			menu = new SlidingMenu(this);
			menu.setMode(SlidingMenu.LEFT_RIGHT);
			menu.setTouchModeBehind(SlidingMenu.TOUCHMODE_MARGIN);
			menu.attachToActivity(this, SlidingMenu.SLIDING_CONTENT);
			menu.setBehindOffsetRes(R.dimen.slidingmenu_offset);
			menu.setMenu(R.layout.menu_frame);
			menu.setSecondaryMenu(R.layout.secondary_menu);

			listacc = PreferenceManager.getDefaultSharedPreferences(this).getString("account", "");
			
			String[] account = listacc.split(",");
			arrayAdapter = new ArrayAdapter<CharSequence>(this,android.R.layout.simple_list_item_1,new ArrayList(Arrays.asList(account)));

			ListView accountList = (ListView) findViewById(R.id.list_account); 
			accountList.setAdapter(arrayAdapter);
			accountList.setOnItemClickListener(new AdapterView.OnItemClickListener() { 
				// Selecting a row makes the matching stored entry the current user and logs in
				// again.
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) { 

					SharedPreferences app_preferences = PreferenceManager.getDefaultSharedPreferences(HellowebviewActivity.this);
					SharedPreferences.Editor editor = app_preferences.edit();
					
					String[] account = app_preferences.getString("account", "").split(",");
					
					  // An entry matches when it contains the displayed name followed by "/". If
					  // several match, the last one wins, and if none match, acc keeps its
					  // previous value.
					  for (int i = 0; i < account.length; i++) {
					        if (account[i].contains(arrayAdapter.getItem(position)+"/")){
					        	acc = account[i];
					        	}
					       }
						editor.putString("user", acc);
					editor.commit();
					
					new LoginTask().execute();
					}
			});
			

            // A long press asks for confirmation and then deletes that account from the stored
            // list and from the adapter.
            accountList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(final AdapterView<?> parent, final View view, final int position, final long id) {
                DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which){
                        case DialogInterface.BUTTON_POSITIVE:
                        	SharedPreferences app_preferences = PreferenceManager.getDefaultSharedPreferences(HellowebviewActivity.this);
                        	SharedPreferences.Editor editor = app_preferences.edit();
                        	
                        	listacc = app_preferences.getString("account", "");
                        	String[] account = listacc.split(",");

                        	        String kept = "";
                        	        for (int i = 0; i < account.length; i++) {
                        	            if (!account[i].contains(arrayAdapter.getItem(position)+"/")){
                        	                kept = kept + account[i] + ",";
                        	            }
                        	        }
                        	        listacc = kept;
                        	        
                        	        editor.putString("account", listacc);
                        	        // Deleting the current account switches to the first remaining
                        	        // entry, or to an empty user when none remain, and starts a
                        	        // new login.
                        	        if (acc.contains(arrayAdapter.getItem(position))){
                        	        acc = "";
                        	            if (!kept.isEmpty()){
                        	            	// Relies on kept always ending in a comma, so
                        	            	// indexOf(",") finds the end of the first entry.
                        	            	acc = kept.substring(0, kept.indexOf(","));   
                        	            }
                        	            editor.putString("user", acc);
                                		new LoginTask().execute();
                        	        }
                        	    	editor.commit();
                                	// The row is removed from the adapter after the commit, so
                                	// getItem(position) above still refers to the deleted row.
                                	arrayAdapter.remove(arrayAdapter.getItem(position));
                                	arrayAdapter.notifyDataSetChanged();
                            break;

                        }
                    }
                };
                AlertDialog.Builder builder = new AlertDialog.Builder(HellowebviewActivity.this);
                builder.setMessage("Vuoi eliminare questo account?").setPositiveButton("Si", dialogClickListener)
                    .setNegativeButton("Annulla", dialogClickListener).show();
                // notifies the widget that the long click has already been handled
                return true;
            }
            });
			
			// Builds the five folder rows; the icon goes in as the text of a resource id, which
			// SimpleAdapter parses when it fills the image view.
			List<HashMap<String, String>> aList = new ArrayList<HashMap<String, String>>(); 
			for (int i = 0; i < 5; i++) {
				HashMap<String, String> hm = new HashMap<String, String>();
				hm.put("txt", folderNames[i]);
				hm.put("flag", Integer.toString(folderIcons[i]));
				aList.add(hm);
			}
			
			String[] from = { "flag", "txt" }; 
			int[] to = { R.id.flag, R.id.txt };
			SimpleAdapter folderAdapter = new SimpleAdapter(getBaseContext(), aList,	R.layout.listview_layout, from, to);
			ListView folderList = (ListView) findViewById(R.id.list_menu);
			folderList.setAdapter(folderAdapter);
			folderList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				// Closes the sliding menu and loads the folder URL for the tapped row, which is
				// empty until links has filled linki.
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					menu.showContent();
					switch (position) {
					case 0:
						mWebView.loadUrl(linki[0]);
						break;
					case 1:
						mWebView.loadUrl(linki[1]);
						break;
					case 2:
						mWebView.loadUrl(linki[2]);
						break;
					case 3:
						mWebView.loadUrl(linki[3]);
						break;
					case 4:
						mWebView.loadUrl(linki[4]);
						break;
					}
				}
			});
			
			mWebView.setWebChromeClient(new WebChromeClient() {
					  // Keeps the upload callback in mUploadMessage and opens an image picker;
					  // onActivityResult later hands the chosen Uri back to the page.
					  public void openFileChooser(ValueCallback<Uri> uploadMsg) {
					try {
					      mUploadMessage = uploadMsg;
					  Intent i = new Intent(Intent.ACTION_GET_CONTENT);
					      i.addCategory(Intent.CATEGORY_OPENABLE);
					      i.setType("image/*");
					      HellowebviewActivity.this.startActivityForResult( Intent.createChooser( i, "Image Chooser" ), FILECHOOSER_RESULTCODE );
					} catch (Exception e){}
				  }
					  // The two- and three-argument variants ignore their extra arguments and
					  // delegate to the one-argument form.
					  public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType) {
					   openFileChooser(uploadMsg);
					  }
					  public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
					  openFileChooser(uploadMsg);
					  }
				  // Replaces the page's JavaScript alert with a native dialog. It cannot be
				  // cancelled, so the page stays blocked until OK confirms the result.
				  public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
				   new AlertDialog.Builder(view.getContext())
				     .setMessage(message)
				     .setPositiveButton(android.R.string.ok,
				       new AlertDialog.OnClickListener() {
				        public void onClick(DialogInterface dialog, int which) {
				         result.confirm();
				        }
				       })
				     .setCancelable(false)
				     .create()
				     .show();
				   // Returning true tells the WebView that this alert has been handled here.
				   return true;
				  }
			});	
			// Hands file downloads from the page to the system DownloadManager instead of the
			// WebView; any exception is swallowed, so a failed download shows nothing beyond the
			// toast.
			mWebView.setDownloadListener(new DownloadListener() {
				@SuppressLint("NewApi")
				@TargetApi(Build.VERSION_CODES.GINGERBREAD)
				@Override
				public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype,	long contentLength) 
				{
				try {
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO){
						final DownloadManager.Request   request = new DownloadManager.Request(Uri.parse(url));
						// The file name comes from the URL, the Content-Disposition header and the
						// MIME type.
						final String filename = URLUtil.guessFileName(url, contentDisposition, mimetype);
						String cookies = CookieManager.getInstance().getCookie(url);
						request.setMimeType(mimetype);
						// Sends the WebView's cookies for this URL, so the download runs in the
						// same logged-in session as the page.
						request.addRequestHeader("cookie", cookies);
						request.setDescription("Download...");
						request.setTitle(filename);
						Toast.makeText(getApplicationContext(), "Download", Toast.LENGTH_SHORT).show();
						// The media scan and the completion notification are only requested on
						// Honeycomb and later.
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
							request.allowScanningByMediaScanner();
							request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
							}
						String path;
						try {
							// Saves into the public Downloads directory. If that throws, it
							// retries with a path built from the download cache directory.
							request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, filename);
						} catch (Exception e){
							path = Environment.getDownloadCacheDirectory().getAbsolutePath();
							path = path + "/Download/";
							request.setDestinationInExternalPublicDir(path, filename); 
						}
						final DownloadManager dm = (DownloadManager) HellowebviewActivity.this.getSystemService(Context.DOWNLOAD_SERVICE);
						dm.enqueue(request);
							}
				} catch (Exception e){
				}
				}

			});
			
			mWebView.requestFocus(View.FOCUS_DOWN);
			// Gives the WebView focus on every press and release so its form fields can take
			// keyboard input. Returning false leaves the touch for the WebView to handle.
			mWebView.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event)
				{
					switch (event.getAction())
					{
						case MotionEvent.ACTION_DOWN:
						case MotionEvent.ACTION_UP:
							if (!v.hasFocus())
							{
								v.requestFocus();
							}
							break;
					}
					return false;
				}
			});
			
		} catch (Exception e){}
		
        // Opens the AndroidLogin screen to add an account.
        Button button_add = (Button) findViewById(R.id.button_add);
        button_add.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	
            	Intent intent = new Intent(HellowebviewActivity.this, AndroidLogin.class);
            	intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            	startActivity(intent);
            }
        });
        
        Button button1 = (Button) findViewById(R.id.button1);
        button1.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Reload reuses the current page and session and does not log in again.
				mWebView.reload();
			}
        });
        
		System.gc();
	}

    // Lets the user set the notification interval. The seek bar runs from 0 to 10 and each step
    // means 5 minutes, so a progress of 3 shows "15 minuti".
    public void ShowDialog(){
	    AlertDialog.Builder popDialog = new AlertDialog.Builder(this);
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
             View dialogLayout = inflater.inflate(R.layout.activity_dialog,(ViewGroup) findViewById(R.id.layout_dialog));
             final TextView intervalText = (TextView)dialogLayout.findViewById(R.id.txtItem1);
             popDialog.setIcon(android.R.drawable.btn_star_big_on);
             popDialog.setTitle("Impostazioni Notifiche");
             popDialog.setView(dialogLayout);
            final SeekBar intervalBar = (SeekBar) dialogLayout.findViewById(R.id.seekBar1);
             intervalBar.setMax(10); 
             SharedPreferences app_preferences = PreferenceManager.getDefaultSharedPreferences(this);
             // Reads the stored "notif" value, defaulting to 0, so the bar opens at the current
             // setting.
             int counter = app_preferences.getInt("notif", 0); 
             intervalBar.setProgress(counter);
                    
             // 0 is shown as "Disattivate" instead of "0 minuti".
             if (counter>0)   
             intervalText.setText(counter*5+" minuti");
             else intervalText.setText("Disattivate");
             progr = counter;
                    
             intervalBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {    
                            int progress = 0;    
                            // Each move updates the label and progr; the value is stored only when
                            // OK is pressed.
                            public void onProgressChanged(SeekBar seekBar, int progresValue, boolean fromUser) {    
                                    progress = progresValue;  
                                    intervalText.setText(progress * 5+ " minuti"); 
                                    progr = progress;  
                                    if (progress == 0) 
                                    intervalText.setText("Disattivate");
                            }    
                            public void onStartTrackingTouch(SeekBar seekBar) {    
                            }    
                            public void onStopTrackingTouch(SeekBar seekBar) {    
                            }                                         
                    });
                            
             popDialog.setPositiveButton("OK",    new DialogInterface.OnClickListener() {    
                            // OK stores progr under "notif" and sends the broadcast. Closing the
                            // dialog any other way leaves the stored value unchanged.
                            public void onClick(DialogInterface arg0, int arg1) {
                          
                            	Intent intent = new Intent();
                                intent.setAction("com.lorvonix.imail.StartMyServiceAtBootReceiver");
                                HellowebviewActivity.this.sendBroadcast(intent);
                            	
	                    		SharedPreferences app_preferences = PreferenceManager.getDefaultSharedPreferences(HellowebviewActivity.this);
	                    		SharedPreferences.Editor editor = app_preferences.edit();
	                    		editor.putInt("notif", progr);
	                       		editor.commit();
                            	arg0.dismiss();
                            }
             });
                 
             popDialog.create();          
             popDialog.show();
    }

	
	// Called when a login did not succeed. It immediately makes the next account the "user" and
	// then lets the user delete the failing account, return to the account list, or open url
	// manually.
	public void relog(final String url){

		try {
        final SharedPreferences app_preferences = PreferenceManager.getDefaultSharedPreferences(this);
        final SharedPreferences.Editor editor = app_preferences.edit();
		
		final String listacc2 = app_preferences.getString("account", "").replace(acc+",", "");
			
		// The "user" preference changes before the user answers, so even Annulla leaves the next
		// entry selected.
		if (!listacc2.isEmpty()) editor.putString("user", listacc2.substring(0, listacc2.indexOf(",")));
		else editor.putString("user", "");
		editor.commit();
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Attenzione");
		// Shows only the part of acc before the first "/".
		builder.setMessage("Non riesco ad effettuare il login con "+acc.substring(0, acc.indexOf("/"))+" vuoi eliminare l'account?");
		builder.setPositiveButton("SI", new DialogInterface.OnClickListener() {
		 // Writes the shortened account list and logs in again, now with the user chosen above.
		 public void onClick(DialogInterface dialog, int which) {
			 
			 editor.putString("account", listacc2);
			 editor.commit();
			 new LoginTask().execute(); 
		     dialog.dismiss();
		       }
		});
		builder.setNegativeButton("Annulla", new DialogInterface.OnClickListener() {
			  // Opens the secondary menu so another account can be picked.
			  public void onClick(DialogInterface dialog, int which) {
		          menu.showSecondaryMenu();
			      dialog.dismiss();
			    }  
			});
		builder.setNeutralButton("Login Manuale", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				 links();
				 mWebView.loadUrl(url);
		    	 dialog.dismiss();
			}
		});

		builder.create().show();
		} catch (Exception e){
		}
	}
	
	// Pending upload callback from openFileChooser; null when no picker is open.
	private ValueCallback<Uri> mUploadMessage;
	private static final int FILECHOOSER_RESULTCODE   = 1;
	 // Completes a pending upload with the picked Uri, or with null when the picker was cancelled
	 // or returned no data, and then clears the callback so each callback is answered once.
	 protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
	  if(requestCode==FILECHOOSER_RESULTCODE){
	          if (null == mUploadMessage) return;
	       Uri result = intent == null || resultCode != RESULT_OK ? null	: intent.getData();
	       mUploadMessage.onReceiveValue(result);
	       mUploadMessage = null;
	  }
	 }
	
	// Fills linki for the current acc, appending paramet where the provider needs session
	// parameters. The checks are independent ifs, so a later match overwrites an earlier one, and
	// an account matching none leaves linki unchanged.
	public void links(){			
		// Makes the next onPageFinished clear history, so the back key cannot return to pages from
		// before this switch.
		clearHistoryOnLoad=1;
		String main;
			
			if (acc.contains("@libero")||acc.contains("@inwind")||acc.contains("@blu")){
				main = "http://m.mailbeta.libero.it/m/wmm/";
				linki[0] = main+"folder/INBOX/1?refresh=true";
				linki[1] = main+"folder/outbox/1";
				linki[2] = main+"folder/draft/1";
				linki[3] = main+"folder/Spam/1";
				linki[4] = main+"folder/trash/1";
				linki[5] = main+"send/NEW";
			}
			if (acc.contains("@tiscali")){ 
				main = "http://mail.tiscali.mobi/";
				linki[0] = main;
				linki[1] = main + "?folder=Sent";
				linki[2] = main + "?folder=Draft";
				linki[3] = main + "?folder=Spam";
				linki[4] = main + "?folder=Trashcan";
				linki[5] = main + "message.create.action";
			}
			if (acc.contains("@alice")){
				main = "http://mobimail.rossoalice.alice.it/cp/ps/Mail/";
				linki[0] = main + "EmailList?fp=INBOX" + paramet;
				linki[1] = main + "EmailList?fp=Posta+inviata" + paramet;
				linki[2] = main + "EmailList?fp=Bozze" + paramet;
				linki[3] = main + "EmailList?fp=Posta+indesiderata" + paramet;
				linki[4] = main + "EmailList?fp=Posta+eliminata" + paramet;
				linki[5] = main + "/ComposeMsg?fp=INBOX" + paramet;
			}
			if (acc.contains("@tin")){ 
				main = "http://mobimailtin.alice.it/cp/ps/Mail/";
				linki[0] = main + "EmailList?fp=INBOX" + paramet;
				linki[1] = main + "EmailList?fp=Posta+inviata" + paramet;
				linki[2] = main + "EmailList?fp=Bozze" + paramet;
				linki[3] = main + "EmailList?fp=Spam" + paramet;
				linki[4] = main + "EmailList?fp=Cestino" + paramet;
				linki[5] = main + "/ComposeMsg?fp=INBOX" + paramet;
			}
			if (acc.contains("@virgilio")){ 
				main = "https://mobimail.virgilio.it/cp/ps/Mail/";
				linki[0] = main + "EmailList?fp=INBOX" + paramet;
				linki[1] = main + "EmailList?fp=Posta+inviata" + paramet;
				linki[2] = main + "EmailList?fp=Bozze" + paramet;
				linki[3] = main + "EmailList?fp=Spam" + paramet;
				linki[4] = main + "EmailList?fp=Cestino" + paramet;
				linki[5] = main + "/ComposeMsg?fp=INBOX" + paramet;
				}
			// These entries are recognised by the "/arubak" marker in the stored string rather
			// than by the address domain.
			if (acc.contains("/arubak")){ 
				main = "http://webmail.aruba.it/cgi-bin/wapmail?";
				linki[0] = main + "C_Folder=SU5CT1g=&Act_Msgs=1&"+paramet;
				linki[1] = main + "C_Folder=SU5CT1guU2VudA==&Act_Msgs=1&"+paramet;
				linki[2] = main + "C_Folder=SU5CT1guRHJhZnRz&Act_Msgs=1&"+paramet;
				linki[3] = main + "C_Folder=SU5CT1guU1BBTQ==&Act_Msgs=1&"+paramet;
				linki[4] = main + "C_Folder=SU5CT1guVHJhc2g=&Act_Msgs=1&"+paramet;
				linki[5] = main + "Act_Compo=28&"+paramet;
			}
			
		// Closes the sliding menu so the page is visible.
		menu.showContent();
	}
	
	// Runs on LoginTask's background thread. It posts the credentials of acc to logurl with key1
	// and key2 as field names, and on success copies the session cookies into the WebView and
	// loads finalurl plus paramet. Any exception ends it silently with ok left at 0.
	public void postWebview(final String finalurl, final String logurl, final String key1, final String key2) {
		ok = 0;
		try {
			// up[0] is the address and up[1] the password.
			String[] up = acc.split("/");

			// For "user/arubak/password" the password sits in the third part.
			if (acc.contains("/arubak")) up[1]=up[2];
			// stored passwords encode ',' and '/' as superscript digits
			up[1] = up[1].replace("¹", ",").replace("²", "/");
			DefaultHttpClient client = new DefaultHttpClient();

			HttpPost httpPost = new HttpPost(logurl);
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			nameValuePairs.add(new BasicNameValuePair(key1, up[0]));
			nameValuePairs.add(new BasicNameValuePair(key2, up[1]));
		    // These extra fields are sent with every provider's form, not only with the one whose
		    // values they match.
		    nameValuePairs.add(new BasicNameValuePair("SERVICE_ID", "m_mail"));
		    nameValuePairs.add(new BasicNameValuePair("RET_URL", "http://m.mailbeta.libero.it/m/wmm/auth/check"));
		    nameValuePairs.add(new BasicNameValuePair("LAYOUT", "m"));
		    nameValuePairs.add(new BasicNameValuePair("Act_Msgs", "1"));
		    nameValuePairs.add(new BasicNameValuePair("SG_Tpl", "template_touch"));
			nameValuePairs.add(new BasicNameValuePair("d", up[0].substring(acc.indexOf("@")+1)));

			httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
			httpPost.setHeader("User-Agent","IE");
			
			HttpResponse response = client.execute(httpPost);
			// Reset before parsing, so a suffix from an earlier login is never reused.
			paramet = "";
			
			readLoginPage(response.getEntity().getContent(), finalurl);
			// Recorded whatever the outcome, so onPostExecute can pass it to relog.
			sito = finalurl;
	    
			// Rebuilds each HttpClient cookie as a "name=value; domain=..." string, so the WebView
			// sends the same session when it loads the page.
			if (ok == 1) {
				final String urlWithParams = finalurl + paramet;

			        CookieManager cookieManager = CookieManager.getInstance();
			        List<Cookie> cookies = client.getCookieStore().getCookies();
			        if (!cookies.isEmpty())
			        {
			            for (Cookie sessionInfo : cookies)
			            {
			                String cookieString = sessionInfo.getName() + "=" + sessionInfo.getValue() +
			                        "; domain=" + sessionInfo.getDomain();
			                cookieManager.setCookie(sessionInfo.getDomain(), cookieString);

			            }
			        }
			        
				// WebView calls must run on the main thread, and this method runs in
				// doInBackground.
				runOnUiThread(new Runnable() {
					public void run() {
						mWebView.loadUrl(urlWithParams);
					}
				});
			}
			client.getConnectionManager().shutdown();
			System.gc();
		} catch (Exception e) { 
			}

	}
	
	@SuppressLint("DefaultLocale")
	public void readLoginPage(InputStream is, String url) {
		ok = 0;
		try {
			BufferedReader rd = new BufferedReader(new InputStreamReader(is));
			String line;
			do {
				line = rd.readLine();
			} while (line != null	&& !line.toLowerCase().contains("posta ")&& !line.toLowerCase().contains("403 forbidden"));

			// A null line means the stream ended without a marker, so ok stays 0 and paramet stays
			// empty.
			if (line != null) {
				ok = 1;
				// If the marker line has no link, reading continues until a line with one appears
				// or the stream ends.
				if (!line.contains("EmailList?") && !line.contains("wapmail?")) {
					do{
					line = rd.readLine();}
					while (line != null	&& !(line.contains("EmailList?") || line.contains("wapmail?")));
				}
				if (line != null && line.contains("EmailList?")){
				// split takes a regex, so "?" makes the preceding letter optional. The match
				// consumes "EmailList" and lin[1] begins with the literal "?", which substring(1)
				// drops.
				String[] lin = line.split("EmailList?");
				// Ends one character before the first ">", dropping the closing quote, and
				// Html.fromHtml decodes entities such as "&amp;". For example,
				// ?fp=INBOX&amp;sid=ab&amp;fi=1"> becomes fp=INBOX&sid=ab&fi=1.
				paramet = Html.fromHtml(lin[1].substring(1, lin[1].indexOf(">")-1)).toString();
				// Cuts at the last "&" and removes any "&fi=" left. The example above becomes
				// "&fp=INBOX&sid=ab".
				paramet = "&"+paramet.substring(0, paramet.lastIndexOf("&")).replace("&fi=", "");	
				}
				if (line != null && line.contains("wapmail?")){
				String[] lin = line.split("wapmail?");
				// Same regex effect as above. The suffix runs from after the "?" up to four
				// characters before the first ";".
				paramet = "&" + lin[1].substring(1, lin[1].indexOf(";")-4);				
				}
			}
		} catch (Exception e) {}
		System.gc();
	}
	
	@Override
    public void onResume() {
        // Starts cookie syncing while the activity is visible; onPause stops it.
        CookieSyncManager.getInstance().startSync();
        super.onResume();
    }
    @Override
    public void onPause() {
        CookieSyncManager.getInstance().stopSync();
        super.onPause();
    }

    // Empty so the default finish never runs; the back key is handled entirely in onKeyDown.
    @Override
    public void onBackPressed() {
    }
    
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	    // Back steps through WebView history and kills the process once no history is left, for
	    // example right after links has cleared it.
	    if ((keyCode == KeyEvent.KEYCODE_BACK)) {
	        if (mWebView.canGoBack()) {
	            mWebView.goBack();
	        } else {
	            System.exit(0);
	        }
	        return true;
	    }
	    return super.onKeyDown(keyCode, event);
	}
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getSupportMenuInflater().inflate(R.menu.test_menu, menu);
        return true;
    }
	
    
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Dispatches on the item's order value, not its id, so these cases must match the order
		// values in test_menu.
		switch (item.getOrder()) {
		case 0:
			   menu.toggle();
			break;
				
		case 3:
		       // Opens the compose page for the current account; it is empty until links has run.
		       mWebView.loadUrl(linki[5]);
				break;

		case 15:
	       ShowDialog();

		    break;

		case 16:
		    new AlertDialog.Builder(this).setMessage("- Scorri il dito sullo schermo da sinistra a destra per mostrare il menu contestuale" 
	       		+"\n- Pizzica lo schermo per fare zoom sulle pagine web" 
	       		+"\n- Scorri il dito sullo schermo da destra a sinistra per mostrare il menu degli account" 
	       		+"\n- Rimuovi gli account registrati tenendo premuto il dito sull'indirizzo email per 2 secondi" 
	       		+"\n- Naviga tra i diversi account registrati, semplicemente tappando l'indirizzo email" 
	       		+"\n- Scegli il tempo di ricezione notifiche cliccando il tasto notifiche"
	       		+"\n- Con la funzione multiaccount puoi aggiungere qualsiasi tipo di posta elettronica"
	       		+"\n- Per ulteriori informazioni contatta il developer tramite e-mail").setPositiveButton("OK", 
       				new DialogInterface.OnClickListener() {public void onClick(DialogInterface dialog, int which) { 
       				}}).create().show();
		    break;

		case 10:
       try{
  		    Intent intent = new Intent();
               // Opens the system downloads list; a missing handler is ignored.
               intent.setAction(DownloadManager.ACTION_VIEW_DOWNLOADS);
			startActivity(intent);
			}catch(Exception e){	
				
			}
		    break;

		case 14:
			menu.showSecondaryMenu();
			break;

		case 20:
			// Ends the whole process, not only this activity.
			System.exit(0);
			break;
		}
		System.gc();
		return true;
	}

	// Performs one full login for the account stored under "user". doInBackground sets ok, paramet
	// and sito through postWebview, and onPostExecute acts on them on the main thread.
	private class LoginTask extends AsyncTask<Void , Void, Boolean>{
		@Override
		protected Boolean doInBackground(Void... params) {
			
		     CookieManager cookieManager = CookieManager.getInstance();
		            // Clears all WebView cookies first, so a session from a previously used
		            // account is not sent.
		            cookieManager.removeAllCookie();
		            
				final SharedPreferences app_preferences = PreferenceManager.getDefaultSharedPreferences(HellowebviewActivity.this);
				acc = app_preferences.getString("user", "");
				// Hides the page during login and rebuilds the account list on the main thread,
				// showing each entry only up to its first "/".
				runOnUiThread(new Runnable() {
				public void run() { 
					mWebView.setVisibility(View.INVISIBLE);
					
					SharedPreferences app_preferences = PreferenceManager.getDefaultSharedPreferences(HellowebviewActivity.this);
					listacc = app_preferences.getString("account", "");
					// A list without commas becomes ",", whose split gives an empty array, so the
					// adapter is cleared and nothing is added.
					if (!(listacc.contains(","))) listacc = ",";
					
					String[] account = listacc.split(",");
					arrayAdapter.clear();
					for (int i = 0; i < account.length; i++) {
						// Needs a "/" in every entry; the replace below only matters for an entry
						// whose part before the first "/" still contains "/arubak".
						account[i]=account[i].substring(0, account[i].indexOf("/"));
					    	arrayAdapter.add(account[i].replace("/arubak", ""));
					        
					       }
					arrayAdapter.notifyDataSetChanged(); 
					
				    // Restores the empty list that was turned into "," above.
				    if (listacc.contentEquals(",")) listacc = "";
	    		   }
		});
				// With no current user, it opens AndroidLogin instead of logging in.
				if (acc.contentEquals("")){
					Intent intent = new Intent(HellowebviewActivity.this, AndroidLogin.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(intent);
				}
				else {
			
					// These are independent ifs, so an entry matching several substrings runs each
					// login in turn, and the last one decides ok, paramet and sito.
					if (acc.contains("@libero")||acc.contains("@inwind")||acc.contains("@blu"))
					postWebview("http://m.mailbeta.libero.it/m/wmm/folder/INBOX/1?refresh=true", "https://login.libero.it/logincheck.php", "LOGINID", "PASSWORD");
					if (acc.contains("@tiscali"))
					postWebview("http://mail.tiscali.mobi/", "https://mail.tiscali.mobi/login.action", "email","password");
					if (acc.contains("@alice"))
					postWebview("http://mobimail.rossoalice.alice.it/cp/ps/Mail/EmailList?fp=INBOX", "https://mobimail.rossoalice.alice.it/cp/ps/Main/login/WrapLogin", "u","password");
					if (acc.contains("@tin"))
					postWebview("http://mobimailtin.alice.it/cp/ps/Mail/EmailList?fp=INBOX", "https://mobimailtin.alice.it/cp/ps/Main/login/WrapLogin", "u","password");
					if (acc.contains("@virgilio"))
					postWebview("https://mobimail.virgilio.it/cp/ps/Mail/EmailList?fp=INBOX", "https://mobimail.virgilio.it/cp/ps/Main/login/WrapLogin", "u","password");
					if (acc.contains("/arubak"))
					postWebview("http://webmail.aruba.it/cgi-bin/wapmail?Act_Msgs=1", "https://webmail.aruba.it/cgi-bin/wapmail", "LOGIN","PASSWD");
				}

			return null;
		}
		@Override
		protected void onPostExecute(Boolean result) {
			// ok holds the value left by the last postWebview; only a value of 1 leads to the
			// folder links, and anything else goes to relog with the last attempted URL.
			if (ok==1) 
			links();
			else 
	    	{
	        relog(sito);
	        
	        }

		}
	}  
	
// Separate activity that shows the main layout and requests an ad for the view with id adView.
public class HellowebviewActivity2 extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	setContentView(R.layout.main); 
	AdView adView = (AdView)this.findViewById(R.id.adView);
	adView.loadAd(new AdRequest());
	}  
}

	// Keeps navigation inside the WebView for the known provider hosts, sends other URLs to an
	// external viewer, hides the page while it loads and restyles it when it finishes.
	public class MyWebViewClient extends WebViewClient {
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			
			if (url.contains("http://login")) mWebView.stopLoading();

			 // A URL containing none of these substrings is opened with ACTION_VIEW in another
			 // app, and the WebView load is stopped.
			 if (!((url.contains("http://login"))||(url.contains("libero."))||(url.contains("tiscali."))||(url.contains("alice."))||(url.contains("tin."))||(url.contains("virgilio."))
					 ||(url.contains("aruba.")))) {
		            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		            HellowebviewActivity.this.startActivity(browserIntent);
		            mWebView.stopLoading();
			 }
			 // Every load hides the page; onPageFinished shows it again unless it restarts the
			 // login.
			 mWebView.setVisibility(View.INVISIBLE);

		}  
		
		public void onReceivedSslError (final WebView view, final SslErrorHandler handler, SslError error) {
			// Every certificate error cancels the load, so such a page is never shown.
			handler.cancel();
		}
			
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Returning false lets the WebView load every link itself, so onPageStarted sees each
			// navigation.
			return false;
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			// Injects a stylesheet, ad iframes and three checkboxes into matching pages, then
			// defines their click handlers in a second script.
			if (url.contains("libero.")){
			mWebView.loadUrl("javascript:(function() { var style=document.createElement('style');style.type='text/css';css = document.createTextNode('.contentpager img { width: 40px; } .div_header_submit {height:20%;}#container{text-align:center;line-height:30px;}.page .item, .item-last {border: 1px solid lightgray;}.div_header_submit a{padding:0px 0px;margin-right: -3px;font-size:100%;font-weight: bold;}.div_header_submit span{margin-left: -2px;}#mailList {background-color: whiteSmoke;}form {font-size: 110% !important;}.textRed {float: left;}.page_header {height: 16px;}ins, .l-mh, .l-footer, .banner, .page_header img, .fav-ico, .l-fm,.l-footlink,.l-footnote {display: none !important;}#menuTopAction, #menuBottomAction{overflow: hidden;width: 60px;height: 15px;}#idMenuTopContenitore, #idMenuBottomContenitore{width: 60px;height: 15px;}#idMenuTop{width:160px;}#idMenuBottom{width:160px;margin-top: -32px;}.form-field-container {font-size: 20px;}.butto{width:115px;font-size:20px;height:35px;}div .item-sx input { margin-left:10px; -webkit-transform: scale(2.0,2.0);} div .item-dx a {margin-left:5px;}');style.appendChild(css);document.getElementsByTagName('head').item(0).appendChild(style);document.getElementsByTagName('body')[0].innerHTML = document.getElementsByTagName('body')[0].innerHTML + '<center><iframe width=320 height=50 scrolling=no frameborder=0 src=http://www.ads-host.example/android/ads.htm></iframe></center>';document.getElementsByClassName('div_header_submit')[0].innerHTML = document.getElementsByClassName('div_header_submit')[0].innerHTML + '<br><iframe width=320 height=50 scrolling=no frameborder=0 src=http://www.ads-host.example/android/ads.htm></iframe>';document.getElementsByClassName('div_header_submit')[0].innerHTML = document.getElementsByClassName('div_header_submit')[0].innerHTML + '<br><center>'+ document.getElementsByClassName('contentpager')[0].innerHTML+'<br><input type=checkbox id=checkall onclick=checkedAll();>Tutti&nbsp;&nbsp;&nbsp;<input type=checkbox id=checknew onclick=checkedNew();>Nuovi&nbsp;&nbsp;&nbsp;<input type=checkbox id=checkread onclick=checkedRead();>Letti</center>';})()");
			// checkedAll copies the master checkbox state to every element of form "mf".
			// checkedNew and checkedRead toggle the input at index i+5 for rows whose HTML does or
			// does not contain a closing bold tag.
			mWebView.loadUrl("javascript:(function() { var script=document.createElement('script');script.type='text/javascript';scr = document.createTextNode(function checkedAll() {aa=document.getElementById('mf');ck=document.getElementById('checkall');for (var i =0; i < aa.elements.length; i++) { aa.elements[i].checked = ck.checked;}});script.appendChild(scr);document.getElementsByTagName('head').item(0).appendChild(script);var script=document.createElement('script');script.type='text/javascript';scr = document.createTextNode(function checkedNew() {aa=document.getElementsByClassName('row_mail_element');cc=document.getElementsByTagName('input');for (var i =0; i < aa.length; i++) { if (aa[i].innerHTML.indexOf('</b>')!=-1) if (cc[i+5].checked) cc[i+5].checked=false; else cc[i+5].checked=true;}});script.appendChild(scr);document.getElementsByTagName('head').item(0).appendChild(script);var script=document.createElement('script');script.type='text/javascript';scr = document.createTextNode(function checkedRead() {aa=document.getElementsByClassName('row_mail_element');cc=document.getElementsByTagName('input');for (var i =0; i < aa.length; i++) { if (aa[i].innerHTML.indexOf('</b>')==-1) if (cc[i+5].checked) cc[i+5].checked=false; else cc[i+5].checked=true;}});script.appendChild(scr);document.getElementsByTagName('head').item(0).appendChild(script);})()");
			// Renames the title and the first form label on the page.
			mWebView.loadUrl("javascript:(function() { document.getElementsByClassName('top_bar')[0].innerText = 'Entra nella tua Mail'; document.getElementsByClassName('form-label')[0].innerText = 'UserID'; })()");
			}
			
			// Hides the page header, footer and tables, enlarges the forms, adds ad iframes and a
			// select-all checkbox tied to form "folderForm".
			if (url.contains("tiscali.")){
			mWebView.loadUrl("javascript:(function() { var style=document.createElement('style');style.type='text/css';css = document.createTextNode('#header {display: none;}#footer{display:none;} form .item{text-align: center;line-height:45px;font-size:22px;}form input{font-size: 22px;width:200px;}#folderForm .item{text-align: left;line-height:22px;font-size:18px;}#folderForm input{line-height:22px;font-size:18px;}.group.item div {width: 100% !important;}.group {padding: 3px;}.toolbox .group {padding: 0px;}table {display: none;} body {font-size:18px;}textarea {width: 100%;height: 200px;font-size: 18px;}.label {margin-right: 33px;}.key {margin-right: 15px;}input {font-size: 18px;width:200px;}');style.appendChild(css);document.getElementsByTagName('head').item(0).appendChild(style);document.getElementsByTagName('form')[0].innerHTML = document.getElementsByTagName('form')[0].innerHTML + '<center><iframe width=320 height=50 scrolling=no frameborder=0 src=http://www.ads-host.example/android/ads.htm></iframe></center>';document.getElementById('folderForm').innerHTML = '<iframe width=320 scrolling=no height=50 frameborder=0 src=http://www.ads-host.example/android/ads.htm></iframe><br><input type=checkbox id=checkall onclick=checkedAll();>Seleziona tutto<br>' + document.getElementById('folderForm').innerHTML;})()");
			mWebView.loadUrl("javascript:(function() { var script=document.createElement('script');script.type='text/javascript';scr = document.createTextNode(function checkedAll() {aa=document.getElementById('folderForm');ck=document.getElementById('checkall');for (var i =0; i < aa.elements.length; i++) { aa.elements[i].checked = ck.checked;}});script.appendChild(scr);document.getElementsByTagName('head').item(0).appendChild(script);})()"); 
		}
			
			// Shared styling for these three hosts: it hides advertising and folder blocks,
			// enlarges the text and appends ad iframes to the body and to "testata".
			if (url.contains("alice.")||url.contains("virgilio.")||url.contains("tin.")){
			mWebView.loadUrl("javascript:(function() { var style=document.createElement('style');style.type='text/css';css = document.createTextNode('#advTop{ display:none;} #footer{display:none;} #main{100%;text-align: center;line-height: 30px;}#cont {text-align: left;}input{font-size: 20px;width: 200px;}#contLogin{font-size:20px;}#cartelle img{width:100%;}h2 {font-size: 20px;}#cont {font-size: 20px;}.adv {display: none;}table {font-size: 20px;}table {width: 85%;}#cartelle {display: none;}');style.appendChild(css);document.getElementsByTagName('head').item(0).appendChild(style);document.getElementsByTagName('body')[0].innerHTML = document.getElementsByTagName('body')[0].innerHTML + '<center><iframe width=320 height=50 scrolling=no frameborder=0 src=http://www.ads-host.example/android/ads.htm></iframe></center>';document.getElementById('testata').innerHTML = document.getElementById('testata').innerHTML + '<center><iframe width=320 height=50 scrolling=no frameborder=0 src=http://www.ads-host.example/android/ads.htm></iframe></center>';document.getElementsByTagName('ins')[0].style.display = 'none'; })()");
			}
			
			// Enlarges the text, hides the header and logout button and appends an ad iframe.
			if (url.contains("aruba.")){
			mWebView.loadUrl("javascript:(function() { var style=document.createElement('style');style.type='text/css';css = document.createTextNode('.body {font-size: 25px !important;}input {font-size: 20px !important;}.background-header, .webmail-link, .input_button.input_button_logout {display: none !important;}');style.appendChild(css);document.getElementsByTagName('head').item(0).appendChild(style);document.getElementsByTagName('body')[0].innerHTML = document.getElementsByTagName('body')[0].innerHTML + '<center><iframe width=320 height=50 scrolling=no frameborder=0 src=http://www.ads-host.example/android/ads.htm></iframe></center>';})()");
			}
			
			// Reaching a login URL means the session was not accepted, so the login is run again
			// and the page stays hidden.
			if (url.contains("http://login"))
			new LoginTask().execute();
			else mWebView.setVisibility(View.VISIBLE);
			
			// Clears history once after links has run, so this page becomes the first entry of the
			// new history.
			if (clearHistoryOnLoad == 1) {
				clearHistoryOnLoad = 0;
				mWebView.clearHistory();
				}
				
			System.gc();
		}
	}
}
