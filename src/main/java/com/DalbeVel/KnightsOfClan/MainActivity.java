/*
 * Runs a portrait game whose frames are drawn by a GL surface view backed by the ProjectRPG native
 * library, and offers static helpers for dialogs, soft-keyboard text, sound, HTTP requests, text
 * rasterising, preferences and purchases. onCreate stores the instance in m_this and builds every
 * shared object, so each static helper depends on onCreate having run first. Purchases go through
 * the Play billing service bound in onCreate or through the T store plugin, and report progress
 * only through static flags and strings that callers poll. Google sign-in and Facebook login also
 * publish their outcome through state strings and token fields read by getter methods. The
 * lifecycle callbacks switch the render mode, the wake lock, the Google client connection and a
 * paused background-download loop.
 */
package com.DalbeVel.KnightsOfClan;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.RemoteException;
import android.os.Vibrator;
import android.support.v4.app.FragmentActivity;
import android.telephony.TelephonyManager;
import android.util.FloatMath;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.DalbeVel.KnightsOfClan.push.GCMManager;
import com.android.vending.billing.IInAppBillingService;
import com.facebook.AccessToken;
import com.facebook.AccessTokenTracker;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.applinks.AppLinkData;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.share.widget.ShareDialog;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.games.Games;
import com.google.android.gms.plus.Plus;
import com.google.android.gms.plus.model.people.Person;
import com.igaworks.IgawCommon;
import com.nhn.android.appstore.iap.service.v2.NIAPServiceV2;
import com.skplanet.dev.guide.helper.ConverterFactory;
import com.skplanet.dev.guide.pdu.Response;
import com.skplanet.dodo.IapPlugin;
import com.skplanet.dodo.IapResponse;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the client connection callbacks so that the GoogleApiClient built in InitGooglePlus
 * reports onConnected, onConnectionSuspended and onConnectionFailed straight to this activity
 * instance.
 */
public class MainActivity extends FragmentActivity implements GoogleApiClient.ConnectionCallbacks,
GoogleApiClient.OnConnectionFailedListener {
    /**
     * Set on the first line of onCreate and never cleared. Nearly every static helper dereferences
     * it, so calling one of them before onCreate has run throws a NullPointerException.
     */
    static MainActivity m_this;
    
    public static MainActivity GetContext() {
        return m_this;
    }
    
    private static DemoGLSurfaceView mGLView;
    private static SoundPlayer m_soundPlayer;
    private static MusicPlayer m_musicPlayer;
    static AssetManager m_assetManager;
    public static Dialog m_inputDialog = null;
    static {
        System.loadLibrary("ProjectRPG");
    };
    
    /**
     * Declared here and implemented in the ProjectRPG library. In this class only
     * nativeOnCreateTextImage is called, from CreateTextImage.
     */
    public static native void nativeOnAddKakaoFriend(String id, String nickname, String profileHref, String message, boolean isBlocked, boolean isInvited);
    public static native void nativeCompleteToCreateBitmap(int width, int height, int[] buf);
    public static native void nativeOnCreateTextImage(int width, int height, byte [] buf);
    public static native void nativeOnFailedToReceiveHttpRequest(int handle);
    public static native void nativeOnReceivedHttpRequest(int handle, String responseString, int size);
    public static native void nativeOnReceiveMyInfo(String id, String nickname, String profileHref, boolean isAllowedPublish);
    public static native void nativeOnChangedKakaoTokens(String access, String refresh);
    public static native void nativeOnReceivePushToken(String token);
    public static native void nativeOnPressBackButton();
    public static native void nativeOnSucceedToSendMessage();
    public static native void nativeDone();
    public static native void nativeInit(int width, int height, AssetManager assetManager);
    public static native void nativeResize(int width, int height);
    public static native void nativeRender();
    public static native void nativeUpdateBackgroundDownload();
    
    /**
     * Holds the receipt of the latest purchase: the Play purchase JSON from
     * handleInAppBillingActivityResult, or the T store receipt from requestPurchaseToTStore.
     * requestPurchaseToGooglePlay resets it to empty, and IAP_GetPurchaseData returns it.
     */
    public static String m_purchaseData;
    /**
     * Paired with m_purchaseData: the Play data signature, or the T store transaction id for that
     * store.
     */
    public static String m_purchaseSignature;
    /**
     * A short code for the latest failure, for example "(N)" before a request, "(GBI7)" when
     * getBuyIntent returns 7, or "(PC1)" after a cancel with response 1.
     */
    public static String m_purchaseFailReason;

    //Facebook Auth
    private CallbackManager m_callbackManager;
    /**
     * Updates mFacebookToken whenever the SDK's current token changes, and blanks it when the
     * token is cleared.
     */
    private AccessTokenTracker m_accessTokenTracker;
    
    /**
     * Static, so the values written by the SDK callbacks stay visible to the getter methods;
     * InitFacebook and FacebookLogOut reset both to empty.
     */
    private static String mFacebookId;
    private static String mFacebookToken;
    /**
     * True only while the login screen started by FacebookLogIn is open; every login callback sets
     * it back to false.
     */
    private boolean mFacebookIsFetching;
    private static final int FACEBOOK_SPLASH = 0;
    private static final int FACEBOOK_SELECTION = 1;
    private static final int FACEBOOK_FRAGMENT_COUNT = 2;
    
    /**
     * Built once in InitGooglePlus. onStart connects it and onStop disconnects it, so it is only
     * usable between those two calls.
     */
    private GoogleApiClient mGoogleApiClient;
    private Object mGooglePlustSyncObject;
    /**
     * The four fields below are written from the AsyncTask in onConnected and from UI-thread
     * callbacks, and are read by getter methods; volatile makes each write visible across those
     * threads.
     */
    private volatile String mAccessToken;
    private volatile String mAccountName;
    /**
     * A free-form progress string, for example "INITIALIZED", "TRY_LOGIN", "LOGIN_SUCCESS",
     * "ERROR_AUTH" or "LOGOUT", returned as is by GooglePlusGetCurrentState.
     */
    private volatile String mGooglePlusState;
    private volatile String mAccountId;
    /**
     * The last connection failure that has a resolution, kept by onConnectionFailed so that
     * resolveSignInError can launch its resolution intent.
     */
    private ConnectionResult mConnectionResult;
    private boolean mAutoStartSignInflow = true;
    /**
     * Set when the user asks to log in. While it is true, onConnectionFailed starts the resolution
     * flow instead of just recording LOGIN_FAILED.
     */
    private boolean mSignInClicked;
    /**
     * Request codes that onActivityResult uses to route results. They must differ from
     * m_inAppBillingRequestCode (30000), because every code not matched there falls through to the
     * Facebook callback manager.
     */
    private static final int RC_SIGN_IN = 20000;
    private static final int RC_AUTHORIZATION = 20001;
    private static final int RC_RECOVER_PLAY_SERVICES = 20002;
    private static final int RC_LEADERBOARD = 20003;
    private static final int RC_ACHIEVEMENT = 20004;
    private boolean mResolvingConnectionFailure = false;
    /**
     * True while a sign-in resolution activity is open; onConnectionFailed ignores new failures
     * until onActivityResult clears it.
     */
    private boolean mIntentInProgress;
    private ShareDialog m_shareDialog;
    
    public static PowerManager m_powerManager;
    public static PowerManager.WakeLock m_wakeLock;
    /**
     * Used as a 0/1 flag rather than a counter. 1 means the game wants the screen kept on, which
     * onResume honours by acquiring the lock again.
     */
    public static int m_wakeLockCount;
    /**
     * Because the lock is not reference counted, the flag check keeps repeated calls harmless. For
     * example Acquire, Acquire, Release leaves the lock released with the flag at 0.
     */
    public static void AcquireWakeLock() {
        if (m_wakeLockCount == 0) {
            m_wakeLock.acquire();
            m_wakeLockCount = 1;
        }
    }
    /**
     * Releases only when the flag is 1, so a second call does nothing instead of releasing a lock
     * that is already free.
     */
    public static void ReleaseWakeLock() {
        if (m_wakeLockCount == 1) {
            m_wakeLock.release();
            m_wakeLockCount = 0;
        }
    }
    /**
     * The installed APK path taken from ApplicationInfo.sourceDir in onCreate; it stays empty only
     * if that lookup was never reached.
     */
    static String m_apkPath;

    /**
     * Non-null only while a modal box opened by OpenModalMessageBox is showing; its button clears
     * it, and IsOpenModalMessageBox reports it.
     */
    public static Dialog m_modalDialog;
    public static boolean m_activityResumed;
    /**
     * The handler and runnable below form the loop that keeps background downloading going while
     * paused: onPause posts the runnable, it posts itself again every 5 ms, and onResume or
     * stopAllTask removes it.
     */
    public static Handler m_pausedIdleHandler = null;
    public static Runnable m_pausedIdleRunnable = null;
    /**
     * 0 or 1 flags. Enabled is set by SetBackgroundDownloadEnable; created records whether the
     * loop is currently posted, so onPause never posts it twice.
     */
    private static int m_backgroundDownloadEnabled = 0;
    private static int m_backgroundDownloadThreadCreated = 0;
    
    /**
     * Tasks registered through AddAsyncTask so that StopAllAsyncTask can cancel them. It is a
     * plain ArrayList, so adding and removing from different threads is not synchronised.
     */
    static ArrayList<AsyncTask> m_asyncTaskList;
    
    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Static state is reset here, because the statics outlive any single activity instance
        // when the activity is created again in the same process.
        m_this = this;
        m_wakeLockCount = 0;
        m_asyncTaskList = new ArrayList<>();
        // -1 means no key is pending; onKeyDown writes the back keycode here.
        m_iKey = -1;

        super.onCreate(savedInstanceState);
        
        InitBreakPad();
        FacebookSdk.sdkInitialize(getApplicationContext());
        // Asks the Facebook SDK once for a deferred app link. If one carries a target_url, it is
        // saved under the "referrer" preference, which GetReferrer later reads from the same
        // "pref" file.
        AppLinkData.fetchDeferredAppLinkData( this,
                new AppLinkData.CompletionHandler() {
            @Override
            public void onDeferredAppLinkDataFetched(AppLinkData appLinkData) {
                if (appLinkData == null) {
                    Log.i("Moderato", "no deffered app link data");
                    
                } else {
                    Bundle extras = appLinkData.getArgumentBundle();
                    if (extras != null) {
                        String urlString = extras.getString("target_url");
                        if (urlString != null) {
                            Log.i("Moderato", "FB Target URL: " + urlString);
                            SetSharedPreference("referrer", urlString);
                        }
                    }
                    
                    // Builds a one-line dump such as "Bundle{ target_url => x; }" for the log;
                    // with no extras it is just "Bundle{ }".
                    String fbstring = "Bundle{";
                    if (extras != null) {
                        for (String key : extras.keySet()) {
                            fbstring += " " + key + " => " + extras.get(key) + ";";
                        }
                    }
                    fbstring += " }";
                    Log.i("Moderato", fbstring);
                }
            }
        });

        // The callback manager receives login results through onActivityResult's final branch,
        // which is how the LoginManager callback below gets invoked.
        m_callbackManager = CallbackManager.Factory.create();
        
        m_accessTokenTracker = new AccessTokenTracker() {
            @Override
            protected void onCurrentAccessTokenChanged(AccessToken oldAccessToken, AccessToken currentAccessToken) {
                if(currentAccessToken != null) {
                    Log.i("Moderato", "Facebook Token Changed");
                    mFacebookToken = currentAccessToken.getToken();
                } else {
                    mFacebookToken = "";
                }
            }
        };
        
        FacebookRefreshCachedToken();
        // A successful login stores the token and user id; a cancel or an error blanks only the
        // token and keeps the last id. Every outcome ends the fetching state that
        // FacebookGetCurrentState reports.
        LoginManager.getInstance().registerCallback(m_callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                AccessToken token = loginResult.getAccessToken();
                mFacebookToken = token.getToken();
                mFacebookId = token.getUserId();
                mFacebookIsFetching = false;
                Log.i("Moderato", "Facebook Token received " + mFacebookId);
            }
    
            @Override
            public void onCancel() {
                mFacebookToken = "";
                mFacebookIsFetching = false;
            }
    
            @Override
            public void onError(FacebookException exception) {
                mFacebookToken = "";
                mFacebookIsFetching = false;
            }
        });
        
        // Locks the screen to portrait while still letting the sensor flip it upside down; the
        // user-portrait constant only exists from Gingerbread on, hence the version check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT);
        }
        
        String packageName = getApplication().getPackageName();
        
        m_apkPath = "";

        // Failure to find this app's own package is treated as fatal, and the RuntimeException
        // stops onCreate before any view is set up.
        PackageManager packMgmr= getApplication().getPackageManager();
        try {
            ApplicationInfo applicationInfo = packMgmr.getApplicationInfo(packageName, 0);
            m_apkPath = applicationInfo.sourceDir;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            throw new RuntimeException("Unable to locate assets, aborting...");
        }
        
        // This edit text is never added to a layout; it is handed to the GL view, which uses it to
        // collect soft-keyboard input.
        ViewGroup.LayoutParams edittext_layout_params = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        ModeratoEditText edittext = new ModeratoEditText(this);
        edittext.setLayoutParams(edittext_layout_params);
        
        mGLView = new DemoGLSurfaceView(this);
        mGLView.setEditText(edittext);
        setContentView(mGLView);
        
        // Resets the purchase flags. -1 means no response code has been received yet.
        m_isBillingSupported = false;
        
        m_isPurchasingComplete1 = false;
        m_isPurchasingComplete2 = false;
        
        m_isPurchasingSentToServer = false;
        m_isPurchasingResponseCode = -1;
        m_nextStartId = 10000;
        
        m_isPurchasingSucceed = false;
        
        m_soundPlayer = new SoundPlayer(this);
        m_musicPlayer = new MusicPlayer(this);
        mTStorePlugin = IapPlugin.getPlugin(this);
        
        m_assetManager = getAssets();

        // Display.getWidth and getHeight are deprecated, but they give the current window size on
        // every API level this code targets.
        Display display = getWindowManager().getDefaultDisplay(); 
        int width;
        int height;
        
        // deprecated
        width = display.getWidth();
        height = display.getHeight();

        // Forces the portrait convention, with width as the shorter side. For example a 1920x1080
        // reading becomes width 1080 and height 1920 before it reaches the GL view.
        if(width > height) {
            int temp = width;
            width = height;
            height = temp;
        }

        mGLView.SetAssetManager(m_assetManager);
        mGLView.SetSize(width, height);

        // Binds the Play billing service asynchronously. m_billingService stays null until
        // onServiceConnected runs, so a purchase call made before then fails when it dereferences
        // the field.
        Intent serviceIntent =
                new Intent("com.android.vending.billing.InAppBillingService.BIND");
        // An explicit package is required, because binding a service with an implicit intent is
        // rejected from Android 5.0 onwards.
        serviceIntent.setPackage("com.android.vending");
        bindService(serviceIntent, m_serviceConnection, Context.BIND_AUTO_CREATE);

        m_powerManager = (PowerManager)getSystemService(Context.POWER_SERVICE);
        // A non-reference-counted screen-bright lock: one release undoes any number of acquires.
        // It is acquired at once and the flag set to 1 so that onResume re-acquires it.
        m_wakeLock = m_powerManager.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "KnightsOfClan");
        m_wakeLock.setReferenceCounted(false);
        m_wakeLock.acquire();
        m_wakeLockCount = 1;
        m_modalDialog = null;
        
        GCMManager.getInstance().register(this, true);

        // Pan mode moves the window so that the focused input stays above the soft keyboard
        // instead of resizing the GL surface.
        getWindow().setSoftInputMode( WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN );
        m_keyboardShown = false;
        m_keyboardInputValid = false;
        m_inputDialog = null;
        
        // The handler is created on the UI thread, so this runnable runs on the main looper. It is
        // assigned here, before onPause can post the runnable, so the self-repost inside run never
        // sees a null handler.
        m_pausedIdleRunnable =
                new Runnable()
                {
                    public void run()
                    {
                        UpdateBackgroundDownload();
                        m_pausedIdleHandler.postDelayed( this, 5 );
                    }
                };
                m_pausedIdleHandler = new Handler();
        
        AndroidBug5497Workaround.assistActivity(this);
        
        InitGooglePlus();
        InitFacebook();
        
        
        IgawCommon.startApplication(this);
        
        // Sends one analytics event at startup if a tracker could be built from
        // R.xml.global_tracker.
        Tracker t = getGoogleTracker();
        if (t != null) {
            t.setScreenName("Knights of Clan");
            t.send(new HitBuilders.EventBuilder()
            .setCategory("category1")
            .setAction("action1")
            .setLabel("label1").build());
            
            Log.i("Moderato", "Google Tracker enabled1"  );

        }
    }

    /**
     * Called every 5 ms by the paused loop; it only forwards to the GL view, which must already
     * exist.
     */
    public static void UpdateBackgroundDownload()
    {
        mGLView.UpdateBackgroundDownload();
    }

    /**
     * Clearing m_activityResumed first makes playMediaPlayer drop requests from this point on. The
     * wake lock is released but m_wakeLockCount is kept, so onResume knows whether to take it
     * back.
     */
    @Override protected void onPause()
    {
        m_activityResumed = false;
        super.onPause();
        
        mGLView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
        mGLView.onPause();
        m_wakeLock.release();

        // Starts the paused loop only when downloads are enabled and the loop is not already
        // posted; the first run comes after 10 ms, and each later run after 5 ms.
        if ( m_backgroundDownloadEnabled != 0 && m_backgroundDownloadThreadCreated == 0 )
        {
            m_backgroundDownloadThreadCreated = 1;
            m_pausedIdleHandler.postDelayed( m_pausedIdleRunnable, 10 );
        }

        AppEventsLogger.deactivateApp(this);
        IgawCommon.endSession();
    }

    /**
     * Removes the paused loop before rendering resumes, so UpdateBackgroundDownload is no longer
     * driven by the handler once the GL view is running again.
     */
    @Override protected void onResume()
    {
        m_activityResumed = true;
        super.onResume();

        if ( m_backgroundDownloadThreadCreated == 1 )
        {
            m_pausedIdleHandler.removeCallbacks( m_pausedIdleRunnable );
            m_backgroundDownloadThreadCreated = 0;
        }

        mGLView.setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);
        mGLView.onResume();
        // Re-acquires only if ReleaseWakeLock was not called in the meantime, so a game that gave
        // up the screen lock does not get it back just by resuming.
        if (m_wakeLockCount == 1) {
            m_wakeLock.acquire();
        }

        AppEventsLogger.activateApp(this);
        IgawCommon.startSession(this);
    }
    
    /**
     * Stops both players and unbinds billing. onServiceDisconnected is not called on an unbind, so
     * m_billingService keeps its last value after this.
     */
    @Override
    protected void onDestroy() {
        m_soundPlayer.end();
        m_musicPlayer.end();

        if (m_serviceConnection != null) {
            unbindService(m_serviceConnection);
        }
        super.onDestroy();
    }
    
    /**
     * Stops the paused download loop and cancels every registered task that is still running.
     */
    public void stopAllTask(){
        if ( m_backgroundDownloadThreadCreated == 1 )
        {
            m_pausedIdleHandler.removeCallbacks( m_pausedIdleRunnable );
            m_backgroundDownloadThreadCreated = 0;
        }

        StopAllAsyncTask();
    }
    
    /**
     * Returns the stored "referrer" value, or "" when none was saved; it reads the same "pref"
     * file that SetSharedPreference writes.
     */
    public static String GetReferrer() {
        return m_this.getSharedPreferences("pref", Context.MODE_PRIVATE).getString("referrer", "");
        
    }
    
    /**
     * Serialises the two preference helpers within this process; MODE_MULTI_PROCESS asks the
     * system to reload the file when another process has changed it.
     */
    private static Object staticLock = new Object();
    public static String GetSharedPreference(String key) {
        synchronized (staticLock) {
            String value = m_this.getSharedPreferences("pref", Context.MODE_MULTI_PROCESS).getString(key, "");
            // Turns a null into "", so callers never receive null.
            if (value == null) {
                value = "";
            }
        
            return value;
        }
    }
    
    public static void SetSharedPreference(String key, String newvalue) {
        synchronized (staticLock) {
            SharedPreferences  pref = m_this.getSharedPreferences("pref", Context.MODE_MULTI_PROCESS);
            SharedPreferences.Editor editor = pref.edit();
    
            editor.putString(key, newvalue);
            // commit writes to disk synchronously before returning, so a value read right
            // afterwards, even from another process, already sees it.
            editor.commit();
        }
    }
    
    protected void InitBreakPad() {
        NativeCrashManager.handleDumpFiles(this, "KOC");
    }

    /**
     * Returns the hashCode of the first signing certificate: the loop returns on its first pass.
     * It returns 0 when the package cannot be found or there are no signatures.
     */
    public static int GetAndroidPackageSignature() {
        try {
            String packageName = m_this.getApplication().getPackageName();
            Signature[] sigs = m_this.getApplication().getPackageManager().getPackageInfo(packageName,PackageManager.GET_SIGNATURES).signatures;
            
            for (Signature sig : sigs) {
                return sig.hashCode();
            }
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
        return 0;
    }
    
    /**
     * Returns the ISO 639 language code of the default locale, for example "ko" or "en", without
     * the country part.
     */
    public static String GetCurrentLanguage() {
        String languageName = Locale.getDefault().getLanguage();
        return languageName;
    }
    
    /**
     * Returns the manifest versionName, or "" if the package lookup fails.
     */
    public static String GetCurrentVersion() { 
        String version="";
        try {
            String packageName = m_this.getApplication().getPackageName();
            version = m_this.getApplication().getPackageManager().getPackageInfo(packageName, 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return version;
        }
        return version;
    }
    
    public static int playSoundPool(String path) {
        return m_soundPlayer.playSound(path, false);
    }
    
    public static void loadMediaPlayer(String path) {
        Log.i("Moderato", "load media player"  + path);
        m_musicPlayer.preloadMusic(path);
    }
    
    /**
     * Requests made while the activity is paused are dropped rather than queued, so the caller
     * must ask again after resuming.
     */
    public static void playMediaPlayer(String path) {
        Log.i("Moderato", "playMediaPlayer" + path);
        
        if (m_activityResumed) {
            m_musicPlayer.playMusic(path, true);
        }
    }
    
    public static void pauseMediaPlayer() {
        m_musicPlayer.pauseMusic();
    }
    
    public static void stopMediaPlayer() {
        
        m_musicPlayer.stopMusic();
        
    }
    
    public static void setMediaPlayerVolume(float volume) {
        m_musicPlayer.setVolume(volume);
    }

    
    static private Tracker mTracker = null;

    /**
     * Builds the tracker lazily, once per process, because the field is static. synchronized stops
     * two concurrent first calls from each creating a tracker.
     */
    synchronized public Tracker getGoogleTracker() {
      if (mTracker == null) {
        mTracker = GoogleAnalytics.getInstance(this).newTracker(R.xml.global_tracker);
        mTracker.enableAdvertisingIdCollection(true);
        
      }
      return mTracker;
    }
    
    /**
     * Returning true for back consumes the key, so the activity does not finish. The key is
     * instead left in m_iKey for the game. Any other key returns false and gets the default
     * handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result = true;
        switch (keyCode)
        {
        case KeyEvent.KEYCODE_BACK:
            // An active soft-keyboard session is closed first, so one back press both hides the
            // keyboard and reports the key.
            if ( m_keyboardInputValid )
            {
                HideKeyboard();
            }
            
            m_iKey = KeyEvent.KEYCODE_BACK;
            break;
        default:
            result = false;
            break;
        }
        
        return result;
    }
    
    /**
     * Shows a confirm-to-quit dialog, but only while DemoRenderer.ms_isAlive is true. Confirming
     * sets it to false, so later calls show nothing. Cancel just dismisses the dialog.
     */
    public static void showCloseDialog(final String title, final String message, final String okButtonName, final String cancelButtonName) {
        if ( DemoRenderer.ms_isAlive ) // disable multiple messages
        {
            m_this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    new AlertDialog.Builder(m_this)
                    .setTitle(title)
                    .setMessage(message)
                    .setPositiveButton(okButtonName, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            IgawCommon.endSession();

                            DemoRenderer.ms_isAlive = false;
                            // The process is killed from a Timer thread after 350 ms rather than
                            // at once, giving the dialog and the session end a moment to finish;
                            // the wake lock is released first.
                            final Timer mAutoTimer = new Timer();
                            class ActivityDestroier extends TimerTask
                            {
                                public void run()
                                {
                                    ReleaseWakeLock();
                                    android.os.Process.killProcess(android.os.Process.myPid());
                                }
                            }

                            mAutoTimer.schedule(new ActivityDestroier(), 350);
                            
                            
                        }
                    })
                    .setNegativeButton(cancelButtonName, null)
                    .show();
                }
            });
        }
    }
    
    /**
     * Returns at once; the dialog is built and shown later on the UI thread, and its button only
     * dismisses it.
     */
    public static void OpenMessageBox(final String title, final String message, final String buttonName) {
        m_this.runOnUiThread(new Runnable() {
            @Override
            public void run()
            {
                Dialog dialog = new AlertDialog.Builder(m_this).setTitle(title).setMessage(message).setPositiveButton(buttonName, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // We do nothing.
                    }
                }).create();

                dialog.show();
            }
        });
    }

    /**
     * Returns 1 while an input dialog is showing or a soft-keyboard session is active, otherwise
     * 0.
     */
    public static int IsOpenInputDialog() {
        return m_inputDialog == null && m_keyboardInputValid == false ? 0 : 1;
    }

    /**
     * Committed text that GetInputDialogText returns. It is set by the dialog buttons or by
     * CommitInputDialogText.
     */
    public static String m_inputDialogText;
    /**
     * Text still being typed in a keyboard session; CommitInputDialogText moves it into
     * m_inputDialogText.
     */
    public static String m_inputDialogTextInDraft;
    public static boolean m_keyboardShown;
    public static boolean m_keyboardInputValid;
    public static String GetInputDialogText() {
        return m_inputDialogText;
    }
    public static String GetInputDialogTextInDraft() {
        return m_inputDialogTextInDraft;
    }
    public static void SetInputDialogTextInDraft(String inputString) {
        // Replace the Hangul araea jamo with similar-looking punctuation.
        Pattern unicodeOutliers = Pattern.compile("[\u119e]", Pattern.UNICODE_CASE | Pattern.CASE_INSENSITIVE);
        Matcher unicodeOutlineMatcher = unicodeOutliers.matcher(inputString);
        String replacedOutliers = unicodeOutlineMatcher.replaceAll("·");
        
        Pattern unicodeOutliers2 = Pattern.compile("[\u11a2]", Pattern.UNICODE_CASE | Pattern.CASE_INSENSITIVE);
        Matcher unicodeOutlineMatcher2 = unicodeOutliers2.matcher(replacedOutliers);
        String finalReplacement = unicodeOutlineMatcher2.replaceAll("‥");
        m_inputDialogTextInDraft = finalReplacement;
    }
    /**
     * Moves the draft into the committed text and clears the draft, so a second commit with no new
     * typing commits "".
     */
    public static void CommitInputDialogText() {
        m_inputDialogText = m_inputDialogTextInDraft;
        m_inputDialogTextInDraft = "";
    }
    /**
     * Both text fields are cleared on the calling thread before the dialog is posted, so a poll
     * made right after this call sees "" even before the dialog appears.
     */
    public static void OpenInputDialog(final String title, final String message, final String acceptButtonName, final String cancelButtonName) {
        m_inputDialogText = "";
        m_inputDialogTextInDraft = "";
        
        m_this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                LayoutInflater inflater = (LayoutInflater) m_this.getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                View layout = inflater.inflate(R.layout.input_dialog, (ViewGroup) m_this.findViewById(R.id.layout_root));

                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(m_this);
                alertDialogBuilder.setView(layout);
                final EditText userInput = (EditText) layout.findViewById(R.id.editTextDialogUserInput);
                

                // The message argument pre-fills the editable field rather than being shown as a
                // label.
                userInput.setText(message, TextView.BufferType.EDITABLE);
                alertDialogBuilder.setCancelable(true).setPositiveButton(acceptButtonName, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Accept copies the field into m_inputDialogText; cancel sets it to "".
                        // Either way m_inputDialog is nulled, so IsOpenInputDialog drops to 0
                        // unless a keyboard session is active.
                        m_inputDialogText = userInput.getText().toString();
                        m_inputDialog.cancel();
                        m_inputDialog = null;
                    }
                }).setNegativeButton(cancelButtonName, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                m_inputDialogText = "";
                                m_inputDialog.cancel();
                                m_inputDialog = null;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    // Covers dismissal by the back key or by a touch outside, which bypass the
                    // buttons, so the field is still cleared.
                    @Override
                    public void onCancel(DialogInterface arg0) {
                        if (m_inputDialog != null) {
                            m_inputDialog = null;
                        }
                    }
                });
                
                m_inputDialog = alertDialogBuilder.create();
                // The dismiss listener clears the field on every way the dialog can close,
                // including a programmatic dismiss.
                m_inputDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
    
                    @Override
                    public void onDismiss(DialogInterface arg0) {
                        if (m_inputDialog != null) {
                            m_inputDialog = null;
                        }
                    }
    
                });
                m_inputDialog.setTitle(title);
                m_inputDialog.show();
            }

        });
    }
    
    
    /**
     * Returns 1 while m_modalDialog is set. Right after OpenModalMessageBox it can still return 0,
     * because the field is only assigned once the UI-thread runnable has run.
     */
    public static int IsOpenModalMessageBox() {
        return m_modalDialog == null ? 0 : 1;
    }

    public static void OpenModalMessageBox(final String title, final String message, final String buttonName) {
        m_this.runOnUiThread(new Runnable() {
            @Override
            public void run()
            {
                // Not cancelable, so the button is the only way out, and it is what clears
                // m_modalDialog.
                m_modalDialog = new AlertDialog.Builder(m_this).setTitle(title).setMessage(message).setCancelable(false).setPositiveButton(buttonName, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        m_modalDialog = null;
                    }
                }).create();

                m_modalDialog.show();
            }
        });
    }

    /**
     * A blocking notice whose only button ends the game: it marks the renderer dead and kills the
     * process 350 ms later, the same sequence as showCloseDialog.
     */
    public static void OpenQuitMessageBox(final String title, final String message, final String buttonName) {
        m_this.runOnUiThread(new Runnable() {
            @Override
            public void run()
            {
                Dialog dialog = new AlertDialog.Builder(m_this).setTitle(title).setMessage(message).setCancelable(false).setPositiveButton(buttonName, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        DemoRenderer.ms_isAlive = false;
                        final Timer mAutoTimer = new Timer();
                        class ActivityDestroier extends TimerTask
                        {
                            public void run()
                            {
                                ReleaseWakeLock();
                                android.os.Process.killProcess(android.os.Process.myPid());
                            }
                        }
                        mAutoTimer.schedule(new ActivityDestroier(),350);
                    }
                }).create();
                dialog.show();
            }
        });
    }
    
    /**
     * Static and created with the class, so it exists before onCreate binds it. A disconnect nulls
     * both billing service references; a connect only sets the Play one.
     */
    public static ServiceConnection m_serviceConnection = new ServiceConnection() {
        @Override public void onServiceDisconnected(ComponentName name) {
            m_billingService = null;
            m_nstoreBillingService = null;
        }

        @Override public void onServiceConnected(ComponentName name, IBinder service) {
            m_billingService = IInAppBillingService.Stub.asInterface(service);
        }
    };
    
    /**
     * The billing response code of the latest purchase, or -1 when no code applies (before a
     * request, on a getBuyIntent failure and on T store failures).
     */
    public static int m_isPurchasingResponseCode;

    public static IInAppBillingService m_billingService;
    public static NIAPServiceV2 m_nstoreBillingService;
    /**
     * Every assignment in this class sets the two completion flags together;
     * isCompletedToPurchaseFromGooglePlay needs both to be true.
     */
    public static int m_nextStartId;
    public static boolean m_isPurchasingComplete1;
    public static boolean m_isPurchasingComplete2;
    public static boolean m_isPurchasingSentToServer;
    public static boolean m_isPurchasingSucceed;
    public static boolean m_isBillingSupported;
    
    /**
     * Reads RESPONSE_CODE from the result extras. A missing value counts as 0 (OK), Integer and
     * Long are narrowed to int, and any other type is logged and also treated as 0. For example a
     * Long 7 gives 7.
     */
    int getResponseCodeFromIntent(Intent i) {
        int result = 0;
        Object responseCode = i.getExtras().get("RESPONSE_CODE");
        if (responseCode == null) {
            Log.i("Moderato", "GooglePlay Intent with no response code, assuming OK (known issue)");
            
        } else if (responseCode instanceof Integer) {
            result = ((Integer) responseCode).intValue();
        } else if (responseCode instanceof Long) {
            result = (int) ((Long) responseCode).longValue();
        } else {
            Log.i("Moderato", "Unexpected type for intent response code.");
            Log.i("Moderato", responseCode.getClass().getName());
        }
        return result;
    }

    
    /**
     * Same rules as getResponseCodeFromIntent but for a Bundle returned by the billing service:
     * null gives 0 and a Long 3 gives 3.
     */
    public static int getResponseCodeFromBundle(Bundle b) {
        int result = 0;
        Object responseCode = b.get("RESPONSE_CODE");
        if (responseCode == null) {
            Log.i("Moderato", "Bundle with null response code, assuming OK (known issue)");
        } else if (responseCode instanceof Integer) {
            result = ((Integer) responseCode).intValue();
        } else if (responseCode instanceof Long) {
            result = (int) ((Long) responseCode).longValue();
        } else {
            Log.i("Moderato", "Unexpected type for bundle response code.");
            Log.i("Moderato", responseCode.getClass().getName());
        }
        return result;
    }
    
    /**
     * The request code for the Play buy flow; onActivityResult compares against it first.
     */
    public static int m_inAppBillingRequestCode = 30000;
    
    /**
     * Queries owned in-app items through billing API version 3 and, when the query succeeds and
     * the list is not empty, consumes only the entry at index 0, so each call frees at most one
     * item.
     */
    public static void IAP_RemoveReceipt() {
        try {
            Bundle ownedItems = m_billingService.getPurchases(3, m_this.getPackageName(), "inapp", null);
            int response = getResponseCodeFromBundle(ownedItems);

            if (response == 0) {
                ArrayList<String> ownedSkus =
                ownedItems.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
                ArrayList<String>  purchaseDataList =
                ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
                ArrayList<String>  signatureList =
                ownedItems.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");

                // Only the first owned purchase is consumed per call.
                if (purchaseDataList.size() > 0) {
                    String sku = ownedSkus.get(0);
                    String purchaseData = purchaseDataList.get(0);
                    String signature = signatureList.get(0);
                    JSONObject jo = new JSONObject(purchaseData);
                    // Takes "token" when it is present, otherwise "purchaseToken", and "" when
                    // neither exists.
                    String purchaseToken = jo.optString("token", jo.optString("purchaseToken"));
 
                    response = m_billingService.consumePurchase(3, m_this.getPackageName(), purchaseToken);
                    if (response != 0) {
                        Log.i("Moderato", "Failed to consumed sku: " + sku);
                    }
                }
            }
        } catch (JSONException e) {
            
        }
        catch (RemoteException e) {
        
        }   
    }
    
    /**
     * Turns the buy-flow result into the shared purchase flags. A success records the purchase
     * data and then consumes the owned item. Any other outcome marks the purchase complete and
     * failed, with the response code, and in two branches a reason string. The return value is
     * true only in the RESULT_OK branch with a zero response.
     */
    public boolean handleInAppBillingActivityResult(int requestCode, int resultCode, Intent data) {
        boolean result = false;
        
        int response = getResponseCodeFromIntent(data);
        
        String purchaseDatas = data.getStringExtra("INAPP_PURCHASE_DATA");
        String signatures = data.getStringExtra("INAPP_DATA_SIGNATURE");
        
        Log.i("Moderato", "onActivityResult ResultCode : " + resultCode);
        Log.i("Moderato", "onActivityResult Activity.RESULT_OK : " + Activity.RESULT_OK);
        Log.i("Moderato", "onActivityResult Activity.RESULT_CANCELED : " + Activity.RESULT_CANCELED);

        if (resultCode == Activity.RESULT_OK && response == 0) {
            Log.i("Moderato", "Successful resultcode from purchase activity.");
            Log.i("Moderato", "Purchase data: " + purchaseDatas);
            Log.i("Moderato", "Data signature: " + signatures);
            Log.i("Moderato", "Extras: " + data.getExtras());
            
            // When the data or signature extra is missing, the method returns true without
            // touching any purchase flag, so the flags keep the values requestPurchaseToGooglePlay
            // set.
            if (purchaseDatas == null || signatures == null) {
                Log.i("Moderato", "BUG: either purchaseData or dataSignature is null.");
                Log.i("Moderato", "Extras: " + data.getExtras().toString());
                result = true;
            } else {

                m_isPurchasingComplete1 = true;
                m_isPurchasingComplete2 = true;
                m_isPurchasingSucceed = true;
                m_isPurchasingResponseCode = response;
                
                try {
                    // The purchase data is read again from getPurchases rather than from the
                    // intent extras. The loop overwrites on each pass, so the last owned entry
                    // wins: with two owned items, index 1 is what gets stored.
                    Bundle ownedItems = m_billingService.getPurchases(3, m_this.getPackageName(), "inapp", null);
                    response = getResponseCodeFromBundle(ownedItems);
                    if (response == 0) {
                        ArrayList<String> ownedSkus =
                        ownedItems.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
                        ArrayList<String>  purchaseDataList =
                        ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
                        ArrayList<String>  signatureList =
                        ownedItems.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
                        
                        for (int i = 0; i < purchaseDataList.size() ; ++i) {
                            m_purchaseData = purchaseDataList.get(i);
                            m_purchaseSignature = signatureList.get(i);
                        }
                    }
                } catch (RemoteException e) {
                    
                }   
                
                // Consumes the first owned item after its data has been stored, so the same
                // product can be bought again.
                IAP_RemoveReceipt();
                result = true;
            }
        }
        else if (resultCode == Activity.RESULT_OK) {
            // result code was OK, but in-app billing response was not OK.
            Log.i("Moderato", "Result code was OK but in-app billing response was not OK: " + response);
            
            m_purchaseFailReason = "GooglePlay buyIntent result " + response;
            
            m_isPurchasingComplete1 = true;
            m_isPurchasingComplete2 = true;
            m_isPurchasingSentToServer = false;
            m_isPurchasingResponseCode = response;
            m_isPurchasingSucceed = false;
        } else if (resultCode == Activity.RESULT_CANCELED) {
            Log.i("Moderato", "Purchase canceled - Response: " + response);
            
            // For a cancel the reason is "(PC" plus the response, for example "(PC1)". The other
            // failure branch uses a longer text, and the last branch leaves the reason as "(N)"
            // from the request.
            m_purchaseFailReason = "(PC" + response + ")";
            
            m_isPurchasingComplete1 = true;
            m_isPurchasingComplete2 = true;
            m_isPurchasingSentToServer = false;
            m_isPurchasingResponseCode = response;
            m_isPurchasingSucceed = false;
            
        } else {
            Log.i("Moderato", "Purchase failed. Result code: " + Integer.toString(resultCode)
                    + ". Response: " + response);
            
            m_isPurchasingComplete1 = true;
            m_isPurchasingComplete2 = true;
            m_isPurchasingSentToServer = false;
            m_isPurchasingResponseCode = response;
            m_isPurchasingSucceed = false;
        }
        
        return result;
    }

    /**
     * Routes each result by request code. The billing code is checked first, then the Google
     * sign-in, authorisation, services-recovery, leaderboard and achievement codes; anything else
     * is passed to the Facebook callback manager.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == m_inAppBillingRequestCode){
            handleInAppBillingActivityResult(requestCode, resultCode, data);
        } else if(requestCode == RC_SIGN_IN) {
            mIntentInProgress = false;
            mResolvingConnectionFailure = false;
            // After a failed resolution mSignInClicked is cleared, so the reconnect below records
            // LOGIN_FAILED instead of opening the resolution screen again in a loop.
            if (resultCode != RESULT_OK) {
                // Don't re-enter the sign-in flow
                mSignInClicked = false;
                mGooglePlusState = "RESOLUTION_INTENT_RESULT_FAILED";
            }
            Log.i("Moderato", "RESOLUTION_INTENT_RESULT_FAILED Try reconnect");
            mGoogleApiClient.connect();
        } else if(requestCode == RC_AUTHORIZATION) {            
            Log.i("Moderato", "RC_AUTHORIZATION");
            if(resultCode == RESULT_OK) {
                
                Log.i("Moderato", "RC_AUTHORIZATION Success");
                // Consent was granted, so reconnecting runs onConnected again, and its token
                // request can now succeed.
                mGoogleApiClient.connect();
            } else {
                Log.i("Moderato", "RC_AUTHORIZATION Failed");
                mGooglePlusState = "ERROR_AUTH";
            }
        } else if (requestCode == RC_RECOVER_PLAY_SERVICES) {
            Log.i("Moderato", "RC_RECOVER_PLAY_SERVICES");
            if (resultCode == Activity.RESULT_CANCELED) {
                // If the user declines to fix the services problem, the activity closes.
                finish();
            }
        } else if(requestCode == RC_LEADERBOARD) {
            // A 10001 result from the games screen is treated as a sign-out, and clears the client
            // and every account field in the same way as GooglePlusLogOut.
            if(resultCode == 10001) {
                Log.i("Moderato", "Google Play Game Service Signed out");
                mGoogleApiClient.disconnect();
                mAccountId = null;
                mAccountName = null;
                mAccessToken = null;
                mGooglePlusState = "LOGOUT";
            }                   
        } else if(requestCode == RC_ACHIEVEMENT) {
            if(resultCode == 10001) {
                Log.i("Moderato", "Google Play Game Service Signed out");
                mGoogleApiClient.disconnect();
                mAccountId = null;
                mAccountName = null;
                mAccessToken = null;
                mGooglePlusState = "LOGOUT";
            }           
        } else {
            
            m_callbackManager.onActivityResult(requestCode, resultCode, data);
            
        }
    }
    
    /**
     * Builds a query string of key=value pairs joined by "&". Values are not URL-encoded, and the
     * order follows ConcurrentHashMap iteration rather than insertion, so {"a"->"1","b"->""} may
     * give "a=1&b=" or "b=&a=1".
     */
    public static class TStoreRequestParamsBuilder {
        public static final String KEY_APPID = "appid";
        public static final String KEY_PID = "product_id";
        public static final String KEY_PNAME = "product_name";
        public static final String KEY_TID = "tid";
        public static final String KEY_BPINFO = "bpinfo";
    
        private ConcurrentHashMap<String, String> mParams = null;
    
        public TStoreRequestParamsBuilder() {
            mParams = new ConcurrentHashMap<String, String>();
        }
    
        /**
         * Copies every entry through the two-argument put, so entries with a null key or value are
         * skipped there as well.
         */
        public TStoreRequestParamsBuilder put(Map<String, String> source) {
            for (Map.Entry<String, String> entry : source.entrySet()) {
                put(entry.getKey(), entry.getValue());
            }
            return this;
        }
    
        /**
         * Null keys and values are dropped silently, since a ConcurrentHashMap cannot hold null.
         */
        public TStoreRequestParamsBuilder put(String k, String v) {
            if (k != null && v != null) {
                if (mParams.contains(k)) {
                    mParams.replace(k, v);
                } else {
                    mParams.put(k, v);
                }
            }
            return this;
        }
    
        public TStoreRequestParamsBuilder remove(String k) {
            mParams.remove(k);
            return this;
        }
    
        /**
         * Same as toString; each call builds the string again from the current entries.
         */
        public String build() {
            return toString();
        }
    
        @Override
        public String toString() {
            StringBuffer result = new StringBuffer();
    
            for (Map.Entry<String, String> entry : mParams.entrySet()) {
                if (result.length() > 0) {
                    result.append("&");
                }
                result.append(entry.getKey())
                .append("=")
                .append(entry.getValue());
            }
    
            return result.toString();
        }
    }

    
    private static IapPlugin mTStorePlugin;
    /**
     * The request id from the plugin's last sendPaymentRequest; requestPurchaseToTStore treats a
     * missing or empty id as a failed request.
     */
    private static String mTStoreRequestId;
    
    /**
     * Empty product name, tid and bpinfo values are still added, so they show up as "key=" pairs
     * in the request string.
     */
    public static String generateTStoreRequestString(String productName) {      
        TStoreRequestParamsBuilder pb = new TStoreRequestParamsBuilder();
        pb.put(TStoreRequestParamsBuilder.KEY_APPID, "YOUR_TSTORE_APP_ID");
        pb.put(TStoreRequestParamsBuilder.KEY_PID, productName);
        pb.put(TStoreRequestParamsBuilder.KEY_PNAME, "");
        pb.put(TStoreRequestParamsBuilder.KEY_TID, "");
        pb.put(TStoreRequestParamsBuilder.KEY_BPINFO, "");
        return pb.build();
    }
    
    /**
     * Marks the purchase complete and failed with code -1; it leaves the data, signature and
     * reason strings as they were.
     */
    public static void onTStorePurchaseFail() {
        m_isPurchasingComplete1 = true;
        m_isPurchasingComplete2 = true;
        m_isPurchasingSentToServer = false;
        m_isPurchasingResponseCode = -1;
        m_isPurchasingSucceed = false;
    }
    
    /**
     * Sends a payment request through the T store plugin. It returns true only when the plugin
     * gives back a bundle with a non-empty req.id. The purchase result arrives later through the
     * callback, which sets the same flags the Play flow uses.
     */
    public static boolean requestPurchaseToTStore(String productName) {
        String parameter = generateTStoreRequestString(productName);
        Log.i("Moderato", "TStore request " + parameter);
        Bundle req = mTStorePlugin.sendPaymentRequest(parameter, new IapPlugin.RequestCallback() {
            public void onResponse(IapResponse data) {
            
                // Empty or null content falls through to the failure at the end of onResponse; the
                // explicit return inside stops the non-empty path from reaching it.
                if (data != null && data.getContentLength() > 0) {
                    Response response = ConverterFactory.getConverter().fromJson(data.getContentToString());
                    String responseString = data.getContentToString();
                    Log.i("Moderato", "TStore responseString "+responseString);

                    if (response == null) {
                        Log.i("Moderato", "TStore onResponse() invalid response data");
                        onTStorePurchaseFail();
                        return;
                    } else {
                        StringBuffer sb = new StringBuffer("onResponse() \n");
                        sb.append("From:" + data.getContentToString()).append("\n").append("To:"+response.toString());
                        Log.i("Moderato", sb.toString());
                        if (!response.result.code.equals("0000")){
                            Log.i("Moderato", "TStore Failed to request to purchase a item");
                            onTStorePurchaseFail();
                        } else {
                            JSONObject jsonResult;
                            try {
                                // Parses the raw JSON again to read the receipt and txid, which
                                // are stored as purchase data and signature. A JSONException here
                                // is only printed, and the flags are not changed.
                                jsonResult = new JSONObject(data.getContentToString()).getJSONObject("result");
                                if(jsonResult.getString("code").equals("0000")) {
                                    String receipt = jsonResult.getString("receipt");
                                    String txid = jsonResult.getString("txid");
                                    
                                    m_isPurchasingComplete1 = true;
                                    m_isPurchasingComplete2 = true;
                                    m_isPurchasingSucceed = true;
                                
                                    m_purchaseData = receipt;
                                    m_purchaseSignature = txid;
                                    
                                } else {
                                    onTStorePurchaseFail();
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                           
                        }
                    }
                    return;
                }
                
                Log.i("Moderato", "TStore onResponse() response data is null");
                onTStorePurchaseFail();
                
            }
            
            @Override
            public void onError(String reqid, String errcode, String errmsg)
            {
                Log.i("Moderato", "TStore onError() identifier:"+reqid+" code:"+errcode+" msg:"+errmsg);
                onTStorePurchaseFail();

            }
        });
        
        boolean result = false;
        if (req == null) {
            onTStorePurchaseFail();
        } else {
            mTStoreRequestId = req.getString("req.id") ;
            if (mTStoreRequestId == null || mTStoreRequestId.length() == 0) {
                onTStorePurchaseFail();
            } else {
                result = true;
            }
        }
        
        return result;
    }
    
    /**
     * Consumes a leftover owned item first, then resets every purchase flag and string so that
     * polling reads "not complete". It then asks for a buy intent with an empty developer payload.
     * A non-zero response ends the purchase at once with the reason "(GBI<code>)".
     */
    public static void requestPurchaseToGooglePlay(String productName) {
        Log.i("Moderato", "requestPurchaseToGooglePlay : " + productName);
        
        IAP_RemoveReceipt();
        m_purchaseData = "";
        m_purchaseSignature = "";
        
        m_purchaseFailReason = "(N)";
        m_isPurchasingComplete1 = false;
        m_isPurchasingComplete2 = false;
        m_isPurchasingSentToServer = false;
        m_isPurchasingResponseCode = -1;
        m_isPurchasingSucceed = false;
        
        try {
            Bundle buyIntentBundle = m_billingService.getBuyIntent(3, m_this.getPackageName(),
                    productName, "inapp", "" /*developerPayload*/);
            
            int response = getResponseCodeFromBundle(buyIntentBundle);

            if (response != 0) {
                Log.i("Moderato", "!m_billingService.requestPurchase : " + response);
                
                m_isPurchasingComplete1 = true;
                m_isPurchasingComplete2 = true;
                m_isPurchasingSentToServer = false;
                m_isPurchasingResponseCode = -1;
                m_purchaseFailReason = "(GBI"+response+")";
                m_isPurchasingSucceed = false;
                return;
            }
            
            PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
            // Launches the store's buy screen; its result comes back to onActivityResult under
            // m_inAppBillingRequestCode and is handled by handleInAppBillingActivityResult.
            m_this.startIntentSenderForResult(pendingIntent.getIntentSender(), m_inAppBillingRequestCode, new Intent(), Integer.valueOf(0), Integer.valueOf(0), Integer.valueOf(0));
        } catch (IntentSender.SendIntentException e) {
            
        }
        catch (RemoteException e) {
            
        }
    }
    
    public static int isPurchasingSentToServer() {
        return m_isPurchasingSentToServer ? 1 : 0;
    }
    
    /**
     * Returns 1 once both completion flags are set, whether the purchase succeeded or failed.
     */
    public static int isCompletedToPurchaseFromGooglePlay() {
        return (m_isPurchasingComplete1 && m_isPurchasingComplete2) ? 1 : 0;
    }
    
    /**
     * Returns 1 only when the purchase is complete and succeeded. For example after a cancel,
     * isCompleted gives 1 while this gives 0.
     */
    public static int isSucceedToPurchaseFromGooglePlay() {
        return (m_isPurchasingComplete1 && m_isPurchasingComplete2 && m_isPurchasingSucceed) ? 1 : 0;
    }
    
    public static int getPurchaseResponseCodeFromGooglePlay() {
        return m_isPurchasingResponseCode;
    }

    public static int IsDisconnectedStore() {
        return 0;
    }

    public static String IAP_GetPurchaseData() {
        return m_purchaseData;
    }
    
    public static String IAP_GetSignature() {
        return m_purchaseSignature;
    }
    
    public static String IAP_GetFailReason() {
        return m_purchaseFailReason;
    }
    
    /**
     * Concatenation turns a null directory into the text "null", so callers get a string in every
     * case.
     */
    public static String GetExternalStorageDirectory() {
        String directory = "" + m_this.getExternalCacheDir();
        return directory;
    }
    
    public static String GetExternalFileDirectory() {
        String directory = "" + m_this.getExternalFilesDir(null);
        return directory;
    }

    /**
     * Returns 1 only for MEDIA_MOUNTED; read-only media and every other state give 0.
     */
    public static int IsExistSDCard() {
        boolean isSDCard = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
        return isSDCard ? 1 : 0;
    }
    
    /**
     * The profile URL is built from screenName alone.
     */
    public static void OpenTwitter(int twitterID, String screenName) {
        m_this.startActivity(new Intent("android.intent.action.VIEW", Uri.parse("http://www.twitter.com/" + screenName)));
    }
    
    public static void OpenFacebook(String facebookID) {
        try {
            m_this.getApplication().getPackageManager().getPackageInfo("com.facebook.katana", 0);
            m_this.startActivity(new Intent("android.intent.action.VIEW", Uri.parse("fb://profile/" + facebookID)));
        } catch (Exception e) {
            m_this.startActivity(new Intent("android.intent.action.VIEW", Uri.parse("http://www.facebook.com/" + facebookID)));
        }
    }
   
    public static void OpenURL(String url) {
        Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(url));
        m_this.startActivity(intent);
    }
    
    /**
     * The URL and button label are handed over through static fields of URLActivity, so they must
     * be set before the activity starts, which is done here.
     */
    public static void OpenURLByPage(String title, String backButtonName, String url) {
        URLActivity.m_url = url;
        URLActivity.m_backButtonName = backButtonName;
        
        Intent intent = new Intent(m_this, URLActivity.class);
        m_this.startActivity(intent);
    }
    
    /**
     * The arguments are captured in a small Runnable so that the HttpRequester is created and
     * started on the UI thread; the caller returns before the request begins.
     */
    public static void RequestGET(String address, int handle)
    {
        class Runnable_RequestGET implements Runnable {
            private String m_address;
            private int m_handle;
            public void setData(String _address, int _handle) {
                m_address = _address;
                m_handle = _handle;
            }
            
            @Override
            public void run() {
                HttpRequester httpRequester = new HttpRequester();
                httpRequester.SetGET(m_handle, m_address);
                httpRequester.execute();
            }
        }
        
        
        final Runnable_RequestGET runnable = new Runnable_RequestGET();
        runnable.setData(address, handle);
        m_this.runOnUiThread(runnable);
    }
    
    /**
     * Same pattern as RequestGET, with the POST body captured as well.
     */
    public static void RequestPOST(int handle, String address, String data)
    {
        class Runnable_RequestPOST implements Runnable {
            private int m_handle;
            private String m_address;
            private String m_data;
            public void setData(int _handle, String _address, String _data) {
                m_address = _address;
                m_data = _data;
                m_handle = _handle;
            }
            
            @Override
            public void run() {
                HttpRequester httpRequester = new HttpRequester();
                httpRequester.SetPOST(m_handle, m_address, m_data);
                httpRequester.execute();
            }
        }
        
        final Runnable_RequestPOST runnable = new Runnable_RequestPOST();
        runnable.setData(handle, address, data);
        m_this.runOnUiThread(runnable);
    }
    
    /**
     * Same pattern, passing the target file name for the download.
     */
    public static void RequestDownload(int handle, String address, String filename)
    {
        class Runnable_RequestDownload implements Runnable {
            private int m_handle;
            private String m_address;
            private String m_filename;
            public void setData(int _handle, String _address, String _filename) {
                m_address = _address;
                m_filename = _filename;
                m_handle = _handle;
            }
            
            @Override
            public void run() {
                HttpRequester httpRequester = new HttpRequester();
                httpRequester.SetDownload(m_handle, m_address, m_filename);
                httpRequester.execute();
            }
        }
        
        final Runnable_RequestDownload runnable = new Runnable_RequestDownload();
        runnable.setData(handle, address, filename);
        m_this.runOnUiThread(runnable);
    }
    
    /**
     * Same pattern, also passing whether a checksum should be checked and the expected checksum
     * text.
     */
    public static void RequestDownloadBinary(int handle, String address, String filename, int needToCheckChecksum, String checksumString)
    {
        class Runnable_RequestDownloadBinary implements Runnable {
            private int m_handle;
            private String m_address;
            private String m_filename;
            private int m_needToCheckChecksum;
            private String m_checksumString;
            public void setData(int _handle, String _address, String _filename, int needToCheckChecksum, String checksumString) {
                m_address = _address;
                m_filename = _filename;
                m_handle = _handle;
                m_needToCheckChecksum = needToCheckChecksum;
                m_checksumString = checksumString;
            }
            
            @Override
            public void run() {
                HttpRequester httpRequester = new HttpRequester();
                httpRequester.SetDownloadBinary(m_handle, m_address, m_filename, m_needToCheckChecksum, m_checksumString);
                httpRequester.execute();
            }
        }
        
        final Runnable_RequestDownloadBinary runnable = new Runnable_RequestDownloadBinary();
        runnable.setData(handle, address, filename, needToCheckChecksum, checksumString);
        m_this.runOnUiThread(runnable);
    }

    
    private void showMessageBox(final String title, final String message) {
        Dialog dialog = new AlertDialog.Builder(this).setTitle(title).setMessage(message).setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                System.out.println("TODO Ok");
            }
        }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                System.out.println("TODO Cancel");
            }
        }).create();
        
        dialog.show();
    }
    
    /**
     * Draws the text in white into an ARGB_8888 bitmap sized to fit it, copies the pixels out at 4
     * bytes each and passes them to nativeOnCreateTextImage. It returns 0 without calling native
     * code when the size is zero, for example for empty text.
     */
    public static int CreateTextImage(final String text, final String fontName, final int fontSize) {
        int result = 1;
        
        Paint paint = new Paint();
        paint.setColor(Color.WHITE);
        paint.setTextSize(fontSize);
        paint.setAntiAlias(true);

        paint.setTypeface(Typeface.create(fontName, Typeface.NORMAL));
        paint.setTextAlign(Paint.Align.LEFT);

        Paint.FontMetricsInt fontMetricsInt = paint.getFontMetricsInt();
        
        // Rounds the size up to whole pixels. For example a width of 37.2 becomes 38, and top -20
        // with bottom 6 gives a height of 26, so the byte buffer is 38*26*4 = 3952 bytes.
        int realWidth = (int) FloatMath.ceil(paint.measureText(text, 0, text.length()));
        int realHeight = (int) Math.ceil(fontMetricsInt.bottom - fontMetricsInt.top);
                
        if (realWidth <= 0 || realHeight <= 0) {
            result = 0;
        } else if (realWidth > 0 && realHeight > 0) {
            Bitmap bitmap = Bitmap.createBitmap(realWidth, realHeight, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
        
            // The baseline is placed at -top, so the highest glyph extent starts at row 0 and the
            // descenders end at the last row.
            canvas.drawText(text, 0, -fontMetricsInt.top, paint);
            
            byte[] pixels = new byte[bitmap.getWidth() * bitmap.getHeight() * 4];
            
            
            ByteBuffer buf = ByteBuffer.wrap(pixels);
            buf.order(ByteOrder.nativeOrder());
            bitmap.copyPixelsToBuffer(buf);
        
            nativeOnCreateTextImage(bitmap.getWidth(), bitmap.getHeight(), pixels);
        }

        return result;
    }

    /**
     * Uses the bold typeface and descent minus ascent, unlike CreateTextImage, which uses the
     * normal face and top and bottom. For example ascent -18 and descent 5 give 23.
     */
    public static int GetFontMaxBBox(final String fontName, final int fontSize) {
                
        Paint paint = new Paint();
        paint.setColor(Color.WHITE);
        paint.setTextSize(fontSize);
        paint.setAntiAlias(true);

        paint.setTypeface(Typeface.create(fontName, Typeface.BOLD));
        paint.setTextAlign(Paint.Align.LEFT);

        Paint.FontMetricsInt fontMetricsInt = paint.getFontMetricsInt();
        
        int realHeight = (int) Math.ceil(fontMetricsInt.descent - fontMetricsInt.ascent);
        
        return realHeight;
    }
    
    /**
     * Returns the distance from the baseline up to the font's top extent, for example top -20
     * gives 20, again measured with the bold face.
     */
    public static int GetFontMaxTop(final String fontName, final int fontSize) {
                
        Paint paint = new Paint();
        paint.setColor(Color.WHITE);
        paint.setTextSize(fontSize);
        paint.setAntiAlias(true);

        paint.setTypeface(Typeface.create(fontName, Typeface.BOLD));
        paint.setTextAlign(Paint.Align.LEFT);

        Paint.FontMetricsInt fontMetricsInt = paint.getFontMetricsInt();
        
        int realTop = (int) Math.ceil(-fontMetricsInt.top);
        
        return realTop;
    }
    
    /**
     * Returns the ascent as a positive height, for example ascent -18 gives 18; it is usually
     * smaller than GetFontMaxTop.
     */
    public static int GetFontMaxAscent(final String fontName, final int fontSize) {
                
        Paint paint = new Paint();
        paint.setColor(Color.WHITE);
        paint.setTextSize(fontSize);
        paint.setAntiAlias(true);

        paint.setTypeface(Typeface.create(fontName, Typeface.BOLD));
        paint.setTextAlign(Paint.Align.LEFT);

        Paint.FontMetricsInt fontMetricsInt = paint.getFontMetricsInt();
        
        int realAscent = (int) Math.ceil(-fontMetricsInt.ascent);
        
        return realAscent;
    }
    
    /**
     * Returns the telephony device id, which can be null on devices without telephony and needs
     * the phone-state permission.
     */
    public static String GetIMEI() {
            TelephonyManager tm = (TelephonyManager)m_this.getSystemService(Context.TELEPHONY_SERVICE);
            return tm.getDeviceId();
    }

    public static Context GetAppContext() {
        return m_this.getApplicationContext();
    }

    public static Context GetAppBaseContext() {
        return m_this.getBaseContext();
    }

    public static Activity GetAppActivity() {
        return m_this;
    }

    public static void HideKeyboard() {
        mGLView.hideKeyboard();
    }

    /**
     * Clears both text fields and marks a keyboard session active, which makes IsOpenInputDialog
     * return 1 and lets back hide the keyboard. It then clears the GL view's text and forces the
     * soft keyboard in three ways.
     */
    public static void ShowKeyboard() {
        m_inputDialogText = "";
        m_inputDialogTextInDraft = "";
        m_keyboardInputValid = true;

        mGLView.clearText();
        
        InputMethodManager imm = (InputMethodManager)m_this.getApplicationContext().getSystemService(
                Context.INPUT_METHOD_SERVICE);
        
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
        imm.showSoftInput(mGLView, InputMethodManager.SHOW_FORCED);
        imm.showSoftInputFromInputMethod(mGLView.getApplicationWindowToken(), 
                InputMethodManager.SHOW_FORCED); 
    }
    
    /**
     * Only read in onPause, so enabling it while already paused has no effect until the next
     * pause.
     */
    public static void SetBackgroundDownloadEnable(int flag) {
        m_backgroundDownloadEnabled = flag;
    }
    public static int IsBackgroundDownloadEnable() {
        return m_backgroundDownloadEnabled;
    }
    
    /**
     * Handles three cases. With no stored failure it connects when idle. With a resolvable failure
     * it opens the resolution screen under RC_SIGN_IN. Otherwise it records
     * LOGIN_FAILED_WITH_NO_RESOLUTION.
     */
    private void resolveSignInError() {
        Log.i("Moderato", "resolveSignInError");
        if (mConnectionResult == null) {
            Log.i("Moderato", "try connect");
            boolean isConnecting = mGoogleApiClient.isConnecting();
            boolean isConnected = mGoogleApiClient.isConnected();
            if(!isConnecting && !isConnected) {
                mGooglePlusState = "TRY_FIRST_LOGIN";
                mIntentInProgress = false;
                mGoogleApiClient.connect();
                Log.i("Moderato", "try connect end");
            }
        } else if (mConnectionResult.hasResolution()) {
            mGooglePlusState = "TRY_SECOND_LOGIN";
            Log.i("Moderato", "googleplus signin WE HAVE RESOLUTION");
            try {
                mIntentInProgress = true;
                // The result of this screen arrives in onActivityResult under RC_SIGN_IN, which
                // clears mIntentInProgress and reconnects.
                mConnectionResult.startResolutionForResult(this, RC_SIGN_IN);
            } catch (IntentSender.SendIntentException e) {
                Log.i("Moderato", "googleplus signin SendIntentException");
                // The intent was canceled before it was sent.  Return to the default
                // state and attempt to connect to get an updated ConnectionResult.
                mIntentInProgress = false;
                mGooglePlusState = "RESOLUTION_INTENT_START_FAILED";
                mGoogleApiClient.connect();
            } catch (Exception e) {
                Log.i("Moderato", "googleplus signin Unknown exception " + e);
                mGooglePlusState = "FAILED " + e.toString();
                mIntentInProgress = false;
            }
        } else {
            mGooglePlusState = "LOGIN_FAILED_WITH_NO_RESOLUTION";
            Log.i("Moderato", "googleplus signin WE HAVE NO RESOLUTION... SAD");
        }
    }
    
    /**
     * A failure with no resolution shows the services error dialog. While a resolution screen is
     * open, failures are ignored. Otherwise the failure is stored and resolved only if the user
     * asked to log in, so the automatic connect in onStart never opens sign-in screens by itself.
     */
    public void onConnectionFailed(ConnectionResult result) {
        Log.i("Moderato", "googleplus signin onconnectionfailed");
        if (!result.hasResolution()) {
            // Show dialog using GooglePlayServicesUtil.getErrorDialog()
            GooglePlayServicesUtil.getErrorDialog(result.getErrorCode(), this, 0).show();
            mGooglePlusState = "LOGIN_FAILED";
            
        } else if (!mIntentInProgress) {
            // Store the ConnectionResult for later usage
            
            
            mConnectionResult = result;
            
            if (mSignInClicked) {
                Log.i("Moderato", "try reconnect");
                resolveSignInError();
                
            } else {
                Log.i("Moderato", "googleplus signin connection failed 2");
                mGooglePlusState = "LOGIN_FAILED";
            }
        }
    }

    /**
     * Fetches the account id, the account name and a server-audience ID token on a background
     * thread, because GoogleAuthUtil.getToken must not run on the main thread. Success stores the
     * token and sets LOGIN_SUCCESS; IO and auth errors set ERROR_IO and ERROR_AUTH.
     */
    public void onConnected(Bundle connectionHint) {
        Log.i("Moderato", "onConnected");
        mSignInClicked = false;
        AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                String result = null;
                String clientID = "YOUR_SERVER_CLIENT_ID.apps.googleusercontent.com";
                String scopes = "audience:server:client_id:" + clientID;
                
                String accessToken = null;
                boolean userRecovarableError = false;

                if(Plus.PeopleApi.getCurrentPerson(mGoogleApiClient) != null) {
                    Person currentPerson = Plus.PeopleApi.getCurrentPerson(mGoogleApiClient);
                    mAccountId = currentPerson.getId();
                    Log.i("Moderato", "google account id "+ mAccountId);
                    
                } else {
                    Log.i("Moderato", "google cannot get account id");
                }

                mAccountName = Plus.AccountApi.getAccountName(mGoogleApiClient);
                try {
                    accessToken = GoogleAuthUtil.getToken(MainActivity.this, 
                            mAccountName, scopes);
                } catch(IOException e) {
                    mGooglePlusState = "ERROR_IO";
                    Log.i("Moderato", "IOException");
                    return result;
                } catch (UserRecoverableAuthException e) {
                    Log.i("Moderato", "UserRecoverableAuthException");
                    Intent recoveryIntent = e.getIntent();
                    // A recoverable error opens the consent screen under RC_AUTHORIZATION and
                    // returns null, leaving the state unchanged until onActivityResult reconnects
                    // or sets ERROR_AUTH.
                    startActivityForResult(recoveryIntent, RC_AUTHORIZATION);
                    userRecovarableError = true;
                } catch (GoogleAuthException authEx) {
                    Log.i("Moderato", "GoogleAuthException");
                    mGooglePlusState = "ERROR_AUTH";
                    return result;
                } catch (Exception e) {
                    Log.i("Moderato", "Other Exception");
                    mGooglePlusState = "ERROR_OTHER";
                    // Any other exception sets ERROR_OTHER and is then rethrown, which fails the
                    // task on its background thread.
                    throw new RuntimeException(e);
                }
                if(!userRecovarableError) {
                    mAccessToken = accessToken;
                    mGooglePlusState = "LOGIN_SUCCESS";
                    result = accessToken;
                } else {
                    Log.i("Moderato", "GoogleLogin recoverable error");
                }

                return result;
            }

            protected void onPostExecute(String token) {
                Log.i("Moderato", "account name " + mAccountName);
                if(mAccessToken != null) {
                    Log.i("Moderato", "access token received");
                }
            }
        };
        task.execute();
    }
    
    /**
     * Returns "" while no account id is known. The three getter methods below follow the same
     * rule, so callers never receive null.
     */
    public String GooglePlusGetId(){
        String id;
        if (mAccountId == null) {
            id = "";
        } else {
            synchronized (mAccountId) {
                id = mAccountId;               
            }
        }
        return id;
    }
    
    public String GooglePlusGetAccount(){
        Log.i("Moderato", "GooglePlusGetAccount");
        String account;
        if(mAccountName == null) {
            account = "";
        } else {
            synchronized (mAccountName) {
                account = mAccountName;
            }
        }
        return account;
    }
    
    public String GooglePlusGetToken(){
        Log.i("Moderato", "GooglePlusGetToken");
        String token;
        if(mAccessToken == null) {
            token = "";
        } else {
            synchronized (mAccessToken) {
                token = mAccessToken;
            }
        }
        return token;
    }
    
    /**
     * Returns "NOT_INITIALIZED" before InitGooglePlus has built the client, otherwise the last
     * state string, for example moving from "TRY_LOGIN" to "LOGIN_SUCCESS".
     */
    public String GooglePlusGetCurrentState() {
        if(mGoogleApiClient == null) {
            return "NOT_INITIALIZED";            
        }
        return mGooglePlusState;
    }
    
    /**
     * Returns early when play services are unavailable (state NOT_AVAILABLE), when the client is
     * missing, or when it is already connecting or connected (state unchanged). Otherwise it
     * clears the account fields, sets TRY_LOGIN, marks the click so later failures are resolved,
     * and starts resolving.
     */
    public void GooglePlusLogIn(){
        Log.i("Moderato", "GooglePlusLogIn");
        if(IsGooglePlayServicesAvailable()== 0) {
            mGooglePlusState = "NOT_AVAILABLE";
            return;
        }
        
        if(mGoogleApiClient == null) {
            Log.i("Moderato", "GooglePlusLogIn is null");
            return;
        }
        
        boolean isConnecting = mGoogleApiClient.isConnecting();
        boolean isConnected = mGoogleApiClient.isConnected();
        
        if(isConnecting || isConnected) {
            if(isConnected) {
                Log.i("Moderato", "GooglePlusLogIn: already connected");
            } else if(isConnecting) {
                Log.i("Moderato", "GooglePlusLogIn: busy to connecting");
            }
            return;
        }
        
        mAccountId = null;
        mAccountName = null;
        mAccessToken = null;
        
        mGooglePlusState = "TRY_LOGIN";
        mSignInClicked = true;
        resolveSignInError();
    }
    
    
    /**
     * Acts only while connected: it clears the default account so the next login asks again,
     * disconnects and sets LOGOUT. When not connected, nothing changes.
     */
    public void GooglePlusLogOut(){
        Log.i("Moderato", "GooglePlusLogOut");
        if(mGoogleApiClient == null) {
            return;
        }
        if (mGoogleApiClient.isConnected()) {
            mSignInClicked = false;
            Plus.AccountApi.clearDefaultAccount(mGoogleApiClient);
            mGoogleApiClient.disconnect();
            
            mAccountId = null;
            mAccountName = null;
            mAccessToken = null;
            mGooglePlusState = "LOGOUT";
        }
    }
    
    /**
     * Revokes access and disconnects. The account fields are cleared only in the asynchronous
     * callback, so the state reads TRY_COMPLETE_LOGOUT until then.
     */
    public void GooglePlusCompleteLogOut(){
        mGooglePlusState = "TRY_COMPLETE_LOGOUT";
        Plus.AccountApi.clearDefaultAccount(mGoogleApiClient);
        Plus.AccountApi.revokeAccessAndDisconnect(mGoogleApiClient)
        .setResultCallback(new ResultCallback<com.google.android.gms.common.api.Status>() {
            @Override
            public void onResult(com.google.android.gms.common.api.Status status) {
                mAccountId = null;
                mAccountName = null;
                mAccessToken = null;
                mGooglePlusState = "LOGOUT";
            }
        });
    }
    
    /**
     * Returns 1 when a submit was issued, that is when the client is connected and the state is
     * the LOGIN_SUCCESS literal. The submit itself is fire-and-forget, so 1 does not confirm that
     * the score was accepted.
     */
    public int GooglePlusSubmitScore(String leaderboard, int score) {
        Log.i("Moderato", "GooglePlusSubmitScore " + leaderboard);
        int result;
        if (mGoogleApiClient != null && mGoogleApiClient.isConnected()
                && mGooglePlusState == "LOGIN_SUCCESS") {
            Games.Leaderboards.submitScore(mGoogleApiClient, leaderboard, score);
            result = 1;
        } else {
            result = 0;
        }
        return result;
    }
    
    /**
     * Opens the leaderboard screen under RC_LEADERBOARD, whose 10001 result onActivityResult
     * treats as a sign-out.
     */
    public void GooglePlusShowLeaderboard(String leaderboard) {
        Log.i("Moderato", "GooglePlusShowLeaderboard " + leaderboard);
        if (mGoogleApiClient != null && mGoogleApiClient.isConnected()
                && mGooglePlusState == "LOGIN_SUCCESS") {
            startActivityForResult(Games.Leaderboards.getLeaderboardIntent(mGoogleApiClient, leaderboard), RC_LEADERBOARD);
        }
    }
    
    /**
     * Same condition and meaning of the return value as GooglePlusSubmitScore, but it unlocks an
     * achievement.
     */
    public int GooglePlusSubmitAchievement(String achievement) {
        Log.i("Moderato", "GooglePlusSubmitAchievement " + achievement);
        int result;
        if (mGoogleApiClient != null && mGoogleApiClient.isConnected()
                && mGooglePlusState == "LOGIN_SUCCESS") {
            Games.Achievements.unlock(mGoogleApiClient, achievement);
            result = 1;
        } else {
            result = 0;
        }
        return result;
    }
    
    /**
     * Unlike the other games calls it checks only the connection, not the login state.
     */
    public void GooglePlusShowAchievement() {
        Log.i("Moderato", "GooglePlusShowAchievement");
        if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
            startActivityForResult(Games.Achievements.getAchievementsIntent(mGoogleApiClient), RC_ACHIEVEMENT);
        }
    }
    
    
    /**
     * Builds the client only once, with the Plus profile and Games scopes and this activity as
     * both listeners; later calls just log. The connection itself starts in onStart.
     */
    public void InitGooglePlus() {
        Log.i("Moderato", "InitGooglePlus");
        
        if(mGoogleApiClient == null) {
            Log.i("Moderato", "InitGooglePlus Create");
            mGoogleApiClient = new GoogleApiClient.Builder(this)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .addApi(Plus.API)
                    .addScope(new Scope("profile"))
                    .addApi(Games.API)
                    .addScope(Games.SCOPE_GAMES)
                    .build();
            if(mGoogleApiClient != null) {
                Log.i("Moderato", "InitGooglePlus Create complete");
                mGooglePlusState = "INITIALIZED";
            }
        } else {
            Log.i("Moderato", "GooglePlus Interface Already existed");
        }
    }
    
    /**
     * Returns 1 when play services report SUCCESS. Otherwise it returns 0 and, when the problem
     * can be fixed by the user, posts the error dialog to the UI thread under
     * RC_RECOVER_PLAY_SERVICES; cancelling that dialog finishes the activity.
     */
    public int IsGooglePlayServicesAvailable() {
        Log.i("Moderato", "IsGooglePlayServicesAvailable");
        int status = GooglePlayServicesUtil.isGooglePlayServicesAvailable(MainActivity.this);
        int result;
        
        if (status != ConnectionResult.SUCCESS) {
            Log.i("Moderato", "IsGooglePlayServicesAvailable : Not available");
            if (GooglePlayServicesUtil.isUserRecoverableError(status)) {
                Log.i("Moderato", "IsGooglePlayServicesAvailable : RecoverableError");
                class GooglePlayServiceShowErrorTask implements Runnable {
                    int m_status;
                    GooglePlayServiceShowErrorTask(int s){
                        m_status = s;
                    }
                    
                    @Override
                    public void run() {
                        GooglePlayServicesUtil.getErrorDialog(m_status, m_this, RC_RECOVER_PLAY_SERVICES).show();
                    }
                    
                }
                GooglePlayServiceShowErrorTask  task = new GooglePlayServiceShowErrorTask(status);
                runOnUiThread(task);
            }
            result = 0;
        } else {
            result = 1;
        }
        return result;
    }

    /**
     * Reconnects at once after any suspension, whatever the cause.
     */
    public void onConnectionSuspended(int cause) {
        Log.i("Moderato", "mGoogleApiClient suspended");
        mGoogleApiClient.connect();
    }
    
    /**
     * Reconnects each time the activity becomes visible. Since mSignInClicked is false here,
     * failures only record LOGIN_FAILED unless the user had asked to log in.
     */
    @Override
    protected void onStart() {
        super.onStart();
        GoogleAnalytics.getInstance(this).reportActivityStart(this);
        if(mGoogleApiClient != null) {
            mGoogleApiClient.connect();
        }
    }
    
    @Override
    protected void onStop() {
        super.onStop();        
        GoogleAnalytics.getInstance(this).reportActivityStop(this);
        if(mGoogleApiClient != null) {
            mGoogleApiClient.disconnect();
        }                
    }

    /**
     * Resets the Facebook fields to their logged-out values, including any token loaded earlier in
     * onCreate.
     */
    public void InitFacebook() {
        Log.i("Moderato", "InitFacebook");
        mFacebookId = "";
        mFacebookToken = "";
        mFacebookIsFetching = false;
    }
    
    /**
     * A non-expired cached token is used without showing any UI. Otherwise it marks fetching and
     * opens the login screen for public_profile and email, whose result reaches the LoginManager
     * callback through onActivityResult.
     */
    public void FacebookLogIn() {
        Log.i("Moderato", "FacebookLogin");
        boolean useCache = FacebookRefreshCachedToken();
        if(!useCache) {
            Log.i("Moderato", "FacebookRequest");
            mFacebookIsFetching = true;
            LoginManager.getInstance().logInWithReadPermissions(this, Arrays.asList("public_profile", "email"));
            
        }
    }
    
    /**
     * Logs out of the SDK and clears the stored id, token and fetching flag.
     */
    public void FacebookLogOut() {
        Log.i("Moderato", "FacebookLogout");
        LoginManager.getInstance().logOut();
        
        mFacebookId = "";
        mFacebookToken = "";
        mFacebookIsFetching = false;
    }
    
    public String FacebookGetId() {
        return mFacebookId;
    }
    
    public String FacebookGetToken() {
        return mFacebookToken;
    }
    
    /**
     * Returns "RETRIVING_INFO" while a login is running or while the id is still the empty
     * literal, otherwise "SUCCESS". A cancelled or failed login keeps whatever id was stored
     * before.
     */
    public String FacebookGetCurrentState() {
        if(mFacebookId == "" || mFacebookIsFetching) {
            return "RETRIVING_INFO";
        }
        
        return "SUCCESS";
    }
    
    /**
     * Returns true only for a non-expired current token whose string is not null, and then copies
     * its token and user id. An expired token returns false with the fields unchanged; no token
     * blanks mFacebookToken.
     */
    public boolean FacebookRefreshCachedToken(){
        AccessToken oldToken = AccessToken.getCurrentAccessToken();
        if(oldToken != null) {
            if (!oldToken.isExpired()){
                mFacebookToken = oldToken.getToken();
                if(mFacebookToken == null) {
                    mFacebookToken = "";
                } else {
                    mFacebookId = oldToken.getUserId();
                    Log.i("Moderato", "We have old facebook token");
                    return true;
                }
            }
        } else {
            mFacebookToken = "";
            Log.i("Moderato", "We dont' have old facebook token " );
        }
        
        return false;
    }
        
    /**
     * Always reports Play as the store; the T store path is selected elsewhere by calling
     * requestPurchaseToTStore directly.
     */
    public String GetStoreKind() {
        String store = "GOOGLE_PLAY";
        
        return store;
    }
    
    /**
     * Vibrates for 500 ms only when the "vibrate" preference in the shared "pref" file is exactly
     * "on".
     */
    public static void Vibrate() {
        Context context = MainActivity.GetAppContext();
        String vibrateFlag = context.getSharedPreferences("pref", Context.MODE_PRIVATE).getString("vibrate", "");
        if(vibrateFlag != null && vibrateFlag.equals("on")) {
            Vibrator v = (Vibrator)context.getSystemService(Activity.VIBRATOR_SERVICE);
            long period = 500;
            v.vibrate(period);
        }
    }
    
    /**
     * Returns 1 when the vibrate permission is granted to this app or its caller, otherwise 0.
     */
    public static int CanVibrate() {
        Context context = GetAppContext();
        String permission = "android.permission.VIBRATE";
        int res = context.checkCallingOrSelfPermission(permission);
        return (res == PackageManager.PERMISSION_GRANTED) ? 1 : 0; 
    }
    
    public static void AddAsyncTask(AsyncTask task) {
        m_asyncTaskList.add(task);
    }
    
    public static void RemoveAsyncTask(AsyncTask task) {
        m_asyncTaskList.remove(task);
    }
    
    /**
     * Cancels, with interruption, only the tasks currently RUNNING. Pending and finished tasks are
     * skipped, and the list is not cleared.
     */
    public static void StopAllAsyncTask() {
        for(int i = 0; i < m_asyncTaskList.size(); i++) {
            AsyncTask task = m_asyncTaskList.get(i);
            if(task.getStatus().equals(AsyncTask.Status.RUNNING)) {
                task.cancel(true);
            }
        }
    }
    /**
     * Set to KEYCODE_BACK by onKeyDown and reset to -1 in onCreate.
     */
    public static int m_iKey = -1;
}
