/*
 * Checks SNSLink's availability tests: Facebook counts as available only once a package named
 * com.facebook.katana is installed, while Twitter is reported available with nothing installed.
 */
package jp.co.dravalor.lib;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.PackageInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SNSLinkTest {

	@Test
	public void facebookOnlyWhenItsAppIsInstalledTwitterAlways() {
		Activity activity = Robolectric.buildActivity(UnityAndroidActivityClass.class).setup().get();
		SNSLink link = new SNSLink();
		assertFalse(link.isFacebookAvailable_(activity));
		assertTrue(link.isTwitterAvailable_());

		PackageInfo facebook = new PackageInfo();
		facebook.packageName = "com.facebook.katana";
		// Installing the package in Robolectric's package manager is enough to turn the Facebook
		// check true.
		shadowOf(activity.getPackageManager()).installPackage(facebook);
		assertTrue(link.isFacebookAvailable_(activity));
	}
}
