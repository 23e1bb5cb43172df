/*
 * Shows the app's preference screen and adds an options menu, license-driven dialogs and enabling
 * or disabling of the speed-adjustment preference. In builds that are not trial versions, onCreate
 * prepares a service connection, and licenseCheck binds the license service and then runs a remote
 * check on a worker thread. Results come back through one shared callback whose methods post to
 * mLVLHandler, so dialogs and preference changes happen on the UI thread. Trial builds skip the
 * service and instead show a one-time promotion dialog. Dialog ids are Dialogs ordinals, built
 * lazily in onCreateDialog.
 */
package com.pelvatec.presto.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.preference.PreferenceActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import com.pelvatec.presto.PrestoApplication;
import com.pelvatec.presto.R;
import com.pelvatec.presto.licensing.CheckLicenseService;
import com.pelvatec.presto.licensing.ICheckLicense;
import com.pelvatec.presto.licensing.ILicenseCallback;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

public class PrestoPreferenceActivity extends PreferenceActivity 
{    
    /**
     * Shown as the message of the APPLICATION_ERROR dialog; it keeps this default until a
     * callback's applicationError runs.
     */
    private String mApplicationErrorMessage = "Unknown error";
    /**
     * Error text put at the top of the emailed report when the user chooses to send one from the
     * APPLICATION_ERROR dialog.
     */
    private String mApplicationError = "Unknown error";
    /**
     * Created while the activity is constructed on the main thread, so every Runnable posted to
     * it, from any thread, runs on the UI thread.
     */
    private Handler mLVLHandler = new Handler();
    /**
     * Built on the first licenseCheck that finds the service connected, then reused for every
     * later check.
     */
    private ILicenseCallback mLicenseCallback; 
    
    // Controls for the Service 
    private Intent checkLicenseIntent;  
    /**
     * Non-null only between onServiceConnected and onServiceDisconnected; the worker thread in
     * licenseCheck polls it, and licenseCheck uses it to tell whether a bind is still needed.
     */
    protected ICheckLicense lcInterface = null;
    /**
     * Stays null in trial builds, which is how onDestroy knows whether there is anything to
     * unbind.
     */
    private ServiceConnection mCheckLicenseServiceConnection;

    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        // Makes the hardware volume keys change the media stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // limitFunctionality and setupUI look up a preference in this resource by key, so that key
        // must stay defined there.
        addPreferencesFromResource(R.xml.preferences);

        // As in the service: only a build that checks the licence binds the licence service.
        if (!((PrestoApplication)getApplication()).isTrialVersion())
        {
            // ConnectLicenseCheckService binds with this intent and connection; it is only reached
            // on the non-trial path of licenseCheck, where both are set here.
            checkLicenseIntent = new Intent(this, CheckLicenseService.class);
            mCheckLicenseServiceConnection = new ServiceConnection()
            {
                public void onServiceConnected(ComponentName className, IBinder service)
                {
                    // Converts the raw binder into the ICheckLicense proxy used for the remote
                    // licenseCheck call.
                    lcInterface = ICheckLicense.Stub.asInterface(service);
                    // The first licenseCheck, from onStart, usually runs before this connection
                    // exists; calling it again here starts the real check now that lcInterface is
                    // set.
                    licenseCheck();
                }

                public void onServiceDisconnected(ComponentName name)
                {
                    // Setting this back to null makes the next licenseCheck bind again instead of
                    // calling a dead proxy.
                    lcInterface = null;
                }
            };
        }

        ((PrestoApplication)getApplication()).trackPageView("/" + getClass().getName());
    }
    
    @Override
    protected void onDestroy() 
    {
        super.onDestroy();

        // Only non-trial builds create the connection, so trial builds skip the unbind.
        if (null != mCheckLicenseServiceConnection) 
            unbindService(mCheckLicenseServiceConnection);
    }
    
    @Override
    protected void onStart() 
    {
        super.onStart();

        // The EULA is shown before the license check; the trial path below depends on whether it
        // has been agreed to.
        Eula.show(this);
        licenseCheck();
    }
    
    /**
     * Has two paths. Trial builds get at most one promotion dialog. Other builds bind the service
     * if needed and, once connected, run the remote check on a worker thread. The result arrives
     * through mLicenseCallback. It is called from onStart and from onServiceConnected, so one
     * start usually triggers a bind followed by the actual check.
     */
    private void licenseCheck()
    {
        PrestoApplication app = (PrestoApplication) this.getApplication();
        
        if (app.isTrialVersion())
        {
          if (!app.showedPromoteFullVersionFromTrialDisplay())
          {
            // The flag is set before the agreement test, so a first start with the EULA still
            // pending counts the promotion as shown even though no dialog appears.
            app.markShowedPromoteFullVersionFromTrialDisplay();
            
            if (Eula.beenAgreed(this))
            {
              // Posting defers the dialog until after onStart returns, and it still runs on the UI
              // thread.
              mLVLHandler.post(new Runnable()
                {   
                    public void run()
                    {
                        showDialog(Dialogs.PROMOTE_FULL_VERSION_FROM_TRIAL.ordinal());
                    }
                });
            }
          }
          
          return;
        }
        
        // Binding is asynchronous, so lcInterface is normally still null right after this call.
        // The block below is then skipped, and onServiceConnected calls licenseCheck again.
        if (lcInterface == null)
        {
            ConnectLicenseCheckService();
        }
        
        if (lcInterface != null)
        {
            if (null == mLicenseCallback)
            {
                // Each callback method returns early if the activity is finishing, so no dialog is
                // attached to a closing window. Otherwise it posts its UI work to mLVLHandler,
                // because the service may call back on a different thread.
                mLicenseCallback = new ILicenseCallback()
                {
                    public void allow() throws RemoteException 
                    {
                        if (isFinishing()) 
                        {
                            // Don't update UI if Activity is finishing
                            return;
                        }
                        mLVLHandler.post(new Runnable()
                        {   
                            public void run()
                            {
                              // A licensed result enables the speed-adjustment preference.
                              setupUI();
                            }
                        });
                    }

                    public void dontAllow() throws RemoteException 
                    {
                        if (isFinishing()) 
                        {
                            // Don't update UI if Activity is finishing
                            return;
                        }
                        mLVLHandler.post(new Runnable()
                        {   
                            public void run()
                            {
                              // The dialog offers buying or limited use; the preference is
                              // disabled right away, whichever button the user later presses.
                              showDialog(Dialogs.UNLICENSED.ordinal());
                              limitFunctionality();
                            }
                        });
                    }

                    public void applicationError(final String applicationError, final String applicationErrorMessage) throws RemoteException 
                    {
                        if (isFinishing()) 
                        {
                            // Don't update UI if Activity is finishing
                            return;
                        }
                        mLVLHandler.post(new Runnable()
                        {   
                            public void run()
                            {
                                // Both strings are stored before showDialog, because
                                // onCreateDialog reads the message when it builds the dialog and
                                // the email button reads the error text when clicked.
                                mApplicationError = applicationError;
                                mApplicationErrorMessage = applicationErrorMessage;
                                showDialog(Dialogs.APPLICATION_ERROR.ordinal());
                            }
                        });
                    }

                    public void limitUsage() throws RemoteException 
                    {
                        mLVLHandler.post(new Runnable()
                        {   
                            public void run()
                            {
                                // Shows the unlicensed dialog but still enables speed adjustment
                                // through setupUI, unlike dontAllow, which disables it.
                                showDialog(Dialogs.UNLICENSED.ordinal());
                                setupUI();
                            }
                        });
                    }

                    public IBinder asBinder() 
                    {
                        return null;
                    }

                    public void wrongLockedDevice(final String wrongImei,
                                                  final String wrongSubscriberId) throws RemoteException 
                    {
                        if (isFinishing()) 
                        {
                            // Don't update UI if Activity is finishing
                            return;
                        }

                        mLVLHandler.post(new Runnable()
                        {   
                            public void run()
                            {
                                // The locked device's IMEI and subscriber id from
                                // PrestoApplication are shown next to the values reported for this
                                // device, and then the screen closes.
                                Toast.makeText(PrestoPreferenceActivity.this, 
                                               getString(R.string.device_locked_version_on_wrong_device, 
                                                         PrestoApplication.IMEI,
                                                         wrongImei,
                                                         PrestoApplication.SUBSCRIBER_ID,
                                                         wrongSubscriberId),
                                               Toast.LENGTH_LONG).show();
                                finish();
                            }
                        });
                    }

                    public void expiredTestVersion() throws RemoteException
                    {
                        if (isFinishing()) 
                        {
                            // Don't update UI if Activity is finishing
                            return;
                        }
                        mLVLHandler.post(new Runnable()
                        {   
                            public void run()
                            {
                                // Both buttons of this dialog end the activity, so an expired
                                // build cannot stay on this screen.
                                showDialog(Dialogs.EXPIRED_TEST_VERSION.ordinal());
                            }
                        });
                    }

                };
            }

            // The remote call is made off the UI thread. The thread first waits up to TIMEOUT_TIME
            // for lcInterface to become non-null. If it is still null after the deadline, no check
            // is made.
            new Thread(new Runnable()
            {
            	private static final long TIMEOUT_TIME = 30000; 
                public void run()
                {
                	// For example, a start at t gives a deadline of t + 30000 ms, which is 30
                	// seconds.
                	long endTime = System.currentTimeMillis() + TIMEOUT_TIME;
                    while (lcInterface == null 				// Wait for the service connection until the timeout...
                    		&& System.currentTimeMillis() < endTime)
                    {
                    }
                    
                    if (lcInterface != null)
                    {
                        try
                        {
                            // Passes the shared callback; results come back through its methods,
                            // which post UI work to mLVLHandler.
                            lcInterface.licenseCheck(mLicenseCallback);
                        }
                        catch (RemoteException e) 
                        {
                               e.printStackTrace();
                        }
                    }
                }
            }).start();
        }
    }
    
    /**
     * Menu entries, in the order they are added to the options menu. Each carries the string
     * resource for its title and a numeric item id.
     */
    enum MenuItems 
    {
    	EMAIL_FEEDBACK(R.string.email_feedback), 
    	FAQ(R.string.faq),
    	TELL_A_FRIEND(R.string.tell_a_friend),
    	BUY_FULL_VERSION(R.string.buy_full_version), 
    	ABOUT(R.string.about),
    	OTHER_APPS_BY_THIS_DEV(R.string.more_apps_by_this_dev),
    	LICENSES(R.string.licenses); 

        /**
         * Filled in by onCreateOptionsMenu from resourceIdentifier; it is null until the menu is
         * first created.
         */
        String menuItemText; 
        int resourceIdentifier;
        int id;

        MenuItems( int resourceIdentifier )
        {
            this.resourceIdentifier = resourceIdentifier;
            // The id comes from a Random seeded with the constant's name hash. String.hashCode and
            // java.util.Random are both fully specified, so each constant gets the same id on
            // every run. Renaming a constant changes its id.
            this.id = new Random(this.name().hashCode()).nextInt(); 
        }

        public String getMenuItemText() { return menuItemText; }
        public int getId() { return id; }
    }
    
    @Override
    public boolean onCreateOptionsMenu( Menu menu )
    {
        super.onCreateOptionsMenu( menu );
        PrestoApplication app = (PrestoApplication) this.getApplication();
        for( MenuItems m: MenuItems.values() )
        { 
            // Titles are resolved again each time the menu is created, so they follow the current
            // locale.
            m.menuItemText = getString(m.resourceIdentifier); 
            // BUY_FULL_VERSION is left out only when the app reports a full version; every other
            // entry is always added.
            if (!app.isFullVersion() || m.getId() != MenuItems.BUY_FULL_VERSION.getId())
            {
        	    menu.add( 0, m.getId(), 0, m.getMenuItemText() );
            }
        }
        
        return true;
    }

    @Override
    public boolean onOptionsItemSelected( MenuItem item )
    {
        boolean result = true;

        // Items are matched by the ids from MenuItems.getId, and anything unmatched goes to the
        // superclass at the end.
        if( item.getItemId() == MenuItems.ABOUT.getId() )
        {
            ((PrestoApplication)getApplication()).trackEvent("OptionsMenu", "Click", "about", 1);
            
            PackageManager pm = getPackageManager();
            PackageInfo pi;
            String version;
            try 
            {
                pi = pm.getPackageInfo(getPackageName(), 0);
                version = pi.versionName;
            }
            catch (NameNotFoundException e) 
            {
                // If the package lookup fails, the About text shows "unknown" instead of a version
                // name.
                version = "unknown";
                e.printStackTrace();
            }
            
            String aboutText = getResources().getString(R.string.about_text_string);
            // The about string holds literal ${VERSION} and ${RELEASE_DATE} placeholders, which
            // are replaced by plain text substitution.
            aboutText = aboutText.replace("${VERSION}", version);
            aboutText = aboutText.replace("${RELEASE_DATE}", getResources().getString(R.string.release_date));
            
            AlertDialog.Builder builder = new AlertDialog.Builder( this );
            builder.setTitle(R.string.about_title);
            builder.setIcon(R.drawable.about_icon);
            builder.setMessage(aboutText);            
            builder.setPositiveButton(getString(R.string.ok), null);
            builder.show();
        }
        else if( item.getItemId() == MenuItems.BUY_FULL_VERSION.getId() )
        {
            ((PrestoApplication)getApplication()).trackEvent("OptionsMenu", "Click", "buy_full_version", 1);
        
            // Opens this app's store listing so the user can buy the full version.
            Intent intent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse("market://details?id=com.pelvatec.presto"));
            startActivity(intent);
        }
        else if( item.getItemId() == MenuItems.EMAIL_FEEDBACK.getId() )
        {
            ((PrestoApplication)getApplication()).trackEvent("OptionsMenu", "Click", "email_feedback", 1);
            
            PackageManager pm = getPackageManager();
            PackageInfo pi;
            String version;
            String versionCode;
            try 
            {
                pi = pm.getPackageInfo(getPackageName(), 0);
                // The version code goes into the recipient address and the subject; both fall back
                // to "unknown" if the package lookup fails.
                versionCode = Integer.toString(pi.versionCode);
                version = pi.versionName;
            }
            catch (NameNotFoundException e) 
            {
                version = "unknown";
                versionCode = "unknown";
                e.printStackTrace();
            }

            StringBuilder sb = getDiagnosticInfo();
            
            // The diagnostic lines come after these questions, because getDiagnosticInfo returns a
            // mutable builder that can be prefixed in place.
            sb.insert(0, "For bug reports, please answer these questions:\n"  
                    + "What were you doing?\n\n"
            		+ "What did you expect to happen?\n\n"
            		+ "What actually happened?\n\n");
            
            Intent send = createEmailBugReportIntent(sb.toString());
            // The version code is placed after a plus sign in the recipient's local part, so
            // feedback arrives tagged with the build that sent it.
            send.putExtra(Intent.EXTRA_EMAIL, new String[] {"app.feedback+" + versionCode + "@mail.example"});
            // The format string takes three arguments in this order: app name, version name and
            // version code.
            String emailMessageSubject = getString(R.string.sendFeedbackEmailSubject,
			          getString(R.string.app_name),
                                  version,
                                  versionCode);
            send.putExtra(Intent.EXTRA_SUBJECT, emailMessageSubject);
            
            startActivity(send);
        }
        else if( item.getItemId() == MenuItems.FAQ.getId() )
        {
            ((PrestoApplication)getApplication()).trackEvent("OptionsMenu", "Click", "faq", 1);

            startActivity(new Intent(this, FAQActivity.class));
        }
        else if( item.getItemId() == MenuItems.OTHER_APPS_BY_THIS_DEV.getId() )
        {
            ((PrestoApplication)getApplication()).trackEvent("OptionsMenu", "Click", "other_applications_by_this_developer", 1);

            // Opens a store search listing the publisher's other apps.
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q=pub:\"Example Apps\""));
            startActivity(intent);
        }
        else if( item.getItemId() == MenuItems.TELL_A_FRIEND.getId() )
        {
            ((PrestoApplication)getApplication()).trackEvent("OptionsMenu", "Click", "tell_a_friend", 1);
            
            Intent i = new Intent(android.content.Intent.ACTION_SEND, null);
            i.addCategory(Intent.CATEGORY_DEFAULT);
		
            i.setType("text/plain");

            String textToSend = "";
            try {
                InputStream is = getResources().openRawResource(R.raw.tell_a_friend_email_body);
                // Reads the raw email body in 4096-byte chunks until read returns -1. The bytes
                // are then decoded with the platform default charset by baos.toString.
                byte[] bytes = new byte[4096];
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                int read;
                while ((read = is.read(bytes)) != -1) {
                    baos.write(bytes, 0, read);
                }
                is.close();
                baos.close();
                // If reading throws an IOException, the catch below is empty and the email body is
                // sent empty.
                textToSend = baos.toString();
            } 
            catch (IOException e) 
            {
            }

            i.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.tell_a_friend_email_subject));
            i.putExtra(Intent.EXTRA_TEXT, textToSend);
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(i);
        }
        else if( item.getItemId() == MenuItems.LICENSES.getId() )
        {
            ((PrestoApplication)getApplication()).trackEvent("OptionsMenu", "Click", "licenses", 1);

            final Intent intent = new Intent(this, LicenseActivity.class);
            // This array and items are matched by index: a tap on position n sends licenses[n].
            // Both must keep the same order and length.
            final int[] licenses = { R.raw.eula, R.raw.lgpl, R.raw.xiph };

            CharSequence[] items = { getString(R.string.eula),
                                     getString(R.string.lgpl),
                                     getString(R.string.xiph_license) };

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setItems(items, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int item)
                    {
                        // The same intent is reused for every tap; putExtra replaces the earlier
                        // value under the same key, so each launch carries only the tapped
                        // license.
                        intent.putExtra(getString(R.string.LICENSE), licenses[item]);
                        startActivity(intent);
                    }
                });
            AlertDialog licenseDialog = builder.create();
            licenseDialog.show();
        }
        else
        {
            // Unmatched items fall through to the superclass result.
            result = super.onOptionsItemSelected( item );
        }

        return result;
    }

    /**
     * Builds one "name: value" line for each android.os.Build field, each ending in a newline. A
     * mutable builder is returned so callers can insert their own header at index 0.
     */
    private StringBuilder getDiagnosticInfo()
    {
      StringBuilder sb = new StringBuilder();
      
      sb.append("android.os.build.version.release: " + android.os.Build.VERSION.RELEASE + "\n");
      sb.append("android.os.build.version.incremental: " + android.os.Build.VERSION.INCREMENTAL + "\n");
      sb.append("android.os.build.board: " + android.os.Build.BOARD + "\n");
      sb.append("android.os.build.brand: " + android.os.Build.BRAND + "\n");
      sb.append("android.os.build.device: " + android.os.Build.DEVICE + "\n");
      sb.append("android.os.build.fingerprint: " + android.os.Build.FINGERPRINT + "\n");
      sb.append("android.os.build.host: " + android.os.Build.HOST + "\n");
      sb.append("android.os.build.id: " + android.os.Build.ID + "\n");
      sb.append("android.os.build.model: " + android.os.Build.MODEL + "\n");
      sb.append("android.os.build.product: " + android.os.Build.PRODUCT + "\n");
      sb.append("android.os.build.tags: " + android.os.Build.TAGS + "\n");
      // Build.TIME is the build timestamp in milliseconds, appended as a raw number.
      sb.append("android.os.build.time: " + android.os.Build.TIME + "\n");
      sb.append("android.os.build.type: " + android.os.Build.TYPE + "\n");
      sb.append("android.os.build.user: " + android.os.Build.USER + "\n");
      
      return sb;
    }
    
    /**
     * The message/rfc822 type limits the chooser to apps that handle email. Callers add the
     * recipient and subject extras themselves.
     */
    private Intent createEmailBugReportIntent(String body)
    {
    	Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND, null);
    	emailIntent.addCategory(Intent.CATEGORY_DEFAULT);
		
    	emailIntent.setType("message/rfc822");
    	emailIntent.putExtra(Intent.EXTRA_TEXT, body);
    	// FLAG_ACTIVITY_NEW_TASK starts the email app in a task of its own.
    	emailIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    	return emailIntent;
    }

    /**
     * The ordinal of each constant is its dialog id for showDialog and onCreateDialog, so
     * reordering the constants changes the ids.
     */
    private static enum Dialogs 
    {
        ADJUST_TEMPO,
        APPLICATION_ERROR,
        FAILED_TO_GET_AUDIO_FOCUS,
        FAILED_TO_OPEN_TRACK,
        EXPIRED_TEST_VERSION, 
        PROMOTE_FULL_VERSION_FROM_TRIAL,
        UNLICENSED
    };
        
    /**
     * Returns true when already connected. Otherwise it returns the result of bindService, or
     * false if the bind throws. Success only means the bind was accepted; lcInterface is set later
     * in onServiceConnected.
     */
    private boolean ConnectLicenseCheckService()
    {
        boolean ok = false;

        if (lcInterface == null)
        {
            try
            {
                // A flags value of 0 does not include BIND_AUTO_CREATE.
                ok = bindService(checkLicenseIntent, mCheckLicenseServiceConnection, 0);
            }
            catch (Exception e)
            {
                ok = false;
            }
        }
        else
        {
            ok = true;
        }
	    
        return ok;
    }
    
    @Override
    protected Dialog onCreateDialog(int id) 
    {
        // Managed dialogs are built once per id and then reused, so the message here is the value
        // of mApplicationErrorMessage when this dialog is first built.
        if (id == Dialogs.APPLICATION_ERROR.ordinal())
        {
            return new AlertDialog.Builder(PrestoPreferenceActivity.this)
                .setTitle(R.string.application_error_dialog_title)
                .setMessage(mApplicationErrorMessage)
                .setPositiveButton(R.string.email_application_error,
                                   new DialogInterface.OnClickListener()
                                   {
                                       public void onClick(DialogInterface dialog, int whichButton)
                                       {
                                           ((PrestoApplication)PrestoPreferenceActivity.this.getApplication()).trackEvent("Licensing", "Click", "application_error_send_report", 1);

                                           PackageManager pm = getPackageManager();
                                           PackageInfo pi;
                                           String version;
                                           String versionCode;
                                           try 
                                           {
                                               pi = pm.getPackageInfo(getPackageName(), 0);
                                               versionCode = "" + pi.versionCode;
                                               version = pi.versionName;
                                           }
                                           catch (NameNotFoundException e) 
                                           {
                                               version = "unknown";
                                               versionCode = "unknown";
                                               e.printStackTrace();
                                           }

                                           StringBuilder sb = getDiagnosticInfo();
                                           // The error text stored by applicationError becomes the
                                           // first line of the report, followed by a blank line
                                           // and the device details.
                                           sb.insert(0, mApplicationError + "\n\n");
                                           
                                           Intent send = createEmailBugReportIntent(sb.toString());
                                           // The recipient is tagged with "licenseerror" plus the
                                           // version code, so these reports are kept apart from
                                           // ordinary feedback.
                                           send.putExtra(Intent.EXTRA_EMAIL, new String[] {"app.feedback+licenseerror" + versionCode + "@mail.example"});
                                           send.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.license_error_email_subject) + 
                                                         " " + version + " (" + versionCode + ")");
                                           startActivity(send);
                                       }
                                   })
                .setNegativeButton(R.string.cancel,
                                   new DialogInterface.OnClickListener()
                                   {
                                       public void onClick(DialogInterface dialog, int whichButton)
                                       {
                                           ((PrestoApplication)PrestoPreferenceActivity.this.getApplication()).trackEvent("Licensing", "Click", "application_error_dont_send_report", 1);
                                       }
                                   }).
                create();
        }
        else if (id == Dialogs.EXPIRED_TEST_VERSION.ordinal())
        {
            return new AlertDialog.Builder(PrestoPreferenceActivity.this)
                .setTitle(R.string.expired_test_version_title)
                .setMessage(R.string.expired_test_version_message)
                .setPositiveButton(R.string.buy_button,
                                   new DialogInterface.OnClickListener()
                                   {
                                       public void onClick(DialogInterface dialog, int whichButton)
                                       {
                                           ((PrestoApplication)PrestoPreferenceActivity.this.getApplication()).trackEvent("TestVersion", "Click", "buy", 1);

                                           Intent intent = new Intent(Intent.ACTION_VIEW,
                                               Uri.parse("market://details?id=com.pelvatec.presto"));
                                           startActivity(intent);
                                           // After opening the store, the screen closes, so an
                                           // expired build leaves the preferences.
                                           finish();
                                       }
                                   })
                .setNegativeButton(R.string.expired_test_close_button, 
                                   new DialogInterface.OnClickListener() 
                                   {
                                       public void onClick(DialogInterface dialog, int which) 
                                       {
                                           ((PrestoApplication)PrestoPreferenceActivity.this.getApplication()).trackEvent("TestVersion", "Click", "close", 1);

                                           // Closing also finishes the activity, so no path keeps
                                           // an expired build on this screen.
                                           finish();
                                       }
                                   })
                .create();
        }
        else if (id == Dialogs.PROMOTE_FULL_VERSION_FROM_TRIAL.ordinal())
        {
          return new AlertDialog.Builder(PrestoPreferenceActivity.this)
              .setTitle(R.string.promote_full_version_from_trial_title)
              .setMessage(getString(R.string.promote_full_version_from_trial_message))
              .setPositiveButton(R.string.buy_button,
                                 new DialogInterface.OnClickListener()
                                 {
                                     public void onClick(DialogInterface dialog, int whichButton)
                                     {
                                         ((PrestoApplication)PrestoPreferenceActivity.this.getApplication()).trackEvent("Promotion", "Click", "buy", 1);
  
                                         Intent intent = new Intent(Intent.ACTION_VIEW,
                                             Uri.parse("market://details?id=com.pelvatec.presto"));
                                         startActivity(intent);
                                         // Buying from the promotion closes the preferences after
                                         // the store opens; the close button below only logs the
                                         // click.
                                         finish();
                                     }
                                 })
              .setNegativeButton(R.string.promote_full_version_from_trial_close_button, 
                                 new DialogInterface.OnClickListener() 
                                 {
                                     public void onClick(DialogInterface dialog, int which) 
                                     {
                                         ((PrestoApplication)PrestoPreferenceActivity.this.getApplication()).trackEvent("Promotion", "Click", "close", 1);
                                     }
                                 })
              .create();
        }
        else if (id == Dialogs.UNLICENSED.ordinal())
        {
            return new AlertDialog.Builder(PrestoPreferenceActivity.this)
                .setTitle(R.string.unlicensed_dialog_title)
                .setMessage(R.string.unlicensed_dialog_body)
                .setPositiveButton(R.string.buy_button, new DialogInterface.OnClickListener()
                   {
                       public void onClick(DialogInterface dialog, int whichButton)
                       {
                           ((PrestoApplication)PrestoPreferenceActivity.this.getApplication()).trackEvent("Licensing", "Click", "buy", 1);
                       
                           Intent intent = new Intent(Intent.ACTION_VIEW,
                               Uri.parse("market://details?id=com.pelvatec.presto"));
                           startActivity(intent);
                           // The buy button opens the store and closes the screen without changing
                           // the preference.
                           finish();
                       }
                   })
               .setNegativeButton(R.string.limit_functionality, new DialogInterface.OnClickListener() 
                   {
                       public void onClick(DialogInterface dialog, int which) 
                       {
                           ((PrestoApplication)PrestoPreferenceActivity.this.getApplication()).trackEvent("Licensing", "Click", "limit_functionality", 1);
                           // The preference was already disabled in dontAllow; doing it again here
                           // leaves it disabled.
                           limitFunctionality();
                       }
                   })
              .create();
        }
                
        return super.onCreateDialog(id);
    }
    
        private void limitFunctionality()
    {
        // Looks up the speed-adjustment preference by the key stored in a string resource, and
        // disables it so the user cannot change it.
        findPreference(getString(R.string.ENABLE_SPEED_ADJUSTMENT)).setEnabled(false);
    }

        private void setupUI()
    {
        // Enables the same preference again; called after allow and limitUsage.
        findPreference(getString(R.string.ENABLE_SPEED_ADJUSTMENT)).setEnabled(true);
    }

        interface Listener {
        void onSuccess(final String url);
    }
}
