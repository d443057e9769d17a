/*
 * Shows the current batch of card transactions in a list and lets the user void an eligible one.
 * onStart and the refresh button run CurrentBatchLoadTask, which posts a query built from values
 * in Globals.myMap and parses the JSON reply into the shared static _rXacts list. BatchAdapter
 * renders rows straight from that list. A tap on a row or its action button opens an email dialog
 * and records the row in mVoidPosition. The dialog's positive button then starts a VoidTask, whose
 * completion callback reloads the batch. cHandler follows the fragment lifecycle so the load task
 * can post its messages to it.
 */
package com.veltaZo.ePNMobile.ePNMobileAndroid.screen;

import MD5.MD5_2;

import android.app.Activity;
import android.content.Context;
import android.database.DataSetObserver;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.veltaZo.ePNMobile.base.Globals;
import com.veltaZo.ePNMobile.base.Transaction;
import com.veltaZo.ePNMobile.base.asynctasks.VoidTask;
import com.veltaZo.ePNMobile.base.listeners.CurrentBatchListener;
import com.veltaZo.ePNMobile.base.listeners.aDialogFragmentClickListener;
import com.veltaZo.ePNMobile.base.util.BatchXact;
import com.veltaZo.ePNMobile.base.util.ProgressDialogFragment;
import com.veltaZo.ePNMobile.base.util.ePNHttpPost;
import com.veltaZo.ePNMobile.base.util.ePNStringUtils;
import com.veltaZo.ePNMobile.ePNMobileAndroid.R;
import com.veltaZo.ePNMobile.ePNMobileAndroid.utils.AsyncTaskHandler;
import com.veltaZo.ePNMobile.ePNMobileAndroid.utils.ListAdapterUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A simple fragment listing the transactions of the current batch.
 */
public class ActivityReportsLeftFragment extends AndroidFragment implements
		View.OnClickListener, GestureDetector.OnGestureListener, aDialogFragmentClickListener, CurrentBatchListener
		 {

	/**
	 * Static list shared by the adapter, the load task and getXactList. It is replaced with a
	 * fresh empty list on each onCreate, so any instance's onCreate resets what every other holder
	 * of the old reference sees.
	 */
	public static ArrayList<BatchXact> _rXacts;
	public static final String ACTIVITYREPORTS_LEFT_FRAGMENT_TAG = "ActivityReports_Left_Fragment_Tag";
	public static final String ACTIVITYREPORTS_ENDDATE_PICKER_FRAGMENT_TAG = "ActivityReports_EndDate_Picker_Fragment_Tag";
	public static final String ACTIVITYREPORTS_STARTDATE_PICKER_FRAGMENT_TAG = "ActivityReports_StartDate_Picker_Fragment_Tag";

	private ListAdapterUtils mListAdapterUtils;
	private ImageButton activityreports_refresh_image_button;
	private ListView activityreports_cbpage_listview;
	private BatchAdapter mReportAdapter;
	private AlertDialogFragment mAlertDialogFragment;
	private ProgressDialogFragment mProgressDialogFragment;
	private OnActivityReportsLeftFragmentListener mOnActivityReportsLeftFragmentListener;

	private String mVoidEmail;
	private int mVoidPosition;
	/**
	 * Filled in onResume from the transaction's allowed types. getView, onItemClick and the
	 * adapter's click handler compare it against localized labels to decide whether void or return
	 * actions are offered.
	 */
	private List<CharSequence> allowedTrantypes;
	public AsyncTaskHandler cHandler = new AsyncTaskHandler();	
	/**
	 * Becomes true only after at least one transaction parses in onPostExecute. A false value
	 * there triggers message 100 to cHandler.
	 */
	private Boolean availableXacts;
	private BatchXact selectedBatchXact;

	// milliseconds per second
	public static final int MILLISECONDS = (1000);
	// seconds per minute
	public static final int SECONDS = (60);
	// minutes per hour
	public static final int MINUTES = (60);
	// hours per day
	public static final int HOURS = (24);

	
	/**
	 * Adapter backed directly by _rXacts rather than its own copy, so callers must call
	 * notifyDataSetChanged after changing that list. It also acts as the click listener for every
	 * row's action button.
	 */
	public class BatchAdapter extends BaseAdapter implements
			View.OnClickListener {

		private LayoutInflater mInflater;
		/**
		 * -1 means no row is selected. onPostExecute resets it to -1 after each reload.
		 */
		private int selectedPos = -1;

		/**
		 * The colour lookups run while the adapter is constructed, so the fragment must already be
		 * attached to an activity; onActivityCreated satisfies this.
		 */
		private int red = getActivity().getResources().getColor(R.color.red);
		private int black = getActivity().getResources().getColor(
				R.color.black);

		BatchAdapter(Context context) {
			mInflater = LayoutInflater.from(context);
		}

		public void setSelectedPosition(int pos) {
			selectedPos = pos;
			notifyDataSetChanged();
		}

		public int getSelectedPosition() {
			return selectedPos;
		}

		@Override
		public int getCount() {
			return _rXacts.size();
		}

		@Override
		public Object getItem(int position) {
			return _rXacts.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			String returnTranType = getString(R.string.Return);

			ViewHolder holder;
			// Recycles row views through a ViewHolder. Every field set below must be set on both
			// branches of each condition, or a recycled row would keep the previous row's text,
			// colour or enabled state.
			if (convertView == null) {
				convertView = mInflater.inflate(
						R.layout.cb_ar_list_item_view, null);
				holder = new ViewHolder();
				holder.vCardLogo = (ImageView) convertView
						.findViewById(R.id.list_item_cardtype_image);

				holder.vDate = (TextView) convertView
						.findViewById(R.id.list_item_date_textview);
				holder.vAmount = (TextView) convertView
						.findViewById(R.id.list_item_amount_textview);
				holder.vLast4 = (TextView) convertView
						.findViewById(R.id.list_item_last4_textview);
				holder.vTime = (TextView) convertView
						.findViewById(R.id.list_item_time_or_trantype_textview);
				holder.vResponse = (TextView) convertView
						.findViewById(R.id.list_item_response_textview);
				holder.vCustomer = (TextView) convertView
						.findViewById(R.id.list_item_customer_textview);
				holder.vAction = (Button) convertView
						.findViewById(R.id.list_item_action_button);
				holder.vAction.setOnClickListener(this);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			// The card logo comes from the hosting activity, which must be an ActivityReports or
			// the cast fails.
			BatchXact x = _rXacts.get(position);
			holder.vCardLogo.setImageResource(((ActivityReports) getActivity())
					.getCardLogo(x));
			holder.vDate.setText(x.getFormatedDate());
			holder.vAmount.setText(x.getAmountString());
			holder.vResponse.setText(x.getsResponse());
			holder.vLast4.setText(x.getsLast4());
			holder.vTime.setText(x.getFormatedTime());
			holder.vCustomer.setText(x.getFirstName() + " " + x.getLastName());

			/*
			 * If Void is an allowed tranType display void button else display
			 * nothing
			 */
			if ((x.getsTranType().equals("Sale") && x.getsApproved()
					.startsWith("APPROVED"))
					|| (x.getsTranType().equals(returnTranType))) {
				holder.vAction.setEnabled(true);
				holder.vAction.setVisibility(View.VISIBLE);
				if (x.batchType == 0) {
					if (allowedTrantypes.contains(getString(R.string.voidlabel)))
						holder.vAction.setText(getString(R.string.voidlabel));
					else {
						holder.vAction.setText("");
						holder.vAction.setEnabled(false);
					}
				} else if (x.batchType == 1) {
					if (allowedTrantypes.contains(returnTranType))
						holder.vAction.setText(returnTranType);
					else {
						holder.vAction.setText("");
						holder.vAction.setEnabled(false);
					}

				}
			} else {
				holder.vAction.setEnabled(false);
				holder.vAction.setText("");
				holder.vAction.setVisibility(View.GONE);
			}

			// Return rows show the return label in place of the processor response text.
			if (x.getsTranType()
					.equals(returnTranType)) {
				holder.vResponse.setText(returnTranType);
			}
			// Voids and any type containing the return label are drawn in red. Other rows are
			// reset to black so recycled views don't stay red.
			if (x.getsTranType().equals(getString(R.string.voidlabel))
					|| x.getsTranType().contains(getString(R.string.Return))) {
				holder.vDate.setTextColor(red);
				holder.vAmount.setTextColor(red);
				holder.vResponse.setTextColor(red);
				holder.vLast4.setTextColor(red);
				holder.vTime.setTextColor(red);
				holder.vCustomer.setTextColor(red);
			} else {
				// set normal
				holder.vDate.setTextColor(black);
				holder.vAmount.setTextColor(black);
				holder.vResponse.setTextColor(black);
				holder.vLast4.setTextColor(black);
				holder.vTime.setTextColor(black);
				holder.vCustomer.setTextColor(black);
			}

			return convertView;
		}

		@Override
		public void onClick(View v) {
			// The button's row index comes from the list view rather than a tag. Only a button
			// showing the void label opens the email dialog, so a return-labelled button does
			// nothing here.
			selectedPos = activityreports_cbpage_listview.getPositionForView(v);
			BatchXact x = _rXacts.get(selectedPos);

			// if button clicked is the void button
			if (TextUtils.equals(((Button) v).getText(), getString(R.string.voidlabel))) {
				getAlertDialogFragmentEmail(x);
				saveVoidPosition(selectedPos);
			}

		}

		private class ViewHolder {
			ImageView vCardLogo;
			TextView vDate;
			TextView vAmount;
			TextView vLast4;
			TextView vTime;
			TextView vResponse;
			TextView vCustomer;
			Button vAction;
		}

	}

	public ActivityReportsLeftFragment() {
		// Required empty public constructor
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		_rXacts = new ArrayList<BatchXact>();
	}
	
	@Override
	public void onAttach(Activity activity) {
		// The host must implement OnActivityReportsLeftFragmentListener; otherwise attaching fails
		// with a ClassCastException naming the activity.
		super.onAttach(activity);
		try {
			// Instantiate the listener so we can send events to the host
			mOnActivityReportsLeftFragmentListener = (OnActivityReportsLeftFragmentListener) activity;
		} catch (ClassCastException cce) {
			// The hosting activity doesn't implement the interface, throw exception
            throw new ClassCastException(activity.toString()
                    + " must implement OnActivityReportsRightFragmentListener");
		}
		
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// create the view from inflater the Android Resources
		View aFragView = inflater.inflate(
				R.layout.activity_reports_fragment_left, container, false);

		// set the View's and their listener
		activityreports_refresh_image_button = (ImageButton) aFragView
				.findViewById(R.id.activityreports_refresh_image_button);
		activityreports_refresh_image_button.setOnClickListener(this);
		
		activityreports_cbpage_listview = (ListView) aFragView.findViewById(R.id.activityreports_cbpage_listview);
		// Single choice mode lets the list keep one highlighted row, which matches the adapter's
		// single selectedPos.
		activityreports_cbpage_listview
				.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);

		return aFragView;

	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// The adapter is created here rather than in onCreateView because its field initialisers
		// need getActivity().
		mReportAdapter = new BatchAdapter(getActivity());

		mReportAdapter.registerDataSetObserver(new DataSetObserver() {

			@Override
			public void onChanged() {
				super.onChanged();
			}

			@Override
			public void onInvalidated() {
				super.onInvalidated();
			}
			
		});
		activityreports_cbpage_listview.setAdapter(mReportAdapter);
		
		// Applies the same eligibility test as getView, but only for batchType 0 rows with void
		// allowed. Void rows exit early. An accepted tap disables the whole list until
		// posBtnClicked or negBtnClicked re-enables it, which stops a second dialog from opening.
		activityreports_cbpage_listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {

					BatchXact item = _rXacts
							.get(position);

					if (item.getsTranType().equalsIgnoreCase("Void"))
							return;

					if (!((item.getsTranType().equals("Sale") && item.getsApproved().startsWith("APPROVED"))
							|| item.getsTranType().equals(getString(R.string.Return)))
							|| item.batchType != 0
							|| !allowedTrantypes.contains(getString(R.string.voidlabel)))
							return;

					activityreports_cbpage_listview.setEnabled(false);
					getAlertDialogFragmentEmail(item);					
					saveVoidPosition(position);
			}					
		});
		
	}

	@Override
	public void onStart() {
		super.onStart();
		// Loading in onStart means each return to the foreground refetches the batch and discards
		// the previous list.
		loadCurrentBatch();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Refreshed on every resume so the void/return rules in the adapter follow the current
		// transaction settings.
		allowedTrantypes = Transaction.getTransaction().TranType
				.listAllowed2();
		
		// The handler is resumed and given the activity here, and paused in onPause. Messages from
		// a load that finishes while paused are therefore left to the handler's own paused
		// behaviour.
		cHandler.resume();
		cHandler.setActivity(getActivity());
	}
	
	@Override
	public void onPause() {
		super.onPause();
		cHandler.pause();
	}
	
	@Override
	public void onStop() {
		super.onStop();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Drops the activity reference so the handler keeps no link to a destroyed activity.
		cHandler.setActivity(null);
	}

	@Override
	public void onClick(View v) {
		
		if(v.getId() == R.id.activityreports_refresh_image_button) {		
			loadCurrentBatch();
		}
	}

	/**
	 * Returns whole days between the two dates, truncated toward zero by long division. For
	 * example, 2 days 5 hours is 190,800,000 ms / 86,400,000 = 2. An end date 36 hours before the
	 * start gives -1. The product of the four constants is 86,400,000, which fits in an int.
	 */
	public int getTimeDifference(Date startDate, Date endDate, int mType) {
		// Local Variable creation and initialization
		long diff, diffDays;

		// obtains the time difference between the end date and the start date
		diff = endDate.getTime() - startDate.getTime();

		// converts the difference of time to days
		diffDays = diff
				/ (MILLISECONDS * SECONDS * MINUTES * HOURS);

		return (int) diffDays;
	}
	
	public void loadCurrentBatch() {
		new CurrentBatchLoadTask().execute();
	}
	
	/**
	 * Runs one batch query per execute call. Progress display and list clearing happen on the UI
	 * thread before the network post, and parsing happens after it.
	 */
	public class CurrentBatchLoadTask extends AsyncTask<Void, Void, String> {
        ProgressDialogFragment progressDialog;
		
		@Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The list is emptied and the adapter notified before the fetch, so stale rows vanish
            // while the progress dialog is showing.
            _rXacts.clear();
            mReportAdapter.notifyDataSetChanged();
            progressDialog = ProgressDialogFragment.newInstance("Please Wait...","Retrieving Current Batch");
            progressDialog.show(getActivity().getFragmentManager(),
					getActivity().toString());
            // The dialog is handed to cHandler rather than dismissed here, so closing it depends
            // on the handler's handling of the messages sent in onPostExecute.
            cHandler.setProgressDialog(progressDialog);
		}
		
		@Override
		protected String doInBackground(Void... arg0) {
			String myURL = Globals.appContext.getString(R.string.url_query);
			ePNHttpPost aPost = new ePNHttpPost(myURL);

			aPost.addParam("Num",
					Globals.myMap.getValue(getString(R.string.global_param_PhoneNumber)));
			aPost.addParam("List", "CurrentBatchClean");

			// The Verification parameter is the hex string MD5_2 produces over the comma-joined
			// SecretKey, ePNAccount, phone number and the literal "List,CurrentBatch". The literal
			// differs from the "CurrentBatchClean" value actually sent as List.
			String gMD5Verify = "";
			String SecretKey = Globals.myMap.getValue("SecretKey");
			String mAccountID = Globals.myMap.getValue("ePNAccount");
			// SecretKey,ePNAccount,PhoneNumber,List,CurrentBatch
			String PhoneNumber = Globals.myMap.getValue(getString(R.string.global_param_PhoneNumber));
			String tmp = new String(SecretKey + "," + mAccountID + ","
					+ PhoneNumber + ",List,CurrentBatch");
			MD5_2 mymd = new MD5_2();
			mymd.update(tmp.getBytes());
			gMD5Verify = mymd.getHexString();
			aPost.addParam("Verification", gMD5Verify);
			aPost.addParam("IncludeName", "YES");
			aPost.addParam("ResponseType", "JSON");

			myLogger.logString("Try Query Terminal Settings: 003");
			String rxml = aPost.post();
			myLogger.logString("RESULTS:" + rxml);

			myLogger.logString("Try Query Terminal Settings: 004");

			return rxml;
		}

		@Override
		protected void onPostExecute(String result) {
			// The raw response is logged before parsing; anything that isn't a JSON array is
			// treated as an empty batch.
			Log.i("ANDROID_FRAGMENT", result);

			availableXacts = false;
			
			JSONArray array;
			try {
				array = new JSONArray(result);
			} catch (JSONException e) {
				Log.i("ANDROID_FRAGMENT", "Invalid results");
				array = null;
			}

			if (array != null) {
				// Elements that can't be read or built into a BatchXact are skipped. If the first
				// element has no transaction id, the loop stops at once, so a reply whose first
				// entry lacks an id yields an empty list.
				for (int index = 0; index < array.length(); index++) {
					JSONObject jsonObject;
					try {
						jsonObject = array.getJSONObject(index);
					} catch (JSONException e) {
						Log.i("ANDROID_FRAGMENT", "Could not get xact");
						jsonObject = null;
					}

					if (jsonObject != null) {
						BatchXact tempXact = null;
						try {
							tempXact = new BatchXact(jsonObject);
							// Every row loaded here is marked batchType 0, the kind the row tap
							// handler treats as voidable.
							tempXact.batchType = 0;
							
							if(index ==0) {
								if(tempXact == null || tempXact.getsXactID()==null) {
									break;
								}
							}
							
							availableXacts = true;
							
						} catch (JSONException e) {
							e.printStackTrace();
							continue;
						}
												
						tempXact.parseListViewItems();
							_rXacts.add(tempXact);
					}
				}
			}
						
			// Message 101 is always posted to cHandler after the reload. Message 100 follows only
			// when no transaction parsed.
			mReportAdapter.notifyDataSetChanged();
			mReportAdapter.setSelectedPosition(-1);
			cHandler.obtainMessage(101).sendToTarget();
			if(!availableXacts){
				cHandler.obtainMessage(100).sendToTarget();	
			}			
		}
	}

	public void getAlertDialogFragmentEmail(BatchXact x) {
		// Sets the static dialog type before getAlertDialogFragment is called, so the dialog it
		// builds is the current-batch email variant for this transaction.
		AlertDialogFragment.TYPE = AlertDialogFragment.EMAIL_CB;
		mAlertDialogFragment = getAlertDialogFragment();
		mAlertDialogFragment.setEmail(x);
	}

	public void saveVoidPosition(int position) {
		mVoidPosition = position;
	}

	@Override
	public boolean onDown(MotionEvent arg0) {
		return false;
	}

	@Override
	public boolean onFling(MotionEvent event1, MotionEvent event2, float vX,
			float vY) {
		Log.i("ONFLING", "onFling called");

		// Works out the flung row from the two motion events, then updates the adapter selection
		// from the utility's flung position. Rows outside the adapter range skip handleFling. The
		// method always returns false, so the event is never reported as consumed.
		int pos = mListAdapterUtils.getOffsetPosition(
				activityreports_cbpage_listview, event1, event2);
		mReportAdapter.setSelectedPosition(mListAdapterUtils.getFlungPosition());

		if (pos < 0 || pos >= mReportAdapter.getCount()) {
			return false;
		}

		mListAdapterUtils.handleFling();

		return false;
	}

	@Override
	public void onLongPress(MotionEvent arg0) {
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		return false;
	}

	@Override
	public void onShowPress(MotionEvent arg0) {
	}

	@Override
	public boolean onSingleTapUp(MotionEvent arg0) {
		return false;
	}

	public static ArrayList<BatchXact> getXactList() {
		return _rXacts;
	}
	
	@Override
	public void posBtnClicked(String email) {
		// An empty email is accepted and still starts the void. Only a non-empty address that
		// fails validation shows the invalid-email dialog instead. The list is re-enabled on both
		// paths.
		if (!email.isEmpty() && !ePNStringUtils.validateEmail(email)) {
			AlertDialogFragment.TYPE = AlertDialogFragment.INVALID_SIGNATURE_EMAIL;
			getAlertDialogFragment();
		} else {
			// Uses the row index saved when the dialog opened. The list must not have been
			// reloaded in between, or the index may point at a different transaction or past the
			// end.
			selectedBatchXact = _rXacts.get(mVoidPosition);
			selectedBatchXact.setsEmail(email);
			VoidTask voidTask = new VoidTask(getActivity(),getActivity());
			voidTask.setBatchListener(this);
			voidTask.execute(selectedBatchXact);
		}
		activityreports_cbpage_listview.setEnabled(true);
	}

	@Override
	public void negBtnClicked(String email) {
		activityreports_cbpage_listview.setEnabled(true);
	}
	
	@Override
	public void onVoidXactComplete(boolean result,String reason) {
		
		// On success the voided object is removed and the list redrawn at once. On failure the
		// reason is shown. In both cases a full reload follows, replacing the list with the
		// server's current batch.
		if(result) {
		
		toastMsg("Transaction Voided");
		Log.i("onPostExecute", "voided="+_rXacts.remove(selectedBatchXact));
		mReportAdapter.notifyDataSetChanged();

		} else {
			toastMsg(reason);
		}
		
		loadCurrentBatch();
	}
		
	@Override
	public void onCurrentBatchLoaded(ArrayList<BatchXact> xactArray) {
	}
	
	@Override
	public void onNoXactsInCurrentBatch() {
	}
	
	/**
	 * Callbacks the host activity must provide for picking a date range and loading a batch for
	 * it. onAttach enforces this by casting the activity.
	 */
	interface OnActivityReportsLeftFragmentListener {
		void browseStartDate();
		void browseEndDate();
		void loadRangedBatch(CharSequence startDateString,CharSequence endDateString);
	}
}
