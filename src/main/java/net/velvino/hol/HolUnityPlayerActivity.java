/*
 * Hosts the Unity player and exposes Java methods for it to call, with replies sent back through
 * UnitySendMessage. These cover Play Games sign-in and achievements, the advertising ID, app
 * version strings, local notifications and crash reporting. Sign-in runs through
 * AuthenticatePlayer, then onConnected or onConnectionFailed, and after any sign-in screen,
 * onActivityResult; the flags mResolvingConnectionFailure and mAutoStartSignInFlow are shared
 * across these callbacks. Crash reporting needs ConfigureHockeyApp to run before any crash. A
 * crash then reaches uncaughtException, which asks Unity for a description; Unity answers through
 * SetCrashDescription, which forwards the stored crash to the saved handler.
 */
package net.velvino.hol;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.Player;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.io.IOException;
import java.lang.Thread.UncaughtExceptionHandler;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

import net.hockeyapp.android.CrashManager;
import net.hockeyapp.android.CrashManagerListener;

import org.json.JSONObject;

public class HolUnityPlayerActivity extends UnityPlayerActivity implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, UncaughtExceptionHandler {
	private static final String Tag = HolUnityPlayerActivity.class.getName();
	
	/**
	 * Request codes passed to startActivityForResult; onActivityResult only acts on RC_SIGN_IN.
	 */
	private static int RC_SIGN_IN = 9001;
	private static int RC_ACHIEVEMENTS = 9002;
	
	/**
	 * Stays null until GetAdvertisingIdTask finishes, and also stays null if the lookup failed.
	 */
	private String mAdvertisingId;
	
	private GoogleApiClient mApiClient;

	/**
	 * True while a sign-in resolution screen is showing, so further connection failures are
	 * ignored until onActivityResult clears it.
	 */
	private boolean mResolvingConnectionFailure = false;
	/**
	 * Cleared on the first failure that enters the sign-in flow and set again only in
	 * onActivityResult, so later failures are just logged until then.
	 */
	private boolean mAutoStartSignInFlow = true;
	/**
	 * Kept so a successful sign-in screen can retry AuthenticatePlayer with the same argument.
	 */
	private boolean mAttemptLogin = false;
	
	/**
	 * Holds the handler that SetCrashDescription forwards crashes to: the platform default after
	 * onCreate, and the one in place after CrashManager registration once ConfigureHockeyApp has
	 * run.
	 */
	private UncaughtExceptionHandler mCrashHandler;
	private Thread mCrashThread;
	private Throwable mCrashException;
	private HolCrashManagerListener mCrashListener;
		
    /**
     * Zero means not yet looked up; ScheduleNotification resolves it lazily.
     */
    private int APP_ICON =0;
    private String NOTIFICATION_TITLE = "Quest of Heroes";
    /**
     * Upper bound for the request codes swept by CancelAllLocalNotifications.
     */
    private int NOTIFICATION_COUNT = 30;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
		Log.d(Tag, "onCreate()");

        // Runs off the main thread because the advertising ID lookup blocks.
        new GetAdvertisingIdTask().execute();
        
        mApiClient = new GoogleApiClient.Builder(this)
        .addConnectionCallbacks(this)
        .addOnConnectionFailedListener(this)
        .addApi(Games.API)
        .addScope(Games.SCOPE_GAMES)
        .build();        
        
        ConfigureImmersiveMode();
        
        // deal with crashes
        mCrashHandler = Thread.getDefaultUncaughtExceptionHandler();
        Log.d(Tag, "first handler set to: " + mCrashHandler);

    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        mApiClient.disconnect();
    }
	
	private void ConfigureImmersiveMode()
	{
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) 
        {
        	int flags =  View.SYSTEM_UI_FLAG_FULLSCREEN   |
                	 	 View.SYSTEM_UI_FLAG_LAYOUT_STABLE | 
                	 	 View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                    	 View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
        	             View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | 
        	             View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        	     
        			// The flags hide both system bars; with IMMERSIVE_STICKY a swipe shows them
        			// only briefly.
        			getWindow().getDecorView().setSystemUiVisibility(flags);

        		     // re-apply the immersive flags whenever the system bars become visible again
        		     final View decorView = getWindow().getDecorView();
        		     decorView
        		        .setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {

        		         @Override
        		         public void onSystemUiVisibilityChange(int visibility) {
        		             // The fullscreen bit being clear means the bars came back, so the
        		             // flags are reapplied.
        		             if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
        		                 decorView.setSystemUiVisibility(flags);
        		             }
        		         }
        		     });
        }	
        
        // The setting defaults to true when it is absent.
        if (mUnityPlayer.getSettings().getBoolean("hide_status_bar", true))
           	getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);    
	}
			
	@Override
	public void onLowMemory() 
	{
	 	super.onLowMemory();
		Log.d(Tag, "onLowMemory()");
		// Tells the Unity object MMBridge, through its MessageFromiOS method, to react to low
		// memory.
		UnityPlayer.UnitySendMessage("MMBridge", "MessageFromiOS", "handleMemoryWarning");
	}
	
	public void MessageFromUnity(String message) 
	{
		Log.d(Tag, "MessageFromUnity(" + message + ")");	
	}
	
	/**
	 * Called by Unity in reply to the updateCrashDescription message. It needs ConfigureHockeyApp
	 * to have created mCrashListener, and uncaughtException to have stored a crash first.
	 */
	public void SetCrashDescription(String crashDescription)
	{
		Log.d(Tag, "setting crash description: " + crashDescription);
		
		mCrashListener.setDescription(crashDescription);
		
		// pass the stored crash on to the crash manager's handler
		mCrashHandler.uncaughtException(mCrashThread, mCrashException);
	}
	
	public void ConfigureHockeyApp(String appId, String userId)
	{					
		// restore the previously stored default handler
		Log.d(Tag, "setting default handler to 1: " + mCrashHandler);
		// Takes this activity out of the default slot before registering, so the handler read back
		// afterwards is not this activity itself.
		Thread.setDefaultUncaughtExceptionHandler(mCrashHandler);
		
		// set up crash manager for current userID
		mCrashListener = new HolCrashManagerListener(userId);
		CrashManager.register(this, appId, mCrashListener);
		
		// take a copy of new default exception handler installed by CrashManager
		mCrashHandler = Thread.getDefaultUncaughtExceptionHandler();
		Log.d(Tag, "setting default handler to 2: " + mCrashHandler);
		
		// replace default exception handler with this class
		Thread.setDefaultUncaughtExceptionHandler(this);	
	}
	
	public String AdvertiserId()
	{
		Log.d(Tag, "AdvertiserId(" + mAdvertisingId + ")");
		return mAdvertisingId;
	}
	
	public String BundleShortVersion()
	{
		// Fallback returned if the package lookup throws.
		String retVal = "0.1";
		
		try 
		{
			PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			retVal = pInfo.versionName;
			
		} 
		catch (PackageManager.NameNotFoundException e) 
		{
			Log.d(Tag, "BundleShortVersion() exception: " + e.getMessage());
			e.printStackTrace();
		}
		
		return retVal;
	}
	
	public String BundleVersion()
	{
		// Fallback "1" if the package lookup fails; otherwise versionCode as decimal text, e.g. 42
		// gives "42".
		int retVal = 1;
		
		try 
		{
			PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			retVal = pInfo.versionCode;
		} 
		catch (PackageManager.NameNotFoundException e) 
		{
			e.printStackTrace();
			Log.d(Tag, "BundleVersion() exception: " + e.getMessage());
		}
		
		return Integer.toString(retVal);
	}
	
	public void AuthenticatePlayer(boolean attemptLogin)
	{
		mAttemptLogin = attemptLogin;
		 
		// if there is no Google account connected to this device, don't bother to attempt to autologin
		boolean hasGoogleAccount = (AccountManager.get(this).getAccountsByType("com.google").length > 0);
		
		boolean isConnected = mApiClient.isConnected();
		boolean isConnecting = mApiClient.isConnecting();

		Log.d(Tag, "AuthenticatePlayer(attemptLogin = " + attemptLogin + ", hasGoogleAccount = " + hasGoogleAccount + ", isConnected = " + isConnected + ", isConnecting = " + isConnecting + ")");

		// Connects when an account exists or the caller insists, and never while already connected
		// or connecting; the result arrives in onConnected or onConnectionFailed.
		if ((hasGoogleAccount || mAttemptLogin) && !isConnected && !isConnecting)
			mApiClient.connect();
	}
	
	public void Logout()
	{
		Log.d(Tag, "Logout()");
		if (mApiClient != null && mApiClient.isConnected())
		{
			// Sign out first, then disconnect, so the next connect does not reuse the session
			// silently.
			Games.signOut(mApiClient);
			mApiClient.disconnect();
		}
	}
	
	public boolean IsAuthenticated()
	{
		boolean isAuthenticated = (mApiClient != null && mApiClient.isConnected());
		Log.d(Tag, "IsAuthenticated() = " + isAuthenticated);
		
		return isAuthenticated;			
	}
	
	public void ShowAchievements()
	{
		Log.d(Tag, "ShowAchievements()");

		// Achievement calls are silently skipped when not connected.
		if (mApiClient != null && mApiClient.isConnected())
		{
		    startActivityForResult(Games.Achievements.getAchievementsIntent(mApiClient), RC_ACHIEVEMENTS);
		}
	}
	
	public void UnlockAchievement(String achievementId)
	{
		Log.d(Tag, "UnlockAchievement(" + achievementId + ")");

		if (mApiClient != null && mApiClient.isConnected())
		{
			Games.Achievements.unlock(mApiClient, achievementId);
		}
	}
	
	public void RevealAchievement(String achievementId)
	{
		Log.d(Tag, "RevealAchievement(" + achievementId + ")");

		if (mApiClient != null && mApiClient.isConnected())
		{
			Games.Achievements.reveal(mApiClient, achievementId);
		}
	}
	
	public void TestCrash()
	{
		// test crash handler
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				// Deliberately throws IndexOutOfBoundsException on the UI thread to exercise the
				// crash handler chain.
				ArrayList<String> emptyList = new ArrayList<String>();
				emptyList.get(0);
			}
		});
	}
	
	private void SetAdvertisingId(String advertisingId)
	{
		mAdvertisingId = advertisingId;
	}
	
	private class GetAdvertisingIdTask extends AsyncTask<Void, Void, String>
	{
		@Override
		protected String doInBackground(Void... params)
		{		
	        AdvertisingIdClient.Info idInfo = null;
	        
	        try 
	        {
				// Any of the three failures leaves idInfo null.
				idInfo = AdvertisingIdClient.getAdvertisingIdInfo(getApplicationContext());
			} 
	        catch (GooglePlayServicesNotAvailableException e) 
	        {
				e.printStackTrace();
			} 
	        catch (GooglePlayServicesRepairableException e) 
	        {
				e.printStackTrace();
			} 
	        catch (IOException e) 
	        {
				e.printStackTrace();
			}
	
	        String advertId = null;
	        
	        try
	        {
	               // A null idInfo throws here; the catch turns that into a null result.
	               advertId = idInfo.getId();
	        }
	        catch (NullPointerException e)
	        {
	              e.printStackTrace();
	        }
			
			return advertId;
		}
		
		@Override
		protected void onPostExecute(String advertisingId)
		{
			// Runs on the main thread, so the field is written there.
			SetAdvertisingId(advertisingId);
		}
	}
	
	@Override
	public void onConnected(Bundle connectionHint) 
	{
		Log.d(Tag, "onConnected()");
		
		String jsonDataPlayer = "";
		// With no current player, Unity receives an empty string instead of JSON.
		Player p = Games.Players.getCurrentPlayer(mApiClient);
		if (p != null)
		{
		    HashMap<String,String> player = new HashMap<String,String>();
		    player.put("playerID", p.getPlayerId());
		    player.put("alias", p.getDisplayName());
		    
		    Log.d(Tag, "got current player with id: " + p.getPlayerId());
		    
		    // Produces an object with the keys playerID and alias, for example
		    // {"playerID":"…","alias":"…"}.
		    jsonDataPlayer = new JSONObject(player).toString();
		}
		
		UnityPlayer.UnitySendMessage("MMThirdPartyLoginBridge", "PlayerAuthenticated", jsonDataPlayer);

	}

	@Override
	public void onConnectionSuspended(int cause) 
	{
		Log.d(Tag, "onConnectionSuspended(" + cause + ")");		
	}

	@Override
	public void onConnectionFailed(ConnectionResult result)
	{
        Log.d(Tag, "onConnectionFailed(" + result + ")");
        
        if (mResolvingConnectionFailure) 
        {
            Log.d(Tag, "onConnectionFailed(mResolvingConnectionFailure == true, exiting)");
            return;
        }

        if (mAutoStartSignInFlow) 
        {
            Log.d(Tag, "onConnectionFailed(mAutoStartSignInFlow == true, entering flow)");
        	
            mAutoStartSignInFlow = false;
            mResolvingConnectionFailure = true;

            // The sign-in screen reports back through onActivityResult with RC_SIGN_IN. If no
            // screen was started, the resolving flag is cleared, but auto sign-in stays off.
            if (!resolveConnectionFailure(this, mApiClient,
                    result, RC_SIGN_IN)) 
            {
                Log.d(Tag, "onConnectionFailed(resolveConnectionFailure() == false, mResolvingConnectionFailure = false)");
                mResolvingConnectionFailure = false;
            }
        }
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
	    Log.d(Tag, "onActivityResult(requestCode: " + requestCode + ", resultCode: " + resultCode);
	    
	    // Any activity result, including the achievements screen, re-enables the automatic sign-in
	    // flow.
	    mAutoStartSignInFlow = true; 
	    mResolvingConnectionFailure = false; 
	    
	    if (requestCode == RC_SIGN_IN) 
	    {
	        if (resultCode == RESULT_OK) 
	        {
	        	// Retrying connects again now that the user has signed in.
	        	AuthenticatePlayer(mAttemptLogin);
	        } 
	        else if (resultCode == RESULT_CANCELED) 
	        {
	        	Log.d(Tag, "Player canceled login");
	        	
	        	// Lets Unity know that sign-in ended without a player.
	        	UnityPlayer.UnitySendMessage("MMThirdPartyLoginBridge", "PlayerAuthCanceled", "");
	        }
	    }
	}
	
	/**
	 * Starts a resolution screen only for SIGN_IN_REQUIRED failures that carry a resolution; every
	 * other error code returns false without action.
	 */
	public static boolean resolveConnectionFailure(Activity activity,
            GoogleApiClient client, ConnectionResult result,
            int requestCode) {
		
		int errorCode = result.getErrorCode();
		String errorStr = result.getErrorMessage();
		
		Log.d(Tag, "resolveConnectionFailure(errorCode: " + errorCode + ", errorMessage: " + errorStr + ")");
		boolean resolutionStarted = false;
		
		if (errorCode == ConnectionResult.SIGN_IN_REQUIRED)
		{
			if (result.hasResolution()) 
			{
	            try 
	            {
	                result.startResolutionForResult(activity, requestCode);
	            	resolutionStarted = true;
	            } 
	            catch (IntentSender.SendIntentException e) 
	            {                
	                // If the resolution intent cannot be sent, it reconnects directly, which may
	                // raise onConnectionFailed again.
	                client.connect();
	            	resolutionStarted = false;
	            }
	        } 
			else
			{
				resolutionStarted = false;
			}
		}
        
        return resolutionStarted;
    }
	
	public void ScheduleNotification(int notificationTimeInSeconds, String text, String action, int badgeCount, String sound, String launchImage)
    {
		if (APP_ICON == 0)
			APP_ICON = getResourceId("app_icon","drawable", getPackageName());
		
		Calendar cal = Calendar.getInstance();
        // The delay is relative to now; 3600 schedules the alarm one hour ahead.
        cal.add(Calendar.SECOND, notificationTimeInSeconds);

        Intent intent = new Intent(this, NotificationReceiver.class);	
        intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        // badgeCount serves both as the notification ID used by NotificationReceiver and as the
        // PendingIntent request code.
        intent.putExtra("id", badgeCount);
        intent.putExtra("title",NOTIFICATION_TITLE);
        intent.putExtra("icon",APP_ICON);
        intent.putExtra("text",text);
        intent.putExtra("when",cal.getTimeInMillis());
        // Reusing a badgeCount matches the earlier PendingIntent, and FLAG_UPDATE_CURRENT
        // overwrites its extras. The set call then replaces that earlier alarm.
        PendingIntent sender = PendingIntent.getBroadcast(getApplicationContext(), badgeCount, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        AlarmManager am=(AlarmManager)getSystemService(Activity.ALARM_SERVICE);
        // An RTC alarm does not wake the device; it is delivered once the device is awake.
        am.set(AlarmManager.RTC,cal.getTimeInMillis(), sender);
        
        Log.d(Tag, "ScheduleNotification() id " + badgeCount + " set alarm at " + cal.getTimeInMillis() + " now " + System.currentTimeMillis());
    }



    public void CancelAllLocalNotifications()
    {
        Log.d(Tag, "CancelAllLocalNotifications()");
        AlarmManager am=(AlarmManager)getSystemService(Activity.ALARM_SERVICE);

        // Covers request codes 1 through NOTIFICATION_COUNT+1, which is 31; alarms scheduled with
        // other badgeCount values are left alone.
        for (int i=1; i<=NOTIFICATION_COUNT+1; i++)
        {
            // No extras are needed, because PendingIntent matching ignores extras.
            Intent intent = new Intent(this, NotificationReceiver.class);
            PendingIntent pending = PendingIntent.getBroadcast(getApplicationContext(), i, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            am.cancel(pending);
        }
    }

    public int getResourceId(String name, String type, String packageName)
    {
        try {
            return getResources().getIdentifier(name, type, packageName);
        } catch (Exception e) {
            e.printStackTrace();
            // -1 only on an exception; a missing resource returns 0 instead.
            return -1;
        }
    }


	@Override
	public void uncaughtException(Thread thread, Throwable ex) 
	{	
		Log.d(Tag, "handling exception....");
		
		// store crash for later use
		mCrashThread = thread;
		mCrashException = ex;
		
		UnityPlayer.UnitySendMessage("MMBridge", "MessageFromiOS", "updateCrashDescription");
	}
	
	/**
	 * Supplies the user ID and the Unity-provided description to CrashManager; the description
	 * stays null until SetCrashDescription sets it.
	 */
	private class HolCrashManagerListener extends CrashManagerListener
	{
		private String mUserId;
		private String mCrashDescription;
		
		public HolCrashManagerListener(String userId)
		{
			mUserId = userId;
		}
		
		@Override
        public String getUserID() 
		{
			return mUserId;
        }
		
		public void setDescription(String crashDescription)
		{
			mCrashDescription = crashDescription;
		}
		
		@Override
        public String getDescription() 
		{
			return mCrashDescription;
        }
			
        @Override
        public boolean shouldAutoUploadCrashes() 
        {
                return true;
        }
	}
}
