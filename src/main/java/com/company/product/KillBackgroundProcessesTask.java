/*
 * Off the main thread, asks ActivityManager to kill the background processes of every running
 * package except this app, then logs the change in the number of running processes. It takes its
 * context from the static BluetoothUnityPlayerActivity.mContext, which must be set before the task
 * runs. Only the first package in each process's pkgList is used, and processes with an empty list
 * are skipped.
 */
package com.company.product;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.util.Log;

import java.util.List;

class KillBackgroundProcessesTask extends AsyncTask<Void, Integer, Integer> {

	@Override
	protected Integer doInBackground(Void... params) {
		Log.d("TestUDP", "start killing processes");
		PackageManager pm = BluetoothUnityPlayerActivity.mContext.getPackageManager();
		ActivityManager mActivityManager = (ActivityManager) BluetoothUnityPlayerActivity.mContext
				.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> l = mActivityManager.getRunningAppProcesses();
		int before = l.size();
		for (ActivityManager.RunningAppProcessInfo tmp : l) {
			if (tmp.pkgList.length == 0)
				continue;
			PackageInfo pack;
			try {
				pack = pm.getPackageInfo(tmp.pkgList[0], PackageManager.GET_ACTIVITIES);

				if (!pack.packageName.equals(BluetoothUnityPlayerActivity.mContext.getPackageName())) {
					mActivityManager.killBackgroundProcesses(pack.packageName);

				}
			} catch (PackageManager.NameNotFoundException e) {
				// A package that cannot be found is printed and skipped; the loop goes on.
				e.printStackTrace();
			}
		}
		int after = mActivityManager.getRunningAppProcesses().size();
		// A difference of list sizes, not a count of kills. For example, 12 before and 9 after
		// gives 3, while processes started in between can make the result zero or negative.
		return before - after;
	}

	@Override
	protected void onPostExecute(Integer count) {
		Log.d("TestUDP", "killed " + count + " processes");
	}
}
