/*
 * Sets up the image loader, the issue manager and Service Plus once per process, each behind its
 * own initialized check, and keeps the activity currently in the foreground.
 */
package com.alvavex.svenbenny.whitelabelapplication;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.res.Resources;

import com.ironlifemag.ironlife.R;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.alvavex.svenbenny.serviceplus.ServicePlusManager;

public class WhiteLabelApplication extends Application {

    /**
     * Set by WhiteLabelActivity in onResume and cleared there only if it still points at that
     * activity; it may be null.
     */
    private Activity currentActivity = null;
    
	@Override
	public void onCreate() {
		super.onCreate();
        if (!ImageLoader.getInstance().isInited()) {
            ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
        }

        if (!IssueManager.getInstance().isInitialized()) {
            IssueManager.getInstance().init(getApplicationContext());
        }

        // checkCompletedDownloads checks this initialization and parks download reports until
        // Service Plus is ready and has a config.
        if (!ServicePlusManager.INSTANCE.isInitialized()) {
            // Initialize Service Plus
            Context context = getApplicationContext();
            Resources r = context.getResources();
            ServicePlusManager.INSTANCE.init(context, r.getString(R.string.brand_id), r.getString(R.string.brand_app_name),
                    r.getString(R.string.brand_api_key), BillingManager.getStoreName(getApplicationContext()), r.getString(R.string.service_plus_url));
        }
	}
	 
    public final void setCurrentActivity(Activity currentActivity) {
        this.currentActivity = currentActivity;
    }

    public final Activity getCurrentActivity() {
        return currentActivity;
    }
}
