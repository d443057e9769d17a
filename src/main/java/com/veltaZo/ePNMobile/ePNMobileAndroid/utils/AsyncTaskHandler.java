package com.veltaZo.ePNMobile.ePNMobileAndroid.utils;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;

import com.veltaZo.ePNMobile.base.util.ProgressDialogFragment;
import com.veltaZo.ePNMobile.ePNMobileAndroid.screen.AlertDialogFragment;
import com.veltaZo.ePNMobile.ePNMobileAndroid.screen.AndroidScreen;
import com.veltaZo.ePNMobile.ePNMobileAndroid.screen.InventoryFragment;

import java.util.ArrayList;

/**
 * Receives the results of a fragment's AsyncTasks (obtainMessage(code).sendToTarget()) and acts on
 * them only while the fragment is resumed. Messages that arrive while it is paused are held and
 * delivered again by resume(), so no dialog is touched after onSaveInstanceState.
 */
public class AsyncTaskHandler extends Handler {

    private final ArrayList<Message> heldMessages = new ArrayList<Message>();
    /**
     * Held until the first resume(), which the fragment calls from onResume.
     */
    private boolean paused = true;
    private Activity activity;
    private ProgressDialogFragment progressDialog;

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    /**
     * The dialog the task showed in onPreExecute; codes 101 and 104 dismiss it.
     */
    public void setProgressDialog(ProgressDialogFragment progressDialog) {
        this.progressDialog = progressDialog;
    }

    public void pause() {
        paused = true;
    }

    /**
     * Sends the held messages again. They are handled after the caller's setActivity, which
     * follows resume() in onResume.
     */
    public void resume() {
        paused = false;
        while (!heldMessages.isEmpty()) {
            sendMessage(heldMessages.remove(0));
        }
    }

    @Override
    public void handleMessage(Message msg) {
        if (paused) {
            Message held = new Message();
            held.copyFrom(msg);
            heldMessages.add(held);
            return;
        }
        if (activity == null) {
            return;
        }

        switch (msg.what) {
            // current batch loaded (ActivityReportsLeftFragment) / ranged batch loaded (ActivityReportsRightFragment)
            case 101:
            case 104:
                progressDialog.dismiss();
                break;
            // current batch has no transactions
            case 100:
                AlertDialogFragment.setIsActivityReports(false);
                showAlert(AlertDialogFragment.ARCB_NOXACTS);
                break;
            // inventory search: bad reply or no items
            case 102:
                getInventoryFragment().getNoInventoryItemsAlert();
                break;
            // inventory search: service unavailable
            case 103:
                showAlert(AlertDialogFragment.INVENTORY_SEARCH_ERROR);
                break;
            // barcode search: service unavailable
            case 107:
                showAlert(AlertDialogFragment.SEARCH_BARCODE_ERROR);
                break;
            // barcode search: no item with that code
            case 108:
                getInventoryFragment().getBarcodeSearchNoItemAlert();
                break;
        }
    }

    private void showAlert(int type) {
        AlertDialogFragment.TYPE = type;
        ((AndroidScreen) activity).getAlertDialogFragment();
    }

    private InventoryFragment getInventoryFragment() {
        return (InventoryFragment) activity.getFragmentManager().findFragmentByTag("inventory_fragment_tag");
    }
}
