/*
 * Static helpers shared by the host activity, with Initialize required first because every other
 * method reads the stored activity, crash reporter or asset manager. Initialize loads three native
 * libraries, decides whether hot-update modules may be used, and hands the packaged and persistent
 * module paths to the native SetHotUpdateDllPath. Hot-update state is tied to the app version kept
 * in the activity's private preferences: a version change wipes the saved config file and the Mdls
 * directory. The other helpers read assets or files into byte arrays, report errors, restart the
 * process through ZendaZoRestartService, and check or request runtime permissions.
 */
package com.zendazo.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.dalrolio.lord.service.GCMRegistrationIntentService;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class AndroidUtil {
	/**
	 * Receives every exception these helpers catch; a null reporter turns any reported failure
	 * into a NullPointerException.
	 */
	public static ICrashReport crashReport;
	/**
	 * Context for preferences, services and permissions; null until Initialize runs.
	 */
	private static ZendaZoBaseActivity _activity;
	public static AssetManager assetManager;	
	public static boolean notificationServiceRegistered = false;
	
	public static void Initialize(ZendaZoBaseActivity activity, ICrashReport cr, boolean openScriptUpdate)
  {
		_activity = activity;
		crashReport = cr;
	    // These libraries must be loaded before the SetHotUpdateDllPath call at the end of this
	    // method, since a native method can only be linked once its library is loaded.
	    System.loadLibrary ("mono");
	    System.loadLibrary ("TKHooklib");
	    System.loadLibrary ("UnityDllEncrypt");

		assetManager = _activity.getResources().getAssets();
		// When openScriptUpdate is false, hot update stays enabled and the version check and
		// cleanup in CheckHotUpdateDllConfigExist are skipped.
		boolean hotUpdateEnabled = true;
		if(openScriptUpdate)
			hotUpdateEnabled = CheckHotUpdateDllConfigExist();
	    SetHotUpdateDllPath(assetManager,"bin/Data/Managed/", GetPersistentDataPath()+"/Mdls/",hotUpdateEnabled);
	}
	
	/**
	 * Returns true only when the stored apkVersion equals the current version and
	 * Config/ScriptConfig.bytes exists. On the first run no version is stored, so this counts as a
	 * change: for example, stored "1.2" and current "1.3" records "1.3", deletes the config file
	 * and Mdls, and returns false.
	 */
	private static boolean CheckHotUpdateDllConfigExist()
	{
		try
		{
			String savePathPrefix = GetPersistentDataPath();
			// Null only when no path preference is set and neither files directory is available.
			if(savePathPrefix == null)
			{
				crashReport.postCatchedException(new Exception("Get PersistenData Path Error!"));
				return false;
			}	
			
		    SharedPreferences preferences = _activity.getPreferences(Activity.MODE_PRIVATE);    	    
		    
		    String lastApkVersion = null;
		    String currentApkVersion = GetAppVersion();
		    
		    if (preferences.contains("apkVersion")) {
		    	lastApkVersion = preferences.getString("apkVersion", null);
		    }
		    
		    if(lastApkVersion != null && lastApkVersion.equals(currentApkVersion)) //同一版本不再检查
		    {
		    	return IsExist(savePathPrefix+"/Config/ScriptConfig.bytes");
		    }
		    else
		    {	    
		    	SharedPreferences.Editor editor = preferences.edit();
		        editor.putString("apkVersion", currentApkVersion);
		        // The new version is written before anything is deleted, so if a deletion throws,
		        // the next launch of the same version only checks whether the config file exists.
		        editor.commit();
		        
		        //新手动更新dll删除指定文件及目录	    		    	
		    	File configFile = new File(savePathPrefix+"/Config/ScriptConfig.bytes");
		    	RecursionDeleteFile(configFile);
		    	File mdlsDir = new File(savePathPrefix+"/Mdls");
		    	RecursionDeleteFile(mdlsDir);
		    	
		    	return false;
		    }
		    
		}
		catch(Exception e)
		{
			crashReport.postCatchedException(e);
			return false;
		}
	}
	
	/**
	 * Depth-first, because deleting a directory fails while it still has children. A missing path
	 * is neither file nor directory, so nothing happens, and failed deletes are silently ignored.
	 */
	public static void RecursionDeleteFile(File file){    
	    if(file.isFile()){    
	        file.delete();    
	        return;    
	    }    
	        
	    if(file.isDirectory()){    
	        File[] childFile = file.listFiles();    
	        // listFiles returns null when the directory cannot be read; the directory delete is
	        // then attempted and simply fails if it is not empty.
	        if(childFile == null || childFile.length == 0){    
	            file.delete();    
	            return;    
	        }    
	            
	        for(File f : childFile){    
	        	RecursionDeleteFile(f);    
	        }    
	        file.delete();    
	    }    
	}   
	
	/**
	 * Only checks File.exists; nothing in the body throws the declared IOException.
	 */
	public static boolean IsExist(String savePath) throws IOException
	{
		File file = new File(savePath);
		if(file.exists())
		{
			return true;
		}else
		{
		    return false;
		}
	}
	
	/**
	 * A non-empty path stored under "unityPersistentDataPath" wins. Otherwise the external files
	 * directory is used when write permission is granted, and the internal files directory is the
	 * fallback.
	 */
	public static String GetPersistentDataPath()
	{
		String path = null;
	    SharedPreferences preferences = _activity.getPreferences(Activity.MODE_PRIVATE);    	    
	    
	    if (preferences.contains("unityPersistentDataPath")) {
	        path = preferences.getString("unityPersistentDataPath", null);
	    }
	    
	    if(path != null && !path.isEmpty())
	    	return path;
	    
		File dataPath = null;
		
		if(_activity.checkCallingOrSelfPermission("android.permission.WRITE_EXTERNAL_STORAGE") == PackageManager.PERMISSION_GRANTED)
		{
			dataPath = _activity.getExternalFilesDir(null); 
		}
			
		if(dataPath == null) //无外存读写权限,或当前设备无外存
			dataPath = _activity.getFilesDir(); //取内部文件目录
				
		if(dataPath != null)
			path = dataPath.getAbsolutePath();
		
		return path;
	}		
	
	/**
	 * Starts the restart service and then kills the current process. The service waits until no
	 * process with the package name remains, then relaunches the main activity.
	 */
	public static void RestartApp()
	{
	    Intent serviceIntent = new Intent(_activity, ZendaZoRestartService.class);
	    ComponentName name = _activity.startService(serviceIntent);
	    Log.i("Monster",name!=null?"RestartService Start Success":"RestartService Start Failed");
	    android.os.Process.killProcess(android.os.Process.myPid());
	}
			
    /**
     * Exceptions are reported rather than rethrown, so a stream that cannot be opened yields null.
     */
    public static byte[] ReadStreamingAsset(String assetPath,boolean isStreamingAsset) throws IOException  
    {    
    	byte[] buffer = null;
    	
    	try
    	{    
    		InputStream in = null;
    		if(isStreamingAsset)
    		{
    			in = assetManager.open(assetPath);
    		}
    		else
    		{
    			in = new FileInputStream(assetPath);
    		}
	        
    		// available() is taken as the whole length; if fewer bytes actually arrive, readFully
    		// throws EOFException.
    		int totalLength = in.available();
			buffer = new byte[totalLength];
	        new DataInputStream(in).readFully(buffer);
			
			in.close(); 
    	}
    	catch(Exception e)
    	{
    		crashReport.postCatchedException(e);    		
    	}
    	
        return buffer; 
    }    
    
    /**
     * Returns -1 when the asset cannot be opened.
     */
    public static int GetStreamingAssetLength(String assetPath) throws IOException  
    {    
		int totalLength = -1;
    	try
    	{    		
    		InputStream in = assetManager.open(assetPath);
			totalLength = in.available();
			in.close();	        
    	}
    	catch(Exception e)
    	{
    		crashReport.postCatchedException(e);    		
    	}
    	
        return totalLength; 
    } 
    
    public static void ReportError(String errorMsg)
    {    	
    	crashReport.postCatchedException(new Exception(errorMsg));    	
    } 
    
    /**
     * The account string is passed to GCMRegistrationIntentService as its sender id extra.
     */
    public static void RegisterPushNotify(String account)
    {
    	Intent intent = new Intent(_activity, GCMRegistrationIntentService.class);
    	intent.putExtra(GCMRegistrationIntentService.EXTRA_SENDER_ID, account);
    	_activity.startService(intent);
    }
    
	// 由原生库实现, 设置托管dll的部署路径与热更新路径
	native static void SetHotUpdateDllPath(AssetManager assetManager, String deployPath,String updatePath,boolean enableHotUpdate);
	
	/**
	 * A missing package gives the literal string "null", which CheckHotUpdateDllConfigExist then
	 * stores and compares like any other version.
	 */
	public static String GetAppVersion()
	{
	    PackageManager manager = _activity.getPackageManager();
	    PackageInfo info = null;
		try {
			info = manager.getPackageInfo(_activity.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			 crashReport.postCatchedException(e);
		}
	    return info == null ? "null" : info.versionName;
	}
	
	public static int GetAndroidSDKVersion()
	{
		return android.os.Build.VERSION.SDK_INT;
	}
	
	/**
	 * Null when the telephony service is unavailable or the lookup throws.
	 */
	public static String GetSimISOCountryCode()
	{
		try
		{
			TelephonyManager telephonyManager = (TelephonyManager)_activity.getSystemService(Context.TELEPHONY_SERVICE);
			return telephonyManager != null ? telephonyManager.getSimCountryIso() : null;
		}
		catch(Exception e)
		{
			return null;
		}
	}

	/**
	 * 判断是否有某项权限
	 * @param permission 权限
	 * @return
	 */
	public static boolean hasPermission(String permission) {
		/**
		 * android 6.0 以前，
		 * 只要在 AndroidManifest 中声明即可
		 */
		Log.d("permission","hasPermission ? " + permission);
		// Below Android 6.0, declaring the permission in the manifest grants it, so the result is
		// true without asking.
		return Build.VERSION.SDK_INT < Build.VERSION_CODES.M
				|| _activity.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
	}

	/**
	 * Does nothing below Android 6.0 or when the permission is already granted. Otherwise the
	 * system prompt's result comes back through the activity's permission callback with
	 * requestCode.
	 */
	public static void tryRequestPermission(String permission,int requestCode) {
		/**
		 * android 6.0 以前，
		 * 只要在 AndroidManifest 中声明即可
		 */
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M){
			return;
		}
		Log.d("permission","tryRequestPermission " + permission);
		if (ContextCompat.checkSelfPermission(_activity, permission) != PackageManager.PERMISSION_GRANTED){
			Log.d("permission","needRequestPermission " + permission);
			if(ActivityCompat.shouldShowRequestPermissionRationale(_activity, permission)){
				_activity.requestPermissions(new String[]{permission},requestCode);
			}else{
				_activity.requestPermissions(new String[]{permission},requestCode);
			}
		}
	}

	/**
	 * The explanatory dialog appears only when the platform says a rationale should be shown, and
	 * the request is sent only when its positive button is pressed. The platform returns false on
	 * the very first request, so that case asks directly. A null or empty title is left unset.
	 */
	public static void tryRequestPermission(final String permission,int requestCode,String title,String content,String positiveButton ){
		

		Log.d("permission","tryRequestPermission " + permission);

		if (!hasPermission(permission)){	//v4兼容包和平台判定结果一致

			Log.d("permission","needRequestPermission " + permission);

			if(ActivityCompat.shouldShowRequestPermissionRationale(_activity, permission)){ //平台级, false也包含第一次询问时的状态
				
				AlertDialog.Builder builder = new AlertDialog.Builder(_activity);
				if(title != null && !title.equals("")){
					builder.setTitle(title);
				}
				builder.setMessage(content);
				builder.setPositiveButton(positiveButton, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						_activity.requestPermissions(new String[]{permission},requestCode);
					}
				});
				AlertDialog dialog = builder.create();
				dialog.show();

			}else{
				_activity.requestPermissions(new String[]{permission},requestCode);
			}
		}
	}
}
