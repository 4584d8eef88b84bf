/*
 * Stands in for Android's check of service intents (ContextImpl.validateServiceIntent): a phone
 * refuses an implicit service intent only from apps targeting SDK 21 or later (older ones get a
 * logged warning), while Robolectric always refuses it. StarPodcast binds SPService by action.
 */
package com.cyletra.stubhost;

import android.content.Intent;
import android.os.Build;
import android.util.Log;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

@Implements(className = ShadowContextImpl.CLASS_NAME, isInAndroidSdk = false)
public class ShadowImplicitServiceIntent extends ShadowContextImpl
{
	@Override
	protected void validateServiceIntent(Intent service)
	{
		if (RuntimeEnvironment.getApplication().getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.LOLLIPOP)
			super.validateServiceIntent(service);
		else if (service.getComponent() == null && service.getPackage() == null)
			Log.w("ContextImpl", "Implicit intents with startService are not safe: " + service);
	}
}
