/*
 * Checks whether social apps can be used: Facebook by looking up its installed package, while
 * Twitter is always reported as available.
 */
package jp.co.dravalor.lib;

import android.app.Activity;
import android.content.pm.PackageManager;

public class SNSLink
{
    public void postWeb_(){
    }
	
	// Facebookが使用可能かの確認
	public boolean isFacebookAvailable_(Activity activity)
	{
		boolean isFacebook = false;
		
		PackageManager pm = activity.getPackageManager();
		
		// getApplicationInfo throws NameNotFoundException when the package is absent, which leaves
		// the result false.
		try {
			pm.getApplicationInfo("com.facebook.katana", 0);
			
			isFacebook = true;
		} catch (PackageManager.NameNotFoundException e) {
			// 未インストール
		}
		return isFacebook;
	}
	
	
	// Twitterが使用可能かの確認（常に使用可能とする）
	public boolean isTwitterAvailable_()
	{
		return true;
	}
}
