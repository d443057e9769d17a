/*
 * Shows a date-ranged, paged list of past transactions and lets the user return a sale from it.
 * loadRangedBatch starts a RangedBatchLoadTask, which posts a signed JSON query in the background
 * and, on the UI thread, parses each transaction into the static _rXacts list. That list is shared
 * with BatchAdapter and getXactList. Scrolling to the last row requests the next page until the
 * server's page count is reached. A return starts from a row tap, a row button or the context
 * menu: the row position is saved, an email dialog is shown, and posBtnClicked then runs either a
 * local cash return or a ReturnTask, whose callbacks remove the row.
 */
package com.veltaZo.ePNMobile.ePNMobileAndroid.screen;

import MD5.MD5_2;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.ContextMenu;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.veltaZo.ePNMobile.base.Globals;
import com.veltaZo.ePNMobile.base.Transaction;
import com.veltaZo.ePNMobile.base.asynctasks.ReturnTask;
import com.veltaZo.ePNMobile.base.listeners.ActivityReportsListener;
import com.veltaZo.ePNMobile.base.listeners.aDialogFragmentClickListener;
import com.veltaZo.ePNMobile.base.util.BatchXact;
import com.veltaZo.ePNMobile.base.util.MoneyUtils;
import com.veltaZo.ePNMobile.base.util.PaymentType;
import com.veltaZo.ePNMobile.base.util.ProcessTransaction;
import com.veltaZo.ePNMobile.base.util.ProgressDialogFragment;
import com.veltaZo.ePNMobile.base.util.TransactionType;
import com.veltaZo.ePNMobile.base.util.ePNHttpPost;
import com.veltaZo.ePNMobile.base.util.ePNStringUtils;
import com.veltaZo.ePNMobile.ePNMobileAndroid.R;
import com.veltaZo.ePNMobile.ePNMobileAndroid.utils.AsyncTaskHandler;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivityReportsRightFragment extends AndroidFragment implements  ProcessTransaction.processTransactionListener, aDialogFragmentClickListener, AbsListView.OnScrollListener, ActivityReportsListener {

	public final static String ACTIVITYREPORTS_RIGHT_FRAGMENT_TAG = "ActivityReports_Right_Fragment_Tag";

	private BatchAdapter _rListAdapter_ar;
	/**
	 * Static, so every instance and getXactList see one list; onCreate replaces it with an empty
	 * list each time a fragment is created.
	 */
	private static  ArrayList<BatchXact> _rXacts;
	
	/**
	 * One-based page counter; it is reset to 1 by loadRangedBatch and increased by
	 * onScrollStateChanged before each further page is requested.
	 */
	private static int currentPage = 1;
	private Transaction myXact;
	
	private AlertDialogFragment aDialogFrag;
	private TextView activityreports_header_textview;
	private ListView activityreports_arpage_listview;
	
	private List<CharSequence> allowedTrantypes;
	
	private OnActivityReportsRightFragmentListener activityReportsRightFragmentListener;
	/**
	 * True while the first page of a range is loading; it selects the blocking progress dialog
	 * over the header progress bar and is cleared after that first load completes.
	 */
	private Boolean initialLoad = true;
	/**
	 * Set false at the start of each load result and true once any row is added; adjustLayout
	 * reads it to choose between showing the list and showing the no-transactions dialog.
	 */
	private Boolean availableXacts;
	
	private BatchXact bXact;
	public Boolean refreshCB;
	private GestureDetector gestureDetector;
	private ProgressBar progressBar;
	public String returnEmail;
	/**
	 * Adapter position of the row chosen for return; it is saved before the email dialog opens and
	 * read by handleReturn once the dialog is confirmed.
	 */
	public int returnPosition;
	private ProgressDialogFragment progressDialog;

	private CharSequence dateRange_Start;
	private CharSequence dateRange_End;
	
	private AsyncTaskHandler aHandler = new AsyncTaskHandler();
	
	/**
	 * The two formatters are shared by all instances, and their patterns are set once in the
	 * static block below; convertDateToDisplay parses with the first and formats with the second.
	 */
	public static SimpleDateFormat sourceDateFormatter = (SimpleDateFormat) SimpleDateFormat.getDateInstance(SimpleDateFormat.DEFAULT, Locale.ENGLISH);
	public static SimpleDateFormat targetDateFormatter = (SimpleDateFormat) SimpleDateFormat.getDateInstance(SimpleDateFormat.DEFAULT, Locale.ENGLISH);
	static {
		sourceDateFormatter.applyPattern("MM/dd/yyyy");
		targetDateFormatter.applyPattern("yyyyMMdd");
	}

	@Override
	public void onReturnXactComplete(boolean successful, String msg) {
		if (successful) {
			toastMsg("Transaction Returned");
			Log.i("onPostExecute","removed=" + _rXacts.remove(getBatchXact()));
			_rListAdapter_ar.notifyDataSetChanged();

		} else {
			toastMsg(msg);
		}
	}

	public CharSequence getDateRange_Start() {
		return dateRange_Start;
	}

	public void setDateRange_Start(CharSequence dateRange_Start) {
		this.dateRange_Start = dateRange_Start;
	}

	public CharSequence getDateRange_End() {
		return dateRange_End;
	}

	public void setDateRange_End(CharSequence dateRange_End) {
		this.dateRange_End = dateRange_End;
	}

	/**
	 * Paging details taken from the load response; loadAnotherPage and onScrollStateChanged parse
	 * pageNumber and totalPages as integers.
	 */
	public class ReportsPaging {
		/**
		 * Positional form: index 0 holds the cache id and indices 1 to 7 fill the remaining
		 * fields, so the array needs at least eight entries.
		 */
		public ReportsPaging(String[] parts) {
			totalRecords = parts[1];
			firstRecordOnPage = parts[2];
			lastRecordOnPage = parts[3];
			pageNumber = parts[4];
			totalPages = parts[5];
			pagingSize = parts[6];
			totalRecords = parts[7];
			cacheID = parts[0];
		}
		/**
		 * Each key is read with getString, so a missing key throws JSONException; onPostExecute
		 * catches it and keeps the previous pagingObj.
		 */
		public ReportsPaging(JSONObject jObj) throws JSONException {
			totalRecords = jObj.getString("total");
			firstRecordOnPage = jObj.getString("first");
			lastRecordOnPage = jObj.getString("last");
			pageNumber = jObj.getString("page");
			totalPages = jObj.getString("pages");
			pagingSize = jObj.getString("size");
			totalRecordsOnPage = jObj.getString("count");
			cacheID = jObj.getString("cache");
		}
		public ReportsPaging() {
			totalRecords = "";
			firstRecordOnPage = "";
			lastRecordOnPage = "";
			pageNumber = "";
			totalPages = "";
			pagingSize = "";
			totalRecords = "";
			cacheID = "";
		}
		String cacheID;
		public String firstRecordOnPage;
		public String lastRecordOnPage;
		public String pageNumber;
		String pagingSize;
		String totalPages;
		public String totalRecords;
		String totalRecordsOnPage;
	}
	private ReportsPaging pagingObj;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		_rXacts = new ArrayList<BatchXact>();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The host activity must implement the listener interface; otherwise the cast failure is
		// rethrown with a message naming the required interface.
		try {
			activityReportsRightFragmentListener = (OnActivityReportsRightFragmentListener) activity;

		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement OnActivityReportsRightFragmentListener");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.activity_reports_fragment_right, container, false);
		activityreports_header_textview = (TextView) v.findViewById(R.id.activityreports_header_textview);
		activityreports_arpage_listview = (ListView) v.findViewById(R.id.activityreports_arpage_listview);
		progressBar = (ProgressBar) v.findViewById(R.id.pbHeaderProgress);
		activityreports_arpage_listview.setOnScrollListener(this);

		return v;
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		// The menu is inflated only for rows that isReturnAllowed accepts, so other rows get no
		// return entry.
		int position = ((AdapterView.AdapterContextMenuInfo) menuInfo).position;
		if (isReturnAllowed(position)) {
			this.getActivity().getMenuInflater().inflate(R.menu.return_context_menu, menu);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		switch (item.getItemId()) {
		case R.id.return_menu_item:
			BatchXact returnXact = _rXacts.get(info.position);
			getAlertDialogForEmail(returnXact);
			// The position is saved so handleReturn can find the row after the email dialog has
			// been confirmed.
			saveReturnPosition(info.position);
			return true;
		default:
			return super.onContextItemSelected(item);
		}
	}
	
	/**
	 * A row can be returned only when returns are enabled globally and it is either an approved
	 * sale or a cash sale whose approval text starts with the change string; it reads the adapter,
	 * so the position must be valid in _rXacts.
	 */
	private boolean isReturnAllowed(int position) {
		BatchXact xact = (BatchXact) _rListAdapter_ar.getItem(position);
		return Globals.allowReturns() &&
				((xact.getsTranType().contains(getString(R.string.sale)) && xact.getsApproved().startsWith(getString(R.string.approved))) ||
				(xact.getsTranType().equals(getString(R.string.cashsale)) && xact.getsApproved().startsWith(getString(R.string.change))));
	}
	
	public void loadBatchIfNeeded() {
		// Nothing loads until both ends of the range have been set, for example through the
		// setters or an earlier loadRangedBatch.
		if (dateRange_Start != null  &&  dateRange_End != null) {
			loadRangedBatch(dateRange_Start, dateRange_End);
		}
	}

	@Override
	public void onStart() {
		super.onStart();

	}
	@Override
	public void onResume() {
		super.onResume();
		// The load runs asynchronously, so the allowed types and the transaction below are in
		// place before the result reaches the adapter.
		loadBatchIfNeeded();
		allowedTrantypes = Transaction.getTransaction().TranType.listAllowed2();
		myXact = Transaction.getTransaction();
		
		// The handler is resumed and rebound to the current activity here and paused in onPause;
		// onDestroy drops the activity reference.
		aHandler.resume();
		aHandler.setActivity(this.getActivity());
	}

	@Override
	public void onPause() {
		super.onPause();
		aHandler.pause();
	}
	@Override
	public void onDestroy(){

		super.onDestroy();
		aHandler.setActivity(null);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// The adapter needs the activity for its inflater and colours, so it is created here
		// rather than in onCreateView.
		_rListAdapter_ar = new BatchAdapter(getActivity());
		activityreports_arpage_listview.setAdapter(_rListAdapter_ar);
		activityreports_arpage_listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int index, long id) {

				if (isReturnAllowed(index)) {
					BatchXact returnXact = _rXacts.get(index);
					getAlertDialogForEmail(returnXact);
					saveReturnPosition(index);
				}
			}
		});

	}

	/**
	 * Reshapes month/day/year text into year-month-day digits for the query; text that does not
	 * parse is logged and sent as an empty string.
	 */
	private String convertDateToDisplay(String sourceDate) {
		Date d = null;
		try {
			d = sourceDateFormatter.parse(sourceDate);
		} catch (ParseException e) {
			Log.i("ANDROID_FRAGMENT", "Could not parse date: " + sourceDate);
			return "";
		}
		return targetDateFormatter.format(d);
	}

	/**
	 * Starts a fresh load of the first page: the stored range is replaced, initialLoad is set so
	 * the blocking dialog shows, and the list is cleared.
	 */
	public void loadRangedBatch(CharSequence s0, CharSequence s1) {
		this.dateRange_Start = s0;
		this.dateRange_End = s1;
		initialLoad = true;
		_rXacts.clear();
		RangedBatchLoadTask rbt = new RangedBatchLoadTask();
		// When either end is empty, all three task arguments are empty strings; otherwise the page
		// argument is a single space.
		if (!TextUtils.isEmpty(s0)  &&  !TextUtils.isEmpty(s1)) {
			// convert values to yyyymmdd format
			rbt.execute(convertDateToDisplay(dateRange_Start.toString()),convertDateToDisplay(dateRange_End.toString()), " ");
		} else {
			rbt.execute("","","");
		}
		
		// This runs after execute returns, but the task reads no page counter, so resetting it
		// here still applies to later page loads.
		currentPage = 1;
	}

	public void adjustLayout(){
		// Called only after a response that contains a transaction array; when no row was added it
		// opens the no-transactions dialog that posBtnClicked treats specially.
		if (availableXacts){
			TextView readerInfoLabel = (TextView) getActivity().findViewById(R.id.activityreports_header_label_textview);
			readerInfoLabel.setVisibility(View.VISIBLE);
			activityreports_header_textview.setVisibility(View.VISIBLE);
			(getActivity().findViewById(R.id.activityreports_arline_seperator2)).setVisibility(View.VISIBLE);
			(getActivity().findViewById(R.id.activityreports_arpage_framelayout) ).setVisibility(View.VISIBLE);
			activityreports_arpage_listview.setVisibility(View.VISIBLE);
			
		}else{
			AlertDialogFragment.TYPE = AlertDialogFragment.ARCB_NOXACTS;
			aDialogFrag = getAlertDialogFragment();
			aDialogFrag.setActivityReports(true);
		}
	}

	/**
	 * Loads one page of transactions for a range. It takes up to three string arguments (start,
	 * end and page) and returns the raw response text.
	 */
	public class RangedBatchLoadTask extends AsyncTask<String, Void, String> {
		String  startStamp = "";
		String  endStamp = "";
		String pageNum = "";
		ProgressDialogFragment progressDialog;
		
		@Override
		protected void onPreExecute() {

			super.onPreExecute();
			// On the first load the list is emptied and a blocking progress dialog is handed to
			// aHandler; later page loads show only the header progress bar.
			if (initialLoad) {		
				_rXacts.clear();
				_rListAdapter_ar.notifyDataSetChanged();
				String cancelMsg = "Please Wait...";
				String holdMsg = "Retrieving Ranged Batch";
				progressDialog = ProgressDialogFragment.newInstance(cancelMsg, holdMsg);
				progressDialog.show(getActivity().getFragmentManager(), getActivity().toString());
				aHandler.setProgressDialog(progressDialog);
			} else {
				progressBar.setVisibility(View.VISIBLE);
			}

		}

		@Override
		protected String doInBackground(String... args) {
			// Missing arguments leave the corresponding fields as empty strings, because the index
			// error is caught and ignored.
			if (args != null) {
				try {
					startStamp = args[0];
					endStamp = args[1];
					pageNum = args[2];
				} catch (ArrayIndexOutOfBoundsException e) {
				}
			}
			
			String urlString = Globals.appContext.getString(R.string.url_query);
			ePNHttpPost thisPost = new ePNHttpPost(urlString); 
			// The verification value is the hex MD5 of the secret key, account, phone number,
			// "List" and "CurrentBatch", joined by commas in that order.
			String verString = 					Globals.myMap.getValue("SecretKey") 				+ "," + 
					Globals.myMap.getValue("ePNAccount") 			+ "," + 
					Globals.myMap.getValue(Globals.appContext.getString(R.string.global_param_PhoneNumber))			+ "," +
					"List"  		+ "," + 
					"CurrentBatch";
			
			MD5_2 ver2 = new MD5_2();
			ver2.update(verString.getBytes());
			String thisVer2 = ver2.getHexString();
			
			thisPost.addParam("Num", Globals.myMap.getValue(Globals.appContext.getString(R.string.global_param_PhoneNumber)));
			thisPost.addParam("List", "Activity");
			thisPost.addParam("Verification", thisVer2);
			thisPost.addParam("StartStamp", startStamp);
			thisPost.addParam("EndStamp", endStamp);
			// The server is asked for pages of ten rows, so each load adds at most ten rows.
			thisPost.addParam("PageSize", "10");
			thisPost.addParam("Page", pageNum);
			thisPost.addParam("Reload", "Yes");
			thisPost.addParam("IncludeName", "YES");
			thisPost.addParam("ResponseType", "JSON");
			String thisResult = thisPost.post();
			Log.i("AR LOAD", thisResult);
			return thisResult;
		}

		@Override
		protected void onPostExecute(String result) {
			Log.i("ANDROID_FRAGMENT", result);
			// The result is parsed step by step, and each failed step is only logged. Invalid JSON
			// skips to the adapter refresh, and a missing Paging object leaves the earlier
			// pagingObj in place.
			availableXacts = false;
			JSONObject batchJSON = null;
			try {
				batchJSON = new JSONObject(result);
			} catch (JSONException e) {
				Log.i("ANDROID_FRAGMENT", "Invalid object");
			}
			if (batchJSON != null) {
				activityreports_header_textview.setText(String.valueOf(dateRange_Start) +" - "+ String.valueOf(dateRange_End));
				JSONObject Paging = null;
				try {
					Paging = batchJSON.getJSONObject("Paging");
				} catch (JSONException e) {
					Log.i("ANDROID_FRAGMENT", "Cant get paging JSONArray");
				}
				JSONArray xacts = null;
				try {
					xacts = batchJSON.getJSONArray("Xacts");

				} catch (JSONException e) {
					Log.i("ANDROID_FRAGMENT", "Cant get xacts JSONArray");

				}
				
				if (Paging != null) {
					try {
						pagingObj = new ReportsPaging(Paging);

					} catch (JSONException e) {
						Log.i("ANDROID_FRAGMENT", "Cant set Paging info");
					}
				}

				if (xacts != null) {
					for (int i=0; i<xacts.length(); i++) {
						JSONObject b = null;
						try {
							b = xacts.getJSONObject(i);
						} catch (JSONException e) {
							Log.i("ANDROID_FRAGMENT", "Could not get xact");
						}
						if (b != null) {
							BatchXact bX = makeNewBatchXact(b);
							// If the first entry is null or has no transaction id, the loop stops
							// before any row is added and the page counts as having no
							// transactions.
							if (i == 0) {
								if (bX == null) {
									break;
								}
								if (ePNStringUtils.nullOrVoid(bX.getsXactID())  == true) {
									break;
								}
							}
							
							availableXacts = true;
							// Each parsed row is tagged with batch type 1 and has its list fields
							// prepared before it is appended.
							bX.batchType = 1;
							bX.parseListViewItems();
							_rXacts.add(bX);
						}


					}
					adjustLayout();
				}
			}


			_rListAdapter_ar.notifyDataSetChanged();
			_rListAdapter_ar.setSelectedPosition(-1);
			// The first load sends message 104 to aHandler and clears initialLoad, so later loads
			// take the progress-bar branch; the list is also scrolled back to the top.
			if (initialLoad) {
				aHandler.obtainMessage(104).sendToTarget();
				initialLoad = false;
				activityreports_arpage_listview.smoothScrollToPosition(0);
			} else {
				progressBar.setVisibility(View.GONE);
			}


		}

	}

	public interface OnActivityReportsRightFragmentListener {
		public void refreshCB();
		public void replaceForDateFrag();
	}

	/**
	 * Requires pagingObj from an earlier load. It requests page currentPage only while the
	 * server's page number is below its page count.
	 */
	public void loadAnotherPage() {
		int ipageNumber = Integer.parseInt(pagingObj.pageNumber);
		int ipages = Integer.parseInt(pagingObj.totalPages);
		if (ipageNumber < ipages) {
			RangedBatchLoadTask rbt = new RangedBatchLoadTask();
			rbt.execute(convertDateToDisplay(dateRange_Start.toString()),convertDateToDisplay(dateRange_End.toString()), String.valueOf(currentPage));
		}

	}

	private BatchXact makeNewBatchXact(JSONObject jobj) {
		BatchXact bXact = null;
		try {
			bXact = new BatchXact(jobj);
		} catch (JSONException e) {
			// On a parse error the exception is logged and null is returned, which the caller's
			// first-row check handles.
			this.myLogger.logException("Error parsing transaction is" + ACTIVITYREPORTS_RIGHT_FRAGMENT_TAG, e);
		}
		return bXact;

	}

	public void getAlertDialogForEmail(BatchXact passedXact) {
		AlertDialogFragment.TYPE = AlertDialogFragment.EMAIL_AR;
		aDialogFrag = getAlertDialogFragment();
		aDialogFrag.setEmail(passedXact);

	}

	/**
	 * Changes the shared Transaction taken in onResume into a cash return whose Amount and Tender
	 * both equal the cleaned amount text.
	 */
	public void createCashReturn(String aAmount) {
		myXact.PayType.set(PaymentType.CASH);
		myXact.TranType.set(TransactionType.RETURN);
		myXact.Amount = new BigDecimal(MoneyUtils.bDStringCleaner(aAmount));
		myXact.Tender = new BigDecimal(MoneyUtils.bDStringCleaner(aAmount));
	}

	/**
	 * Runs the transaction with this fragment as listener, so completion arrives in
	 * onPostExecuteConcluded.
	 */
	public void processCashReturn() {
		Activity mAct = this.getActivity();
		ProcessTransaction PTrans = new ProcessTransaction(mAct.getApplicationContext(), mAct);
		PTrans.setListener(this);
		PTrans.execute();
	}

	@Override
	public void onPostExecuteConcluded() {

		parseResponse(myXact.FullResponse);

	}
	
	public void setBatchXact(BatchXact xact) {
		bXact = xact;
	}
	
	public BatchXact getBatchXact() {
		return bXact;
	}

	/**
	 * On approval the returned row is removed and the whole range is reloaded from page 1;
	 * otherwise the authorization text is shown.
	 */
	public void parseResponse(String result) {

		if (myXact.isApproved()) {
			toastMsg("Transaction Returned");
			Log.i("onPostExecute","removed=" + _rXacts.remove(getBatchXact()));
			_rListAdapter_ar.notifyDataSetChanged();
			this.loadRangedBatch(dateRange_Start, dateRange_End);
		} else {
			toastMsg(myXact.getAuth());
		}

	}
	
	public static ArrayList<BatchXact> getXactList(){
		return _rXacts;
		
	}

	public void saveReturnPosition(int Position){
		returnPosition = Position;
	}

	/**
	 * Uses the position saved when the dialog opened. Rows whose type contains "Cash" are returned
	 * locally with the entered email; every other row goes to ReturnTask, and refreshCB is set
	 * first.
	 */
	public void handleReturn() {
		BatchXact myBXact = _rXacts.get(returnPosition);
		setBatchXact(myBXact);
		if (myBXact.getsTranType().contains("Cash")) {
			createCashReturn(myBXact.getAmountString());
			myXact.Email = returnEmail;
			processCashReturn();
		} else {
			this.refreshCB = true;
			new ReturnTask(getActivity(), this.getActivity(), this).execute(myBXact);
		}
	}
	
	@Override
	public void posBtnClicked(String posText) {
		// Three cases: confirming the no-transactions dialog during a first load asks the host to
		// show the date picker; non-empty text that fails email validation shows an error dialog;
		// anything else, including empty text, is stored as the email and the return proceeds.
		if (AlertDialogFragment.getTYPE() == AlertDialogFragment.ARCB_NOXACTS && initialLoad) {
			activityReportsRightFragmentListener.replaceForDateFrag();
		}else if (!posText.isEmpty() && !ePNStringUtils.validateEmail(posText)) {//Not a valid email
			AlertDialogFragment.TYPE = AlertDialogFragment.INVALID_SIGNATURE_EMAIL;
			getAlertDialogFragment();
		} else {
			myLogger.logString("PosText: " + posText);
			returnEmail = posText;
			handleReturn();
		}
	}

	@Override
	public void negBtnClicked(String negText) {
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) { }

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// The adapter sets the end flag when it binds the last row. The flag is cleared here, so
		// reaching the bottom triggers at most one page request until that row is bound again.
		if (activityreports_arpage_listview.getLastVisiblePosition() == _rListAdapter_ar.getCount() - 1 && _rListAdapter_ar.isEnd()) {
			//Reached the end of the list
			Log.i("ANDROID_FRAGMENT", "End reached.");
			_rListAdapter_ar.setEnd(false);
			// For example, with totalPages "3", the first two arrivals at the end request pages 2
			// and 3; after that currentPage is 3 and no further request is made.
			if (currentPage < Integer.parseInt(pagingObj.totalPages)) {
				currentPage++;
				loadAnotherPage();

			}
		}
	}

	/**
	 * Binds _rXacts to list rows and reuses each row's views through a ViewHolder; every bind
	 * resets button state and colours because rows are recycled.
	 */
	public class BatchAdapter extends BaseAdapter implements View.OnClickListener{
		private LayoutInflater mInflater;
		private boolean end;	
		private int selectedPos = -1;
		/**
		 * Colours are resolved once when the adapter is built, so the activity must be attached at
		 * that time.
		 */
		private int red = getActivity().getResources().getColor(R.color.red);
		private int black = getActivity().getResources().getColor(R.color.black);

		BatchAdapter(Context context){

			mInflater = LayoutInflater.from(context);
		}

		public boolean isEnd() {
			return end;
		}

		public void setEnd(boolean end) {
			this.end = end;
		}

		public void setSelectedPosition(int pos) {
			selectedPos = pos;
			// inform the view of this change
			notifyDataSetChanged();
		}
		/**
		 * Called from getView for each bound row; only binding the last row sets the end flag read
		 * by onScrollStateChanged.
		 */
		public void checkIfEnd(int position){
			if (position == this.getCount() - 1) {
				this.setEnd(true);
			}
			else {
				this.setEnd(false);
			}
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
			ViewHolder holder;
			String returnButtonText = Globals.appContext.getString(R.string.Return);
			if (convertView == null) {

				convertView = mInflater.inflate(R.layout.cb_ar_list_item_view, null);

				holder = new ViewHolder();
				holder.vCardLogo = (ImageView) convertView.findViewById(R.id.list_item_cardtype_image);
				holder.vDate = (TextView) convertView.findViewById(R.id.list_item_date_textview);
				holder.vAmount = (TextView) convertView.findViewById(R.id.list_item_amount_textview);
				holder.vLast4 = (TextView) convertView.findViewById(R.id.list_item_last4_textview);
				holder.vTranType = (TextView) convertView.findViewById(R.id.list_item_time_or_trantype_textview);
				holder.vResponse = (TextView) convertView.findViewById(R.id.list_item_response_textview);
				holder.vCustomer = (TextView) convertView.findViewById(R.id.list_item_customer_textview);
				holder.vAction = (Button) convertView.findViewById(R.id.list_item_action_button);
				holder.vAction.setOnClickListener(this);


				convertView.setTag(holder);


			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			checkIfEnd(position);
			BatchXact dataBXact = _rXacts.get(position);
			
			// The host activity must be ActivityReports, because the card logo is looked up
			// through it.
			holder.vCardLogo.setImageResource( ( (ActivityReports) getActivity() ).getCardLogo(dataBXact));
			holder.vDate.setText(dataBXact.getFormatedDate());
			holder.vAmount.setText(dataBXact.getAmountString());
			holder.vResponse.setText(dataBXact.getsResponse());
			holder.vLast4.setText(dataBXact.getsLast4());
			holder.vTranType.setText(dataBXact.getsTranType());
			holder.vCustomer.setText(dataBXact.getFirstName() + " " +dataBXact.getLastName());
			if ((dataBXact.getsTranType().equals("Sale") &&  dataBXact.getsApproved().startsWith("APPROVED")) ||
					 (dataBXact.getsTranType().equals("Cash Sale") && dataBXact.getsApproved().startsWith("CHANGE"))) {
				// a recycled row may have had the button hidden
				holder.vAction.setVisibility(View.VISIBLE);
				holder.vAction.setEnabled(true);
				// The button is labelled and enabled only when the allowed transaction types
				// include the return label; otherwise it stays visible but blank and disabled.
				if (allowedTrantypes.contains(returnButtonText)) {
					holder.vAction.setText(returnButtonText);
				}
				else {
					holder.vAction.setText("");
					holder.vAction.setEnabled(false);
				}

			} else {
				holder.vAction.setVisibility(View.GONE);
				holder.vAction.setEnabled(false);
				holder.vAction.setText("");
			}
			// Rows whose type contains the return label are drawn in red, and all other rows in
			// black.
			if (dataBXact.getsTranType().contains(returnButtonText)) {
				holder.vDate.setTextColor(red);
				holder.vAmount.setTextColor(red);
				holder.vResponse.setTextColor(red);
				holder.vLast4.setTextColor(red);
				holder.vTranType.setTextColor(red);
				holder.vCustomer.setTextColor(red);
			} else {
				holder.vDate.setTextColor(black);
				holder.vAmount.setTextColor(black);
				holder.vResponse.setTextColor(black);
				holder.vLast4.setTextColor(black);
				holder.vTranType.setTextColor(black);
				holder.vCustomer.setTextColor(black);
			}
			
			return convertView;
		}

		@Override
		public void onClick(View v) {
			// The row is found from the clicked button's position in the list, and only a button
			// showing the return label opens the email dialog.
			selectedPos = activityreports_arpage_listview.getPositionForView(v);
			BatchXact dataBXact = _rXacts.get(selectedPos);
			if(TextUtils.equals(((Button) v).getText(), Globals.appContext.getString(R.string.Return))){
				getAlertDialogForEmail(dataBXact);
				saveReturnPosition(selectedPos);
			}
		}




		private class ViewHolder{
			ImageView vCardLogo;
			TextView vDate;
			TextView vAmount;
			TextView vLast4;
			TextView vTranType;
			TextView vResponse;
			TextView vCustomer;
			Button vAction;    
		}       
	}


}
