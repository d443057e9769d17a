/*
 * Shows a paged inventory list with a search field and a search-by spinner. Pages are loaded
 * through GetInventoryForManagementTask, and results come back through the
 * InventoryManagementListener callbacks this fragment implements. Each page's items are appended
 * to inventoryList, which backs the adapter, and onPageInfoLoaded records the current and total
 * page. When the list's end is reached, the next page loads as a browse or as a search, chosen by
 * whether sInvSearch is set. Edit, quantity and add requests, plus loaded categories and
 * departments, are forwarded to the host activity, which must implement the same listener.
 */
package com.veltaZo.ePNMobile.ePNMobileAndroid.screen;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Spinner;

import com.veltaZo.ePNMobile.base.asynctasks.GetInventoryForManagementTask;
import com.veltaZo.ePNMobile.base.listeners.InventoryManagementListener;
import com.veltaZo.ePNMobile.base.util.ePNInventoryItem;
import com.veltaZo.ePNMobile.ePNMobileAndroid.R;
import com.veltaZo.ePNMobile.ePNMobileAndroid.adapters.InventoryManageAdapter;

import java.util.ArrayList;

public class InventoryManagementLeftFragment extends AndroidFragment implements View.OnClickListener,
	AbsListView.OnScrollListener, AdapterView.OnItemSelectedListener, InventoryManagementListener{
		
	/**
	 * Each instance owns its own list. It is recreated in onCreateView, so every new
	 * view starts empty.
	 */
	private ArrayList<ePNInventoryItem> inventoryList;
	private ListView inventoryListview;
	private EditText searchField;
	private Spinner searchBySpinner;
	private Button searchBtn;
	private ArrayAdapter<String> sAdapter;
	private InventoryManageAdapter iAdapter;
	private ImageButton reloadBtn;
	/**
	 * The host activity, cast in onAttach. Every forward from this fragment goes through it.
	 */
	private InventoryManagementListener mListener;
	private ProgressBar progressBar;
	/**
	 * Stays null until onPageInfoLoaded runs. incrementPage parses it, so paging needs a page-info
	 * callback first.
	 */
	private String totalPages;
	/**
	 * Page numbers are kept as decimal strings and parsed on each increment. clearInventoryList
	 * resets this to "1".
	 */
	private String currentPage = "1";
	private Button addItemBtn;
	/**
	 * Set by incrementPage when the current page is already the last. While true, neither
	 * next-page loader starts a task.
	 */
	private boolean finalPage;
	/**
	 * A non-null value marks search mode. performInventorySearch sets it, clearInventoryList
	 * resets it to null, and the scroll handler uses it to pick the loader.
	 */
	private String sInvSearch;
	
	static final String tag = "InventoryManageLeft";
	static final String INVENTORY_MANAGE_LEFT_FRAGMENT_TAG = "inventory_manage_fragment_tag";
	
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Fails at attach time with ClassCastException when the host does not implement the
        // listener, since every forward here relies on mListener.
        try {
            mListener = (InventoryManagementListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + "must implement OnEditInventoryItemListener");
        }
    }
	
    @Override
    public void onCreate(Bundle savedInstanceState){
    	super.onCreate(savedInstanceState);
    }
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		super.onCreateView(inflater, container, savedInstanceState);
		
		View rootView = inflater.inflate(R.layout.inventory_management_left_fragment, container, false);
		inventoryList = new ArrayList<ePNInventoryItem>();
		
		inventoryListview = (ListView) rootView.findViewById(R.id.inventory_manage_listview);
		// Single choice plus a registered context menu: a long-press opens the menu handled in
		// onContextItemSelected.
		inventoryListview.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		inventoryListview.setOnScrollListener(this);
		registerForContextMenu(inventoryListview);
		
		searchField = (EditText) rootView.findViewById(R.id.inventory_manage_search);
		searchBySpinner = (Spinner) rootView.findViewById(R.id.inventory_manage_searchby_view);
		
		sAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, getResources().getStringArray(R.array.inventory_searchby_array));
		sAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		searchBySpinner.setAdapter(sAdapter);
		searchBySpinner.setOnItemSelectedListener(this);
		
		searchBtn = (Button) rootView.findViewById(R.id.inventory_manage_searchbtn);
		searchBtn.setOnClickListener(this);
		
		addItemBtn = (Button) rootView.findViewById(R.id.inv_manage_additem_btn);
		addItemBtn.setOnClickListener(this);
		
		reloadBtn = (ImageButton) rootView.findViewById(R.id.inventory_manage_reload_btn);
		reloadBtn.setOnClickListener(this);
		((ImageButton)rootView.findViewById(R.id.inventory_manage_reload_btn)).setOnClickListener(this);
		progressBar = (ProgressBar) rootView.findViewById(R.id.inventory_manage_progressbar);
		
		return rootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState){
		super.onActivityCreated(savedInstanceState);
		// The adapter is built here over inventoryList. It must exist before
		// loadFirstPageInventory runs, because clearInventoryList notifies it.
		iAdapter = new InventoryManageAdapter(getActivity(), inventoryList);
		inventoryListview.setAdapter(iAdapter);
		registerForContextMenu(inventoryListview);
		
		loadFirstPageInventory();
		
	}
	
	@Override
	public void onStart(){
		super.onStart();
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onInventoryManagementError() {
		// show error dialog
		AlertDialogFragment.TYPE = AlertDialogFragment.INVENTORY_SEARCH_ERROR;
		// Uses the shared static TYPE, the same field the host activity's confirmation dialogs
		// read.
		getAlertDialogFragment();
		
	}

	// inventoryManagement listeners
	@Override
	public void onInventoryManagementNoItems() {
		getNoInventoryItemsAlert();
		
	}

	@Override
	public void onCategoriesLoaded(ArrayList<String> categoryList) {
		// Forwarded so that the activity can pass the list to its category picker.
		mListener.onCategoriesLoaded(categoryList);
		
	}

	@Override
	public void onDepartmentsLoaded(ArrayList<String> depList) {
		mListener.onDepartmentsLoaded(depList);
	}
	
	private void loadFirstPageInventory(){ 
		Log.i(tag, "loadFirstPage");
		// Clearing first resets the page to "1", so the task asks for the first page.
		clearInventoryList();
		GetInventoryForManagementTask task = new GetInventoryForManagementTask("", "", currentPage, getActivity());
		task.setiListener(this);
		task.execute("");
		// clearInventoryList has cleared sInvSearch, so the scroll handler pages the browse list.
		searchBtn.setText("Search");
		searchField.setText("");
	}
	
	public void reloadInventory(){
		loadFirstPageInventory();
	}
	
	public void loadNextPage() {
		Log.i(tag, "loadNextPage");
		// The increment runs before the check, so finalPage reflects the page about to be
		// requested. With currentPage "2" and totalPages "3", this moves to "3" and loads it.
		// Called again, it leaves "3", sets finalPage, and loads nothing.
		incrementPage();
		if (!finalPage){
			//page exists, load inventory
			GetInventoryForManagementTask task = new GetInventoryForManagementTask("","", currentPage, getActivity());
			task.setiListener(this);
			task.execute("");
			searchBtn.setText("Search");
			searchField.setText("");
		}
	}
	
	public void loadNextPageSearch(){
		Log.i(tag, "searchInventory next page");
		incrementPage();
		// The search text and search-by value are read again from the widgets, so later edits
		// change the next page's query. The spinner value is passed as shown, without the "Any" to
		// empty mapping that performInventorySearch applies.
		if (!finalPage){
			//page exists, load inventory
			GetInventoryForManagementTask task = new GetInventoryForManagementTask(
					searchField.getText().toString(), searchBySpinner.getSelectedItem().toString(), currentPage, getActivity());
			task.setiListener(this);
			task.execute(sInvSearch);
		}
	}

	public void incrementPage(){
		// Precondition: both strings parse as integers. For example, current "3" and total "3"
		// leave the page at "3" and set finalPage to true.
		if(Integer.parseInt(currentPage)<Integer.parseInt(totalPages)){
			//increment currentPage if there is a next page
			finalPage = false;
			currentPage = String.valueOf((Integer.parseInt(currentPage)+1));
		}else
			finalPage = true;
	}
	
	private void clearInventoryList(){
		// Also drops search mode, so a caller that searches must set sInvSearch after this call.
		sInvSearch = null;
		inventoryList.clear();
		iAdapter.notifyDataSetChanged();
		currentPage = "1";
	}

	
	/*
	 *  ON CLICK LISTENERS
	 */
	
	public void getNoInventoryItemsAlert(){
		
		// Hides the progress bar before the alert. Pressing OK restarts from the first browse
		// page.
		if(progressBar.getVisibility() != View.GONE) {
			progressBar.setVisibility(View.GONE);
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setMessage("No items to load.")
				.setPositiveButton(getActivity().getString(R.string.ok), new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						loadFirstPageInventory();
					}
				});
			
		builder.create().show();
	}
	
	public void onItemSelected(AdapterView<?> parent, View view, int position,
			long id) {
		//onItemSelected of searchby spinner unused
		
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
		//onNothingSelected of searchby spinner unused
		
	}

	private void manageItem(int position){
		// The position indexes inventoryList directly, which is the list the adapter was built
		// over.
		mListener.onEditInventoryItem(inventoryList.get(position));
		
	}
	
	private void editQuantity(int position){
		mListener.onEditItemQuantity(inventoryList.get(position));
	}
	
	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch(id){
			case R.id.inventory_manage_searchbtn:
				performInventorySearch();
				break;
				
			case R.id.inventory_manage_reload_btn:	
				// Unlike loadFirstPageInventory, this leaves the search field and button text as
				// they are, but it still drops search mode and restarts at page one.
				clearInventoryList();
				GetInventoryForManagementTask task = new GetInventoryForManagementTask("", "", currentPage, getActivity());
				task.setiListener(this);
				task.execute();
				
				break;
			case R.id.inv_manage_additem_btn:	
				mListener.onAddItem();
				break;
		}
	}

	
	/*
	 *  INVENTORY SEARCH METHODS
	 */
	
	private void performInventorySearch() {
		clearInventoryList();
		// Set after clearInventoryList, which would otherwise reset it to null, so later scroll
		// loads stay in search mode.
		sInvSearch = searchField.getText().toString();
		String searchBy = searchBySpinner.getSelectedItem().toString();
		// The "Any" choice is sent as an empty search-by value.
		if (searchBy.equalsIgnoreCase("Any"))
			searchBy = "";
		
		GetInventoryForManagementTask task = new GetInventoryForManagementTask(searchField.getText().toString(), searchBy, currentPage, getActivity());
		task.setiListener(this);		
		task.execute();
	}

	
	/*
	 * LISTVIEW Listeners
	 */
	@Override
	public void onScrollStateChanged(AbsListView listview, int scrollState) {
		// get next page if exists -- listens for end of list
		if (inventoryListview.getLastVisiblePosition() == iAdapter.getCount()-1 && iAdapter.isEnd()){
			//REACHED THE END
			Log.i(tag, "End reached.");
			// Runs only when the last adapter row is visible and the adapter reports its end.
			// Clearing the flag before loading keeps later scroll-state changes from requesting
			// another page until isEnd is true again.
			iAdapter.setEnd(false);
			//load more items
			if (sInvSearch != null)
				loadNextPageSearch();
			else
				loadNextPage();
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// onScroll unused	
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View view,
			ContextMenu.ContextMenuInfo menuInfo) {
		MenuInflater inflater = getActivity().getMenuInflater();
		inflater.inflate(R.menu.menu_inventory_management, menu);

	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		final AdapterView.AdapterContextMenuInfo mInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();

		int position = mInfo.position;
		
		switch(item.getItemId()){
		
			case R.id.inventory_manage_edit_action:
				manageItem(position);
				return true;
				
			case R.id.inventory_manage_qty_action:
				editQuantity(position);
				return true;
			default:
				return super.onContextItemSelected(item);
		}

		
	}

	@Override
	public void onUpdateInventoryList(ArrayList<ePNInventoryItem> myList) {
	
		// Items are appended, not replaced, so successive pages accumulate. Only
		// clearInventoryList empties the list.
		for (ePNInventoryItem i : myList){
			inventoryList.add(i);
		}
		iAdapter.notifyDataSetChanged();		
	}

	@Override
	public void onEditInventoryItem(ePNInventoryItem myItem) {
		//onEditInventoryItem unused
		
	}

	@Override
	public void onEditItemQuantity(ePNInventoryItem myItem) {
		// onEditItemQuantity unused
	}

	@Override
	public void onPageInfoLoaded(String cPage, String tPages) {
		// Overwrites the local counter with the values the task reports, so the next increment
		// starts from the reported page.
		currentPage = cPage;
		totalPages = tPages;
	}


	@Override
	public void onAddItem() {
		// onAddItem not used
		
	}

}
