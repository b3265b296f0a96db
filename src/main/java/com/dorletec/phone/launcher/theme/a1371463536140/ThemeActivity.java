/*
 * Shows a scrolling set of theme preview images and an apply button that hands this theme package
 * to one specific home-screen launcher. On create, preview drawable ids are read from an XML
 * resource, each becomes one page of the scroll layout, and scroll callbacks keep the "name
 * n/total" text and indicator dots in step. Applying first checks that the launcher activity
 * resolves; if it does, this package's row in the launcher's theme provider table is flagged
 * (updated or inserted) and the launcher is started, otherwise a saved APK is offered for install
 * or a download is proposed. Downloading is two chained loads reported through observers: a POST
 * returns the APK URL, then a file load saves it and opens the package installer, with all UI work
 * posted to the main-thread handler.
 */
package com.dorletec.phone.launcher.theme.a1371463536140;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.BaseColumns;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.pelrolix.service.LoadHelp;
import com.pelrolix.service.LoadObserver;
import com.pelrolix.service.LoadObserverable;
import com.pelrolix.service.UrlUtils;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class ThemeActivity extends Activity implements ScrollListener {
	
	/**
	 * Temp file for the APK download; created by the URL observer just before the file load
	 * starts, and deleted by the APK observer if that load fails.
	 */
	private File apkTmpFile;
	private Button themeUse;
	/**
	 * Bound to the main looper so that observer callbacks can post Toasts and startActivity calls
	 * to the UI thread, whatever thread they are called on.
	 */
	private Handler handler;
	private TextView indicatorText;
	private IndicatorView indicatorView;
	private ScrollLayout scrollLayout;
	/**
	 * Drawable resource ids of the preview images in XML order; index i is scroll page i, and the
	 * size is the total shown in the indicator.
	 */
	private ArrayList<Integer> lists;
	
	private static final String PARAMETER_NOTIFY = "notify";
	private static final String AUTHORITY = "com.android.launcher.dorletec.phone.settings";
	private static final String TABLE_THEME = "rui_theme";
	/**
	 * Settings.System key under which the generated device UUID is kept.
	 */
	private static final String KEY_UUID = "uuID";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		// Must run before setUpView, which sizes the pages and the indicator from lists.
		dataInit();
		setUpView();
	}

	private void dataInit() {
		lists = new ArrayList<Integer>();
		ThemeXmlParse.getThemeIcon(this, lists);
		handler = new Handler(Looper.getMainLooper());
	}

	private void setUpView() {
		scrollLayout = (ScrollLayout) findViewById(R.id.theme_content_scroll);
		themeUse = (Button) findViewById(R.id.theme_usebutton);
		themeUse.setOnClickListener(chooseThemeClick);
		indicatorText = (TextView) findViewById(R.id.scroll_indicator_textview);
		indicatorView = (IndicatorView) findViewById(R.id.indicator_view);
		LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		int nums = lists.size();
		// The indicator is given the page count before the pages are added, so it has one dot per
		// preview.
		indicatorView.setTotalNums(nums);
		for (int i = 0; i < nums; i++ ) {
			// Each page is inflated without a parent and then added to scrollLayout as its own
			// screen.
			View contentView = inflater.inflate(R.layout.content_view, null);
			ImageView image = (ImageView) contentView.findViewById(R.id.theme_conent_image);
			image.setImageResource(lists.get(i));
			scrollLayout.addView(contentView);
		}
		String themeName = getResources().getString(R.string.theme_name);
		// Starts on page 1; with four preview images the text reads "name 1/4".
		String indicatorString = themeName + " " + 1 + "/" + lists.size();
		indicatorText.setText(indicatorString);
		// Registered last so scroll callbacks only arrive once the pages, text and indicator all
		// exist.
		scrollLayout.setScrollListener(this);
	}
	
	private View.OnClickListener chooseThemeClick = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			Intent intent = new Intent();
			intent.setAction(Intent.ACTION_MAIN);
			intent.addCategory(Intent.CATEGORY_HOME);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.addCategory(Intent.CATEGORY_LAUNCHER);
			intent.addCategory(Intent.CATEGORY_MONKEY);
			// Explicit launcher component; the packageName extra tells the launcher which theme
			// package to apply.
			intent.setClassName("com.dorletec.phone.launcher","com.rui.phone.launcher.Launcher");
			intent.putExtra("packageName",getPackageName());
			// An empty result means the launcher activity cannot be resolved, so the download path
			// is taken instead.
			List<ResolveInfo> l = getPackageManager().queryIntentActivities(intent, 0);
			if(l != null && l.size() != 0 ){
				ContentResolver resolver = getContentResolver();
				Cursor cursor = resolver.query(RuiTheme.CONTENT_URI_NO_NOTIFICATION,null,RuiTheme.THEMEPACKAGENAME + "=?",new String[]{getPackageName()},null);
				if(cursor != null){
					try{
						// An existing row only has its flag set to 1; a new row also gets today's
						// date and this package name.
						if(cursor.moveToFirst()){
							ContentValues values = new ContentValues();
							values.put(RuiTheme.THEMEFLAG,1);
							resolver.update(RuiTheme.CONTENT_URI_NO_NOTIFICATION, values, RuiTheme.THEMEPACKAGENAME + "=?", new String[]{getPackageName()});
						}else{
							ContentValues values = new ContentValues();
							values.put(RuiTheme.THEMEFLAG,1);
							values.put(RuiTheme.THEMEDATE, createThemeDate(ThemeActivity.this));
							values.put(RuiTheme.THEMEPACKAGENAME, getPackageName());
							resolver.insert(RuiTheme.CONTENT_URI_NO_NOTIFICATION, values);
						}
					}finally{
						// Closed in finally so the cursor is released even if the update or insert
						// throws.
						cursor.close();
					}
				}
				
				// The launcher is started even when the query returned a null cursor and no row
				// was written.
				startActivity(intent);
				finish();
				
			}else{
				checkToDownLoad();
			}
		}
	};
	
	/**
	 * Returns the current local date as zero-padded year/month/day separated by slashes.
	 */
	private String createThemeDate(Context context) {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd");
		return sdf.format(new Date());
	}

	private void checkToDownLoad(){
		// A previously saved APK at this fixed external storage path is handed straight to the
		// installer, skipping the download dialog.
		File file = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/rui/downloads/rui_phone.apk");
		if(file.exists()){
			Intent intent = new Intent();
			// NEW_TASK is added so the installer runs in its own task.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        	intent.setAction(Intent.ACTION_VIEW);
        	intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
        	startActivity(intent);
		}else{
			createDownLoadRuiDialog();
		}
		
	}
	
	/**
	 * Receives the result of the POST from the download dialog; its toString() is taken as the URL
	 * of the APK to fetch.
	 */
	private LoadObserver loadApkUrlObserver = new LoadObserver() {
		
		@Override
		public void loadWait(String url, String message) {
			
		}
		
		@Override
		public void loadStart(String url) {
			handler.post(new Runnable() {
				
				@Override
				public void run() {
					Toast.makeText(ThemeActivity.this, getResources().getString(R.string.connect_server), Toast.LENGTH_SHORT).show();
				}
			});
			
		}
		
		@Override
		public void loadProgress(String url, int progress) {
			handler.post(new Runnable() {
				
				@Override
				public void run() {
					
				}
			});
			
		}
		
		@Override
		public void loadError(String url, Exception error) {
			handler.post(new Runnable() {
				
				@Override
				public void run() {
					Toast.makeText(ThemeActivity.this, getResources().getString(R.string.connect_error), Toast.LENGTH_SHORT).show();
				}
			});
		}
		
		@Override
		public void LoadEnd(String url, final Object result, int status) {
			handler.post(new Runnable() {
				
				@Override
				public void run() {
					String loadStartString = getResources().getString(R.string.start_load_rui);
					String loadNoSDCardString = getResources().getString(R.string.no_sdcard);
					Toast.makeText(ThemeActivity.this, loadStartString, Toast.LENGTH_SHORT).show();
					
					String fileUrl = result.toString();
					// The download only starts when external storage is mounted read-write;
					// otherwise a no-SD-card Toast is shown.
					if(checkSDCard()){
						File file = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/rui/downloads");
						// Proceeds when the download directory already exists or was created now.
						if(file.exists() || file.mkdirs()){
							try {
								apkTmpFile = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/rui/downloads/rui_phone.tmp");
								// createNewFile returns false when the file already exists; the
								// result is ignored and the existing file is reused.
								apkTmpFile.createNewFile();
								try {
									// The APK observer is registered under the file URL's key
									// before the load is started.
									LoadObserverable.getInstall().register(UrlUtils.getGetRegisterString(fileUrl), apkObserver);
								} catch (Exception e) {
									e.printStackTrace();
								}
								LoadHelp.getLoadApk(ThemeActivity.this, fileUrl, apkTmpFile.getAbsolutePath(), "Rui_phone桌面", true);
							} catch (IOException e) {
								Log.e("ThemeActivity","create temp file error");
								e.printStackTrace();
							}
						}else{
							Log.e("ThemeActivity","cannot create file");
						}
					}else{
						Toast.makeText(ThemeActivity.this, loadNoSDCardString, Toast.LENGTH_SHORT).show();
						Log.e("ThemeActivity","sdcard not exist");
					}
					
				}
			});
		}
		
		@Override
		public void LoadCancel(String url) {
			handler.post(new Runnable() {
				
				@Override
				public void run() {
					Toast.makeText(ThemeActivity.this, getResources().getString(R.string.cancel_load), Toast.LENGTH_SHORT).show();
				}
			});
			
		}

		@Override
		public void alreadyInBlockQueue(String url) {
			handler.post(new Runnable() {
				
				@Override
				public void run() {
					Toast.makeText(ThemeActivity.this, getResources().getString(R.string.alread_in_loading), Toast.LENGTH_SHORT).show();
				}
			});
		}
	};
	
	/**
	 * Second stage: follows the APK file load and opens the installer on the saved file.
	 */
	private LoadObserver apkObserver = new LoadObserver() {
		
		@Override
		public void loadWait(String url, String message) {
			
		}
		
		@Override
		public void loadStart(String url) {
		}
		
		@Override
		public void loadProgress(String url, int progress) {
			
		}
		
		@Override
		public void loadError(String url, Exception error) {
			error.printStackTrace();
			// Removes the partly written temp file after a failed load.
			apkTmpFile.delete();
		}
		
		@Override
		public void LoadEnd(String url, final Object result, int status) {
			handler.post(new Runnable() {
				
				@Override
				public void run() {
					// The load result for the file is expected to be a File.
					File file = (File) result;
					Intent intent = new Intent();
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		        	intent.setAction(Intent.ACTION_VIEW);
		        	intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
		        	startActivity(intent);
				}
			});
			
		}
		
		@Override
		public void LoadCancel(String url) {
			
		}

		@Override
		public void alreadyInBlockQueue(String url) {
			handler.post(new Runnable() {
				
				@Override
				public void run() {
					Toast.makeText(ThemeActivity.this, getResources().getString(R.string.alread_in_loading), Toast.LENGTH_SHORT).show();
				}
			});
		}
	};
	
	private void createDownLoadRuiDialog(){
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.rui_load);
		builder.setMessage(R.string.rui_load_ensure);
		builder.setNegativeButton(R.string.click_cancel, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.setPositiveButton(R.string.click_ok, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// POST body: the plat parameter and the license string from getLicense.
				ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
				NameValuePair platParam = new BasicNameValuePair("plat", "2");
				NameValuePair licenseParam = new BasicNameValuePair("license", getLicense());
				params.add(platParam);
				params.add(licenseParam);
				try {
					// Registered with the same URL and params as the request below, so the
					// observer key matches that request.
					LoadObserverable.getInstall().register(UrlUtils.getPostRegisterString("http://launcher-service.example/system/client/getLauncher.html", params), loadApkUrlObserver);
				} catch (Exception e) {
					e.printStackTrace();
				}
				LoadHelp.postLoadString(ThemeActivity.this, "http://launcher-service.example/system/client/getLauncher.html", params);
			}
		});
		builder.show();
	}
	
	/**
	 * Joins the device UUID and this package name with a fixed separator.
	 */
	public String getLicense(){
		return getUUIDProperty(this) + "^*#" + this.getPackageName();
	}
	
    /**
     * Returns the UUID kept in system settings; on first use a random one is generated and
     * written, then read back so the stored value is returned.
     */
    public static String getUUIDProperty(Context context) {
    	ContentResolver resolver = context.getContentResolver();
		String uuid = Settings.System.getString(resolver, KEY_UUID);
		if(uuid == null){
			setUUIDProperty(context);
			uuid = Settings.System.getString(resolver, KEY_UUID);
		}
        return uuid;
    }
    
    private static void setUUIDProperty(Context context) {
    	String uuid = UUID.randomUUID().toString();
    	ContentResolver resolver = context.getContentResolver();
    	Settings.System.putString(resolver, KEY_UUID, uuid);
    }
    
    /**
     * True only for MEDIA_MOUNTED; a read-only mount or missing card gives false.
     */
    private boolean checkSDCard(){
    	String state = Environment.getExternalStorageState();
    	if(state.equals(Environment.MEDIA_MOUNTED))return true;
    	else return false;
    }

	@Override
	public void scrollToBottom() {
		
	}

	@Override
	public void scrollToMiddle() {
		
	}

	/**
	 * whichScreen is zero-based; screen 2 of 5 shows "name 3/5" and selects dot 2.
	 */
	@Override
	public void scrollToScreen(int whichScreen) {
		String themeName = getResources().getString(R.string.theme_name);
		String indicatorString = themeName + " " + (whichScreen + 1) + "/" + lists.size();
		indicatorText.setText(indicatorString);
		indicatorView.setSelect(whichScreen);
	}

	@Override
	public void scrollToTop() {
		
	}

	/**
	 * Column names and URIs for the launcher's theme table; the notify query parameter tells the
	 * provider whether to send change notifications.
	 */
	public static final class RuiTheme implements BaseColumns {
		
		public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + TABLE_THEME + "?" + PARAMETER_NOTIFY + "=true");
		public static final Uri CONTENT_URI_NO_NOTIFICATION = Uri.parse("content://" + AUTHORITY + "/" + TABLE_THEME + "?" + PARAMETER_NOTIFY + "=false");
		
		public static Uri getContentUri(long id, boolean notify) {
	        return Uri.parse("content://" + AUTHORITY + "/" + TABLE_THEME + "/" + id + "?" + PARAMETER_NOTIFY + "=" + notify);
	    }
		
		public static final String THEMEDATE = "date";
		public static final String THEMEFLAG = "flag";
		public static final String THEMEPACKAGENAME = "package_name";
	}


}
