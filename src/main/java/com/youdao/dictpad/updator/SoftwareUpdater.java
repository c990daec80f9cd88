/*
 * Checks for a newer app version through a background SyncUpdator and reacts to its callbacks. The
 * constructor starts the updator. tryToUpdate sends a check URL built from UrlCommonInfoBuilder's
 * common info, and the updator later calls checkSuccess or checkFailed on this listener.
 * checkSuccess either shows a dialog whose confirm button opens the download link in a viewer, or,
 * when no newer version applies, shows a short toast. The no-update and failure toasts share the
 * isNotifyNoUpdates flag: while it is off, the outcome is silent and the flag is switched on, so
 * later outcomes show the toast.
 */
package com.youdao.dictpad.updator;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import com.youdao.dictpad.DictApplication;
import com.youdao.dictpad.R;
import com.youdao.dictpad.conf.Conf;
import com.youdao.dictpad.preferences.DictPreferences;
import com.youdao.dictpad.utils.SyncUpdator;
import com.youdao.dictpad.utils.UrlCommonInfoBuilder;
import com.youdao.dictpad.utils.Util;

public class SoftwareUpdater implements SyncUpdator.UpdateListener
{
    /**
     * Element paths handed to the updator with the check URL, naming where the download link and
     * the latest version are found.
     */
    private static final String DOWNLOAD_ELEMENT = "dictversion/android/downloadurl";
    private static final String VERSION_ELEMENT = "dictversion/android/latestversion";
    /**
     * Set to null by interrupt.
     */
    private SyncUpdator updator;
    /**
     * context shows the toasts and starts the viewer. aContext is set on each tryToUpdate and used
     * only to build dialogs.
     */
    private Context context;
    private Context aContext;

    public class ConfirmUpdateListener implements DialogInterface.OnClickListener
    {

        private String source;

        public ConfirmUpdateListener(String source)
        {
            this.source = source;
        }

        public void onClick(DialogInterface dialog, int which)
        {
            // Hands the download link to whatever activity can view it.
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(source));
            // context may not be an Activity, and starting an activity from such a context needs
            // FLAG_ACTIVITY_NEW_TASK.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }

    public SoftwareUpdater(Context context)
    {
        this.context = context;
        updator = new SyncUpdator(context);
        // Started here so that checks can be sent right after construction.
        updator.start();
    }

    public void interrupt()
    {
        // After this, updator is null, so a later tryToUpdate or tryToUploadStatisticData throws
        // NullPointerException.
        updator.quit();
        updator.interrupt();
        updator = null;
    }

    public void tryToUpdate(Context ct,boolean isUserOption)
    {
        UrlCommonInfoBuilder builder = new UrlCommonInfoBuilder(context, Conf.VENDOR_DEFAULT_FILE,
            DictApplication.getInstance().getApplicationVersion(), "mdict");
        // Dialogs in checkSuccess are built on ct, so it must be able to show windows, as an
        // Activity can. It is set before the check is sent, which may answer at once.
        this.aContext=ct;
        // isUserOption goes to the updator, and the flag of the same name in checkSuccess selects
        // its branch.
        updator.tryToUpdate(Conf.buildSoftwareUpdateUrl(builder.getCommomMessage(Conf.isAutoVendor)), VERSION_ELEMENT,
            DOWNLOAD_ELEMENT, this,isUserOption);
    }

    public void tryToUploadStatisticData(String url, String version, String download)
    {
        // Passes straight through to the updator.
        updator.tryToUploadStatData(url, version, download);
    }

    public void checkSuccess(final String latestVersion, final String url,
            boolean isUserOption)
    {
    	// Any exception while showing the result is only logged.
    	try{
	        // For checks not started by the user, versions the user chose to ignore also count as
	        // no update, and the dialog offers an Ignore button. The user-started branch below
	        // consults neither.
	        if(!isUserOption)
	        {
	        // No update applies when a value is missing or when compareVersion returns 0 or less,
	        // meaning latest is not newer than the installed version.
	        if (latestVersion == null || url == null
	                || Util.compareVersion(latestVersion, DictApplication.getInstance()
	                        .getApplicationVersion()) <= 0
	                || DictApplication.getInstance().isVerionIgnored(latestVersion))
	        {
	            // The first silent outcome only turns the flag on; after that, each no-update
	            // result shows the toast.
	            if (DictApplication.getInstance().isNotifyNoUpdates())
	            {
	                Toast.makeText(context, R.string.dict_update_sucess_tip, Toast.LENGTH_SHORT)
	                        .show();
	            }
	            else
	            {
	                DictApplication.getInstance().setNotifyNoUpdates(true);
	            }
	            return;
	        }
	        new AlertDialog.Builder(aContext)
	                .setTitle(Util.getString(R.string.dict_update_title))
	                .setMessage(String.format(Util.getString(R.string.dict_new_version_format), latestVersion))
	                .setPositiveButton(Util.getString(R.string.dict_update_ok),
	                        new ConfirmUpdateListener(url))
	                .setNeutralButton(Util.getString(R.string.dict_update_ignore),
	                        new DialogInterface.OnClickListener()
	                        {
	                            public void onClick(DialogInterface dialog, int which)
	                            {
	                                // Storing latestVersion makes later automatic checks for that
	                                // same version stop at the check above.
	                                DictPreferences.getInstance().setVerionIgnored(latestVersion);
	                            }
	                        })
	                .setNegativeButton(Util.getString(R.string.dict_update_delay),
	                        new DialogInterface.OnClickListener()
	                        {
	                            // Later does nothing beyond the button's click closing the dialog,
	                            // so the next check offers the update again.
	                            public void onClick(DialogInterface dialog, int which)
	                            {
	                            }
	                        }).show();
	        }
	        else{
	            // The user-started check ignores the ignored-version list, so a version skipped
	            // earlier is offered again.
	            if (latestVersion == null || url == null
	                    || Util.compareVersion(latestVersion, DictApplication.getInstance()
	                            .getApplicationVersion()) <= 0 )
	            {
	            	if (DictApplication.getInstance().isNotifyNoUpdates())
	            	{
	            		Toast.makeText(context, R.string.dict_update_sucess_tip, Toast.LENGTH_SHORT)
	            		.show();
	            	}
	            	else
	            	{
	            		DictApplication.getInstance().setNotifyNoUpdates(true);
	            	}
	            	return;
	            }
	            else
	            {
	            	// Same dialog as above, without the Ignore button.
	            	new AlertDialog.Builder(aContext)
	                .setTitle(Util.getString(R.string.dict_update_title))
	                .setMessage(String.format(Util.getString(R.string.dict_new_version_format), latestVersion))
	                .setPositiveButton(Util.getString(R.string.dict_update_ok),
	                        new ConfirmUpdateListener(url))
	                .setNegativeButton(Util.getString(R.string.dict_update_delay),
	                        new DialogInterface.OnClickListener()
	                        {
	                            public void onClick(DialogInterface dialog, int which)
	                            {
	                            }
	                        }).show();
	            }
	        }
    	}catch(Exception e)
    	{
    		e.printStackTrace();
    	}
    }

    public void downloadSuccess(String downloadUrl)
    {
    }

    public void downloadFailed()
    {

    }

    public void checkFailed()
    {
        // Uses the same flag logic as the no-update case: silent the first time, a failure toast
        // afterwards.
        if (DictApplication.getInstance().isNotifyNoUpdates())
        {
            Toast.makeText(context, R.string.dict_update_fail_tip, Toast.LENGTH_SHORT).show();
        }
        else
        {
            DictApplication.getInstance().setNotifyNoUpdates(true);
        }

    }
}
