/*
 * Base activity that the app's screens extend: it wires up a sliding navigation drawer, a numeric
 * keypad, shared banner and keypad fragments, item-to-order merging, and a lookup of a customer's
 * email for the current card. A subclass must implement buildScreen, which onCreate calls to
 * inflate a layout containing the drawer views; onStart then runs initMenu against that layout
 * every time the screen starts. A menu choice is recorded when an item is tapped and acted on only
 * when the drawer finishes closing, which starts the chosen activity. Most state is shared through
 * Globals and the single Transaction, so screens read and change the same payment, order items and
 * configuration flags. Lifecycle hooks also release the system auto-rotate lock on pause and reset
 * the transaction when a background check reports the whole app closed.
 */
package com.veltaZo.ePNMobile.ePNMobileAndroid.screen;

import MD5.MD5_2;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.widget.DrawerLayout;
import android.text.InputFilter;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.veltaZo.ePNMobile.base.Globals;
import com.veltaZo.ePNMobile.base.Transaction;
import com.veltaZo.ePNMobile.base.pojo.MenuItem;
import com.veltaZo.ePNMobile.base.updaters.UpdateHelper;
import com.veltaZo.ePNMobile.base.util.CheckForForegroundTask;
import com.veltaZo.ePNMobile.base.util.CloseAppListener;
import com.veltaZo.ePNMobile.base.util.JsonHelper;
import com.veltaZo.ePNMobile.base.util.Logger;
import com.veltaZo.ePNMobile.base.util.OrderItem;
import com.veltaZo.ePNMobile.base.util.PercentOrAbsolute;
import com.veltaZo.ePNMobile.base.util.ProcessReversal;
import com.veltaZo.ePNMobile.base.util.UpdateConfigListener;
import com.veltaZo.ePNMobile.base.util.UpdateTask;
import com.veltaZo.ePNMobile.base.util.ePNHttpPost;
import com.veltaZo.ePNMobile.base.util.ePNStringUtils;
import com.veltaZo.ePNMobile.ePNMobileAndroid.R;
import com.veltaZo.ePNMobile.ePNMobileAndroid.adapters.MenuItemAdapter;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public abstract class AndroidScreen extends Activity implements BannerFragmentPhone.OnBannerPhoneClickListener,
	UpdateConfigListener, ProcessReversal.ReversalListener {
	protected int myOrientation = -99;
	/**
	 * Line feed (10) and carriage return (13); sCRLF joins them in CR-then-LF order to give a
	 * "\r\n" line ending.
	 */
	protected final char	cLF			= 10;
	protected final char	cCR			= 13;
	protected final String	sCRLF		= String.valueOf(cCR)+String.valueOf(cLF);
	/**
	 * Parsed from the legacy string form of the API level; onKeyDown compares it against 5.
	 */
	private int	sdkVersion	= Integer.parseInt(Build.VERSION.SDK);

	public static final int	CAMERA_REQUEST_CODE		= 101;
	protected static final int	BLUETOOTH_REQUEST_CODE	= 100;

	public static final int	MENU_ABOUT		= 0;
	public static final int	MENU_DIAG		= 1;
	public static final int	MENU_SETDIAG	= 2;

	/**
	 * Guards every keypad helper below: while false, setKeypadLeft does nothing and keypadClicked
	 * returns false without touching any view.
	 */
	protected boolean	bKeypadActive;
	protected Button		btnKeypadL;
	protected Button		btnKeypad0;
	protected Button		btnKeypad1;
	protected Button		btnKeypad2;
	protected Button		btnKeypad3;
	protected Button		btnKeypad4;
	protected Button		btnKeypad5;
	protected Button		btnKeypad6;
	protected Button		btnKeypad7;
	protected Button		btnKeypad8;
	protected Button		btnKeypad9;
	protected ImageButton	btnKeypadDel;

	public static final String tag = "ANDROID_SCREEN";

	/**
	 * Shared singleton transaction, so every screen reads and writes the same payment, email and
	 * selected items.
	 */
	protected Transaction		myTransaction	= Transaction.getTransaction();
	protected Logger			myLogger		= Logger.getLogger();

	protected Handler	foregroundHandler;

	public LinearLayout	myLayout;
	/**
	 * Set through the four-argument setData.
	 */
	protected AndroidScreen	myParent	= null;
	protected AndroidScreen	myMainScreen	= null;
	protected Context		myContext	= null;
	protected String		myTitle		= "AndroidScreen";
	/**
	 * Guard flag for and_init so that its body runs once per instance.
	 */
	protected boolean		bInitted;

	public ImageButton			ibMenu;
	public TextView				txtTitle;
	private DrawerLayout		mDrawerLayout;
	private ListView			mDrawerList;
	private MenuItemAdapter		menuAdapter;
	private ArrayList<MenuItem>	menuItems;
	private ArrayList<String>	mMenuStrings;
	private ArrayList<String>	mMenuIcons;
	public Resources			res;
	/**
	 * Kept in step by the drawer listener's opened/closed callbacks; menuClickedPhone and
	 * onBackPressed use it to decide between opening and closing.
	 */
	private boolean				menuOpen;
	/**
	 * Menu entry chosen in onItemClick and held until the drawer has closed, when onDrawerClosed
	 * dispatches on it and clears it.
	 */
	private MenuItem			currentItem;
	private LinearLayout		frame;
	/**
	 * Horizontal offset the content frame was last moved to, used as the start point of the next
	 * slide animation.
	 */
	private float				lastTranslate;
	/**
	 * Localized menu labels filled by setStrings; onDrawerClosed compares the chosen item's
	 * navString against these, so the match follows the current language.
	 */
	private String				sInventory;
	private String				sPrinters;
	private String				sHelp;
	private String				sActReports;
	private String				sCurBatch;
	private String				sCustInfo;
	private String				sSettings;
	private String				sTerminal;
	/**
	 * Static, so it is shared by all screens: it records that this class turned system auto-rotate
	 * off and must turn it back on.
	 */
	private static Boolean		revertAutoRotate	= false;
	/**
	 * Index of the matching order item found by needIncrementQty, consumed by incrementQty.
	 */
	private int	iNeedQtyIndex;
	private Activity	current_activity;

	public DrawerLayout getmDrawerLayout() {
		return mDrawerLayout;
	}

	public void setmDrawerLayout(DrawerLayout mDrawerLayout) {
		this.mDrawerLayout = mDrawerLayout;
	}

	/**
	 * Each new screen makes itself the global current context and clears the shared auto-rotate
	 * revert flag.
	 */
	public AndroidScreen() {
		super();
		revertAutoRotate = false;
		Globals.curContext = this;
	}

	/**
	 * Synchronously looks up customers in CDM and returns the email of the first result whose
	 * DefaultPayment equals the transaction's card info, ignoring case; the email is also stored
	 * on the transaction. The request is signed by an MD5 hex digest of the secret key, account, a
	 * fixed "0.00", phone number and "CDM", joined by commas, and asks for at most 5 matches. If
	 * parsing fails the exception is logged and the empty string is returned.
	 */
	public String getCDMEmail(String find) throws JSONException {
		Log.i(tag, "getCDMEmail called");
		String cc = myTransaction.CardData.getCardInfo();
		String ret = "";
		String ePNNumber = Globals.myMap.getValue(Globals.appContext.getString(R.string.global_param_ePNAccount));
		String phoneNumber = Globals.myMap.getValue(Globals.appContext.getString(R.string.global_param_PhoneNumber));
		String sTid = Globals.myMap.getValue("DevID");
		String secretKey = Globals.myMap.getValue("SecretKey");

		String sToHash = new String(secretKey + "," + ePNNumber + "," + "0.00" + "," + phoneNumber + "," + "CDM");
		MD5_2 myHashGenerator = new MD5_2();
		myHashGenerator.update(sToHash.getBytes());
		String hashedData = myHashGenerator.getHexString();

		String sURL = getString(R.string.url_cdm);
		ePNHttpPost myHttpPost = new ePNHttpPost(sURL);
		myHttpPost.addParam(Globals.appContext.getString(R.string.global_param_ePNAccount), ePNNumber);
		myHttpPost.addParam(Globals.appContext.getString(R.string.global_param_PhoneNumber), phoneNumber);
		myHttpPost.addParam("STID", sTid);
		myHttpPost.addParam("Verification", hashedData);
		myHttpPost.addParam("Action", "Find");
		myHttpPost.addParam("Filter", "Customer");
		myHttpPost.addParam("RespondAs", "JSON");
		myHttpPost.addParam("find", find);
		myHttpPost.addParam("limit", "5");

		String sResults = myHttpPost.post();
		Log.i("ANDROID_SCREEN", "Result from CDM: " + sResults);
		try {
			JSONObject  jsonObject = (JSONObject) new JSONTokener(sResults).nextValue();
			JSONArray jsonResult = jsonObject.getJSONArray("result");

			for (int i = 0; i < jsonResult.length(); i++) {
				JSONObject lineText = jsonResult.getJSONObject(i);
				Map<String, Object> SettingsResult = JsonHelper.toMap(lineText);
				SettingsResult.keySet();
				String defaultPayment = (String) SettingsResult.get("DefaultPayment");
				Log.i("ANDROID_SCREEN", "Default Payment " + defaultPayment);
				// The loop stops at the first match; a non-matching record leaves ret empty, so
				// after the loop ret is either the matched email or "".
				if (defaultPayment.equalsIgnoreCase(cc)) {
					ret = (String) SettingsResult.get("Email");
					myTransaction.Email = ret;
					break;
				} else {
					ret = "";
				}
			}
			Log.i("ANDROID_SCREEN", "Email: " + ret);
		} catch (Exception e) {
			myLogger.logString("CDM email exception");
		}         // End Try
		return ret;
	}

	/**
	 * Records navigation links and title, and makes the given context the global current one.
	 */
	public void setData(String title, AndroidScreen parent, AndroidScreen mainscreen, Context myContext) {
		myLogger.logString("AndroidScreen: setData 001 (" + title + ")");
		myParent = parent;
		myMainScreen = mainscreen;
		myTitle = title;
		this.myContext = myContext;
		Globals.curContext = myContext;
	}

	public void setData(Context myContext) {
		Globals.curContext = myContext;
		this.myContext = myContext;
	}

	public void gotoMainScreen() {};   // Do nothing unless overridden

	public void gotoParent() {};     // Do nothing unless overridden

	public void setCurrent() {
	}

	public void activityReportsClicked() {
		Intent i = new Intent(this, ActivityReports.class);
		startActivity(i);
	}


	public void configClicked() {
		Intent i = new Intent(this, Config.class);
		startActivity(i);
	}

	public void helpClicked() {
		getHelpView();
	}

	public void inventoryClicked() {
		Intent i = new Intent(this, InventoryManagement.class);
		startActivity(i);
	}

	/**
	 * Idempotent: the first call sets bInitted and later calls return at once.
	 */
	public void and_init() {
		if (bInitted) {
			return;
		}
		bInitted = true;
	}

	/**
	 * Orientation is requested and the subclass layout built before super.onCreate, and the soft
	 * keyboard is kept hidden when the window first appears.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		getOrientation();

		buildScreen();
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		super.onCreate(savedInstanceState);
	}

	/**
	 * Locks these screens to portrait; a subclass can override this to request a different
	 * orientation.
	 */
	public void getOrientation(){
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	}

	public abstract void buildScreen();    // Derived class MUST override this

	/**
	 * Builds the slide-out menu from the layout that buildScreen set: it needs views with ids
	 * drawer_layout, content_frame and left_drawer. Menu labels and icon names come from two
	 * parallel string arrays, with the inventory entry added when the order builder is allowed.
	 * The drawer is then locked closed, so it opens only through menuClickedPhone.
	 */
	public void initMenu() {

		res = getResources();
		// MENU INIT
		setmDrawerLayout( (DrawerLayout) findViewById(R.id.drawer_layout));
		// A transparent scrim keeps the content visible because the frame slides with the drawer
		// instead of being dimmed.
		getmDrawerLayout().setScrimColor(android.graphics.Color.TRANSPARENT);
		frame = (LinearLayout) findViewById(R.id.content_frame);

		getmDrawerLayout().setDrawerListener(new DrawerLayout.DrawerListener() {

			public void onDrawerSlide(View drawerView, float slideOffset) {

				// Example: a drawer list 300 px wide at slideOffset 0.5 gives -150; the
				// zero-length animation with fillAfter moves the frame from lastTranslate to -150
				// and holds it there.
				float moveFactor = (mDrawerList.getWidth() * slideOffset * -1);
				// Slide the content along with the drawer
				TranslateAnimation anim = new TranslateAnimation(lastTranslate, moveFactor, 0.0f, 0.0f);
				anim.setDuration(0);
				anim.setFillAfter(true);
				frame.startAnimation(anim);

				lastTranslate = moveFactor;

			}
			@Override
			public void onDrawerOpened(View drawerView) {
				menuOpen = true;
			}
			// Every close resets the transaction's payment info; if an item was chosen it starts
			// the matching screen, then clears currentItem so a close without a choice navigates
			// nowhere.
			@Override
			public void onDrawerClosed(View drawerView) {
				myTransaction.resetPaymentInfo();
				menuOpen = false;
				if (currentItem != null) {
					if 		(currentItem.navString.equalsIgnoreCase(sTerminal)) 
						getHome();
					else if (currentItem.navString.equalsIgnoreCase(sSettings)) 
						getConfig();
					else if (currentItem.navString.equalsIgnoreCase(sCustInfo)) 
						getCustInfoPhone();
					else if (currentItem.navString.equalsIgnoreCase(sCurBatch)) 
						getCurrentbatch();
					else if (currentItem.navString.equalsIgnoreCase(sActReports)) 
						getActivityReports();
					else if (currentItem.navString.equalsIgnoreCase(sHelp)) 
						getHelpView();
					else if (currentItem.navString.equalsIgnoreCase(sPrinters)) 
						getPrinters();
					else if (currentItem.navString.equalsIgnoreCase(sInventory)) 
						getInventoryManager();
				}
				currentItem = null;
			}
			@Override
			public void onDrawerStateChanged(int newState) {};
		});

		mDrawerList = (ListView) findViewById(R.id.left_drawer);
		mDrawerList.setBackgroundColor(res.getColor(R.color.white));

		this.menuItems = new ArrayList<MenuItem>();
		this.menuAdapter = new MenuItemAdapter(this);

		mMenuStrings 	= new ArrayList<String>(Arrays.asList(res.getStringArray(R.array.menu_string_array)));
		mMenuIcons 		= new ArrayList<String>(Arrays.asList(res.getStringArray(R.array.menu_icons_array)));

		// Labels must be loaded before the dispatch in onDrawerClosed can match anything.
		setStrings();

		// Example: with "Help" at index 6, the inventory entry is inserted at index 5, so the
		// entry that was at 5 moves to 6 and sits between it and "Help". Icons are inserted at the
		// same index so both lists stay aligned.
		if(allowOrderBuilder()){
			int helpPosition= mMenuStrings.indexOf("Help");
			mMenuStrings.add(helpPosition-1,res.getString(R.string.inventory_manage));
			mMenuIcons.add(helpPosition-1,res.getString(R.string.inventory_manage_image));
		}

		// count walks both lists together; each label's icon name is resolved to a drawable id,
		// which is 0 when no such drawable exists.
		int count = 0;
		for (String curString : mMenuStrings) {
			int iconID = res.getIdentifier(mMenuIcons.get(count) , "drawable", getPackageName());

			MenuItem curItem = new MenuItem(curString, iconID);           
			this.menuItems.add(curItem);

			count++;
		}

		menuAdapter.addAll(menuItems);

		if (mDrawerList != null)
			mDrawerList.setAdapter(menuAdapter);

		mDrawerList.setOnItemClickListener(new onMenuItemClickListener());
		deactivateSlideMenu();
	}

	public void setStrings(){
		sTerminal		= res.getString(R.string.terminal);
		sSettings		= res.getString(R.string.menu_settings);
		sCustInfo		= res.getString(R.string.customer_info);
		sCurBatch		= res.getString(R.string.currentbatch_type_label);
		sActReports 	= res.getString(R.string.activity_reports);
		sHelp			= res.getString(R.string.help);
		sPrinters		= res.getString(R.string.printers);
		sInventory		= res.getString(R.string.inventory_manage);
	}

	@Override
	public void menuClickedPhone() {
		if (!menuOpen) getmDrawerLayout().openDrawer(mDrawerList);
		else getmDrawerLayout().closeDrawer(mDrawerList);
	}

	@SuppressWarnings({ "rawtypes", "unchecked"})
	public class onMenuItemClickListener implements AdapterView.OnItemClickListener {

		@Override
		public void onItemClick(AdapterView parent, final View view, int position,
				long id) {		

			mDrawerList.setItemChecked(position, true);
			currentItem = menuItems.get(position);

			getmDrawerLayout().closeDrawer(mDrawerList);
		}
	}

	public void deactivateSlideMenu() {
		getmDrawerLayout().setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
	}

	/**
	 * Publishes this screen's title as the active screen and rebuilds the menu each time the
	 * activity starts.
	 */
	@Override
	public void onStart() {
		Globals.myActiveScreen=myTitle;
		initMenu();
		super.onStart();
	}

	/**
	 * Returns an open transaction with fade animations; the caller adds fragments and commits it.
	 */
	public FragmentTransaction  startFragmentTransaction() {

		return getFragmentManager().beginTransaction().setCustomAnimations(android.R.animator.fade_in, android.R.animator.fade_out);

	}
	/**
	 * Writes the system-wide auto-rotate setting, which affects every app on the device.
	 */
	public static void setAutoOrientationEnabled(Context context, boolean enabled){
		Settings.System.putInt(context.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, enabled ? 1 : 0);
	}
	public static Boolean isAutoRotateEnabled(Context context){
		if(Settings.System.getInt(context.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0) == 1){

			return true;
		}
		else
			return false;
	}

	/**
	 * Turns system auto-rotate off only if it is on, and remembers that so stopOrientationLock can
	 * restore it.
	 */
	public void startOrientationLock(){

		if(isAutoRotateEnabled(getApplicationContext())){
			revertAutoRotate = true;
			setAutoOrientationEnabled(getApplicationContext(), false);         
		}	
	}
	/**
	 * Restores auto-rotate only when this class turned it off and it is still off; onPause calls
	 * this so leaving a screen gives the setting back.
	 */
	public void stopOrientationLock(){

		if(!(isAutoRotateEnabled(getApplicationContext()))  && revertAutoRotate){
			revertAutoRotate=false;

			setAutoOrientationEnabled(getApplicationContext(), true);
		}
	}

	@Override
	protected void onResume() {

		res = getResources();
		super.onResume();
	}

	@Override
	public void onPause() {
		stopOrientationLock();

		super.onPause();
	}
	/**
	 * Starts a background check of whether the app is still in the foreground; if the listener
	 * reports the entire app closed, the shared transaction is marked complete and reset.
	 */
	@Override
	protected void onStop(){
		super.onStop();
		CloseAppListener closeAppListener = new CloseAppListener() {

			@Override
			public void onCloseApp(boolean entireAppClosed) {
				if (entireAppClosed && myTransaction != null) {
					myTransaction.bComplete = true;
					myTransaction.reset();
				}
			}
		};
		new CheckForForegroundTask(this, closeAppListener).execute();

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Tells the static adapters of the product list and order builder, when they exist, that the
	 * shared item lists may have changed.
	 */
	public void resetArrayLists(){
		if(PayInfoLeftFragment.productListAdapter!=null)
		{
			PayInfoLeftFragment.productListAdapter.notifyDataSetChanged();
		}
		if(OrderBuilderFragment.iAdapter!=null)
		{
			OrderBuilderFragment.iAdapter.notifyDataSetChanged();
		}
	}

	public void logMsg(String S) {          // log myTitle along with text
		myLogger.logString(myTitle + ": " + S);
	}

	/**
	 * Hook for subclasses to refuse keypad input into a given view; the default accepts all.
	 */
	protected boolean keypadAllowed(View v) {
		return true;                // Derived classes will overwrite this as needed
	}

	protected void keypadNext(View nextView) {
		// Derived classes should overwrite this when Next or Done is used in display

	}

	/**
	 * The view type is found from the class name suffix, so any class whose name ends in
	 * "ImageView" is treated as an image view. Disabling removes the click listener first and, for
	 * image views, applies the btnMask colour with DST_IN to grey the image; enabling reattaches
	 * the listener and clears that filter.
	 */
	public void setEnabledButton(int resourceId, boolean bEnabled, View.OnClickListener myListener) {
		/*
        Usage setEnabledButton(R.id.btnSignin, bEnabled, this);
        Assumes:
           Resource ID (R.id.*)
           Enabled (true or false)
           View.OnClickListener to call this class which implements
                   Event Handling for OnClick using Implementation of this:
              @Override
              public void onClick(View v) {
        ** NOTE: R.id can be ImageView OR ImageButton
		 */
		View view = findViewById(resourceId);
		ImageView imageView = null;
		ImageButton imageButton = null;
		boolean bImageView=false;
		
		if (view.getClass().getName().endsWith("ImageView")) {
			imageView = (ImageView)findViewById(resourceId);
			bImageView = true;
		}		
		if (view.getClass().getName().endsWith("ImageButton")) {
			imageButton = (ImageButton)findViewById(resourceId);
		}

		if (bEnabled) {
			view.setEnabled(true);
			view.setOnClickListener(myListener);
			if (bImageView) {
				imageView.clearColorFilter();                                                         	
			}
		}
		else {
			view.setOnClickListener(null);
			view.setEnabled(false);
			if (bImageView) {
				imageView.setColorFilter(getResources().getColor(R.color.btnMask), PorterDuff.Mode.DST_IN);		
			}
		}              
	}

	protected void setKeypadLeft(boolean bEnabled) {
		if (bKeypadActive)
			btnKeypadL.setEnabled(bEnabled);
	}

	protected void setKeypadLeft(String sDesc) {
		if (bKeypadActive)
			btnKeypadL.setText(sDesc);
	}

	/**
	 * Maps the ten digit keys to "0" through "9" and appends the digit to the active TextView's
	 * text, for example "12" plus key 3 gives "123". Any other view id is logged and returns
	 * false, as does an inactive keypad or a view that keypadAllowed rejects. Errors while editing
	 * the text are logged and the method still returns true.
	 */
	protected boolean keypadClicked(View v, View activeTextView) {
		String sKey;
		if (!bKeypadActive)
			return false;

		boolean bResult=true;
		switch (v.getId()) {
		case R.id.keypad_0: sKey="0"; break;
		case R.id.keypad_1: sKey="1"; break;
		case R.id.keypad_2: sKey="2"; break;
		case R.id.keypad_3: sKey="3"; break;
		case R.id.keypad_4: sKey="4"; break;
		case R.id.keypad_5: sKey="5"; break;
		case R.id.keypad_6: sKey="6"; break;
		case R.id.keypad_7: sKey="7"; break;
		case R.id.keypad_8: sKey="8"; break;
		case R.id.keypad_9: sKey="9"; break;
		default:
			myLogger.logString("keypadClicked: not from Keypad");
			return false;
		}
		myLogger.logString("keypadClicked");
		try {
			if ((sKey != null) && (activeTextView!=null) && 
					(sKey.contentEquals("Next")||sKey.contentEquals("Done"))) {
				keypadNext(activeTextView);
				return false;                               // Done with this, just return
			}
			if ((activeTextView != null)&&(!keypadAllowed(activeTextView)))
				return false;
			String sOld;
			try {
				sOld = ((TextView)activeTextView).getText().toString();
				myLogger.logString("KeyPress Original Field Value: " + sOld);
				int iLen=sOld.length();
				if ((sKey == null) && (iLen > 0)) {   // backspace (if there's anything to delete)
					((TextView)activeTextView).setText(sOld.subSequence(0, iLen-1));                       
				} else if (sKey.endsWith(" ")){                // Space for name entry
				} else if (sKey.length()>0) {
					// append any non empty character
					((TextView)activeTextView).setText(sOld.concat(sKey));
				}
				myLogger.logString("KeyPress Changed Field Value: " + sOld);
			} catch (Exception e) {
				myLogger.logString("keypadclicked: Unable to edit text");
			}				
		} catch (Throwable e) {
			throw e;
		}     
		return bResult;
	}

	/**
	 * Shows a centred toast through the application context, so it does not depend on this
	 * activity's window.
	 */
	public void toastMsg(String msg, int duration) {                         // Toast Message (close automatically)
		Context context = getApplicationContext();
		Toast toast = Toast.makeText(context, msg, duration);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.show();
	}

	public void toastMsg(String msg) {                         // Toast Message (close automatically)
		toastMsg(msg, Toast.LENGTH_SHORT);
	}
	// Method to convert Density-independent Pixels into pixels
	protected float getDpAsPx(int iDp) {                
		return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, iDp,
				getResources().getDisplayMetrics());
	}
	/**
	 * The cast truncates: 5 dp at density 1.5 gives 7.5 px, returned as 7.
	 */
	protected int getDpAsIntPx(int iDp) {                
		return (int)getDpAsPx(iDp);
	}

	protected void setButtonText(int buttonId, CharSequence charSequence) {
		((Button)findViewById(buttonId)).setText(charSequence);
	}

	/**
	 * Hides the keyboard using the view's application window token; if the view is not attached
	 * the token is null and only a log line is written.
	 */
	protected void hideIME(View vw) {  // Input Method Editor (Keyboard)
		InputMethodManager imm = null;
		IBinder binder = null;
		
		String LOGTAG = Globals.appContext.getString(R.string.Android_Screen);
		Log.i(LOGTAG, "HideIme");
		imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		binder = vw.getApplicationWindowToken();
		if (binder != null) {
			Log.i(LOGTAG, "binder != null");
			imm.hideSoftInputFromWindow(binder, 0);
		} else {
			Log.i(LOGTAG, "binder = null");
		}
	}

	protected void hideIME(int resourceId) {       // Passed resource ID (need TextView)
		View vw = this.findViewById(resourceId);
		hideIME(vw);
	}

	protected void hideIME2(int resourceId) {
		View vw = this.findViewById(resourceId);
		hideIME2(vw);
	}

	/**
	 * Same as hideIME but uses the view's own window token, which can differ when the view lives
	 * in a separate window such as a dialog.
	 */
	protected void hideIME2(View vw) {
		InputMethodManager imm = null;
		IBinder binder = null;

		String LOGTAG = Globals.appContext.getString(R.string.Android_Screen);
		Log.i(LOGTAG, "HideIme");
		imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		binder = vw.getWindowToken();
		if (binder != null) {
			Log.i(LOGTAG, "binder != null");
			imm.hideSoftInputFromWindow(binder, 0);
		} else {
			Log.i(LOGTAG, "binder = null");
		}
	}

	/**
	 * Forces the keyboard onto whatever view currently has focus, so focus must be set first.
	 */
	protected void showIME() {         // Input Method Editor (Keyboard) & assumes focus set
		InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		imm.showSoftInput(getCurrentFocus(), InputMethodManager.SHOW_FORCED);
	}


	// ADD INPUT FILTER to EditText Object
	protected void addInputFilter(EditText editText, InputFilter filter) {
		// Keeps any filters already on the field and appends the new one last, making a copy one
		// element longer.
		InputFilter[] old_filters = editText.getFilters();
		InputFilter[] new_filters = java.util.Arrays.copyOf(old_filters, old_filters.length + 1);

		new_filters[new_filters.length - 1] = filter;
		editText.setFilters(new_filters);               
	}

	@Override
	public void onBackPressed() {
		myLogger.logString("ActivityScreen.onBackPressed()");
		if (menuOpen) {
			getmDrawerLayout().closeDrawer(mDrawerList);
		} else {
			finish();
		}                  
	}

	@Override
	@SuppressLint("NewApi")
	public boolean onKeyDown(int keyCode, KeyEvent event) {	
		myLogger.logString("ActivityScreen.onKeyDown():" + sdkVersion);
		// Only below API level 5 is the back key routed here by hand, once per press since repeats
		// are ignored; newer levels use the framework's own back handling.
		if ((sdkVersion < 5) && (keyCode == KeyEvent.KEYCODE_BACK)
				&& event.getRepeatCount() == 0) {
			myLogger.logString("ActivityScreen.onKeyDown() - call onBackPressed()");
			onBackPressed();
			return true;
		}
		return super.onKeyDown(keyCode, event);

	}

	@Override
	public void onConfigurationChanged(Configuration config) {
		super.onConfigurationChanged(config);
		if (config.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_NO) {
			logMsg("Keyboard Visible");
		} else if (config.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_YES) {
			logMsg("Keyboard Hidden");
		}
	}

	/**
	 * Recomputes the inventory flags from configuration on every call and writes them to Globals:
	 * the order builder is allowed when PlugIns contains "InventoryMobile", and advanced inventory
	 * when InventoryAdv parses to a non-zero integer. A missing value gives false; a non-numeric
	 * InventoryAdv throws NumberFormatException out of this method.
	 */
	public boolean allowOrderBuilder(){
		boolean bOrderBuilderAllowed = Globals.bOrderBuilderAllowed;;
		boolean bAdvancedInventory = Globals.bAdvancedInventory;
		boolean bOrderBuilderChecked = Globals.bOrderBuilderChecked;
		String sPlugIns = Globals.myMap.getValue("PlugIns");
		String sInventoryAdv = Globals.myMap.getValue("InventoryAdv");
		boolean bTempOrderBuilderAllowed = ((sPlugIns != null)&&(sPlugIns.contains("InventoryMobile")));
		boolean bTempAdvancedInventory = ((sInventoryAdv != null) && Integer.parseInt(sInventoryAdv)!=0);
		Globals.bOrderBuilderAllowed = bTempOrderBuilderAllowed;
		Globals.bAdvancedInventory = bTempAdvancedInventory;
		Globals.bOrderBuilderChecked = true;
		return Globals.bOrderBuilderAllowed;

	}

	/**
	 * Refreshes the flags through allowOrderBuilder, then returns the advanced-inventory flag.
	 */
	public boolean isInventoryAdvanced(){
		allowOrderBuilder();
		if (Globals.bOrderBuilderAllowed) {
			myLogger.logString("isInventoryAdvanced is TRUE");
		} else {
			Log.i(tag, "isInventoryAdvanced is FALSE");
		}

		return Globals.bAdvancedInventory;
	}


	/**
	 * The home screen depends on configuration: the inventory screen when the order builder is
	 * allowed, otherwise the payment entry screen.
	 */
	public void getHome() {
		if(allowOrderBuilder()){
			getInventory();
		}
		else {
			getPayInfo();
		}

	}
	public void getPayInfo() {
		Intent i = new Intent(this, PayInfo.class);
		startActivity(i);
	}
	public void getInventory() {
		Intent i = new Intent(this, InventoryActivity.class);
		startActivity(i);
	}

	public void getPayDetail() {
		Intent i = new Intent(this,PayDetail.class);
		startActivity(i);
	}
	public void getNewInstall(){
		Intent i = new Intent(this,NewInstall.class);

		startActivity(i);
	}
	/**
	 * ActivityReports reads this static type when it starts, so the same activity shows activity
	 * reports here and the current batch in getCurrentbatch.
	 */
	public void getActivityReports(){
		ActivityReports.type = ActivityReports.XactHistoryType.ACTIVITYREPORTS;
		Intent i = new Intent(this,ActivityReports.class);
		startActivity(i);
	}

	/**
	 * Offers two help sources in a dialog, the video tutorial or the PDF guide, each opened by a
	 * view intent on a URL from resources.
	 */
	public void getHelpView(){

		AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
		alertBuilder.setTitle(getResources().getString(R.string.tutorial_choice_title));
		alertBuilder.setMessage(getResources().getString(R.string.tutorial_choice_message));

		alertBuilder.setPositiveButton(getResources().getString(R.string.youtube),
				new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) { 
				Uri uri = Uri.parse(getResources().getString(R.string.url_youtube_tutorial));
				Intent myIntent = new Intent(Intent.ACTION_VIEW, uri);
				startActivity(myIntent);
			} });

		alertBuilder.setNegativeButton(getResources().getString(R.string.pdf),
				new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				Uri uri = Uri.parse(getResources().getString(R.string.url_help));
				Intent myIntent = new Intent(Intent.ACTION_VIEW, uri);
				startActivity(myIntent);
			}
		});
		alertBuilder.show();
	}

	/**
	 * Runs the configuration update in the background without a progress dialog; its result
	 * arrives in onUpdateComplete or onUpdateFailure, which only log.
	 */
	public void updateConfiguration(){
		UpdateTask ut = new UpdateTask(this, this);
		ut.setShouldShowDialog(false);
		ut.execute(new Void[]{});
		Toast tst = Toast.makeText(this, "Updating Configuration...",
				Toast.LENGTH_LONG);
		tst.show();
	}


	@Override
	public void onUpdateComplete() {
		Logger.getLogger().logString("On Start Update Complete");
	}

	@Override
	public void onUpdateFailure(String reason) {
		Logger.getLogger().logString("Could not update on start");
	}

	public void getPrinters(){
		startActivity(new Intent(this, PrinterPreferencesActivity.class));
	}
	public void getSigCap(){
		startActivity(new Intent(this, SigCap.class));
	}
	public void getCustInfoPhone() {
		startActivity(new Intent(this, CustInfoActivity.class));
	}
	public void getCurrentbatch(){
		ActivityReports.type = ActivityReports.XactHistoryType.CURRENTBATCH;
		Intent i = new Intent(this,ActivityReports.class);
		startActivity(i);
	}
	public void getConfig(){
		super.startActivity(new Intent(this, Config.class));
	}
	public void getInventoryManager(){
		Intent i = new Intent(this, InventoryManagement.class);
		startActivity(i);
	}

	/**
	 * Reuses the tagged keypad fragment if the manager has one, otherwise creates it, and adds it
	 * to the caller's transaction, which the caller must commit. keyType 0 selects the backspace
	 * layout and 1 the add layout; any other value leaves the type as it is.
	 */
	public FragmentTransaction getKeypad(FragmentTransaction transaction, int container, int keyType){
		KeypadFragment keypad = (KeypadFragment) getFragmentManager().findFragmentByTag("Keypad_Fragment_Tag");
		if(keypad==null){
			keypad = new KeypadFragment();
		}
		transaction.add(container,keypad, "Keypad_Fragment_Tag");
		if(keyType==0)
			keypad.setType(KeypadFragment.KeyPadType.BACKSPACE_TYPE);
		else if(keyType==1)
			keypad.setType(KeypadFragment.KeyPadType.ADD_TYPE);

		return transaction;
	}

	/**
	 * Same reuse-or-create pattern for the phone banner under its fixed tag; the caller commits
	 * the transaction.
	 */
	public FragmentTransaction getBannerPhone(FragmentTransaction transaction, int container){
		Fragment banner = getFragmentManager().findFragmentByTag("Banner_Fragment_Phone_Tag");
		if(banner==null){
			banner = new BannerFragmentPhone();
		}
		transaction.add(container,banner, "Banner_Fragment_Phone_Tag");

		return transaction;
	}

	/**
	 * Sets the flag asking for the left payment pane, then goes to the configured home screen.
	 */
	@Override
	public void callForPayInfoLeftFragment(){
		Globals.bgetPayInfoLeft = true;
		getHome();
	}

	/**
	 * Example: with an amount of 20.00 and a formatted rate of 8.25, the product 165.0000 divided
	 * by 100 gives a tax of 1.6500; dividing by 100 always ends, so no rounding mode is needed.
	 * Nothing changes when TaxRate is missing or empty.
	 */
	public void getTerminalTax() {
		if ((Globals.myMap.getValue("TaxRate")!=null) && (Globals.myMap.getValue("TaxRate").length()>0)) {
			String sRawTaxRate = ePNStringUtils.formatPercentDisplay(Globals.myMap.getValue("TaxRate"));
			BigDecimal bdTaxRate = new BigDecimal(sRawTaxRate);
			myTransaction.Tax = ((myTransaction.Amount.multiply(bdTaxRate)).divide(new BigDecimal(100)));
		}
	}

	public void updateBannerPhone(){
		BannerFragmentPhone banner =(BannerFragmentPhone)getFragmentManager().findFragmentByTag("Banner_Fragment_Phone_Tag");
		if(banner != null )
			banner.updateManualEntry();

	}

	/**
	 * Removes any alert fragment already showing under the tag in the same transaction before
	 * showing a new one, so at most one is shown.
	 */
	public void getAlertDialogFragment(){

		FragmentTransaction dialog = getFragmentManager().beginTransaction(); 
		Fragment alertDialog = getFragmentManager().findFragmentByTag(AlertDialogFragment.ALERTDIALOG_FRAGMENT_TAG);
		if (alertDialog != null) {
			dialog.remove(alertDialog);
		}
		AlertDialogFragment adf = new AlertDialogFragment();
		adf.show(dialog, AlertDialogFragment.ALERTDIALOG_FRAGMENT_TAG);

	}

	@Override
	public void addDiscountClicked() {};

	public void updateBannerAmounts() {
		BannerFragmentPhone banner =(BannerFragmentPhone)getFragmentManager().findFragmentByTag("Banner_Fragment_Phone_Tag");
		if(banner != null )
			banner.updateAmounts();
	}

	/**
	 * Resets the discount button label, applies the discount to the whole transaction and
	 * refreshes the totals; when no banner fragment is attached, nothing is applied.
	 */
	public void updateBannerDiscount(PercentOrAbsolute percentOrAbsolute) {
		BannerFragmentPhone bfp  = (BannerFragmentPhone) getFragmentManager().findFragmentByTag("Banner_Fragment_Phone_Tag");
		if(bfp != null ){
			bfp.getAddDiscountButton().setText(getResources().getString(R.string.add_discount));
			myTransaction.applyTotalDiscount(percentOrAbsolute);
			bfp.updateAmounts();
		}
	}

	public void updateBannerPhoneLabels() {
		BannerFragmentPhone bfp = (BannerFragmentPhone)getFragmentManager().findFragmentByTag("Banner_Fragment_Phone_Tag");
		if(bfp!=null){
			bfp.updateBannerLabels();
		}

	}

	/**
	 * An item matches an existing order line when both item code and description are equal,
	 * ignoring case; the first match's index is saved for incrementQty.
	 */
	public boolean needIncrementQty(OrderItem iI){
		for(int i=0; i<myTransaction.allSelectedItems.size(); i++){
			OrderItem x = myTransaction.allSelectedItems.get(i);
			if(x.myItem.sCode.equalsIgnoreCase(iI.myItem.sCode) && x.sDescription.equalsIgnoreCase(iI.sDescription)){
				iNeedQtyIndex = i;
				return true;
			}
		}
		return false;
	}
	/**
	 * Depends on iNeedQtyIndex from a preceding needIncrementQty call that returned true; adds one
	 * to that line's quantity, for example 2 becomes 3.
	 */
	public void incrementQty(){
		OrderItem x = myTransaction.allSelectedItems.get(iNeedQtyIndex);
		x.setiQty(x.getiQty().add(BigDecimal.ONE));
		myTransaction.allSelectedItems.set(iNeedQtyIndex, x);
	}
	/**
	 * When editing, the item replaces the line at iIndex; otherwise a matching line has its
	 * quantity raised by one, and only an unmatched item is appended as a new line.
	 */
	public void addItemToTransact(OrderItem iI, Boolean bEditing, int iIndex){
		if (!bEditing && needIncrementQty(iI)) {
			incrementQty();
		} else if (!bEditing) {
			myTransaction.allSelectedItems.add(iI);
		} else {
			myTransaction.allSelectedItems.set(iIndex, iI);
		}
	}

	public Activity getCurrent_activity() {
		return current_activity;
	}

	public void setCurrent_activity(Activity current_activity) {
		this.current_activity = current_activity;
	}

	/**
	 * Runs the reversal in the background with this screen as listener; success and failure both
	 * end on the results screen.
	 */
	protected void processReversal() {
		ProcessReversal pr = new ProcessReversal(this.getApplicationContext(), myTransaction, this);
		pr.setrListener(this);
		pr.execute();
	}

	@Override
	public void onReversalSuccess() {
		showResults();
	}

	/**
	 * On failure the user must acknowledge an error dialog before the results screen opens.
	 */
	@Override
	public void onReversalFailure() {
		AlertDialog.Builder dialog = new AlertDialog.Builder(this); 
		dialog.setMessage(getString(R.string.reversal_failure_alert))
		.setTitle(getString(R.string.error))
		.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				showResults();
			}
		});

		dialog.show();
	}

	public void showResults() {
		Intent i = new Intent(this, Results.class);
		startActivity(i);
	}

	/**
	 * Starts an update check only for the two Bluetooth reader types named in resources, when a
	 * paired reader address is stored and UpdateHelper says a check is due; needsCheckForUpdate
	 * tests the same conditions without starting one.
	 */
	protected void checkForCardReaderUpdate() {
		String swiper = Globals.myMap.getValue(getString(R.string.global_param_Swiper));
		if (swiper != null) {
			if (swiper.equalsIgnoreCase(getString(R.string.chipper_bluetooth)) || swiper.equalsIgnoreCase(getString(R.string.premier_verify_scn))) {
				if (Globals.myMap.getValue(getString(R.string.global_param_PairedAddr)) != null) {
					if (UpdateHelper.shouldCheckForUpdate(Globals.curContext)) {
						//Instantiate update helper
						UpdateHelper uh = new UpdateHelper(Globals.curContext, this);
						uh.checkForUpdate();
					}
				}
			}
		}
	}

	public boolean needsCheckForUpdate(){
		String swiper = Globals.myMap.getValue(getString(R.string.global_param_Swiper));
		if (swiper != null) {
			if (swiper.equalsIgnoreCase(getString(R.string.chipper_bluetooth)) || swiper.equalsIgnoreCase(getString(R.string.premier_verify_scn))) {
				if (Globals.myMap.getValue(getString(R.string.global_param_PairedAddr)) != null) {
					if (UpdateHelper.shouldCheckForUpdate(Globals.curContext)) {

						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * True only when an active network exists and its type is Wi-Fi; no service or no active
	 * network gives false.
	 */
	public boolean isWifiConnected() {
		ConnectivityManager connManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		return connManager != null && connManager.getActiveNetworkInfo() != null
		&& connManager.getActiveNetworkInfo().getType() == ConnectivityManager.TYPE_WIFI;
	}

	// Looks up the customer's email in CDM in the background and stores it on the transaction
	public class GetCDMEmail extends AsyncTask<String, Void, String> {
		/**
		 * Background version of getCDMEmail: the request runs in doInBackground with params[0] as
		 * the search text, and parsing runs in onPostExecute on the UI thread.
		 */
		String				defaultPay;
		Map<String, Object>	myMap;
		JSONObject			object;
		JSONArray			resultArray;
		String				cdmEmail	= "";
		/**
		 * Initialized when the task object is created, so it holds the card info current at that
		 * moment, not when the response arrives.
		 */
		String				ccLastFour	= myTransaction.CardData.getCardInfo();

		@Override
		protected String doInBackground(String... params) {
			Log.i(tag, "getCDMEmail called");
			String ePNNumber = Globals.myMap.getValue(Globals.appContext.getString(R.string.global_param_ePNAccount));
			String phoneNumber = Globals.myMap.getValue(Globals.appContext.getString(R.string.global_param_PhoneNumber));
			String sTid = Globals.myMap.getValue("DevID");
			String secretKey = Globals.myMap.getValue("SecretKey");

			String sToHash = new String(secretKey + "," + ePNNumber + "," + "0.00" + "," + phoneNumber + "," + "CDM");
			MD5_2 myHashGenerator = new MD5_2();
			myHashGenerator.update(sToHash.getBytes());
			String hashedData = myHashGenerator.getHexString();

			String sURL = getString(R.string.url_cdm);
			ePNHttpPost myHttpPost = new ePNHttpPost(sURL);
			myHttpPost.addParam(Globals.appContext.getString(R.string.global_param_ePNAccount), ePNNumber);
			myHttpPost.addParam(Globals.appContext.getString(R.string.global_param_PhoneNumber), phoneNumber);
			myHttpPost.addParam("STID", sTid);
			myHttpPost.addParam("Verification", hashedData);
			myHttpPost.addParam("Action", "Find");
			myHttpPost.addParam("Filter", "Customer");
			myHttpPost.addParam("RespondAs", "JSON");
			myHttpPost.addParam("find", params[0]);
			myHttpPost.addParam("limit", "5");
			return myHttpPost.post();
		}

		@Override
		protected void onPostExecute(String sResults) {
			// Stores the email of the first record whose DefaultPayment matches the captured card
			// info, ignoring case. On an exception the transaction's email is set to cdmEmail,
			// which holds the empty string unless a match was stored.
			try {
				object = (JSONObject) new JSONTokener(sResults).nextValue();
				resultArray = object.getJSONArray("result");
				for (int i = 0; i < resultArray.length(); i++) {
					myMap = JsonHelper.toMap(resultArray.getJSONObject(i));
					myMap.keySet();
					defaultPay = (String) myMap.get("DefaultPayment");
					if (defaultPay.equalsIgnoreCase(ccLastFour)) {
						cdmEmail = (String) myMap.get("Email");
						myTransaction.Email = cdmEmail;
						break;
					} else {
						cdmEmail = "";
					}
				}
				Log.i("ANDROID_SCREEN", "Email: " + cdmEmail);
			} catch (Exception e) {
				myLogger.logString("CDM email exception");
				myTransaction.Email = cdmEmail;
			}
		}
	}
}
