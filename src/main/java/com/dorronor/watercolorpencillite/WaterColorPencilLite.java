/*
 * Hosts a landscape, full-screen drawing activity that wraps a GLSurfaceView, turns finger and
 * stylus input into per-slot touch events for actFrameVfJni, and relays that layer's requests for
 * image picking, saving, sharing, menus, ads and in-app purchases. onCreate checks storage, starts
 * billing setup, and after a three-second timer posts onInitVF to the main thread, which builds
 * the GL view, banner and progress dialog. GL-side work is queued with queueEvent, UI work goes
 * through runOnUiThread, and vfhandler posts to the thread that created it in onCreate. Purchase
 * state comes from the billing inventory when loaded and otherwise from PropertyUtil values
 * written under each product id as YES or NO.
 */
package com.dorronor.watercolorpencillite;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ConfigurationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.google.ads.Ad;
import com.google.ads.AdListener;
import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;
import com.google.ads.InterstitialAd;
import com.dorronor.watercolorpencillite.util.IabHelper;
import com.dorronor.watercolorpencillite.util.IabResult;
import com.dorronor.watercolorpencillite.util.Inventory;
import com.dorronor.watercolorpencillite.util.Purchase;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class WaterColorPencilLite extends Activity implements View.OnTouchListener, AdListener {
	/**
	 * Name of the folder under external storage that updateMedia scans or inserts saved images
	 * from.
	 */
	public static String sAppName = "WaterColorPencil";
	public String ADMOB_APP_CODE = "YOUR_ADMOB_PUBLISHER_ID";
	/**
	 * Gates billing setup, its teardown in onDestroy, and whether onActivityResult hands results
	 * to the billing helper first.
	 */
	public boolean __APP_FOR_GOOGLE_MARKET = true;
	
	/**
	 * Request code passed to launchPurchaseFlow so the helper can recognise the purchase result in
	 * onActivityResult.
	 */
	static final int RC_REQUEST = 10001;
	
	/**
	 * Created in onCreate on the main thread, so every Runnable posted to it runs on that thread.
	 */
	Handler vfhandler = null;
	/**
	 * Delays onInitVF by three seconds; cancelled in onDestroy so a pending start does not run
	 * after the activity is gone.
	 */
	private Timer startTimer;
	
	IabHelper mHelper;
	
	/**
	 * Last inventory from a successful query; while null, getIAPItemFlag falls back to stored
	 * properties.
	 */
	Inventory mIABInventory = null;
	
	/**
	 * Receives inventory query results: stores the inventory, writes YES or NO for each owned
	 * product id through PropertyUtil, then tells actFrameVfJni on the main thread that item state
	 * changed.
	 */
	IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
	    public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
	        Log.d("GM", "Query inventory finished.");
	        // The helper is nulled in onDestroy, so a result that arrives after teardown is
	        // dropped here.
	        if (mHelper == null) return;

	        if (result.isFailure()) {
	            Log.e("GM", "Failed to query inventory: " + result);
	            return;
	        }
	        Log.d("GM", "Query inventory was successful.");

	        mIABInventory = inventory;
	        List<String> mPurchased = inventory.getAllOwnedSkus();
	        for(String sku: mPurchased) {
	        	// Storing each flag lets getIAPItemFlag answer from properties on a later launch
	        	// before any query has returned.
	        	if(inventory.hasPurchase(sku)) PropertyUtil.getInstance().setProperty(sku, "YES");
	        	else PropertyUtil.getInstance().setProperty(sku, "NO");
	        	PropertyUtil.getInstance().storeProperty(sku);
	        }
	    
	        vfhandler.post(new Runnable() {
	        	@Override
	        	public void run() {
	        		actFrameVfJni.onCallbackIAPItemStateChange();
	        	}
	        });
	    }
	};
	
	/**
	 * Runs when a purchase flow ends; a successful purchase triggers a fresh inventory query so
	 * the stored flags catch up.
	 */
	IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
	    public void onIabPurchaseFinished(IabResult result, Purchase purchase) 
	    {
	        if (mHelper == null) return;

	        if(purchase == null) Log.d("GM", "Purchase is finished with null");
	        else Log.d("GM", "Purchase finished: " + result + ", purchase: " + purchase);
	        
	        if (result.isSuccess()) {
	        	mHelper.queryInventoryAsync(mGotInventoryListener);
	        }

	        // Posted whatever the result, so actFrameVfJni is notified on success, failure and
	        // cancellation alike.
	        vfhandler.post(new Runnable() {
	        	@Override
	        	public void run() {
	        		actFrameVfJni.onCallbackIAPItemPurchased();
	        	}
	        });
	    }
	};
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.i("HELLO_ACT", "call onCreate()");
        super.onCreate(savedInstanceState);
        
        // Orientation and theme are set before setContentView so the first layout already uses
        // them.
        setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE );
        setTheme(android.R.style.Theme_NoTitleBar_Fullscreen);
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        
        setContentView(R.layout.main);

        // Without mounted external storage the user is told, and pressing OK finishes the
        // activity; setup below still proceeds until then.
        if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
        	AlertDialog.Builder messageDlg = new AlertDialog.Builder(this);
        	messageDlg.setIcon(android.R.drawable.ic_dialog_alert);
        	messageDlg.setMessage("Cannot Find Device Storage for App Data");
        	messageDlg.setPositiveButton("OK", new DialogInterface.OnClickListener() { 
        		public void onClick(DialogInterface dialog, int which) { 
        			dialog.dismiss(); 
        			finish();
        		} 
        	});
        	messageDlg.show();
        }
                
        
        vfhandler = new Handler();

        if(__APP_FOR_GOOGLE_MARKET) {
        	Log.d("GM", "Creating IAB helper.");
        	mHelper = new IabHelper(this, base64EncodedPublicKey);

        	mHelper.enableDebugLogging(false);
        	
        	Log.d("GM", "Starting setup IAB helper.");
        	// Setup is asynchronous; mIAPEnabled is only true after this callback reports success
        	// with a live helper, and requestIAPData and restoreIAPItems return early until then.
        	mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
	        	public void onIabSetupFinished(IabResult result) {
	        		Log.d("GM", "Setup finished.");

	        		if (!result.isSuccess()) {
	        			Log.e("GM", "Problem setting up in-app billing: " + result);
	        			mIAPEnabled = false;
	        			return;
	        		}

	        		if (mHelper == null) {
	        			Log.e("GM", "Problem setting up in-app billing: null helper");
	        			mIAPEnabled = false;
	        			return;
	        		}
	        		
	        		Log.d("GM", "Setup successful. Querying inventory.");
	        		mIAPEnabled = true;
	        		mHelper.queryInventoryAsync(mGotInventoryListener);
	        	}
        	});
        }
        
		// TimerTask runs on the timer's own thread, so onInitVF is posted to vfhandler to build
		// views on the main thread.
		TimerTask startTask = new TimerTask() {
			public void run() {
				vfhandler.post(new Runnable() {
					public void run() {
						onInitVF();
					}
				});
			}
		};
		
        startTimer = new Timer();
	    startTimer.schedule(startTask, 3000);
    }

    /**
     * Builds the rendering surface and layout, adds a banner unless the wcp1 item is purchased,
     * resets touch slots, hands the activity to actFrameVfJni and swaps in the new layout behind a
     * loading dialog.
     */
    public void onInitVF() {
    	// Cleared here; setVFInit sets it again, and until then onPause, onDestroy and
    	// requestIAPData skip their actFrameVfJni calls.
    	mVFInitialized = false;
        mGLSurfaceView = new GLSurfaceView(this);
        
        ActivityManager manager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        ConfigurationInfo info = manager.getDeviceConfigurationInfo();
        
        // reqGlEsVersion keeps the major version in its upper 16 bits, so 0x20000 means ES 2.0 and
        // 0x10000 means ES 1.0.
        if (info.reqGlEsVersion >= 0x20000) {
        	Log.i("OpenGLES", "This Machine support OpenGL ES 2.0");
        	mGLSurfaceView.setEGLContextClientVersion(2);
        } else if (info.reqGlEsVersion >= 0x10000) {
        	Log.i("OpenGLES", "This Machine support OpenGL ES 1.0");
        	mGLSurfaceView.setEGLContextClientVersion(1);
        } else {
        	Log.e("OpenGLES", "This Machine not support OpenGL ES");
        	finish();
        }
        mGLSurfaceView.setEGLContextClientVersion(2);

        mGLSurfaceView.setRenderer(new actFrameVfRenderer(this));
        mGLSurfaceView.setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);
        // Touches reach onTouch through this activity rather than through the surface view.
        mGLSurfaceView.setOnTouchListener(this);
        
        mLayout = new FrameLayout(this);
    	mLayout.addView(mGLSurfaceView);
    	
    	// The banner is only created when wcp1 reads as not purchased, so adView stays null
    	// otherwise and showAdView and hideAdView must check for null.
    	if(getIAPItemFlag("wcp1") == 0) {
	    	adView = new AdView(this, AdSize.BANNER, ADMOB_APP_CODE);
	        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER|Gravity.BOTTOM);
	    
	        mLayout.addView(adView, layoutParams);
	        adView.bringToFront();
	    
		    AdRequest adRequest = new AdRequest();
		    adView.loadAd(adRequest);
		    
		    // The banner starts hidden; showAdView makes it visible.
		    hideAdView();
    	}
    	
        // Clears both slots so stale state from an earlier start cannot match new pointer ids.
        for(int i = 0 ; i < MAX_TOUCHES ; i++) {
        	mTouchTracked[i] = false;
        	mTouchValid[i] = false;
        }

        actFrameVfJni.setContext(this);
        actFrameVfJni.setActivity(this);
        
        final WaterColorPencilLite con = this;
        runOnUiThread(new Runnable() {
        	public void run() {
        		// Reuses an existing dialog, so a repeated start does not stack a second one;
        		// dismissProgressDlg clears it.
        		if(mProgDlg == null) {
        			mProgDlg = ProgressDialog.show(con, null, "Loading Resources...", true);
        			Log.i("UI", "start progress");
        		}
        		Log.i("UI", "set content view");
    	        setContentView(mLayout);
    		   	// Called after setContentView because addLegacyOverflowButton throws while the
    		   	// window has no decor view.
    		   	addLegacyOverflowButton(getWindow());
        	}
        });
    }

	/**
	 * Sets FLAG_NEEDS_MENU_KEY by reflection so an options-menu button can appear; if the field
	 * does not exist the call silently does nothing.
	 */
	public void addLegacyOverflowButton(Window window) {
		if (window.peekDecorView() == null) {
			throw new RuntimeException("Must call addLegacyOverflowButton() after setContentView()");
		}
		
		try {
			window.addFlags(WindowManager.LayoutParams.class.getField("FLAG_NEEDS_MENU_KEY").getInt(null));
		}
		catch(NoSuchFieldException e) {
			// Field not available on this platform version
		}
		catch(IllegalAccessException e) {
			Log.w("AL", "Could not access FLAG_NEEDS_MENU_KEY in addLegacyOverflowButton()", e);
		}
	}

	ProgressDialog mProgDlg = null;
	/**
	 * Dismisses on the UI thread and nulls the field; a second call finds null and does nothing.
	 */
	public void dismissProgressDlg() {
		runOnUiThread(new Runnable() {
			public void run() {
				if(mProgDlg != null) {
					Log.i("UI", "dismiss progress");
					mProgDlg.dismiss();
					mProgDlg = null;
				}
			}
		});
	}
	
	private InterstitialAd interstitial = null;
	/**
	 * Builds and loads a new interstitial each call; it is shown from onReceiveAd once it arrives.
	 */
	public void showInterstitialAd() {
		interstitial = new InterstitialAd(this, "YOUR_ADMOB_PUBLISHER_ID");
		AdRequest adRequest = new AdRequest();
	    adRequest.addTestDevice("YOUR_TEST_DEVICE_ID");
	    interstitial.loadAd(adRequest);
	    interstitial.setAdListener(this);
	}

	/**
	 * The remaining AdListener callbacks need no handling here.
	 */
	@Override
	public void onDismissScreen(Ad ad) {
	}

	@Override
	public void onFailedToReceiveAd(Ad ad, AdRequest.ErrorCode errorCode) {
	}

	@Override
	public void onLeaveApplication(Ad ad) {
	}

	@Override
	public void onPresentScreen(Ad ad) {
	}

	private AdView adView;
    private FrameLayout mLayout;
    /**
     * Does nothing when wcp1 reads as purchased; otherwise shows and raises the banner on the UI
     * thread.
     */
    public void showAdView() {
    	if(getIAPItemFlag("wcp1") == 0) {
    		Log.i("AdView", "show Ad View ");
    		runOnUiThread(new Runnable() {
    			public void run() {
    				if (adView != null) {
    					adView.setVisibility(View.VISIBLE);
        				adView.bringToFront();
    				}
    			}
    		});
    	}
    }

    public void hideAdView() {
    	Log.i("AdView", "hide Ad View ");
    	runOnUiThread(new Runnable() {
    		public void run() {
    			if (adView != null) {
        			adView.setVisibility(View.GONE);
    			}
    		}
    	});
    }
    
	@Override
	public void onReceiveAd(Ad ad) {
		Log.d("OK", "Received ad");
		// Only the interstitial is shown on receipt; other ads reaching this listener are only
		// logged.
		if (ad == interstitial) {
			interstitial.show();
		}
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Inflates the menu for switching to the other mode, so pen-only mode offers pen-and-touch
		// and vice versa.
		if(mPenOnlyMode) getMenuInflater().inflate(R.menu.pen_touch_mode, menu);
		else getMenuInflater().inflate(R.menu.pen_only_mode, menu);

	    return true;
	}
    
	/**
	 * When true, onTouch drops events whose tool type is finger (type 0).
	 */
	private boolean mPenOnlyMode = false;
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if(item.getItemId() == R.id.menu_pen_only_mode) {
			mPenOnlyMode = true;
		}
		else if(item.getItemId() == R.id.menu_pen_touch_mode) {
			mPenOnlyMode = false;
		}
		
		return true;
	}
	
	@Override
	public void onOptionsMenuClosed(Menu menu) {
		// Clearing on close keeps the next onPrepareOptionsMenu from adding items on top of the
		// old ones.
		menu.clear();
	}
	
    @Override
    protected void onResume() {
        Log.i("HELLO_ACT", "call onResume()");
        super.onResume();
        
        if(mGLSurfaceView != null) {
            mGLSurfaceView.onResume();
        }
    }

    @Override
    protected void onPause() {
        Log.i("HELLO_ACT", "call onPause()");
        super.onPause();

        if(mGLSurfaceView != null) {
            mGLSurfaceView.onPause();
            // actFrameVfJni is only told to pause once setVFInit has marked initialisation done.
            if(isVFInit()) actFrameVfJni.onPause();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }
    
    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        Log.i("HELLO_ACT", "call onDestroy()");
        super.onDestroy();
        // startTimer is created in onCreate, so it exists here even if the delayed start never
        // ran.
        startTimer.cancel();
    	if(isVFInit()) {
    		actFrameVfJni.onDestroy();
    	}
    	if (adView != null) adView.destroy();
  
    	if(__APP_FOR_GOOGLE_MARKET) {
       		Log.d("GM", "Destroying helper.");
       		if (mHelper != null) {
       			// Nulling the helper makes the billing listeners and onActivityResult return early
       			// from here on.
       			mHelper.dispose();
       			mHelper = null;
       		}
    	}
    }

    private GLSurfaceView mGLSurfaceView;
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event){
        // Back is always consumed and passed to actFrameVfJni, so the activity does not finish
        // through the default back handling.
        if(keyCode == KeyEvent.KEYCODE_BACK) {
        	actFrameVfJni.onButtonBack();
        	return true;
        }
        return super.onKeyDown(keyCode, event);
    }

	/**
	 * Per-slot touch state: a slot holds one pointer id from down to up. mTouchValid marks an
	 * occupied slot, mTouchTracked marks a slot already matched within the current event, and
	 * mTouchPX and mTouchPY keep the previous position for moves.
	 */
	protected boolean bMultiTouchMoved = false;
	protected boolean bMultiTouchStarted = false;
	protected boolean bSingleTouch = false;
	protected int iPen = -1;
	protected int nTouchPointerID = -1;
	protected float mPr = 1.0f;
	/**
	 * Must stay declared above the arrays, since instance initialisers run in order and the arrays
	 * take their length from it.
	 */
	protected int MAX_TOUCHES = 2;	
	protected boolean[] mTouchTracked = new boolean[MAX_TOUCHES];
	protected boolean[] mTouchValid = new boolean[MAX_TOUCHES];
	protected float[] mTouchX = new float[MAX_TOUCHES];
	protected float[] mTouchY = new float[MAX_TOUCHES];
	protected float[] mTouchPX = new float[MAX_TOUCHES];
	protected float[] mTouchPY = new float[MAX_TOUCHES];
	protected int[] mTouchID = new int[MAX_TOUCHES];
	protected int[] mTouchPen = new int[MAX_TOUCHES];
	
	/**
	 * Clamps pressure to the range 0 to 1: NaN gives 0, either infinity gives 1 because the
	 * infinity test runs before the negative test, -0.2 gives 0 and 1.5 gives 1.
	 */
	public float CheckGetPressure(float pressure) {
		if(Float.isNaN(pressure)) return 0.0f;
		if(Float.isInfinite(pressure)) return 1.0f;
		if(pressure < 0.0f) return 0.0f;
		if(pressure > 1.0f) return 1.0f;
		return pressure;
	}
	
	/**
	 * Maps each MotionEvent to onTouchDown, onTouchMove or onTouchUp for a slot index of 0 or 1,
	 * with clamped pressure and the pen type recorded when the slot was taken.
	 */
	public boolean onTouch(View v, MotionEvent event) {
		if(mGLSurfaceView == null) return true;
		
		int nPenType = getSPenTouchType(event);
		// In pen-only mode finger events are consumed without reaching actFrameVfJni.
		if(mPenOnlyMode && nPenType == 0) return true;
		
		float screen_x = event.getX();
		float screen_y = event.getY();
		float screen_pr = CheckGetPressure(event.getPressure());
		iPen = nPenType;
		// Stylus pressure is doubled and then capped: 0.3 becomes 0.6, while 0.7 becomes 1.4 and
		// is cut to 1.0.
		if(iPen == 1) {
			screen_pr *= 2.0f; 
			if(screen_pr > 1.0f) screen_pr = 1.0f;
		}

		int action = event.getAction() & MotionEvent.ACTION_MASK;
	    if (action == MotionEvent.ACTION_DOWN) {
	        // A first finger down starts a new gesture, so no slot counts as matched yet.
	        for(int i = 0 ; i < MAX_TOUCHES ; i++) mTouchTracked[i] = false;

	        screen_x = event.getX();
			screen_y = event.getY();
			screen_pr = CheckGetPressure(event.getPressure());
			if(iPen == 1) {
				screen_pr *= 2.0f; 
				if(screen_pr > 1.0f) screen_pr = 1.0f;
			}

			int nNewID = event.getPointerId(event.getActionIndex());
			if(nNewID == -1) return true;
			
			// The pointer takes the first free slot; if both are occupied no slot is found and no
			// down is reported.
			for(int i = 0 ; i < MAX_TOUCHES ; i++) {
				if(mTouchValid[i] == false) {
					mTouchValid[i] = true;
					mTouchX[i] = screen_x;
					mTouchY[i] = screen_y;
					mTouchPX[i] = screen_x;
					mTouchPY[i] = screen_y;
					mTouchID[i] = nNewID;
					mTouchPen[i] = iPen;
					actFrameVfJni.onTouchDown(screen_x, screen_y, i, iPen, screen_pr);
					break;
				}
			}
	        return true;
	    }
	    else if (action == MotionEvent.ACTION_POINTER_DOWN) {
	        // Coordinates and pressure come from the pointer that went down, found through the
	        // action index, not from pointer 0.
	        int nActionIndex = event.getActionIndex();
	        int nNewID = event.getPointerId(nActionIndex);
			if(nNewID == -1) return true;

			screen_x = event.getX(nActionIndex);
			screen_y = event.getY(nActionIndex);
			screen_pr = CheckGetPressure(event.getPressure(nActionIndex));
			if(iPen == 1) {
				screen_pr *= 2.0f; 
				if(screen_pr > 1.0f) screen_pr = 1.0f;
			}
			
			for(int i = 0 ; i < MAX_TOUCHES ; i++) {
				if(mTouchValid[i] == false) {
					mTouchValid[i] = true;
					mTouchX[i] = screen_x;
					mTouchY[i] = screen_y;
					mTouchPX[i] = screen_x;
					mTouchPY[i] = screen_y;
					mTouchID[i] = nNewID;
					mTouchPen[i] = iPen;
					actFrameVfJni.onTouchDown(screen_x, screen_y, i, iPen, screen_pr);
					break;
				}
			}

			// Marks a multi-touch gesture begun; MOVE events then set bMultiTouchMoved.
			bMultiTouchStarted = true;
			bMultiTouchMoved = false;
	        return true;
	    }

	    else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL)
    	{
			if(bMultiTouchStarted) bMultiTouchStarted = false;
			
			screen_x = event.getX();
			screen_y = event.getY();
			screen_pr = CheckGetPressure(event.getPressure());
			if(iPen == 1) {
				screen_pr *= 2.0f; 
				if(screen_pr > 1.0f) screen_pr = 1.0f;
			}

			int nNewID = event.getPointerId(event.getActionIndex());
			if(nNewID != -1) {
				int nW = -1;
				// Finds the slot holding the lifting pointer's id; the up is reported with the pen
				// type stored when that slot was taken.
				for(int i = 0 ; i < MAX_TOUCHES ; i++) {
					if(mTouchValid[i] && mTouchID[i] == nNewID) {
						nW = i;
						break;
					}
				}
				
				if(nW >= 0) {
					mTouchTracked[nW] = true;
					mTouchValid[nW] = false;
					mTouchX[nW] = screen_x;
					mTouchY[nW] = screen_y;
					actFrameVfJni.onTouchUp(screen_x, screen_y, nW, mTouchPen[nW], screen_pr);
				}
			}
			
			// Every slot is freed afterwards, so a slot still held by another pointer (as after a
			// cancel) is released without an onTouchUp.
			for(int i = 0 ; i < MAX_TOUCHES ; i++) {
				if(mTouchValid[i]) mTouchValid[i] = false;
				mTouchTracked[i] = false;
			}

			return true;
		}
    	else if (action == MotionEvent.ACTION_POINTER_UP) {
	        int nActionIndex = event.getActionIndex();
	        int nNewID = event.getPointerId(nActionIndex);
			if(nNewID == -1) return true;

			screen_x = event.getX(nActionIndex);
			screen_y = event.getY(nActionIndex);
			screen_pr = CheckGetPressure(event.getPressure(nActionIndex));
			if(iPen == 1) {
				screen_pr *= 2.0f; 
				if(screen_pr > 1.0f) screen_pr = 1.0f;
			}
			
			int nW = -1;
			for(int i = 0 ; i < MAX_TOUCHES ; i++) {
				if(mTouchValid[i] && mTouchID[i] == nNewID) {
					nW = i;
					break;
				}
			}
			
			if(nW >= 0) {
				mTouchValid[nW] = false;
				mTouchX[nW] = screen_x;
				mTouchY[nW] = screen_y;
				actFrameVfJni.onTouchUp(screen_x, screen_y, nW, mTouchPen[nW], screen_pr);
			}
			
	        return true;
	    }
	    else if (action == MotionEvent.ACTION_MOVE)
	    {
	    	// Records that fingers moved after a second pointer went down.
	    	if(bMultiTouchStarted) bMultiTouchMoved = true;
	    	
	        // Reset per event so each slot is matched to at most one pointer while walking this
	        // event's pointers.
	        for(int i = 0 ; i < MAX_TOUCHES ; i++) mTouchTracked[i] = false;
	        
	        final int pointerCount = event.getPointerCount();
			// A MOVE carries every active pointer, so each is matched to its slot by id; pointers
			// with no slot, such as a third finger, are skipped.
			for (int p = 0; p < pointerCount; p++) {
				int nNewID = event.getPointerId(p);
				if(nNewID == -1) continue;

				screen_x = event.getX(p);
				screen_y = event.getY(p);
				screen_pr = CheckGetPressure(event.getPressure(p));
				if(iPen == 1) {
					screen_pr *= 2.0f; 
					if(screen_pr > 1.0f) screen_pr = 1.0f;
				}
				

				int nW = -1;
				for(int i = 0 ; i < MAX_TOUCHES ; i++) {
					if(mTouchValid[i] && mTouchTracked[i] == false && mTouchID[i] == nNewID) {
						nW = i;
						break;
					}
				}
				
				if(nW >= 0) {
					mTouchTracked[nW] = true;
					// The slot's current position becomes its previous one before the new position
					// is stored.
					mTouchPX[nW] = mTouchX[nW];
					mTouchPY[nW] = mTouchY[nW];
					mTouchX[nW] = screen_x;
					mTouchY[nW] = screen_y;
					actFrameVfJni.onTouchMove(screen_x, screen_y, nW, mTouchPen[nW], screen_pr);
				}
			}

	    }
	    return true;
	}
	
    /**
     * Returns 0 for finger, 1 for stylus and 2 for eraser. Releases whose name starts with "2.3"
     * or "3", and API 14 and later, are inspected; any other release returns 0.
     */
    private int getSPenTouchType(MotionEvent event) {
    	// The release string is tested before SDK_INT, so a release named 3.x uses meta-state
    	// masks even though the ICS branch is not reached.
    	String os_version = Build.VERSION.RELEASE;
    	if(os_version.startsWith("2.3")) {
    		if ((event.getMetaState() & 0x400) != 0) return 2;
    		if ((event.getMetaState() & 0x200) != 0) return 1;
    	} else if(os_version.startsWith("3")) {
            if ((event.getMetaState() & 0x4000000) != 0) return 2;
            if ((event.getMetaState() & 0x2000000) != 0) return 1;
        } else if(Build.VERSION.SDK_INT >= 14) {
        	return getSPenTouchTypeICS(event);
        }
        return 0;
    }

    /**
     * Reads the tool type of pointer 0 only; the values 4 and 2 match MotionEvent's eraser and
     * stylus tool types.
     */
    @TargetApi(14)
    private int getSPenTouchTypeICS(MotionEvent event)
	{
		final int TOOL_TYPE_ERASER = 4;
		final int TOOL_TYPE_STYLUS = 2;

		if((event.getToolType(0) == TOOL_TYPE_ERASER)) return 2;
		if((event.getToolType(0) == TOOL_TYPE_STYLUS)) return 1;

        return 0;
	}
	
	protected static final int REQ_CODE_PICK_PICTURE = 10000;
	protected static final int REQ_CODE_SHARE_IMAGE = 10002;

	static final int MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE = 3434;

	/**
	 * The chosen image comes back through onActivityResult with REQ_CODE_PICK_PICTURE.
	 */
	public void pickImageFile() {
		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_GET_CONTENT);
		intent.setType("image/*");
		startActivityForResult(intent, REQ_CODE_PICK_PICTURE);
	}

	/**
	 * Offers two save targets; the chosen item index (0 for external storage, 1 for sharing) goes
	 * to callbackSaveImage.
	 */
	public void popupShareImage() {
		final WaterColorPencilLite con = this;
		this.runOnUiThread(new Runnable() {
			public void run() {
				final String[] listStorage = {"To External Storage", "Share with App"};
				AlertDialog.Builder builder = new AlertDialog.Builder(con);
				builder.setTitle("Save Image");
				builder.setItems(listStorage, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						callbackSaveImage(which);
					}
				});
				builder.show();
			}
		});
	}

	/**
	 * Shows the save dialog straight away when write permission is held; otherwise asks for it and
	 * lets onRequestPermissionsResult continue.
	 */
	public void checkPermissionAndPopupShareImage() {
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// Permission is not granted
			ActivityCompat.requestPermissions(this, new String[] {android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE);
		} else {
			popupShareImage();
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE: {
				// An empty result array, as when the request is interrupted, is treated as a
				// denial and shows the toast.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					popupShareImage();
				} else {
					final String text = getResources().getString(R.string.msg_write_external_denied);
					final WaterColorPencilLite con = this;
					this.runOnUiThread(new Runnable() {
						public void run() {
							Toast.makeText(con, text, Toast.LENGTH_LONG).show();
						}
					});
				}
			}
		}
	}

	private String mSharePath = null;
	public void shareImageFile(String path) {
		Intent share = new Intent();
	    share.setAction(Intent.ACTION_SEND);
	    share.setType("image/*");
	    share.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.app_name) + " Made this Image");
	    share.putExtra(Intent.EXTRA_TEXT, getResources().getString(R.string.app_name) + " Made this Image");
	    share.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + path));
	    mSharePath = path;
	    startActivityForResult(Intent.createChooser(share, "Share This Image Using"), REQ_CODE_SHARE_IMAGE);
	}
	
	/**
	 * Makes a saved image visible to the media store and returns false only when the API 19+
	 * insert yields no URI.
	 */
	public boolean updateMedia(String sImageFileName) {
		final int apiVersion = Build.VERSION.SDK_INT;
		Log.i("VERSION", "SDK INT = " + apiVersion);
		
		if (apiVersion >= 19) {  
			// From API 19 the image is expected under the app's external files directory, inside
			// the sAppName folder.
			final String folderPath = this.getExternalFilesDir(null).getAbsolutePath();
			final String filePath = folderPath + "/" + sAppName + "/" + sImageFileName;

			try {  
                String url = MediaStore.Images.Media.insertImage(this.getContentResolver(), filePath, null, null);  
                Log.i("UpdateMedia", "insert image to URL : " + url);
                
                if (url == null) {
                    return false;
                } else {
                	Intent scanFileIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                	scanFileIntent.setData(Uri.parse(url));
                	this.sendBroadcast(scanFileIntent);
                }

            } catch (FileNotFoundException e) {
                Log.e("UpdateMedia", e.getMessage());
            }  
		} 
		else
		{
	        // Before API 19 the image is expected under the external storage root, inside the
	        // sAppName folder, and is scanned in the background.
	        final String[] paths = new String[] {Environment.getExternalStorageDirectory().getAbsolutePath() + "/" +  sAppName + "/"+ sImageFileName};  
	        final String[] mimeTypes = new String[] {"image/*"};

	        MediaScannerConnection.OnScanCompletedListener listener = new MediaScannerConnection.OnScanCompletedListener() {
				public void onScanCompleted(String path, Uri uri) {
					Log.i("UpdateMedia", String.format("Scanned path %s -> URI = %s", path, uri));
				}
	        };
	        MediaScannerConnection.scanFile(this, paths, mimeTypes, listener);
		}
	        
		return true;
	}
	
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) 
    {
		// The billing helper gets the result first and returns when it consumes it; while the
		// helper is null the method returns here before the pick and share handling.
		if(__APP_FOR_GOOGLE_MARKET) {
			Log.d("GM", "onActivityResult(" + requestCode + "," + resultCode + "," + data);
	
			if (mHelper == null) return;
			
			if (mHelper.handleActivityResult(requestCode, resultCode, data)) {
				Log.d("GM", "onActivityResult handled by IABUtil.");
				return;
			}
			
			super.onActivityResult(requestCode, resultCode, data);
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
		
        if (requestCode == REQ_CODE_PICK_PICTURE) {
            if (resultCode == RESULT_OK) {
            	Log.i("Gallery Result", "result = " + data.getData());
            	String sFilePath = data.getData().toString();

            	String sCheckFile = null;
            	if (sFilePath.startsWith("file://")) {
                	String sLoadPath = null;
					try {
						sLoadPath = URLDecoder.decode(sFilePath, "utf-8");
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
						sLoadPath = null;
					}
					if(sLoadPath != null) {
						sCheckFile = sLoadPath.substring(7);
					}
            	} else {
	                Uri uri = Uri.parse(sFilePath);
	                Cursor cursor = getContentResolver().query(uri, null, null, null, null);
	                if(cursor == null) {
	            		final WaterColorPencilLite con = this;
	            		runOnUiThread(new Runnable() {
	            			public void run() {
	            				Toast.makeText(con, "Cannot Find Selected Image Data", Toast.LENGTH_LONG).show();
	            			}
	            		});
	                	return;
	                }
	                cursor.moveToFirst();
	
	                // The DATA column gives a filesystem path when the provider offers one.
	                int nIndex = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
	                if(nIndex >= 0) {
	                	sCheckFile = cursor.getString(nIndex);
	                	cursor.close();
	                } else {
	                	int nDisplayName = cursor.getColumnIndex(MediaStore.MediaColumns.DISPLAY_NAME);
	                	cursor.close();
	                	if(nDisplayName < 0) {
		            		final WaterColorPencilLite con = this;
		            		runOnUiThread(new Runnable() {
		            			public void run() {
		            				Toast.makeText(con, "Cannot Load Selected Image Content", Toast.LENGTH_LONG).show();
		            			}
		            		});
		            		return;
	                	}

	            		// Without a path the content is decoded to a bitmap and re-encoded as JPEG
	            		// quality 95 into tempPic.jpg in the app's private files, and that copy's
	            		// path is used.
	            		InputStream in = null;
	            		try {
	            			in = getContentResolver().openInputStream(data.getData());
	            			Bitmap bmp = BitmapFactory.decodeStream(in);
	            			in.close();
	            			if (bmp == null) throw new IOException("Selected content is not an image");
	            			File fTemp = getFileStreamPath("tempPic.jpg");
	            			FileOutputStream fOut = new FileOutputStream(fTemp);
	            			bmp.compress(Bitmap.CompressFormat.JPEG, 95, fOut);
	            			fOut.close();
	            			sCheckFile = fTemp.getPath();
	            		} catch (IOException e2) {
		            		final WaterColorPencilLite con = this;
		            		runOnUiThread(new Runnable() {
		            			public void run() {
		            				Toast.makeText(con, "Cannot Load Selected Image Content (not Reachable)", Toast.LENGTH_LONG).show();
		            			}
		            		});
		            		return;
	            		}
	    			}
            	}

            	Log.i("Gallery Result", "path = " + sCheckFile);
        		if(sCheckFile == null) {
        			final WaterColorPencilLite con = this;
            		runOnUiThread(new Runnable() {
            			public void run() {
            				Toast.makeText(con, "Cannot Load Selected Image Content with Path", Toast.LENGTH_LONG).show();
            			}
            		});
	               	return;
        		}
        		
        		// Only names ending in png, jpg or jpeg in all lower or all upper case pass, so a
        		// mixed-case name like a.Jpg is refused.
        		if(!sCheckFile.endsWith("png") && !sCheckFile.endsWith("PNG")
        				&& !sCheckFile.endsWith("jpg") && !sCheckFile.endsWith("JPG")
        				&& !sCheckFile.endsWith("jpeg") && !sCheckFile.endsWith("JPEG")) {
        			final WaterColorPencilLite con = this;
            		runOnUiThread(new Runnable() {
            			public void run() {
            				Toast.makeText(con, "Only JPG, PNG Image Files are supported", Toast.LENGTH_LONG).show();
            			}
            		});
        		} else {
	            	final String mPath = sCheckFile;
                	// Queued so onCallbackPickImageFile runs on the GL rendering thread.
                	mGLSurfaceView.queueEvent(new Runnable() {
        				public void run(){
        					actFrameVfJni.onCallbackPickImageFile(mPath);
        				}
        			});
        		}
            }
        } else if (requestCode == REQ_CODE_SHARE_IMAGE) {
        	Log.i("Share Result", "Image Share Finished Result = " + resultCode);
        	// Deletes the file recorded by shareImageFile whatever result the share chooser
        	// returned.
        	File tempFile = new File(mSharePath);
        	if(tempFile != null && tempFile.delete()) {
        		Log.i("Share Result", "Temporary File Deleted");
        	}
        }
    }
	
	/**
	 * Posts OnShowTextToast to the UI thread; the toast text comes from that method.
	 */
	public void showTextToast(String text) {
		runOnUiThread(new Runnable() {
			public void run() {
				OnShowTextToast();
			}
		});
	}
	
	protected void OnShowTextToast() {
		Toast.makeText(this, "Image Saved", Toast.LENGTH_LONG).show();
	}
	
	/**
	 * The callback methods below queue work on the GL thread and need mGLSurfaceView, so they only
	 * work after onInitVF has run.
	 */
	public void callbackSaveImage(int nType){
		final int nItemType = nType;
    	mGLSurfaceView.queueEvent(new Runnable() {
			public void run(){
				actFrameVfJni.onCallbackSaveImage(nItemType);
			}
		});
    }
    
	public void callbackMessageBox(int nWhich){
		final int nID = nWhich;
    	mGLSurfaceView.queueEvent(new Runnable() {
			public void run(){
				actFrameVfJni.onCallbackMessageBox(nID);
			}
		});
    }
    
    public void callbackPopupMenuSelect(int nWhich){
    	final int nID = nWhich;
    	mGLSurfaceView.queueEvent(new Runnable() {
			public void run(){
				actFrameVfJni.onCallbackPopupMenuSelect(nID);
			}
		});
    }
    
    /**
     * Static, so the flags are shared by every instance of this activity in the process.
     */
    private static boolean mVFInitialized = false;
    private static boolean mIAPEnabled = false;
    
    /**
     * Meant to be called once per start; a second call only logs an error and leaves the flag
     * true.
     */
    public static void setVFInit() {
    	if(mVFInitialized == false) mVFInitialized = true;
    	else Log.e("actFrameVf", "VF Initialized duplicate");
    }
    
    public static boolean isVFInit() {
    	return mVFInitialized;
    }
    
    public static boolean isIAPEnabled() {
    	return mIAPEnabled;
    }

    /**
     * Does nothing until billing setup succeeds, and the posted callback is skipped until
     * initialisation has been marked.
     */
    public void requestIAPData(){
    	if( isIAPEnabled() == false ) return;
    	
    	vfhandler.post(new Runnable() {
    		public void run(){
    			if( isVFInit() ) actFrameVfJni.onCallbackIAPRequest();
    		}
    	});
    }
    
    /**
     * Re-queries inventory on the UI thread and posts the purchased callback right away, without
     * waiting for the query to finish.
     */
    public void restoreIAPItems(){
    	if( isIAPEnabled() == false ) return;
    	
    	runOnUiThread(new Runnable() {
    		public void run(){
    	    	if (mHelper != null) mHelper.queryInventoryAsync(mGotInventoryListener);

    	    	vfhandler.post(new Runnable() {
    	    		public void run(){
    	    			actFrameVfJni.onCallbackIAPItemPurchased();
    	    		}
    	    	});
    		}
    	});
    }
    
	/**
	 * Returns 1 if purchased and 0 if not; a loaded inventory decides, else a stored YES counts as
	 * purchased, and a missing property gives 0.
	 */
	public int getIAPItemFlag(String sID) {
		if(mIABInventory != null) {
			boolean bPurchased = mIABInventory.hasPurchase(sID);
			int nPurchased = bPurchased ? 1 : 0;
			Log.i("GM", "IAB for " + sID + " has Purchased Flag " + nPurchased);
			return nPurchased;
		} else {
			Log.e("GM", "IAB Inventory is null.");
			
			String propValue = PropertyUtil.getInstance().getProperty(sID);
			if(propValue != null) {
				boolean bPurchased = propValue.equals("YES");
				int nPurchased = bPurchased ? 1 : 0;
				Log.i("GM", "Store Prop " + sID + " has Purchased Flag " + nPurchased);
				return nPurchased;
			} else {
				return 0;
			}
		}
	}
	
	/**
	 * Returns 1 when the item reads as not purchased and 0 when it is already owned.
	 */
	public int canPurchaseIAPItem(String sID) {
		int nFlag = getIAPItemFlag(sID);
		if(nFlag == 0) return 1;
		return 0;
	}
	
	/**
	 * Returns the same price text for every id.
	 */
	public String getIAPItemPrice(String sID) {
		return "1.00 USD";
	}
	
	public void purchaseIAPItem(String sID) {
		if(mHelper != null) {
			// The result reaches mPurchaseFinishedListener after onActivityResult passes it to the
			// helper.
			mHelper.launchPurchaseFlow(this, sID, RC_REQUEST, mPurchaseFinishedListener, "");
		}
	}
	
	/**
	 * Returns 1 when no updated property exists, storing one, and 0 once it is present.
	 */
	public int checkUpdate() {
    	String value = PropertyUtil.getInstance().getProperty("updated");
    	if(value != null) {
    		return 0;
    	}
    	
		PropertyUtil.getInstance().setProperty("updated", "yes");
		PropertyUtil.getInstance().storeProperty("updated");
		
		return 1;
	}
    
	/**
	 * Counts runs in exe_count until the rating prompt appears; a stored rate_app value stops all
	 * further counting and prompting.
	 */
	public void checkRateApp() {
    	String check_app = PropertyUtil.getInstance().getProperty("rate_app");
    	if(check_app != null) {
    		return;
    	}
    	
    	String count_app = PropertyUtil.getInstance().getProperty("exe_count");
    	int iCount = 0;
    	if(count_app != null) {
    		// The stored count goes 0, 1, 2 on the first three calls; the fourth reads 2, makes 3,
    		// shows the prompt and stores 0 again.
    		iCount = Integer.parseInt(count_app) + 1;
    		if(iCount >= 3) {
    			final Context ctx = this;
    			runOnUiThread(new Runnable() {
    				public void run(){
    			    	new AlertDialog.Builder(ctx)
    						.setIcon(android.R.drawable.ic_dialog_info)
    						.setTitle("Rate and Review")
    						.setMessage("Would you like to rate app and leave us review?")
    			    		.setPositiveButton("Yes",new DialogInterface.OnClickListener()
    			    		{
    			    			public void onClick(DialogInterface dialoginterface, int i)
    			    			{
    			    				Uri uri = Uri.parse("market://details?id="+ctx.getPackageName());
    			    				Intent goMarket = new Intent(Intent.ACTION_VIEW, uri);
    			    				try {
    			    					// rate_app is stored before the store is opened, so the
    			    					// prompt does not return even if no activity can handle
    			    					// the market URI.
    			    					PropertyUtil.getInstance().setProperty("rate_app", "YES");
    			    					PropertyUtil.getInstance().storeProperty("rate_app");
    			    					startActivityForResult(goMarket, 20000);
    		    					} catch(ActivityNotFoundException e) {	    					
    			    				}
    			    			}
    			    		})
    			    		.setNegativeButton("No",new DialogInterface.OnClickListener()
    			    		{
    			    			public void onClick(DialogInterface dialoginterface, int i)
    			    			{
    			    			}
    			    		}).show();
    					}
    				});
    			iCount = 0;
    		}
    	}

		// A first call with no stored count stores 0 without prompting.
		PropertyUtil.getInstance().setProperty("exe_count", Integer.toString(iCount));
		PropertyUtil.getInstance().storeProperty("exe_count");
	}
	
	private static final String base64EncodedPublicKey = "YOUR_BASE64_ENCODED_PUBLIC_KEY";
}
