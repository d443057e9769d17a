/*
 * Runs the signature-capture step of a card payment. A custom drawing view records the
 * cardholder's strokes, and the fragment turns them into PNG bytes that it stores on the
 * transaction along with the chosen receipt options. onCreateView wires the buttons and hides or
 * disables controls according to transaction type, process type, connected device, settings and
 * printer availability. onActivityCreated then adds the drawing view and its stroke paint, and
 * onStart fills in the agreement text and the email field. Touch events widen a bounding box that
 * getScaledBitmap later crops to, rotates if needed and shrinks before PNG encoding. Submit checks
 * the signature size, email and phone, writes the results into myXact and hands control to the
 * hosting activity through OnSigcapListener, which also receives back and tip requests.
 */
package com.veltaZo.ePNMobile.ePNMobileAndroid.screen;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.veltaZo.ePNMobile.base.Globals;
import com.veltaZo.ePNMobile.base.Transaction;
import com.veltaZo.ePNMobile.base.device.CastlesMP200;
import com.veltaZo.ePNMobile.base.listeners.OKCancelListener;
import com.veltaZo.ePNMobile.base.printers.PrinterBase;
import com.veltaZo.ePNMobile.base.util.BluetoothService;
import com.veltaZo.ePNMobile.base.util.CheckPrinterStatusTask;
import com.veltaZo.ePNMobile.base.util.Logger;
import com.veltaZo.ePNMobile.base.util.MoneyUtils;
import com.veltaZo.ePNMobile.base.util.PaymentType;
import com.veltaZo.ePNMobile.base.util.ProcessType;
import com.veltaZo.ePNMobile.base.util.ServerCallUtils;
import com.veltaZo.ePNMobile.base.util.TransactionType;
import com.veltaZo.ePNMobile.base.util.ePNStringUtils;
import com.veltaZo.ePNMobile.ePNMobileAndroid.R;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.math.BigDecimal;

/**
 * Handles clicks for its own buttons and for dialogs, and receives callbacks from the email lookup
 * and the printer status task. The hosting activity must implement OnSigcapListener, or onAttach
 * throws.
 */
public class SigCapFragment extends AndroidFragment implements View.OnClickListener, DialogInterface.OnClickListener, OKCancelListener, ServerCallUtils.onServerCallListener, CheckPrinterStatusTask.checkPrinterStatusListener {
    private final String tag = "SigCapFragment";
    public static final int DLG_ALERT = 3;
    public static final int DLG_CANCEL = 6;
    public static final int DLG_CLEAR = 7;
    /**
     * Static, so one value is shared by every instance of this fragment. The dialog click handler
     * switches on it to decide what a button press means.
     */
    private static int activeDialog;
    /**
     * Read by the clear-dialog handler to choose between unlocking an accepted signature and
     * re-opening the tip.
     */
    private boolean bAccepted = false;
    /**
     * Receipt choices copied into the transaction on submit. The toggle methods keep the email and
     * text flags mutually exclusive, while printing is independent of both.
     */
    private boolean doEmailReceipt = false;
    private boolean doPrintReceipt = false;
    private boolean doTextReceipt = false;
    private ImageButton sigcap_back_button;
    private ImageButton sigcap_clear_button;
    private ImageButton sigcap_submit_button;
    private ImageButton emailReceiptBtn;
    private ImageButton textReceiptBtn;
    private ImageButton printReceiptBtn;
    private ImageView sigcap_card_image;
    private EditText sigcap_cdmemail_edittext;
    private EditText sigcapPhoneField;
    private SignatureField mySigCap;
    private TextView sigcap_addtip_button;
    private TextView receipt_textview;
    private Button btnTip;
    private Button btnAccept;
    private View vNote;
    private TextView tvEdTip;
    private FrameLayout sigcap_layerframe;
    /**
     * Set in onAttach from the hosting activity; receives back, submit and tip-screen requests.
     */
    private OnSigcapListener sigcapListener;
    private Paint mPaint;
    RelativeLayout.LayoutParams email_button_params;
    public static final String SIGCAP_FRAGMENT_TAG = "SigCap_Fragment_Tag";
    /**
     * Transaction this screen reads and updates; the tip, signature, receipt flags, email and
     * phone are written here.
     */
    private Transaction myXact;
    /**
     * View-level alpha on a 0 to 1 scale, used with setAlpha(float). The two int values below go
     * to the ImageView setAlpha(int) overload, which takes 0 to 255, so 150 dims an icon to about
     * 59 percent.
     */
    private final float DISABLED_VIEW_FLOAT = 0.5f;
    private final int DISABLED_ALPHA = 150;
    private final int ENABLED_ALPHA = 255;

    /**
     * Implemented by the hosting activity, which owns navigation. This fragment does not replace
     * itself; it only reports which action was requested.
     */
    public interface OnSigcapListener {

        /**
         * Call when the back button is pressed
         */
        public void back();
        /*
        Call when submit button is pressed
         */
        public void submit();
        /*
        Calld when add tip is clicked
         */
        public void loadTipScreen();
    }

    /**
     * Copies the transaction reference inherited from AndroidFragment at construction. If that
     * inherited field is later reassigned, myXact still points at the earlier object.
     */
    public SigCapFragment() {
        myXact = myTransaction;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The cast is the contract check. An activity lacking OnSigcapListener fails here at
            // attach time, with a message naming the required interface, rather than at the first
            // button press.
            sigcapListener = (OnSigcapListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " SigcapFragment: must implement OnSigcapListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.i(tag, "SigCapFrag: onCreate");
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Log.i(tag, "SigCapFrag: onCreateView");
        // Inflated with attachToRoot false because the framework attaches the returned view
        // itself.
        View v = inflater.inflate(R.layout.sigcap_fragment, container, false);

        sigcap_layerframe = (FrameLayout)v.findViewById(R.id.sigcap_layerframe);

        sigcap_addtip_button = (TextView)v.findViewById(R.id.sigcap_addtip);
        sigcap_addtip_button.setOnClickListener(this);
        // Must run before checkForMP200 and checkForTipSetting because it can set the tip button
        // back to VISIBLE. Those later checks only hide or disable it, so their result wins. It
        // needs sigcap_addtip_button, which is found just above.
        checkTranType();

        sigcap_back_button = (ImageButton)v.findViewById(R.id.sigcap_back);
        sigcap_back_button.setOnClickListener(this);

        sigcap_clear_button = (ImageButton)v.findViewById(R.id.sigcap_clear);
        sigcap_clear_button.setOnClickListener(this);

        sigcap_submit_button = (ImageButton)v.findViewById(R.id.sigcap_submit);
        sigcap_submit_button.setOnClickListener(this);

        sigcap_cdmemail_edittext = (EditText)v.findViewById(R.id.sigcap_cdmemail);

        emailReceiptBtn = (ImageButton)v.findViewById(R.id.sigcap_email_receipt_btn);
        emailReceiptBtn.setOnClickListener(this);

        printReceiptBtn = (ImageButton)v.findViewById(R.id.sigcap_print_receipt_btn);
        printReceiptBtn.setOnClickListener(this);

        receipt_textview = (TextView)v.findViewById(R.id.sigcap_receipt_text);

        textReceiptBtn = (ImageButton) v.findViewById(R.id.sigcap_text_receipt_btn);
        textReceiptBtn.setOnClickListener(this);

        email_button_params = (RelativeLayout.LayoutParams) receipt_textview.getLayoutParams();

        sigcap_card_image = (ImageView)v.findViewById(R.id.sigcap_card);

        sigcapPhoneField = (EditText) v.findViewById(R.id.sigcap_phone_num_field);

        // Disables back for EMV transactions; checkForMP200 below may disable it again for swiped
        // cards.
        checkForEMVXact();

        updateCardLogo();

        // Submit and clear start disabled. The first ACTION_MOVE on the signature view enables
        // both, so submitting needs at least one move event.
        disableSubmit();
        disableClear();

        checkForMP200();

        checkForTipSetting();

        checkTextReceipts();

        // A card reader that reports itself as a printer shows the print button at once. Otherwise
        // the button is hidden and an asynchronous status check decides.
        if (SigCap.getMyCardReader() != null && SigCap.getMyCardReader().isPrinter()) {
            printReceiptBtn.setVisibility(View.VISIBLE);
        } else {
            checkPrinterStatus();
        }

        return v;
    }

    /**
     * When text receipts are disallowed, both the button and the phone field are removed with
     * GONE, so doTextReceipt can't be switched on.
     */
    private void checkTextReceipts() {
        if (!Globals.allowTextReceipts()){
            textReceiptBtn.setVisibility(View.GONE);
            sigcapPhoneField.setVisibility(View.GONE);
        }
    }

    /**
     * The drawing view is created here, not in onCreateView, and added to the sigcap_layerframe
     * found there. Its bitmap is allocated only when the view is measured with exact sizes or
     * cleared.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        mySigCap = new SignatureField(getActivity());
        mySigCap.setPadding(getDpAsIntPx(5), getDpAsIntPx(5), getDpAsIntPx(5), getDpAsIntPx(5));
        sigcap_layerframe.addView(mySigCap);

        // mPaint is used by SignatureField: onDraw and touch_up draw strokes with it, so it must
        // exist before the first touch. Round joins and caps smooth the quadratic segments built
        // in touch_move.
        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mPaint.setDither(true);
        mPaint.setColor(Color.BLACK);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeJoin(Paint.Join.ROUND);
        mPaint.setStrokeCap(Paint.Cap.ROUND);
        mPaint.setStrokeWidth(2);
    }

    /**
     * Runs after checkTranType, so a disabled tip setting hides the tip button even for sales.
     */
    private void checkForTipSetting() {
        if (!Globals.allowTips())
            sigcap_addtip_button.setVisibility(View.GONE);
    }

    /*
    On a swiped MP200 transaction the back button is disabled and the tip can no longer be changed.
     */
    private void checkForMP200() {
        // getClass() == requires the exact device class, so a subclass does not match. The card
        // must also have been swiped.
        if (BluetoothService.getInstance().getDevice() != null &&
                BluetoothService.getInstance().getDevice().getClass() == CastlesMP200.class && myXact.CardData.isSwiped()) {
            sigcap_back_button.setEnabled(false);
            // Float overload of setAlpha, which fades the whole view to half opacity, unlike the
            // int image alpha used in checkForEMVXact.
            sigcap_back_button.setAlpha(DISABLED_VIEW_FLOAT);
            // A positive tip stays visible as the tip label plus the formatted amount, with the
            // button disabled. A zero or negative tip removes the button entirely.
            if (myXact.Tip.signum() > 0) {
                sigcap_addtip_button.setText(getResources().getString(R.string.tip_amount_label) + MoneyUtils.bDtoString(myXact.Tip));
                sigcap_addtip_button.setEnabled(false);
            } else {
                sigcap_addtip_button.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Public so the host can run it again. Returns hide the tip button and every other type shows
     * it, which can undo a hide made by an earlier check.
     */
    public void checkTranType() {
        if (myXact.TranType.get() == TransactionType.RETURN) {
            sigcap_addtip_button.setVisibility(View.GONE);
        } else {
            sigcap_addtip_button.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Shows the tip label and formatted amount when myXact.Tip is positive, and the add-tip text
     * otherwise.
     */
    public void updateTipButton() {
        if (myXact.Tip.signum() > 0) {
            sigcap_addtip_button.setText(getResources().getString(R.string.tip_amount_label)+MoneyUtils.bDtoString(myXact.Tip));
        } else
            sigcap_addtip_button.setText(getResources().getString(R.string.add_tip));
    }

    /**
     * Only credit payments get a logo. The card type's string form is matched by substring in the
     * order listed, and the first match picks the drawable; an unmatched type leaves the layout's
     * default image.
     */
    public void updateCardLogo() {
        if (myXact.PayType.get() == PaymentType.CREDIT) {
            String ccScheme = myXact.CardData.getCardType().toString();

            if (ccScheme.contains("Visa")) {
                sigcap_card_image.setImageResource(R.drawable.visa);
            } else if (ccScheme.contains("Mastercard")) {
                sigcap_card_image.setImageResource(R.drawable.mastercard);
            } else if (ccScheme.contains("Opticard")) {
                sigcap_card_image.setImageResource(R.drawable.creditcard);
            } else if (ccScheme.contains("Discover")) {
                sigcap_card_image.setImageResource(R.drawable.discover);
            } else if (ccScheme.contains("AMEX")) {
                sigcap_card_image.setImageResource(R.drawable.amex);
            } else if (ccScheme.contains("JCB")) {
                sigcap_card_image.setImageResource(R.drawable.jcb);
            } else if (ccScheme.contains("Diners")) {
                sigcap_card_image.setImageResource(R.drawable.dinersclub);
            }
        }
    }

    /**
     * Turning email on forces text off and disables the text button, so at most one electronic
     * receipt is chosen. Turning email off re-enables the text button but leaves doTextReceipt as
     * it is.
     */
    private void toggleEmailReceipt() {
        doEmailReceipt = !doEmailReceipt;
        if (doEmailReceipt) {
            emailReceiptBtn.setImageDrawable(getResources().getDrawable(R.drawable.emailreceipton));
            sigcap_cdmemail_edittext.setVisibility(View.VISIBLE);
            doTextReceipt = false;
            sigcapPhoneField.setVisibility(View.INVISIBLE);
            textReceiptBtn.setEnabled(false);
        } else {
            emailReceiptBtn.setImageDrawable(getResources().getDrawable(R.drawable.emailreceiptoff));
            sigcap_cdmemail_edittext.setVisibility(View.INVISIBLE);
            textReceiptBtn.setEnabled(true);
        }
    }

    /**
     * Print is independent of email and text; only the flag and the icon change.
     */
    private void togglePrintReceipt() {
        doPrintReceipt = !doPrintReceipt;
        if (doPrintReceipt) {
            printReceiptBtn.setImageDrawable(getResources().getDrawable(R.drawable.printreceipton));
        } else {
            printReceiptBtn.setImageDrawable(getResources().getDrawable(R.drawable.printreceiptoff));
        }
    }

    /**
     * Mirrors toggleEmailReceipt with the roles of email and text swapped.
     */
    private void toggleTextReceipt() {
        doTextReceipt = !doTextReceipt;
        if (doTextReceipt) {
            textReceiptBtn.setImageDrawable(getResources().getDrawable(R.drawable.texting_on));
            sigcapPhoneField.setVisibility(View.VISIBLE);
            doEmailReceipt = false;
            sigcap_cdmemail_edittext.setVisibility(View.INVISIBLE);
            emailReceiptBtn.setEnabled(false);
        } else {
            textReceiptBtn.setImageDrawable(getResources().getDrawable(R.drawable.texting_off));
            sigcapPhoneField.setVisibility(View.INVISIBLE);
            emailReceiptBtn.setEnabled(true);
        }
    }

    /**
     * Runs after onActivityCreated, so the layout is attached and getActivity().findViewById can
     * reach sigcap_agree.
     */
    @Override
    public void onStart() {
        super.onStart();

        // Only a swiped card triggers the server lookup. ServerCallComplete shows the email found
        // later on the UI thread, as updateScreen does.
        getCDBE_Email();

        TextView agree_textview = (TextView)getActivity().findViewById(R.id.sigcap_agree);

        // Check and credit payments both show the credit agreement; every other payment type falls
        // to default and shows the general payment agreement.
        switch (myXact.PayType.get()) {
            default:
                agree_textview.setText(R.string.payment_agreement);
                break;
            case PaymentType.CHECK:
                agree_textview.setText(R.string.credit_agreement);
                break;
            case PaymentType.CREDIT:
                agree_textview.setText(R.string.credit_agreement);
                break;
        }

        // updateScreen fills the email field from whatever myXact.Email holds now;
        // ServerCallComplete calls it again when the lookup finishes.
        updateScreen();
        updateTipButton();

    }

    @Override
    public void onStop() {
        Log.i(tag, "SigCapFrag: onStop");
        super.onStop();
    }

    @Override
    public void onResume() {
        Log.i(tag, "SigCapFrag: onResume");
        super.onResume();
    }

    @Override
    public void onPause() {
        Log.i(tag, "SigCapFrag: onPause");
        super.onPause();
    }

    /**
     * mySigCap.reset recycles the bitmap after the framework teardown, releasing its pixel memory.
     * Precondition: onActivityCreated has created mySigCap and its bitmap has been allocated.
     */
    @Override
    public void onDestroy() {
        myLogger.logString("SigCapFrag: onDestory");
        super.onDestroy();
        mySigCap.reset();
    }

    /**
     * Starts the lookup only for swiped cards; other cards keep myXact.Email as it stands.
     * Registering this fragment as listener routes completion to ServerCallComplete.
     */
    public void getCDBE_Email() {
        Context appContext = getActivity().getApplicationContext();

        if (myXact.CardData.isSwiped()) {
            ServerCallUtils myServerUtils = new ServerCallUtils(appContext);
            myServerUtils.setListener(this);

            // The task is an inner class, so it is created through the ServerCallUtils instance.
            // execute returns at once, and completion may arrive after this fragment has left its
            // activity.
            myServerUtils.new getCDBE_Email().execute();
        }
    }

    /**
     * Sets the tip to zero without touching the signature or the tip button text.
     */
    public void clearTip() {
        myXact.Tip = BigDecimal.ZERO;
    }

    /**
     * Zeroes the tip and wipes the signature; onActivityResult calls it when option 1 comes back.
     */
    public void clear() {
        myXact.Tip = BigDecimal.ZERO;
        myXact.Amount.add(myXact.Tax);
        mySigCap.clear();
    }

    /**
     * Updates the sigcap screen with the attached cardholder email provided by the database etc.
     */
    private void updateScreen() {
        // An empty or null email leaves doEmailReceipt unchanged; only the off icon is shown and
        // the field is hidden. A stored email switches email receipts on, so a second call after
        // the server lookup can turn the option on.
        if (ePNStringUtils.isEmptyORNull(myXact.Email)) {
            emailReceiptBtn.setImageDrawable(getResources().getDrawable(R.drawable.emailreceiptoff));
            sigcap_cdmemail_edittext.setVisibility(View.INVISIBLE);
        } else {
            doEmailReceipt = true;
            emailReceiptBtn.setImageDrawable(getResources().getDrawable(R.drawable.emailreceipton));
            sigcap_cdmemail_edittext.setVisibility(View.VISIBLE);
        }
        // The field text is replaced in both branches, so anything typed before the lookup
        // callback arrives is overwritten.
        sigcap_cdmemail_edittext.setText(myXact.Email);
    }

    /**
     * Passes when email receipts are off or the field is empty; only non-empty text is checked. On
     * failure, the static AlertDialogFragment.TYPE is set before getAlertDialogFragment is called.
     */
    private boolean validateEmail() {
        String text = sigcap_cdmemail_edittext.getText().toString();

        if (doEmailReceipt && !text.isEmpty()) {
            if (!ePNStringUtils.validateEmail(text)) {
                AlertDialogFragment.TYPE = AlertDialogFragment.INVALID_SIGNATURE_EMAIL;
                getAlertDialogFragment();
                return false;
            }
        }
        return true;
    }

    /**
     * Checked only when text receipts are on. An invalid number paints the field with a red border
     * and blocks submit, without showing a dialog.
     */
    private boolean validatePhoneNumber() {
        String num = sigcapPhoneField.getText().toString();
        if (doTextReceipt) {
            if (!ePNStringUtils.validatePhoneNumber(num)) {
                  sigcapPhoneField.setBackgroundDrawable(getResources().getDrawable(R.drawable.entry_box_red_border));
                  return false;
            }
        }
         return true;
    }

    /**
     * Dispatches by view id for the buttons registered in onCreateView; unknown ids are ignored.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.sigcap_addtip:
                sigcapListener.loadTipScreen();
                break;
            case R.id.sigcap_back:
                sigcapListener.back();
                break;
            // Wipes the strokes and disables clear and submit again, restoring the state
            // onCreateView set up.
            case R.id.sigcap_clear:
                Log.i(tag, "Clear");
                mySigCap.clear();
                disableClear();
                disableSubmit();
                break;
            case R.id.sigcap_submit:

                // isSignatureGood encodes the PNG to measure it. A signature that is too small
                // makes submit do nothing, with no message.
                if (mySigCap.isSignatureGood()) {

                    // Read before validation; validateEmail reads the same field.
                    String email = sigcap_cdmemail_edittext.getText().toString();

                    if (!validateEmail())
                        return;

                    if (!validatePhoneNumber()) {
                        return;
                    }

                    // Disabled before the hand-off, so further taps on submit are not delivered
                    // while the host proceeds.
                    disableSubmit();
                    // Encodes the PNG a second time, because the bytes produced by isSignatureGood
                    // were discarded.
                    myXact.Signature = mySigCap.toByteArray();
                    myXact.bPrintReceipt = doPrintReceipt;
                    myXact.bEmailReceipt = doEmailReceipt;
                    myXact.bTextReceipt = doTextReceipt;



                    // Email and phone are copied only when their option is on, so an unchosen
                    // field leaves the transaction's value as it was.
                    if (doEmailReceipt) {
                        myXact.Email = email;
                    }

                    if (doTextReceipt) {
                        myXact.setPhone(sigcapPhoneField.getText().toString());
                    }


                    // The transaction is fully updated before the host is told to continue.
                    sigcapListener.submit();
                }
                break;
            case R.id.sigcap_email_receipt_btn:
                toggleEmailReceipt();
                break;
            case R.id.sigcap_print_receipt_btn:
                togglePrintReceipt();
                break;

            case R.id.sigcap_text_receipt_btn:
                toggleTextReceipt();
                break;
            default:
                break;
        }
    }

    public void doKeypadClicked(View v) {

    }

    @Override
    public void cancel() {

    }

    private void alert(String msg) {
    }

    private void updateTransact() {

    }

    /**
     * Inner class so it can use the fragment's mPaint, tag, myLogger and button enable/disable
     * methods. Committed strokes live in mBitmap, drawn through mCanvas; the stroke in progress
     * lives in mPath; xMin to yMax track the signed area for cropping.
     */
    public class SignatureField extends View {
        /**
         * Quality hint for Bitmap.compress; PNG is lossless, and the platform ignores the quality
         * for it.
         */
        private static final int BMP_COMPRESS_VALUE = 10;
        private static final int OUTPUT_WIDTH = 300;  //300 pixels for compressed signature
        /**
         * A cropped, rotated and scaled signature must be wider and taller than this many pixels
         * to count as good.
         */
        private static final int WIDTH_HEIGHT_COMPARE_VALUE = 5;
        /**
         * Minimum movement, in pixels on either axis, before touch_move adds a segment;
         * update_bounds also uses it to pad the bounds.
         */
        private static final float TOUCH_TOLERANCE = 4;

        private Bitmap mBitmap;
        private Canvas mCanvas;
        private Path mPath;
        private Paint mBitmapPaint;
        private boolean bGoodSignature;
        private boolean bEnabled = true;
        // Coordinates kept at Integer Min Value so that values can range to
        // zero.
        private int fieldWidth = 340;
        private int fieldHeight = 480;
        /**
         * Integer.MIN_VALUE marks an unset bound. Touches and findBounds update these values, and
         * getScaledBitmap reads them.
         */
        private int xMin, xMax, yMin, yMax;
        /**
         * Last point accepted into the current path.
         */
        private float mX, mY;

        /**
         * Sets the size used when the view is measured UNSPECIFIED; EXACTLY or AT_MOST measurement
         * overwrites it. The bitmap is created lazily in initField.
         */
        public SignatureField(int width, int height, Context context) {
            super(context);
            this.fieldWidth = width;
            this.fieldHeight = height;
            mBitmap = null;
            clearBounds();
        }

        public SignatureField(Context c) {
            super(c);
            mBitmap = null;
            clearBounds();
        }

        /**
         * Creates a blank bitmap of fieldWidth by fieldHeight, or rescales an existing one to that
         * size without filtering, then rebuilds the canvas, path and paint. Each call resets
         * bGoodSignature, which is valid again only after isSignatureGood runs.
         */
        private void initField() {
            if (mBitmap == null)
                mBitmap = Bitmap.createBitmap(fieldWidth, fieldHeight,
                        Bitmap.Config.ARGB_8888);
            else if (mBitmap.getWidth() != fieldWidth
                    || mBitmap.getHeight() != fieldHeight)
                mBitmap = Bitmap.createScaledBitmap(mBitmap, fieldWidth,
                        fieldHeight, false);

            // The canvas draws into mBitmap, so touch_up's drawPath changes the bitmap's pixels.
            mCanvas = new Canvas(mBitmap);
            mPath = new Path();
            mBitmapPaint = new Paint(Paint.DITHER_FLAG);
            bGoodSignature = false;
        }

        public int getxMin() {
            return xMin;
        }

        public void setxMin(int xMin) {
            this.xMin = xMin;
        }

        public int getxMax() {
            return xMax;
        }

        public void setxMax(int xMax) {
            this.xMax = xMax;
        }

        public int getyMin() {
            return yMin;
        }

        public void setyMin(int yMin) {
            this.yMin = yMin;
        }

        public int getyMax() {
            return yMax;
        }

        public void setyMax(int yMax) {
            this.yMax = yMax;
        }

        public boolean isbEnabled() {
            return bEnabled;
        }

        public void setbEnabled(boolean bEnabled) {
            this.bEnabled = bEnabled;
        }

        /**
         * Sets all four bounds to the sentinel. With an empty box, getScaledBitmap clamps x and y
         * to 0 and w and h to 1, giving a 1x1 crop that isSignatureGood rejects.
         */
        private void clearBounds() {
            myLogger.logString("clearBounds: Clearing Bounds");
            setxMin(Integer.MIN_VALUE);
            setxMax(Integer.MIN_VALUE);
            setyMin(Integer.MIN_VALUE);
            setyMax(Integer.MIN_VALUE);
        }

        /**
         * Scans every pixel, 163,200 getPixel calls at the default 340x480. The outer loop
         * walks columns (x) and the inner loop walks rows (y).
         * Only pixels exactly equal to mBitmapPaint's color count. Antialiased edge pixels of a
         * stroke are skipped.
         */
        private void findBounds() {
            // Only setSignature calls this, to rebuild the box for a loaded image. Bounds restart
            // from the sentinel so a previous drawing's box does not survive.
            if (mBitmap == null)
                return;

            clearBounds();
            for (int x = 0; x < mBitmap.getWidth(); x++) {
                for (int y = 0; y < mBitmap.getHeight(); y++) {
                    if (mBitmap.getPixel(x, y) == mBitmapPaint.getColor()) {
                        if (xMin == Integer.MIN_VALUE || xMin > x)
                            setxMin(x);
                        if (xMax == Integer.MIN_VALUE || xMax < x)
                            setxMax(x);
                        if (yMin == Integer.MIN_VALUE || yMin > y)
                            setyMin(y);
                        if (yMax == Integer.MIN_VALUE || yMax < y)
                            setyMax(y);
                    }
                }
            }
        }

        /**
         * Replaces the drawing with decoded PNG bytes, resizes it to the field and recomputes the
         * bounds from pixels rather than touches. If decoding fails, BitmapFactory returns null
         * and initField starts a blank field.
         */
        public void setSignature(byte[] PNGBytes) {
            mBitmap = BitmapFactory.decodeStream(new ByteArrayInputStream(
                    PNGBytes));
            initField();
            findBounds();
        }

        /**
         * Keeps the enabled state in bEnabled alone. Disabling blocks onTouchEvent and clear
         * without greying the view.
         */
        @Override
        public void setEnabled(boolean enabled) {
            bEnabled = enabled;
        }

        @Override
        public boolean isEnabled() {
            return bEnabled;
        }

        /*
         * Returns whether or not a signature chunk of bytes meets signature
         * requirements (> some threshold of width and height)
         */
        public boolean isSignatureGood() {
            // Called only for its side effect on bGoodSignature; the encoded stream is discarded.
            getPNGStream();

            return bGoodSignature;
        }

        /**
         * A disabled field ignores clear, which keeps an accepted signature. Otherwise the bitmap
         * is dropped, so initField allocates a blank one at the current field size.
         */
        public void clear() {
            if (!bEnabled)
                return;
            mBitmap = null;
            initField();
            clearBounds();
            invalidate();
        }

        /**
         * Recycling frees the pixel buffer. After this, the field must not be encoded until
         * initField runs again.
         */
        public void reset() {
            mBitmap.recycle();
            mBitmap = null;
        }

        /**
         * Crops, rotates and scales through getScaledBitmap, judges the size of that result, then
         * encodes it as PNG. isSignatureGood, toHexString, toByteArray and toString all go through
         * here, so each call repeats the full encode.
         */
        private ByteArrayOutputStream getPNGStream() {
            Log.i(tag, "getPNGStream: START");
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            Log.i(tag, "getPNGStream: Getting Scaled Version");
            Bitmap myBitmap = getScaledBitmap();
            Log.i(tag, "getPNGStream: Scaled Version Width: "
                    + myBitmap.getWidth());
            Log.i(tag, "getPNGStream: Scaled Version Height: "
                    + myBitmap.getHeight());
            // Example: a 600x8 crop scales to 300x4 and fails on height, even though the drawn
            // area was 8 pixels tall.
            if (myBitmap.getWidth() > WIDTH_HEIGHT_COMPARE_VALUE
                    && myBitmap.getHeight() > WIDTH_HEIGHT_COMPARE_VALUE) {
                bGoodSignature = true;
            } else {
                bGoodSignature = false;
            }
            Log.i(tag, "getPNGStream: Converting to PNG");
            myBitmap.compress(Bitmap.CompressFormat.PNG, BMP_COMPRESS_VALUE,
                    bytes);
            Log.i(tag, "getPNGStream: DONE");
            return bytes;
        }

        public Bitmap getScaledBitmap() {
            return getScaledBitmap(OUTPUT_WIDTH);
        }

        /**
         * Cuts the bounding box out of the drawing, turns tall or roughly square crops a quarter
         * turn, and shrinks anything wider than targetWidth while keeping the aspect ratio.
         */
        public Bitmap getScaledBitmap(int targetWidth) {
            int w = mBitmap.getWidth();
            int h = mBitmap.getHeight();
            // X or Y can be negative, so clamp them to zero.
            int x = xMin >= 0 ? xMin : 0;
            int y = yMin >= 0 ? yMin : 0;
            // Bounds past the bitmap are capped at its edge. Example with a 340x480 bitmap and a
            // box of x 48..290, y 99..160: x=48, y=99, w=242, h=61.
            w = (xMax < w ? xMax : w) - x;
            h = (yMax < h ? yMax : h) - y;
            // No zero widths or heights.
            w = w <= 0 ? 1 : w;
            h = h <= 0 ? 1 : h;

            Bitmap bmp = Bitmap.createBitmap(mBitmap, x, y, w, h);
            float oWidth = (float) w;
            float oHeight = (float) h;

            // Continuing the example, 242/61 is about 3.97, so there is no rotation. A 100x80 crop
            // has ratio 1.25 and is rotated to 80x100.
            float ratio = oWidth / oHeight;

            Log.i(tag, "getScaledBitmap: Ratio (W/H) - "
                    + String.format("%1.3f", ratio));
            Log.i(tag, "getScaledBitmap: Rotating?");
            Matrix matrix = new Matrix();
            // Below 2:1 the crop is rotated 90 degrees counterclockwise; postRotate(0) leaves the
            // identity matrix.
            if (ratio < 2) {
                matrix.postRotate(-90);
                Log.i(tag, "getScaledBitmap: Rotate");
            } else {
                matrix.postRotate(0);
                Log.i(tag, "getScaledBitmap: No Rotate");
            }

            // Filtering is on; with the identity matrix this is an unrotated copy of the same
            // size.
            Bitmap rotatedBitmap = Bitmap.createBitmap(bmp, 0, 0, w, h,
                    matrix, true);
            int nWidth = rotatedBitmap.getWidth();
            int nHeight = rotatedBitmap.getHeight();

            float nRatio = (float) nWidth / (float) nHeight;
            // Only images wider than the target shrink; narrower ones are not enlarged. Example:
            // 600x100 has nRatio 6 and becomes 300x50, while the 242x61 example stays as it is.
            if (nWidth > targetWidth) {
                Log.i(tag, "getScaledBitmap: Scaling");
                int outWidth = targetWidth;
                int outHeight = (int) ((float) outWidth / nRatio);
                Log.i(tag, "getScaledBitmap: Scaling: W" + outWidth);
                Log.i(tag, "getScaledBitmap: Scaling: H" + outHeight);

                rotatedBitmap = Bitmap.createScaledBitmap(rotatedBitmap,
                        outWidth, outHeight, true);
            }

            return rotatedBitmap;
        }

        /**
         * Hex text of the same PNG bytes, for callers that need a string form.
         */
        public String toHexString() {
            ByteArrayOutputStream PNGStream = getPNGStream();

            return ePNStringUtils.toHexString(PNGStream
                    .toByteArray());
        }

        /**
         * Raw PNG bytes; submit stores these in myXact.Signature.
         */
        public byte[] toByteArray() {
            ByteArrayOutputStream PNGStream = getPNGStream();

            return PNGStream.toByteArray();
        }

        /**
         * Returns the PNG bytes decoded as text in the platform default charset, not a description
         * of the view.
         */
        @Override
        public String toString() {
            ByteArrayOutputStream PNGStream = getPNGStream();

            return PNGStream.toString();
        }

        @Override
        protected void onSizeChanged(int w, int h, int oldw, int oldh) {
            super.onSizeChanged(w, h, oldw, oldh);
        }

        /**
         * Reports the measured size. Only when both specs are EXACTLY does it allocate the bitmap
         * at that size; under AT_MOST the size is recorded, but no bitmap exists until clear or a
         * later exact pass.
         */
        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // Work out our specs
            specInfo(widthMeasureSpec, "Width");
            specInfo(heightMeasureSpec, "Height");
            // Set the width and height based on the measures.
            setMeasuredDimension(measureWidth(widthMeasureSpec),
                    measureHeight(heightMeasureSpec));
            // Check to see if we have exact layout.
            if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.EXACTLY
                    && MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY) {
                // Each exact pass also rescales any existing drawing to the new size and resets
                // bGoodSignature.
                initField();
            }
        }

        private void specInfo(int sp, String dimension) {
            if (dimension.equals("Height")) {
                getSuggestedMinimumHeight();
            } else if (dimension.equals("Width")) {
                getSuggestedMinimumWidth();
            }

            MeasureSpec.getMode(sp);
            MeasureSpec.getSize(sp);
        }

        /**
         * EXACTLY and AT_MOST both take the full offered size and store it in fieldHeight.
         * UNSPECIFIED falls back to fieldHeight, which is 480 unless the size constructor set it.
         */
        private int measureHeight(int measureSpec) {
            int result = 0;
            int specMode = MeasureSpec.getMode(measureSpec);
            int specSize = MeasureSpec.getSize(measureSpec);

            switch (specMode) {
                case MeasureSpec.EXACTLY:
                case MeasureSpec.AT_MOST:
                    // Take the size we were given
                    result = specSize;
                    fieldHeight = result;
                    break;
                case MeasureSpec.UNSPECIFIED:
                    // Keep the current field height
                    result = fieldHeight;
                    break;
                default:
                    break;
            }
            return result;
        }

        /**
         * Same rules as measureHeight, applied to fieldWidth, which is 340 unless the size
         * constructor set it.
         */
        private int measureWidth(int measureSpec) {
            int result = 0;

            int specMode = MeasureSpec.getMode(measureSpec);
            int specSize = MeasureSpec.getSize(measureSpec);

            switch (specMode) {
                case MeasureSpec.EXACTLY:
                case MeasureSpec.AT_MOST:
                    result = specSize;
                    fieldWidth = result;
                    break;
                case MeasureSpec.UNSPECIFIED:
                    result = fieldWidth;
                    break;
                default:
                    break;
            }
            return result;
        }

        /**
         * Nothing is drawn until a bitmap exists. Committed strokes come from the bitmap, and the
         * unfinished path is drawn on top with mPaint, so the current stroke shows while the
         * finger moves.
         */
        @Override
        protected void onDraw(Canvas canvas) {
            if (mBitmap == null)
                return;
            canvas.drawBitmap(mBitmap, 0, 0, mBitmapPaint);
            canvas.drawPath(mPath, mPaint);
        }

        /**
         * A new stroke discards any leftover path, records its start in the bounds and calls the
         * fragment's allowAccept.
         */
        private void touch_start(float x, float y) {
            mPath.reset();
            mPath.moveTo(x, y);
            mX = x;
            mY = y;
            update_bounds();
            allowAccept();
        }

        /**
         * Moves shorter than 4 px on both axes are ignored, which reduces the point count.
         * Accepted moves add a quadratic curve with the previous point as control and the midpoint
         * as end, which smooths the line. The bounds follow the last accepted point, not the raw
         * touch.
         */
        private void touch_move(float x, float y) {
            float dx = Math.abs(x - mX);
            float dy = Math.abs(y - mY);
            if (dx >= TOUCH_TOLERANCE || dy >= TOUCH_TOLERANCE) {
                mPath.quadTo(mX, mY, (x + mX) / 2, (y + mY) / 2);
                mX = x;
                mY = y;
                update_bounds();
            }
        }

        /**
         * The line ends at mX, mY, so touch points rejected by the tolerance after the last
         * accepted one are not drawn.
         */
        private void touch_up() {
            mPath.lineTo(mX, mY);
            // commit the path to our offscreen
            mCanvas.drawPath(mPath, mPaint);
            // kill this so we don't double draw
            mPath.reset();
        }

        /**
         * Pads the box around the last point. A touch at (100.0, 50.0) on an empty box gives xMin
         * 98, xMax 103, yMin 49, yMax 53. The max tests need no sentinel check because any
         * coordinate exceeds Integer.MIN_VALUE.
         */
        private void update_bounds() {
            if (mX < xMin || xMin == Integer.MIN_VALUE)
                setxMin((int) (mX - TOUCH_TOLERANCE / 2));
            if (mX > xMax)
                setxMax((int) (mX) + (int) (TOUCH_TOLERANCE / 2 + 1));
            if (mY < yMin || yMin == Integer.MIN_VALUE)
                setyMin((int) (mY) - 1);
            if (mY > yMax)
                setyMax((int) (mY) + (int) (TOUCH_TOLERANCE / 2 + 1));

        }

        /**
         * Returning true claims the gesture, so later MOVE and UP events arrive. A disabled field
         * returns false and draws nothing.
         */
        @Override
        public boolean onTouchEvent(MotionEvent event) {

            if (!isbEnabled())
                return false;

            float x = event.getX();
            float y = event.getY();

            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    touch_start(x, y);
                    invalidate();
                    break;
                // Buttons are enabled on every move event, before touch_move's tolerance check, so
                // even a movement too small to draw enables submit. isSignatureGood still rejects
                // tiny marks.
                case MotionEvent.ACTION_MOVE:
                    enableClear();
                    enableSubmit();
                    touch_move(x, y);
                    invalidate();
                    break;
                case MotionEvent.ACTION_UP:
                    touch_up();
                    invalidate();
                    break;
            }
            return true;
        }
    }

    /**
     * Hides the print button until the task's listener callback reports a printer; pHandler is
     * handed to the task.
     */
    private void checkPrinterStatus() {
        printReceiptBtn.setVisibility(View.GONE);

        CheckPrinterStatusTask task = new CheckPrinterStatusTask(getActivity(), pHandler);
        task.setListener(this);
        task.execute();
    }

    public void checkPowaPrinterStatus() {
    }

    /**
     * Callback from CheckPrinterStatusTask: true shows the print button and false hides it.
     */
    @Override
    public void onCheckPrinterStatusConcluded(Boolean printer) {
        if (printer) {
            printReceiptBtn.setVisibility(View.VISIBLE);
        } else {
            printReceiptBtn.setVisibility(View.GONE);
        }
    }

    /**
     * Request code 1 with the option extra equal to 1 zeroes the tip and wipes the signature
     * through clear; other results are ignored.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1) {

            if (data.getIntExtra("com.veltaZo.ePNAndroid.tablet.screen.Option", 0) == 1){
                clear();
            }
        }
    }


    /**
     * Writes only when the shared Logger's debug flag is set.
     */
    private void log(String msg) {
        if (Logger.getLogger().debugFlag())
            Log.i("ePNMobileFilter", msg);
    }

    /**
     * ImageView setAlpha(int) works on a 0 to 255 scale, where 255 is fully opaque.
     */
    public void enableSubmit() {
        sigcap_submit_button.setEnabled(true);
        sigcap_submit_button.setAlpha(ENABLED_ALPHA);
    }

    public void disableSubmit() {
        sigcap_submit_button.setEnabled(false);
        sigcap_submit_button.setAlpha(DISABLED_ALPHA);
    }

    public void enableClear() {
        sigcap_clear_button.setEnabled(true);
        sigcap_clear_button.setAlpha(ENABLED_ALPHA);
    }

    public void disableClear() {
        sigcap_clear_button.setEnabled(false);
        sigcap_clear_button.setAlpha(DISABLED_ALPHA);
    }

    /**
     * Uses the int image alpha of 150, not the float view alpha that checkForMP200 uses, so the
     * two disabled looks differ.
     */
    private void checkForEMVXact() {
        if (myXact.getProcessType() == ProcessType.EMV) {
            sigcap_back_button.setEnabled(false);
            sigcap_back_button.setAlpha(DISABLED_ALPHA);
        }
    }

    /**
     * activeDialog decides which dialog the press belongs to; alert dialogs need no action.
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {
        switch (activeDialog) {
            case DLG_ALERT:
                break;
            // Confirming the cancel dialog resets the transaction and marks it complete; any other
            // button leaves it untouched.
            case DLG_CANCEL:
                dialog.cancel();

                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        myXact.reset();
                        myXact.bComplete = true;
                        break;
                }
                break;
            // Confirming clear either unlocks an accepted signature or, when a tip is set, clicks
            // the tip button again. In both cases the email area is refreshed and the drawing
            // wiped.
            case DLG_CLEAR:
                dialog.cancel();
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        if (bAccepted) {
                            btnAccept.setText("ACCEPT");
                            mySigCap.setEnabled(true);
                            bAccepted = false;
                            vNote.setVisibility(View.GONE);
                            tvEdTip.setClickable(true);

                        } else {
                            if (myXact.Tip.signum() > 0) {
                                btnTip.performClick();
                            }
                        }
                        updateScreen();
                        mySigCap.clear();
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        break;
                }
                break;
        }
    }

    protected void allowAccept() {
    }

    /**
     * Confirmation through OKCancelListener wipes the signature.
     */
    @Override
    public void ok() {
        mySigCap.clear();
    }

    /**
     * Runs when the email lookup ends. updateScreen touches views, so it is posted with
     * runOnUiThread. getActivity() returns null once the fragment is detached, so the resulting
     * NPE is caught and logged.
     */
    @Override
    public void ServerCallComplete() {
        try {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    updateScreen();
                }
            });
        } catch (NullPointerException e) {
            Log.i(tag, "SigCapFragment is null. May have been caused from back button.");
        }
    }

    /**
     * Handler given to CheckPrinterStatusTask: PRINTER_CONNECTED_MSG shows a long toast, and other
     * message codes are ignored.
     */
    private final Handler pHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case PrinterBase.PRINTER_CONNECTED_MSG:
                    Toast.makeText(getActivity(), "Powa Connected", Toast.LENGTH_LONG).show();
                    break;
            }
        }
    };
}
