/*
 * Relaunches the app once its process has gone, after AndroidUtil.RestartApp starts this service
 * and kills the process. onCreate stores the service in a static field and schedules
 * QueryMainAppExist 100 ms later. The task reschedules itself every 100 ms while a process named
 * exactly like the package is still listed. Once none is found, it starts the package's
 * MainActivity in a new task and stops the service.
 */
package com.zendazo.android;

import android.app.ActivityManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import java.util.Iterator;
import java.util.List;

public class ZendaZoRestartService extends Service {
	/**
	 * Read by the polling task; set in onCreate and never cleared.
	 */
	public static ZendaZoRestartService instance = null;
	
	@Override
    public IBinder onBind(Intent intent) {
        return null;
   }


@Override
    public void onCreate() {
		instance = this;
         Log.i("ZendaZoRestartService", "OnCreate");
         // A no-argument Handler uses the calling thread's looper, and onCreate runs on the main
         // thread, so polling happens there.
         new Handler().postDelayed(new QueryMainAppExist(),100);
}
    class QueryMainAppExist implements Runnable
   {

    @Override
    public void run() 
    {
        ZendaZoRestartService service = ZendaZoRestartService.instance;
        String packageName = service.getPackageName();
          // If startActivity throws, for example because packageName + ".MainActivity" does not
          // exist, the error is only logged. No re-post follows, so polling ends and the service
          // keeps running.
          try 
          { 
          // 程序已退出时重新启动主界面
          if(!appIsRunning(service, packageName))
          {
                Intent intent = new Intent(Intent.ACTION_MAIN);
                ComponentName cmp = new ComponentName(packageName, packageName + ".MainActivity");
                intent.setComponent(cmp);
                intent.addCategory(Intent.CATEGORY_LAUNCHER);
                // NEW_TASK is required when an activity is started from a service context.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); 
                intent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                ZendaZoRestartService.this.startActivity(intent);
                service.stopSelf();
          } 
          else 
          {
                    // 如果程序还在运行，则每隔100毫秒执行一次。
                    new Handler().postDelayed(this, 100);
          }
          } 
          catch (Exception e)
          {
                Log.e("ZendaZoRestartService", e.toString());
          }
    }

     /**
      * Linear scan for exact equality, so a process named with a suffix, such as "pkg:remote",
      * does not count as the app. A null process list means false.
      */
     public boolean appIsRunning(Context ctx, String packageName)
     {
        ActivityManager am = (ActivityManager)ctx.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> runningAppProcesses = am.getRunningAppProcesses();
        if(runningAppProcesses != null) 
        {
            Iterator<ActivityManager.RunningAppProcessInfo> iterator = runningAppProcesses.iterator();
            ActivityManager.RunningAppProcessInfo runningAppProcessInfo;
            do 
            {
                if (!iterator.hasNext()) 
                {
                    return false;
                }            
                runningAppProcessInfo = iterator.next();
            } 
            while(!runningAppProcessInfo.processName.equals(packageName));
            return true;
        }
        return false;
    }
}

}
