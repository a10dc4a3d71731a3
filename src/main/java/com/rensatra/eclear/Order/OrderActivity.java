/*
 * Shows an order form for one instrument, polls a live quote for it plus an index header, and
 * submits orders to the server. onResume posts IndicesRunnable and SingleFeedRunnable on their
 * handlers, and each sends an HttpCall request. The result callbacks parse the reply, update the
 * shared maps in Logs, refresh the views and post the next poll with the maximum timer, but only
 * while isActivityResumed is true; onPause removes any pending posts. A trade goes through
 * isValidInput, then a confirmation dialog, then onBtnTradeClick, which encrypts and URL-encodes
 * each field into an OrderPlain query; OrderCallResultProcess re-enables the button and reports
 * the outcome. The settings dialogs report back through onDialogPositiveClick, and the
 * isScripDialog and isVolumeDialog flags decide which dialog's fields are read.
 */
package com.rensatra.eclear.Order;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.InputFilter;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.rensatra.eclear.Beans.AccountBean;
import com.rensatra.eclear.Beans.IndicesBean;
import com.rensatra.eclear.Beans.MarketFeedBean;
import com.rensatra.eclear.Component.AutoResizeTextView;
import com.rensatra.eclear.Component.HttpCall;
import com.rensatra.eclear.Login.LoginActivity;
import com.rensatra.eclear.OtherUtils.AppConfig;
import com.rensatra.eclear.OtherUtils.CallReturn;
import com.rensatra.eclear.OtherUtils.ChangeStatus;
import com.rensatra.eclear.OtherUtils.DatabaseHandler;
import com.rensatra.eclear.OtherUtils.DecimalDigitsInputFilter;
import com.rensatra.eclear.OtherUtils.Logs;
import com.rensatra.eclear.OtherUtils.NoticeDialogListener;
import com.rensatra.eclear.OtherUtils.PingPongCallResultProcess;
import com.rensatra.eclear.OtherUtils.Utilities;
import com.rensatra.eclear.Profile.HomeActivity;
import com.rensatra.eclear.R;
import com.rensatra.eclear.Settings.GetPassCodeActivity;

import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;

public class OrderActivity extends Activity implements NoticeDialogListener {

    /**
     * One static Utilities instance is shared by every instance of this activity; its Encrypt
     * method is applied to almost every query value sent from this screen.
     */
    private static Utilities utilities = new Utilities();

    /**
     * Every warning reuses this view and this toast, so each caller sets toastText just before
     * show(); the text on screen is whatever was set last.
     */
    private TextView toastText;
    private Toast toast;

    /**
     * Created fresh for each submission in onBtnTradeClick and set back to null by
     * dismissProgressDialog; OrderCallResultProcess dismisses it when the server answers.
     */
    private ProgressDialog pDialog;
    /**
     * Set in onCreate before any spinner is filled, because the adapters and the colour lookups in
     * setMarketRate use it.
     */
    private  Context context;
    /**
     * scrip and market together name the instrument: joined as "scrip:market", they are the key
     * into Logs.allScripBean and the symbollist of the singlefeed poll, and the scrip dialog
     * replaces both.
     */
    private String scrip;
    private String market;
    private String confirmation;
    /**
     * Tell onDialogPositiveClick which settings dialog sent its result, so the fragment is cast to
     * the right type; both flags survive recreation through onSaveInstanceState.
     */
    private boolean isVolumeDialog = false;
    private boolean isScripDialog = false;
    /**
     * Step sizes for the plus and minus buttons: volumeUpDown is loaded from preferences or from
     * the volume dialog, priceUpDown from the price dialog, and limitPriceUpDown is never changed
     * after this line.
     */
    private long volumeUpDown = 1;
    private double priceUpDown = 0.01;
    private double limitPriceUpDown = 0.01;

    private Spinner spinnerOrderType;
    private Spinner spinnerAccount;
    private Spinner spinnerTrade;
    private EditText txtPIN;
    private Button btnForgotPIN;
    private Button btnTrade;
    private ImageButton btnBack;
    private ImageButton btnVolumeSettings;
    private ImageButton btnPriceSettings;
    /**
     * A single error dialog built in onCreate; showDialog swaps its message and shows it again, so
     * two errors never stack.
     */
    private AlertDialog dialog;


    private SharedPreferences settings;

    /**
     * The index whose value and change are shown in the header; UpdateIndex reassigns it from
     * Logs.indicesBeanMap on every refresh.
     */
    private IndicesBean indicesBeanObjCurrent = new IndicesBean();

    private AutoResizeTextView txtScrip;
    private TextView txtBuy;
    private TextView txtSell;
    private TextView txtSellVolume;
    private TextView txtChange;
    private TextView txtBuyVolume;
    private AutoResizeTextView txtVolume;
    private TextView txtLastTradePrice;
    private AutoResizeTextView txtScripName;
    private RelativeLayout layout_market_change;


    private RelativeLayout layout_price;
    private RelativeLayout layout_limitPrice;
    private EditText txtVolumeInput;
    private EditText txtPriceInput;
    private EditText txtLimitPriceInput;
    private TextView txtUpperLock;
    private TextView txtLowerLock;
    private Spinner spinnerIndex;

    private ImageView indexUpDown;
    private TextView indexChangeText;
    private TextView indexText;
    private TextView marketVolumeText;
    private TextView marketStatusText;
    /**
     * Blocks of the last indices reply, split on "$"; indicesProcess reads blocks 0 to 3 by
     * position.
     */
    private String[] strIndicesArr;
    private TextView txtUserName;
    /**
     * While the price box has focus, setMarketRate will not fill it with the last trade price, so
     * a feed update cannot overwrite what the user is typing.
     */
    private boolean isTxtPriceFocus = false;

    /**
     * Both handlers are created while the activity is constructed, so their runnables run on the
     * main thread's looper.
     */
    private Handler indicesHandler = new Handler();
    private Handler singleFeedHandler = new Handler();

    /**
     * Single instances are kept so that removeCallbacks can cancel exactly the post that is
     * pending before a new one is scheduled; this keeps at most one poll of each kind queued.
     */
    IndicesRunnable indicesRunnable = new IndicesRunnable();
    SingleFeedRunnable singleFeedRunnable = new SingleFeedRunnable();
    /**
     * Gate for every reschedule path: set true in onResume and false in onPause, so a reply that
     * arrives after the screen is paused does not start polling again.
     */
    private boolean isActivityResumed = false;

    /**
     * Looks up every view before the spinners are filled, because the spinner listeners touch
     * those views as soon as an item is selected. It also reads the instrument from the intent,
     * loads volume defaults from preferences and builds the reusable error dialog.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order);
        // A settings dialog shown before recreation comes back, so its flags come back too.
        if (savedInstanceState != null) {
            isVolumeDialog = savedInstanceState.getBoolean("isVolumeDialog");
            isScripDialog = savedInstanceState.getBoolean("isScripDialog");
        }

        // Must be set before the addItemsOnSpinner calls below, since three of the adapters are
        // built with this context.
        context=getBaseContext();

        LayoutInflater inflater = getLayoutInflater();
        // Inflated once; the same view backs every warning toast on this screen.
        View toastRoot = inflater.inflate(R.layout.toast_warning, (ViewGroup) findViewById(R.id.toast_layout_root));

        toastText = (TextView) toastRoot.findViewById(R.id.toastText);
        // A starting text only; every caller replaces it before showing the toast.
        toastText.setText("Your Session has been expired!");

        toast = new Toast(OrderActivity.this);
        toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
        toast.setDuration(Toast.LENGTH_SHORT);
        toast.setView(toastRoot);

        spinnerIndex = (Spinner) findViewById(R.id.spinnerIndex);
        btnBack = (ImageButton) findViewById(R.id.btnBack);

        txtUserName = (TextView) findViewById(R.id.name);
        indexChangeText = (TextView) findViewById(R.id.indexChange);
        indexText = (TextView) findViewById(R.id.indexValue);
        indexUpDown = (ImageView) findViewById(R.id.upDown);
        marketVolumeText = (TextView) findViewById(R.id.marketVolume);
        marketStatusText = (TextView) findViewById(R.id.marketStatus);

        txtScrip = (AutoResizeTextView)findViewById(R.id.txtScrip);
        txtVolume = (AutoResizeTextView)findViewById(R.id.txtVolume);
        txtLastTradePrice =  (TextView)findViewById(R.id.txtLastTradePrice);
        txtChange = (TextView)findViewById(R.id.txtChange);
        txtScripName = (AutoResizeTextView)findViewById(R.id.txtScripName);
        txtBuyVolume = (TextView)findViewById(R.id.txtBuyVolume);
        txtBuy = (TextView) findViewById(R.id.txtBuy);
        txtSell = (TextView) findViewById(R.id.txtSell);
        txtSellVolume = (TextView) findViewById(R.id.txtSellVolume);

        layout_limitPrice = (RelativeLayout) findViewById(R.id.layout_limitPrice);
        layout_price = (RelativeLayout) findViewById(R.id.layout_price);

        layout_market_change = (RelativeLayout) findViewById(R.id.layout_market_change);
        spinnerOrderType = (Spinner) findViewById(R.id.spinnerMarket);
        spinnerAccount = (Spinner) findViewById(R.id.spinnerAccount);
        txtVolumeInput = (EditText) findViewById(R.id.txtVolumeIncrementInput);
        txtPriceInput = (EditText) findViewById(R.id.txtPriceInput);
        txtLimitPriceInput = (EditText) findViewById(R.id.txtLimitPriceInput);
        txtPIN = (EditText) findViewById(R.id.txtPIN);
        txtLowerLock = (TextView) findViewById(R.id.txtLowerLock);
        txtUpperLock = (TextView) findViewById(R.id.txtUpperLock);

        btnForgotPIN = (Button) findViewById(R.id.btnForgotPIN);
        btnPriceSettings = (ImageButton) findViewById(R.id.btnPriceSettings);
        spinnerTrade = (Spinner) findViewById(R.id.spinnerTrade);
        btnTrade = (Button) findViewById(R.id.btnTrade);
        btnVolumeSettings = (ImageButton) findViewById(R.id.btnVolumeSettings);

        // The caps start at "0", so the range checks in isValidInput, which need both caps above
        // zero, are skipped until the single feed supplies real caps.
        txtUserName.setText(Logs.UserNameNormal);
        txtLowerLock.setText("0");
        txtUpperLock.setText("0");
        // Setting an adapter makes the spinner report its first item as selected, so these calls
        // also set the index header, show the price row for "Limit" and label the trade button
        // "BUY".
        addItemsOnSpinnerIndex();
        addItemsOnSpinnerOrderType();
        addItemsOnSpinnerAccount();
        addItemsOnSpinnerTrade();

        // The intent must carry the Scrip and Market extras; the market is drawn as a small
        // superscript after the scrip symbol.
        Intent intent = getIntent();
        scrip = intent.getStringExtra("Scrip");
        market = intent.getStringExtra("Market");
        txtScrip.setText(Html.fromHtml(scrip + "<sup><small><font fgcolor=\"#555555\"> " + market + "</font></small></sup>" ));
        txtScrip.resizeText();

        // Tracks focus in the price box so setMarketRate knows when to leave it alone.
        txtPriceInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                isTxtPriceFocus = hasFocus;
            }
        });

        try {

            // DEFAULT_VOLUME fills the volume box (100 when no value is stored) and
            // DEFAULT_VOLUME_INCREMENT sets the step (1 when no value is stored); a read failure
            // keeps the field defaults and is handled by Utilities.
            settings = getSharedPreferences("iTick_STORAGE_FILE_NAME", Context.MODE_PRIVATE);
            settings.edit();

            long vol = settings.getLong("DEFAULT_VOLUME", 100);
            this.txtVolumeInput.setText(vol +"");
            volumeUpDown = settings.getLong("DEFAULT_VOLUME_INCREMENT", 1);


        } catch (Exception e) {
            Utilities.handleException(e);
        }


        // Closes the progress dialog that HomeActivity left showing when it opened this screen.
        if (HomeActivity.progressDialogOrderActivity != null && HomeActivity.progressDialogOrderActivity.isShowing()) {
            HomeActivity.progressDialogOrderActivity.dismiss();
        }

        //Limiting values to two decimal only
        txtPriceInput.setFilters(new InputFilter[] {new DecimalDigitsInputFilter(9,2)});

        //Create alert dialog for error messages
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(OrderActivity.this,AlertDialog.THEME_DEVICE_DEFAULT_DARK);
        // The message stays empty until showDialog sets one; the Ok button only dismisses, so the
        // same dialog can be shown again.
        alertDialogBuilder.setMessage("");
        alertDialogBuilder.setPositiveButton("Ok",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();                              }
                });

        dialog = alertDialogBuilder.create();
    }

    /**
     * First validation pass; the confirmation appears only when every field passes, and
     * onBtnTradeClick validates once more after Submit.
     */
    public void onTradeClick(View v) {

        if (isValidInput()) {
            orderConfirmationDialog();
        }
    }

    /**
     * Submit calls onBtnTradeClick before clearing the PIN, and that order matters:
     * onBtnTradeClick reads txtPIN while it validates and builds the query, so clearing it first
     * would fail with "Please enter PIN!". Clearing afterwards means the PIN must be typed again
     * for the next order.
     */
    private void  orderConfirmationDialog() {
        try {

            LayoutInflater layoutInflaterAndroid = LayoutInflater.from(OrderActivity.this);
            View view = layoutInflaterAndroid.inflate(R.layout.order_confirmation, null);

            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(OrderActivity.this,AlertDialog.THEME_DEVICE_DEFAULT_DARK)
                    .setMessage(R.string.order_confirmation_title)
                    .setPositiveButton("Submit", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            onBtnTradeClick();
                            txtPIN.setText("");
                            dialog.dismiss();
                        }
                    })
                    .setNegativeButton("Cancel",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.dismiss();
                                }
                            });

            alertDialogBuilder.setView(view);
            alertDialogBuilder.show();
        }
        catch (Exception ex) {
            Utilities.handleException(ex);
        }
    }

    // Menu Options
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.order, menu);
        return true;

    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Handle item selection
        int id = item.getItemId();

        // The settings item is consumed here without any action; every other item goes to the
        // default handling.
        if(id == R.id.action_settings) {
            return true;
        }
        return super.onOptionsItemSelected(item);

    }

    /**
     * Keeps the dialog flags so onDialogPositiveClick can still tell the dialogs apart after a
     * rotation.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putBoolean("isVolumeDialog", isVolumeDialog);
        outState.putBoolean("isScripDialog", isScripDialog);
        super.onSaveInstanceState(outState);
    }

    /**
     * Removes both pending polls. A request already in flight still completes, but its callback
     * sees isActivityResumed false and does not post another.
     */
    @Override
    protected void onPause() {
        super.onPause();
        isActivityResumed = false;

        indicesHandler.removeCallbacks(indicesRunnable);
        singleFeedHandler.removeCallbacks(singleFeedRunnable);

    }

    /**
     * The first polls run after the minimum timers and later ones after the maximum timers posted
     * by the callbacks. The status checks run in order: "Pre-Open" also contains "Open", so it is
     * tested first and shows "Pre-Open" rather than "Open". "RDY" is shown as "Closed", and any
     * other text is shown as it is, in white.
     */
    @Override
    protected void onResume() {
        super.onResume();

        // Makes this activity the context used by PingPongCallResultProcess while the screen is in
        // front.
        PingPongCallResultProcess.context = OrderActivity.this;
        isActivityResumed = true;
        indicesHandler.postDelayed(indicesRunnable,AppConfig.indicesMinimumTimer);
        singleFeedHandler.postDelayed(singleFeedRunnable,AppConfig.marketFeedMinimumTimer);

        if (Logs.marketStatus.contains("Closed")) {
            marketStatusText.setText("Closed");
            marketStatusText.setTextColor(getResources().getColor(R.color.pink));
        } else if (Logs.marketStatus.contains("Pre-Open")) {
            marketStatusText.setText("Pre-Open");
            marketStatusText.setTextColor(getResources().getColor(R.color.green));
        } else if (Logs.marketStatus.contains("Open")) {
            marketStatusText.setText("Open");
            marketStatusText.setTextColor(getResources().getColor(R.color.green));
        } else if (Logs.marketStatus.contains("OHO")) {
            marketStatusText.setText("OHO");
            marketStatusText.setTextColor(getResources().getColor(R.color.green));
        } else if (Logs.marketStatus.contains("OHP")) {
            marketStatusText.setText ("OHP");
            marketStatusText.setTextColor(getResources().getColor(R.color.green));
        } else if (Logs.marketStatus.contains("RDY")) {
            marketStatusText.setText("Closed");
            marketStatusText.setTextColor(getResources().getColor(R.color.pink));
        } else {
            marketStatusText.setText(Logs.marketStatus);
            marketStatusText.setTextColor(getResources().getColor(R.color.white));
        }
    }

    /**
     * Safe to call when no dialog exists; it always leaves pDialog null so the next submission
     * builds a new one.
     */
    private void dismissProgressDialog() {
        if (pDialog != null) {
            if (pDialog.isShowing()) pDialog.dismiss();
            pDialog = null;
        }
    }

    /**
     * Turns a transport error token into a user message. The exact tokens are tested before the
     * generic contains("Exception") branch, so "IOException" gets the server-not-responding text
     * rather than the generic one. A result that matches none of the branches is shown as it is.
     */
    private void showDialog(String result) {
        if (dialog != null ) {

            // Dismissing first lets the dialog come back with the new message if it is already on
            // screen.
            dialog.dismiss();

        }


        if (result.equalsIgnoreCase("NoInterNet")) {
            dialog.setMessage("You are not connected to Internet !");
        }
        else if (result.equalsIgnoreCase("ClientProtocolException")) {
            dialog.setMessage("Some error occurred. Please re-login the App !");
        }
        else if (result.equalsIgnoreCase("IOException")) {
            dialog.setMessage("Server is not responding. Please refresh or try again later !");
        }
        else if (result.contains("Exception")) {
            dialog.setMessage("Some exception occurred. Please refresh or try again later !");
        }

        else if ( result.equalsIgnoreCase("ENDUP")) {
            dialog.setMessage("You are disconnected from server. Please re-login the App !");
        }
        else {
            dialog.setMessage(result);
        }

        dialog.show();
    }

    /**
     * Only the first press of back is passed to onBackPressed, which is empty, so the back key
     * does not close this screen; the back button on screen (onBackClick) calls finish instead.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        if ((keyCode == KeyEvent.KEYCODE_BACK ) && (event.getRepeatCount() == 0))
        {
            onBackPressed();
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onBackPressed() {
    }

    /**
     * The labels contain spaces, and UpdateIndex maps each one to its map key without spaces.
     * Selecting an item colours the shown label orange and redraws the header. If the child view
     * is not there yet, the exception is caught and the header waits for the next indices reply.
     */
    private void addItemsOnSpinnerIndex() {

        List<String> list = new ArrayList<String>();
        list.add("KSE 100");
        list.add("KSE 30");
        list.add("KMI 30");
        list.add("ALL SHR");

        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this,
               android.R.layout.simple_spinner_item, list);
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerIndex.setAdapter(dataAdapter);
        spinnerIndex.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                try {
                    ((TextView) parentView.getChildAt(0)).setTextColor(getResources().getColor(R.color.orange));
                    UpdateIndex();
                } catch (Exception ex) {
                    Utilities.handleException(ex);
                }
            }
            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });
    }

    /**
     * FOK and MIT are offered only when the matching AppConfig flags are set. The listener shows
     * the rows each type needs: Limit and FOK show only the price row, Stop Loss and MIT show both
     * rows, and Market hides both. Hidden fields keep their text, and onBtnTradeClick still sends
     * it.
     */
    private void addItemsOnSpinnerOrderType() {

        List<String> listOrderType = new ArrayList<String>();
        listOrderType.add("Limit");
        listOrderType.add("Stop Loss");
        listOrderType.add("Market");
        if (AppConfig.isAllowFOK)
            listOrderType.add("FOK");
        if (AppConfig.isAllowMIT)
            listOrderType.add("MIT");
        ArrayAdapter<String> dataAdapterOrderType = new ArrayAdapter<String>(context,R.layout.my_spinner_default, listOrderType);
        dataAdapterOrderType.setDropDownViewResource(R.layout.my_spinner_dropdown);
        spinnerOrderType.setAdapter(dataAdapterOrderType);
        spinnerOrderType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int pos, long id) {

                if (spinnerOrderType.getSelectedItem().toString().equalsIgnoreCase("Limit")) {
                    slideShow(true, layout_price);
                    slideShow(false, layout_limitPrice);
                } else if (spinnerOrderType.getSelectedItem().toString().equalsIgnoreCase("Stop Loss")) {
                    slideShow(true, layout_price);
                    slideShow(true, layout_limitPrice);
                } else if (spinnerOrderType.getSelectedItem().toString().equalsIgnoreCase("Market")) {
                    slideShow(false, layout_limitPrice);
                    slideShow(false, layout_price);
                } else if (spinnerOrderType.getSelectedItem().toString().equalsIgnoreCase("FOK")) {
                    slideShow(true, layout_price);
                    slideShow(false, layout_limitPrice);
                } else if (spinnerOrderType.getSelectedItem().toString().equalsIgnoreCase("MIT")) {
                    slideShow(true, layout_price);
                    slideShow(true, layout_limitPrice);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }

        });

    }

    /**
     * The list starts out empty, so clear() has no effect; the Short Sell and LB entries depend on
     * AppConfig flags.
     */
    private void addItemsOnSpinnerTrade() {

        List<String> listTrade = new ArrayList<String>();

        listTrade.clear();
        listTrade.add("Buy");
        listTrade.add("Sell");
        if (AppConfig.isAllowShortSell)
            listTrade.add("Short Sell");
        if (AppConfig.isAllowLBBuy)
            listTrade.add("LB Buy");
        if (AppConfig.isAllowLBSell)
            listTrade.add("LB Sell");
        ArrayAdapter<String> dataAdapterTrade = new ArrayAdapter<String>(context, R.layout.my_spinner_default,listTrade);
        dataAdapterTrade.setDropDownViewResource(R.layout.my_spinner_dropdown);
        spinnerTrade.setAdapter(dataAdapterTrade);
        // The button label set here is part of the request: onBtnTradeClick reads btnTrade's text,
        // not the spinner, to build the buysell code. For example "LB Sell" gives the label "LB
        // SELL" and then the code "SEL".
        spinnerTrade.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int pos, long id) {

                if(spinnerTrade.getSelectedItem().toString().equalsIgnoreCase("Buy")) {
                    btnTrade.setBackgroundResource(R.drawable.button_buy);
                    btnTrade.setText("BUY");
                }
                else if(spinnerTrade.getSelectedItem().toString().equalsIgnoreCase("Sell")) {
                    btnTrade.setBackgroundResource(R.drawable.button_sell);
                    btnTrade.setText("SELL");
                } else if(spinnerTrade.getSelectedItem().toString().equalsIgnoreCase("Short Sell")) {
                    btnTrade.setBackgroundResource(R.drawable.button_sell);
                    btnTrade.setText("SHORT SELL");
                } else if(spinnerTrade.getSelectedItem().toString().equalsIgnoreCase("LB Buy")) {
                    btnTrade.setBackgroundResource(R.drawable.button_buy);
                    btnTrade.setText("LB BUY");
                } else if(spinnerTrade.getSelectedItem().toString().equalsIgnoreCase("LB Sell")) {
                    btnTrade.setBackgroundResource(R.drawable.button_sell);
                    btnTrade.setText("LB SELL");
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }

        });

    }

    /**
     * Account numbers are added in the order of Logs.accountList. The default account is then
     * selected by text; if it is not in the list, ArrayAdapter.getPosition returns -1.
     */
    private void addItemsOnSpinnerAccount() {

        List<String> listAccount = new ArrayList<String>();

        for (AccountBean accountBean : Logs.accountList)
        {
            listAccount.add(accountBean.getAccountNo());
        }

        ArrayAdapter<String> dataAdapterAccount = new ArrayAdapter<String>(context,R.layout.my_spinner_default, listAccount);
        dataAdapterAccount.setDropDownViewResource(R.layout.my_spinner_dropdown);
        spinnerAccount.setAdapter(dataAdapterAccount);
        int pos = dataAdapterAccount.getPosition(Logs.DefaultAccountNumber);
        spinnerAccount.setSelection( pos);
    }

    /**
     * Empty or non-numeric text makes parseInt throw, which is caught, and the box is left as it
     * is. Example: 100 plus a step of 50 gives "150"; the sum is a long because volumeUpDown is a
     * long.
     */
    public void onVolumePlusClick(View v) {
        try {

            int val = Integer.parseInt(this.txtVolumeInput.getText().toString());
            this.txtVolumeInput.setText((val + volumeUpDown) + "");

        } catch (Exception e) {
            Utilities.handleException(e);
        }
    }

    public void onVolumeMinusClick(View v) {
        try {
            int val = Integer.parseInt(this.txtVolumeInput.getText().toString());
            // Applied only while the value is at least one step, so it never goes below zero.
            if(val >= volumeUpDown)
                this.txtVolumeInput.setText((val - volumeUpDown) + "");

        } catch (Exception e) {
            Utilities.handleException(e);
        }
    }

    /**
     * Grouping commas are removed before parsing, and the result is rounded to two places and
     * written without grouping. Example: "1,234.50" plus 0.01 gives "1234.51".
     */
    public void onPricePlusClick(View v) {
        try {
            double val = Double.parseDouble(this.txtPriceInput.getText().toString().replaceAll("\\,",""));
            this.txtPriceInput.setText( "" + Utilities.round((priceUpDown + val), 2));

        } catch (Exception e) {
            Utilities.handleException(e);
        }
    }

    /**
     * Uses the same comma removal and two-place rounding as the plus button; text that does not
     * parse leaves the box unchanged.
     */
    public void onPriceMinusClick(View v) {
        try {
            double val = Double.parseDouble(this.txtPriceInput.getText().toString().replaceAll("\\,",""));
            // Applied only while the price is at least one step, so it never goes below zero.
            if(val >= priceUpDown) {
                this.txtPriceInput.setText( "" + Utilities.round((val - priceUpDown), 2));
            }

        } catch (Exception e) {
            Utilities.handleException(e);
        }
    }

    /**
     * Always steps by limitPriceUpDown, which stays 0.01 because no dialog changes it; the result
     * is rounded to two places.
     */
    public void onLimitPricePlusClick(View v) {
        try {
            double val = Double.parseDouble(this.txtLimitPriceInput.getText().toString().replaceAll("\\,",""));
            this.txtLimitPriceInput.setText( "" + Utilities.round((limitPriceUpDown + val), 2));

        } catch (Exception e) {
            Utilities.handleException(e);
        }
    }

    /**
     * Steps down only while the value is above zero, using the same comma removal and two-place
     * rounding as the price buttons.
     */
    public void onLimitPriceMinusClick(View v) {
        try {
            double val = Double.parseDouble(this.txtLimitPriceInput.getText().toString().replaceAll("\\,",""));
            if(val > 0) {
                this.txtLimitPriceInput.setText( "" +  Utilities.round((val - limitPriceUpDown), 2));
            }

        } catch (Exception e) {
            Utilities.handleException(e);
        }
    }

    public void onBackClick(View v) {

        // The only way off this screen through the interface, since the back key is swallowed.
        finish();

    }

    /**
     * Passes "OrderWindow" as the id together with the current scrip and market, then finishes
     * this screen, so the order form does not stay on the back stack behind the passcode screen.
     */
    public void onBtnForgotPINClick(View v) {

        Intent intent = new Intent(this, GetPassCodeActivity.class);
        intent.putExtra("id", "OrderWindow");
        intent.putExtra("Scrip", scrip);
        intent.putExtra("Market", market);
        startActivity(intent);
        finish();
    }

    /**
     * true slides the row in and false slides it out; see slideDown and slideUp for when its
     * visibility changes.
     */
    private void slideShow(boolean show, RelativeLayout layout) {

        if (show) {
            slideDown(layout);
        } else {
            slideUp(layout);
        }
    }

    /**
     * Marks the volume dialog as open so onDialogPositiveClick reads its two fields.
     */
    public void onBtnVolumeSettingsClick(View v) {

        isVolumeDialog = true;
        OrderVolumeSettingsDialog dialog = new OrderVolumeSettingsDialog(OrderActivity.this);
        dialog.show(getFragmentManager(), "order_volume_setting");
    }

    /**
     * Clears the volume flag so onDialogPositiveClick takes the price branch for this dialog.
     */
    public void onBtnPriceSettings(View v) {
        isVolumeDialog = false;
        OrderPriceSettingsDialog dialog = new OrderPriceSettingsDialog(OrderActivity.this);
        dialog.show(getFragmentManager(), "order_price_setting");
    }

    /**
     * The dialog gets the current scrip and market; isScripDialog is cleared again in
     * onDialogPositiveClick.
     */
    public void onTxtScripClick(View v) {

        isScripDialog = true;
        OrderScripSettingsDialog dialog = new OrderScripSettingsDialog(OrderActivity.this, scrip, market);
        dialog.show(getFragmentManager(), "order_scrip_setting");
    }

    /**
     * Checks run in a fixed order and stop at the first failure, which shows a toast and in most
     * cases moves focus to the field at fault. The zero checks compare text only, so the strings
     * "0", "0.0" and ".0" count as missing. A price is checked against the caps only when both
     * caps are above zero: with caps 95.00 and 105.00, a price of 110 gives "Price must be in
     * range!". Market orders skip every price check. Cap text that will not parse gives "Invalid
     * Cap values!".
     */
    private boolean isValidInput() {

        if (scrip.length() <= 0) {
            toastText.setText("Please enter scrip!");
            toast.show();
              return false;
        }

        if (market.length() <= 0) {
            toastText.setText("Please enter market!");
            toast.show();
            return false;
        }

        // Empty text or the exact string "0" counts as no volume.
        if (txtVolumeInput.getText().length() <= 0 || txtVolumeInput.getText().toString().equalsIgnoreCase("0")) {
            toastText.setText("Please enter volume!");
            toast.show();
            txtVolumeInput.requestFocus();
            return false;
        }

        if (spinnerTrade.getSelectedItem() == null) {
            toastText.setText("Please select Trade type!");
            toast.show();
            spinnerTrade.requestFocus();
            return false;
        }

        if (spinnerTrade.getSelectedItem().toString().length() <= 0) {
            toastText.setText("Please select Trade type!");
            toast.show();
            spinnerTrade.requestFocus();
            return false;
        }

        if (spinnerOrderType.getSelectedItem() == null) {
            toastText.setText("Please select order type!");
            toast.show();
            spinnerOrderType.requestFocus();
            return false;
        }

        if (spinnerOrderType.getSelectedItem().toString().length() <= 0) {
            toastText.setText("Please select order type!");
            toast.show();
            spinnerOrderType.requestFocus();
            return false;
        } else if (spinnerOrderType.getSelectedItem().toString().equalsIgnoreCase("Limit")) {
            // Limit orders need a price; the limit price field is not checked for this type.
            if (txtPriceInput.getText().length() <= 0 || txtPriceInput.getText().toString().equals("0") || txtPriceInput.getText().toString().equals("0.0")|| txtPriceInput.getText().toString().equals(".0")) {
                toastText.setText("Please enter price!");
                toast.show();
                txtPriceInput.requestFocus();
                return false;
            }

            try {
                double lower = Double.parseDouble(txtLowerLock.getText().toString().replaceAll("\\,",""));
                double upper = Double.parseDouble(txtUpperLock.getText().toString().replaceAll("\\,",""));
                double price = Double.parseDouble(txtPriceInput.getText().toString().replaceAll("\\,",""));

                if (lower > 0 && upper > 0 && lower > 0 && upper > 0) {
                    if ( price < lower || price >  upper) {
                        toastText.setText("Price must be in range!");
                        toast.show();
                        return false;
                    }
                }

            } catch (Exception e) {
                toastText.setText("Invalid Cap values!");
                toast.show();
                return false;
            }


        } else if (spinnerOrderType.getSelectedItem().toString().equalsIgnoreCase("Stop Loss")) {

            if (txtPriceInput.getText().length() <= 0 || txtPriceInput.getText().toString().equals("0") || txtPriceInput.getText().toString().equals("0.0") || txtPriceInput.getText().toString().equals(".0")) {
                toastText.setText("Please enter price!");
                toast.show();
                txtPriceInput.requestFocus();
                return false;
            }

            if (txtLimitPriceInput.getText().length() <= 0 || txtLimitPriceInput.getText().toString().equals("0") || txtLimitPriceInput.getText().toString().equals("0.0")|| txtLimitPriceInput.getText().toString().equals(".0")) {
                toastText.setText("Please enter limit price!");
                toast.show();
                txtLimitPriceInput.requestFocus();
                return false;
            }

            try {
                double lower = Double.parseDouble(txtLowerLock.getText().toString().replaceAll("\\,",""));
                double upper = Double.parseDouble(txtUpperLock.getText().toString().replaceAll("\\,",""));
                double price = Double.parseDouble(txtPriceInput.getText().toString().replaceAll("\\,",""));

                if (lower > 0 && upper > 0) {
                    if ( price < lower || price >  upper) {
                        toastText.setText("Price must be in range!");
                        toast.show();
                        return false;
                    }
                }

            } catch (Exception e) {
                toastText.setText("Invalid Cap values!");
                toast.show();
                return false;
            }

            try {
                double lower = Double.parseDouble(txtLowerLock.getText().toString().replaceAll("\\,",""));
                double upper = Double.parseDouble(txtUpperLock.getText().toString().replaceAll("\\,",""));
                double price = Double.parseDouble(txtLimitPriceInput.getText().toString().replaceAll("\\,",""));

                if (lower > 0 && upper > 0) {
                    if ( price < lower || price >  upper) {
                        toastText.setText("Limit price must be in range!");
                        toast.show();
                        return false;
                    }
                }

            } catch (Exception e) {
                toastText.setText("Invalid Cap values!");
                toast.show();
                return false;
            }


        } else if (spinnerOrderType.getSelectedItem().toString().equalsIgnoreCase("FOK")) {

            if (txtPriceInput.getText().length() <= 0 || txtPriceInput.getText().toString().equals("0") || txtPriceInput.getText().toString().equals("0.0") || txtPriceInput.getText().toString().equals(".0")) {
                toastText.setText("Please enter price!");
                toast.show();
                txtPriceInput.requestFocus();
                return false;
            }

            try {
                double lower = Double.parseDouble(txtLowerLock.getText().toString().replaceAll("\\,",""));
                double upper = Double.parseDouble(txtUpperLock.getText().toString().replaceAll("\\,",""));
                double price = Double.parseDouble(txtPriceInput.getText().toString().replaceAll("\\,",""));

                if (lower > 0 && upper > 0) {
                    if ( price < lower || price >  upper) {
                        toastText.setText("Price must be in range!");
                        toast.show();
                        return false;
                    }
                }

            } catch (Exception e) {
                toastText.setText("Invalid Cap values!");
                toast.show();
                return false;
            }


        } else if (spinnerOrderType.getSelectedItem().toString().equalsIgnoreCase("MIT")) {

            if (txtPriceInput.getText().length() <= 0 || txtPriceInput.getText().toString().equals("0") || txtPriceInput.getText().toString().equals("0.0") || txtPriceInput.getText().toString().equals(".0")) {
                toastText.setText("Please enter price!");
                toast.show();
                txtPriceInput.requestFocus();
                return false;
            }

            if (txtLimitPriceInput.getText().length() <= 0 || txtLimitPriceInput.getText().toString().equals("0") || txtLimitPriceInput.getText().toString().equals("0.0") || txtLimitPriceInput.getText().toString().equals(".0")) {
                toastText.setText("Please enter limit price!");
                toast.show();
                txtLimitPriceInput.requestFocus();
                return false;
            }

            try {

                double lower = Double.parseDouble(txtLowerLock.getText().toString().replaceAll("\\,",""));
                double upper = Double.parseDouble(txtUpperLock.getText().toString().replaceAll("\\,",""));
                double price = Double.parseDouble(txtPriceInput.getText().toString().replaceAll("\\,",""));

                if (lower > 0 && upper > 0) {
                    if ( price < lower || price >  upper) {
                        toastText.setText("Price must be in range!");
                        toast.show();
                        return false;
                    }
                }

            } catch (Exception e) {
                toastText.setText("Invalid Cap values!");
                toast.show();
                return false;
            }

            try {
                double lower = Double.parseDouble(txtLowerLock.getText().toString().replaceAll("\\,",""));
                double upper = Double.parseDouble(txtUpperLock.getText().toString().replaceAll("\\,",""));
                double price = Double.parseDouble(txtLimitPriceInput.getText().toString().replaceAll("\\,",""));

                if (lower > 0 && upper > 0) {
                    if ( price < lower || price >  upper) {
                        toastText.setText("Limit price must be in range!");
                        toast.show();
                        return false;
                    }
                }

            } catch (Exception e) {
                toastText.setText("Invalid Cap values!");
                toast.show();
                return false;
            }
        }

        //Account selection
        if (spinnerAccount.getSelectedItem() == null) {
            toastText.setText("Please select account!");
            toast.show();
            spinnerAccount.requestFocus();
            return false;

        } else {
            if (spinnerAccount.getSelectedItem().toString().trim().length() <= 0) {
                toastText.setText("Please select account!");
                toast.show();
                spinnerAccount.requestFocus();
                return false;

            }
        }

        // Any PIN of three characters or fewer is rejected; four or more characters pass.
        if (txtPIN.getText().length() <= 0) {
            toastText.setText("Please enter PIN!");
            toast.show();
            txtPIN.requestFocus();
            return false;
        } else if (txtPIN.getText().length() <= 3) {
            toastText.setText("PIN must be of four digit!");
            toast.show();
            txtPIN.requestFocus();
            return false;
        }
        return true;
    }

    /**
     * The progress dialog appears before the second validation and is dismissed again if
     * validation fails. When it passes, the button stays disabled until OrderCallResultProcess
     * runs, which blocks a second submission while one is pending. Every value except the date,
     * the account and the session values held in Logs goes through utilities.Encrypt and is then
     * URL-encoded, so characters in the encrypted text cannot break the query string.
     */
    private void onBtnTradeClick() {

        try {
            dismissProgressDialog();
            pDialog = new ProgressDialog(this,ProgressDialog.THEME_DEVICE_DEFAULT_DARK);
            pDialog.setCancelable(false);
            pDialog.setMessage("Please wait...");
            pDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            pDialog.show();
            if (isValidInput()) {
                btnTrade.setEnabled(false);
                HttpCall client = new HttpCall(getApplicationContext(), new OrderCallResultProcess());

                Date date = Calendar.getInstance().getTime();
                // The current time goes into the abc parameter in Date.toString form, URL-encoded.
                String strDate = URLEncoder.encode(date.toString(), "UTF-8");
                String account = URLEncoder.encode(spinnerAccount.getSelectedItem().toString(), "UTF-8");
                // Taken from Logs as it is and not passed through Encrypt here.
                String userCode = Logs.UserCodeEncrypt;
                String price = URLEncoder.encode(utilities.Encrypt(txtPriceInput.getText().toString()), "UTF-8");
                String volume = URLEncoder.encode(utilities.Encrypt(txtVolumeInput.getText().toString()), "UTF-8");
                String PIN = URLEncoder.encode(utilities.Encrypt(txtPIN.getText().toString()), "UTF-8");
                String limitPrice = URLEncoder.encode(utilities.Encrypt(txtLimitPriceInput.getText().toString()), "UTF-8");
                String marketEnc = URLEncoder.encode(utilities.Encrypt(market), "UTF-8");
                String scripEnc = URLEncoder.encode(utilities.Encrypt(scrip), "UTF-8");
                // The button label, not the spinner, is the source of the buy/sell side; see the
                // mapping below.
                String buySell = btnTrade.getText().toString();
                String order = spinnerOrderType.getSelectedItem().toString();
                String exchange = URLEncoder.encode(utilities.Encrypt("KSE"), "UTF-8");

                // Maps the label to the server code: SELL becomes SEL, SHORT SELL becomes SHS, LB
                // BUY becomes BUY, LB SELL becomes SEL, and BUY is sent unchanged. The LB cases
                // are told apart only by the market=LB parameter further down.
                if (buySell.equalsIgnoreCase("SELL"))
                    buySell = "SEL";
                else if (buySell.equalsIgnoreCase("SHORT SELL"))
                    buySell = "SHS";
                else if (buySell.equalsIgnoreCase("LB BUY"))
                    buySell = "BUY";
                else if (buySell.equalsIgnoreCase("LB SELL"))
                    buySell = "SEL";

                // Only two order types are renamed: "Stop Loss" becomes "StopLoss" and "Market"
                // becomes "mktorder"; Limit, FOK and MIT are sent under their spinner text.
                if (order.equalsIgnoreCase("Stop Loss"))
                    order = "StopLoss";
                else if (order.equalsIgnoreCase("Market"))
                    order = "mktorder";

                buySell = URLEncoder.encode(utilities.Encrypt(buySell), "UTF-8");
                order = URLEncoder.encode(utilities.Encrypt(order), "UTF-8");
                String guidEnc = URLEncoder.encode(utilities.Encrypt(Logs.GUID), "UTF-8");
                // The post-increment sends the current Logs.MaxOrder and moves the shared counter
                // on, so each submission gets the next number: with 7 stored, "7" is sent and 8
                // remains. The counter moves on even if the request later fails.
                String maxOrder = URLEncoder.encode(utilities.Encrypt(Logs.MaxOrder++ + ""), "UTF-8");

                String options = "";
                // The LB trades send the plain literal LB as the market, while every other trade
                // sends the encrypted instrument market; all other parameters are the same.
                if(spinnerTrade.getSelectedItem().toString().equalsIgnoreCase("LB Buy")) {
                    options = "&userid=" + Logs.UserNameEncrypt + "&usercode=" + userCode + "&orderno=" + maxOrder + "&account=" + account + "&buysell=" + buySell + "&market=LB" + "&order=" + order + "&volume=" + volume + "&scrip=" + scripEnc + "&price=" + price + "&pin=" + PIN + "&limitprice=" + limitPrice + "&exchange=" + exchange
                            + "&SESSION_ID=" + Logs.SessionID + "&GUID=" + guidEnc;

                }
                else if(spinnerTrade.getSelectedItem().toString().equalsIgnoreCase("LB Sell")) {
                    options = "&userid=" + Logs.UserNameEncrypt + "&usercode=" + userCode + "&orderno=" + maxOrder + "&account=" + account + "&buysell=" + buySell + "&market=LB" + "&order=" + order + "&volume=" + volume + "&scrip=" + scripEnc + "&price=" + price + "&pin=" + PIN + "&limitprice=" + limitPrice + "&exchange=" + exchange
                            + "&SESSION_ID=" + Logs.SessionID + "&GUID=" + guidEnc;

                }
                else {
                    options = "&userid=" + Logs.UserNameEncrypt + "&usercode=" + userCode + "&orderno=" + maxOrder + "&account=" + account + "&buysell=" + buySell + "&market=" + marketEnc + "&order=" + order + "&volume=" + volume + "&scrip=" + scripEnc + "&price=" + price + "&pin=" + PIN + "&limitprice=" + limitPrice + "&exchange=" + exchange
                            + "&SESSION_ID=" + Logs.SessionID + "&GUID=" + guidEnc;
                }
                // options starts with "&", so it attaches directly after the abc date parameter.
                String call = AppConfig.serverURL + "OrderPlain?abc=" + strDate + options;
                // Sent with execute, while the two polls use AsyncTask.THREAD_POOL_EXECUTOR.
                client.execute(call);
            }
            else {
                if (pDialog.isShowing()) {
                    pDialog.dismiss();
                }
            }

        } catch (Exception ex) {
            Utilities.handleException(ex);
        }
    }




    //slide the view from top of itself to the current position
    private void slideDown(RelativeLayout layout) {

        // Made visible before the animation starts so the row is drawn while it slides in.
        layout.setVisibility(View.VISIBLE);
        Animation slideDown = AnimationUtils.loadAnimation(this, R.anim.slide_down);

        layout.startAnimation(slideDown);
    }

    /**
     * The row turns GONE only when the animation ends, so it stays visible while it slides and
     * collapses only afterwards; setting it earlier would hide it with no slide.
     */
    private void slideUp(RelativeLayout layout) {
        Animation slideUp = AnimationUtils.loadAnimation(this, R.anim.slide_up);
        slideUp.setAnimationListener(new Animation.AnimationListener() {

            public void onAnimationEnd(Animation animation) {
                layout.setVisibility(View.GONE);
            }

            public void onAnimationRepeat(Animation animation) {
            }

            public void onAnimationStart(Animation animation) {
            }
        });
        layout.startAnimation(slideUp);
    }

    /**
     * An empty scrip from the dialog is ignored. Otherwise the instrument is replaced and reset()
     * clears the old quote, so the previous scrip's figures do not remain until the next feed; the
     * next singlefeed poll already uses the new scrip because SingleFeedRunnable reads the fields
     * when it runs.
     */
    @Override
    public void onDialogPositiveClick(DialogFragment dialog) {

        if (isScripDialog) {
            try {

                String newScrip = ((OrderScripSettingsDialog) dialog).txtScrip.getText().toString();
                String newMarket = ((OrderScripSettingsDialog) dialog).spinnerMarket.getSelectedItem().toString();

                if (newScrip.length() > 0) {
                    scrip = newScrip;
                    market = newMarket;
                    txtScrip.setText(Html.fromHtml(scrip + "<sup><small><font fgcolor=\"#555555\"> " + market + "</font></small></sup>"));
                    reset();
                }
            } catch(Exception e) {
                Utilities.handleException(e);
            }
        }
        isScripDialog = false;

        // If the increment text does not parse, the exception is thrown before setText, so the
        // volume box keeps its old value and volumeUpDown keeps its old step.
        if (isVolumeDialog) {
            try {

                String val = ((OrderVolumeSettingsDialog) dialog).txtVolumeInput.getText().toString();
                volumeUpDown = Long.parseLong(((OrderVolumeSettingsDialog) dialog).txtVolumeIncrementInput.getText().toString());

                this.txtVolumeInput.setText(val);

            } catch (Exception e) {
                Utilities.handleException(e);
            }
        }
        else {

            // The number entered becomes both the price step and the text of the price box; for
            // example, entering 0.05 sets the step to 0.05 and the box to "0.05".
            try {

                priceUpDown = Double.parseDouble(((OrderPriceSettingsDialog) dialog).txtPriceInput.getText().toString());
                this.txtPriceInput.setText(priceUpDown + "");

            } catch (Exception e) {
                Utilities.handleException(e);
            }
        }
    }

    /**
     * Clears first and then sets the scrip name, so the name is not left blank by resetTextValues.
     */
    private void reset() {
        resetTextValues();
        setScripName();
    }

    /**
     * Looks up "scrip:market" in Logs.allScripBean and shows "Invalid Scrip" when the pair is
     * unknown.
     */
    private void setScripName() {

        String key = scrip + ":" + market;

        if (Logs.allScripBean.get(key) != null) {
            txtScripName.setText(Logs.allScripBean.get(key).getScripName());
        } else {
            txtScripName.setText("Invalid Scrip");
        }
    }

    /**
     * Setting the price boxes to "0" matters: setMarketRate treats "0" as empty, so the next feed
     * fills the price box with the new scrip's last trade price unless the box has focus. The caps
     * return to "0", which turns the range checks off until the feed sends caps.
     */
    private void resetTextValues() {
        txtBuyVolume.setText("0");
        txtBuy.setText("0");
        txtSell.setText("0");
        txtSellVolume.setText("0");
        txtScripName.setText("");
        txtVolume.setText("0.00(0.00%)");
        txtLastTradePrice.setText("0.00") ;
        txtChange.setText("0.00(0.00%)");
        txtLowerLock.setText("0");
        txtUpperLock.setText("0");
        txtPriceInput.setText("0");
        txtLimitPriceInput.setText("0");
    }

    @Override
    public void onDialogNegativeClick(DialogFragment dialog) {
    }

    /**
     * Each label maps to its key without a space ("KSE 100" becomes "KSE100"). A leading minus in
     * the change is removed and shown by the down arrow and pink colour instead: "-12.50" is drawn
     * as "12.50". The market volume always comes from ALLSHR, whichever index is selected. An
     * empty map shows zeros.
     */
    private void UpdateIndex() {

        String currentSpinnerValue = spinnerIndex.getSelectedItem().toString();
        // A default that each branch below replaces with the selected index.
        indicesBeanObjCurrent = Logs.indicesBeanMap.get("KSE100");

        if (Logs.indicesBeanMap.size() > 0) {

            if (currentSpinnerValue.equalsIgnoreCase("KSE 100")) {
                indicesBeanObjCurrent = Logs.indicesBeanMap.get("KSE100");
                if (indicesBeanObjCurrent.getIndexChange().contains("-")) {
                    indexUpDown.setBackgroundDrawable(getResources().getDrawable(R.drawable.downward));
                    indexChangeText.setTextColor(getResources().getColor(R.color.pink));
                    indexChangeText.setText(indicesBeanObjCurrent.getIndexChange().replace("-",""));
                } else {
                    indexUpDown.setBackgroundDrawable(getResources().getDrawable(R.drawable.upward));
                    indexChangeText.setTextColor(getResources().getColor(R.color.green));
                    indexChangeText.setText(indicesBeanObjCurrent.getIndexChange());
                }
            } else if (currentSpinnerValue.equalsIgnoreCase("KSE 30")) {
                indicesBeanObjCurrent = Logs.indicesBeanMap.get("KSE30");
                if (indicesBeanObjCurrent.getIndexChange().contains("-")) {
                    indexUpDown.setBackgroundDrawable(getResources().getDrawable(R.drawable.downward));
                    indexChangeText.setTextColor(getResources().getColor(R.color.pink));
                    indexChangeText.setText(indicesBeanObjCurrent.getIndexChange().replace("-",""));
                } else {
                    indexUpDown.setBackgroundDrawable(getResources().getDrawable(R.drawable.upward));
                    indexChangeText.setTextColor(getResources().getColor(R.color.green));
                    indexChangeText.setText(indicesBeanObjCurrent.getIndexChange());
                }
            } else if (currentSpinnerValue.equalsIgnoreCase("KMI 30")) {
                indicesBeanObjCurrent = Logs.indicesBeanMap.get("KMI30");
                if (indicesBeanObjCurrent.getIndexChange().contains("-")) {
                    indexUpDown.setBackgroundDrawable(getResources().getDrawable(R.drawable.downward));
                    indexChangeText.setTextColor(getResources().getColor(R.color.pink));
                    indexChangeText.setText(indicesBeanObjCurrent.getIndexChange().replace("-",""));
                } else {
                    indexUpDown.setBackgroundDrawable(getResources().getDrawable(R.drawable.upward));
                    indexChangeText.setTextColor(getResources().getColor(R.color.green));
                    indexChangeText.setText(indicesBeanObjCurrent.getIndexChange());
                }
            } else if (currentSpinnerValue.equalsIgnoreCase("ALL SHR")) {
                indicesBeanObjCurrent = Logs.indicesBeanMap.get("ALLSHR");
                if (indicesBeanObjCurrent.getIndexChange().contains("-")) {
                    indexUpDown.setBackgroundDrawable(getResources().getDrawable(R.drawable.downward));
                    indexChangeText.setTextColor(getResources().getColor(R.color.pink));
                    indexChangeText.setText(indicesBeanObjCurrent.getIndexChange().replace("-",""));
                } else {
                    indexUpDown.setBackgroundDrawable(getResources().getDrawable(R.drawable.upward));
                    indexChangeText.setTextColor(getResources().getColor(R.color.green));
                    indexChangeText.setText(indicesBeanObjCurrent.getIndexChange());
                }
            }
            indexText.setText(indicesBeanObjCurrent.getIndex());
            marketVolumeText.setText(Logs.indicesBeanMap.get("ALLSHR").getMarketVolume());
        }
        else {
            indexText.setText("0.00");
            indexChangeText.setText("0.00");
            marketVolumeText.setText("0.00m");
        }

    }

    /**
     * Fills the quote panel from a feed bean, or from placeholders when the bean is null. The
     * change percentage is worked out against the price before the change, which is ltp minus
     * change: with ltp 105 and change 5 it is 5 / 100 × 100, giving "(5.00%)". Colours follow the
     * gain flags set in singleFeedProcess: HIGH is green and LOW is yellow; otherwise buy values
     * are light blue and sell values indigo.
     */
    private void setMarketRate(MarketFeedBean marketFeedBean) {

        String perChange = "(0.00%)";
        String perVolume = "(0.00%)";

        IndicesBean indicesBean = Logs.indicesBeanMap.get("ALLSHR");

        if (marketFeedBean != null) {

            txtScripName.setText(marketFeedBean.getScripName());
            txtScripName.resizeText();

            String change = "" ;

            // A negative change selects the red background; the minus sign is removed from the
            // displayed numbers either way.
            if (String.valueOf(marketFeedBean.getChange()).contains("-")) {
                txtLastTradePrice.setText(Logs.priceFormat.format(marketFeedBean.getLastTradePrice()).replace("-",""));
                change = Logs.priceFormat.format(marketFeedBean.getChange()).replace("-","");
                layout_market_change.setBackgroundDrawable(getResources().getDrawable(R.drawable.top_mover_red));

            } else {
                txtLastTradePrice.setText(Logs.priceFormat.format(marketFeedBean.getLastTradePrice()));
                change = Logs.priceFormat.format(marketFeedBean.getChange()).replace("-","");
                layout_market_change.setBackgroundDrawable(getResources().getDrawable(R.drawable.top_mover_green));
            }

            // With no change the percentage stays at "(0.00%)".
            if (marketFeedBean.getChange() != 0) {
                Double ch = marketFeedBean.getChange();
                Double ltp = marketFeedBean.getLastTradePrice();
                double changePercentage = (ch / (ltp - ch)) * 100;
                perChange = "(" + Logs.priceFormat.format(changePercentage).replace("-","") + "%)";
            }

            if (indicesBean != null) {
                try {
                    // The volume percentage divides the last trade volume by the ALLSHR index
                    // value: 500 over 40,000 × 100 gives "(1.25%)". Commas are removed so an index
                    // formatted like "40,000.00" parses.
                    Double allShrIndex = Double.parseDouble(indicesBean.getIndex().replaceAll("\\,",""));
                    double lastTradeVolume = marketFeedBean.getLastTradeVolume();
                    double per = lastTradeVolume / allShrIndex * 100;
                    perVolume = "(" + Logs.priceFormat.format(per) + "%)";

                } catch (Exception ex) {
                    Utilities.handleException(ex);
                }
            }

            String volume = Logs.volumeFormat.format(marketFeedBean.getLastTradeVolume());
            txtVolume.setText(volume + perVolume);
            txtChange.setText(change + perChange);
            txtVolume.resizeText();

            if(marketFeedBean.isBuyGain.equals(ChangeStatus.HIGH)) {
                txtBuy.setTextColor(context.getResources().getColor(R.color.green));
                txtBuy.setText(Logs.priceFormat.format(marketFeedBean.getBuy()));
            } else if(marketFeedBean.isBuyGain.equals(ChangeStatus.LOW)) {
                txtBuy.setTextColor(context.getResources().getColor(R.color.yellow));
                txtBuy.setText(Logs.priceFormat.format(marketFeedBean.getBuy()));
            } else {
                txtBuy.setTextColor(context.getResources().getColor(R.color.light_blue));
                txtBuy.setText(Logs.priceFormat.format(marketFeedBean.getBuy()));
            }

            if(marketFeedBean.isSellGain.equals(ChangeStatus.HIGH)) {
                txtSell.setTextColor(context.getResources().getColor(R.color.green));
                txtSell.setText(Logs.priceFormat.format(marketFeedBean.getSell()));
            } else if(marketFeedBean.isSellGain.equals(ChangeStatus.LOW)) {
                txtSell.setTextColor(context.getResources().getColor(R.color.yellow));
                txtSell.setText(Logs.priceFormat.format(marketFeedBean.getSell()));
            } else {
                txtSell.setTextColor(context.getResources().getColor(R.color.indigo));
                txtSell.setText(Logs.priceFormat.format(marketFeedBean.getSell()));
            }

            if(marketFeedBean.isBuyVolumeGain.equals(ChangeStatus.HIGH)) {
                txtBuyVolume.setTextColor(context.getResources().getColor(R.color.green));
                txtBuyVolume.setText(Logs.volumeFormat.format(marketFeedBean.getBuyVolume()));
            } else if(marketFeedBean.isBuyVolumeGain.equals(ChangeStatus.LOW)) {
                txtBuyVolume.setTextColor(context.getResources().getColor(R.color.yellow));
                txtBuyVolume.setText(Logs.volumeFormat.format(marketFeedBean.getBuyVolume()));
            } else {
                txtBuyVolume.setTextColor(context.getResources().getColor(R.color.light_blue));
                txtBuyVolume.setText(Logs.volumeFormat.format(marketFeedBean.getBuyVolume()));
            }

            if(marketFeedBean.isSellVolumeGain.equals(ChangeStatus.HIGH)) {
                txtSellVolume.setTextColor(context.getResources().getColor(R.color.green));
                txtSellVolume.setText(Logs.volumeFormat.format(marketFeedBean.getSellVolume()));
            } else if(marketFeedBean.isSellVolumeGain.equals(ChangeStatus.LOW)) {
                txtSellVolume.setTextColor(context.getResources().getColor(R.color.yellow));
                txtSellVolume.setText(Logs.volumeFormat.format(marketFeedBean.getSellVolume()));
            } else {
                txtSellVolume.setTextColor(context.getResources().getColor(R.color.indigo));
                txtSellVolume.setText(Logs.volumeFormat.format(marketFeedBean.getSellVolume()));
            }

            // Fills the price box with the raw last trade price (105.5 becomes "105.5") only when
            // the box is empty or holds "0" or "0.0" and does not have focus.
            if ((txtPriceInput.getText().toString().length() <=0 || txtPriceInput.getText().toString().equalsIgnoreCase("0") || txtPriceInput.getText().toString().equalsIgnoreCase("0.0")) && !isTxtPriceFocus) {
                txtPriceInput.setText(marketFeedBean.getLastTradePrice() + "");
            }
        }
        else {

            // Without a feed bean, the name still comes from the scrip table, and every figure and
            // both caps fall back to zero text.
            String key = scrip + ":" + market;

            if (Logs.allScripBean.get(key) != null) {
                txtScripName.setText(Logs.allScripBean.get(key).getScripName());
            } else {
                txtScripName.setText("Invalid Scrip");
            }

            txtVolume.setText("0.00 (0.00%)");
            txtVolume.resizeText();
            txtLastTradePrice.setText("0.00") ;
            txtChange.setText("0.00 (0.00%)");
            txtBuy.setText("0");
            txtSell.setText("0");
            txtBuyVolume.setText("0");
            txtSellVolume.setText("0");
            txtLowerLock.setText("0.00");
            txtUpperLock.setText("0.00");
        }
    }

    /**
     * Every reply other than "ENDUP" ends up as toast text; the two known server messages are
     * shown with their own wording.
     */
    private void orderProcess(String result) {

        if (result.equalsIgnoreCase("ENDUP")) {

        } else {
            if (result.equalsIgnoreCase("Market is closed")) {
                toastText.setText("Market is closed.");
                toast.show();

            } else if (result.equalsIgnoreCase("Order has been sent to Trade Server."))
            {
                toastText.setText("Order has been sent to Trade Server.");
                toast.show();

            } else {
                toastText.setText(result);
                toast.show();
            }
        }
    }

    /**
     * Order of steps: the warning is shown, the server logout is sent without waiting for a reply,
     * and the login screen is started before this one finishes. The logout callback therefore runs
     * after this activity is gone and uses only the application context.
     */
    private void logout() {

        this.toastText.setText("Your Session has been expired.");
        toast.show();
        logoutFromServer();
        Intent i = new Intent(OrderActivity.this, LoginActivity.class);
        startActivity(i);
        finish();
    }

    /**
     * Sends the session identifiers to LogOut; building the request can fail on encoding or
     * encryption, and that is handled without stopping the local logout.
     */
    private void logoutFromServer() {
        HttpCall client = new HttpCall(OrderActivity.this, new LogoutCallResultProcess());

        try {
            Date date = Calendar.getInstance().getTime();
            String strDate = URLEncoder.encode(date.toString(), "UTF-8");
            String guidEnc = URLEncoder.encode(utilities.Encrypt(Logs.GUID), "UTF-8");

            String call = AppConfig.serverURL + "LogOut?date=" + strDate + "&userid=" + Logs.UserNameEncrypt + "&SESSION_ID=" + Logs.SessionID + "&GUID=" + guidEnc;
            client.execute(call);

        } catch (Exception ex) {
            Utilities.handleException(ex);

        }

    }

    /**
     * The reply is a series of "$" blocks. In each block the part after the first "^" holds ";"
     * fields: [0] is the index name and map key, [1] the index value, [2] to [6] go into the bean,
     * [10] is the volume and [11] the traded value. Volume and value become millions rounded to
     * two places: "123456789" becomes "123.46m". The first four blocks are read by position, but
     * each bean is stored under the name its block carries.
     */
    private void indicesProcess(String result) {

        if (result != null) {
            try {
                strIndicesArr = result.split("\\$");

                if (strIndicesArr.length > 0) {
                    String index;
                    String[] fields = strIndicesArr[0].split("\\^");
                    fields = fields[1].split(";");
                    // The volume is shown plainly as "123.46m", while the value below goes through
                    // valueFormat and gains grouping, for example "1,234.57m".
                    double volumeInMillions = Double.parseDouble(fields[10]) / 1000000;
                    double valueInMillions = Double.parseDouble(fields[11]) / 1000000;
                    String marketVolume = String.valueOf(Utilities.round(volumeInMillions, 2)) + "m";
                    String roundValue = String.valueOf(Utilities.round(valueInMillions, 2));
                    DecimalFormat df = new DecimalFormat("##,##0.00");
                    DecimalFormat valueFormat = new DecimalFormat("#,##0.00");

                    String valueText = valueFormat.format(Double.parseDouble(roundValue)) + "m";
                    // The index value gets grouping and two decimals, so 41234.5 is shown as
                    // "41,234.50"; setMarketRate removes the commas again before dividing by it.
                    index = df.format(Double.parseDouble(fields[1]));

                    IndicesBean allShrBeanObj = new IndicesBean(fields[0], index, fields[2], fields[3], fields[4], fields[5], fields[6], marketVolume, valueText);
                    Logs.indicesBeanMap.put(allShrBeanObj.getIndexName(), allShrBeanObj);

                    fields = strIndicesArr[1].split("\\^");
                    fields = fields[1].split(";");
                    volumeInMillions = Double.parseDouble(fields[10]) / 1000000;
                    valueInMillions = Double.parseDouble(fields[11]) / 1000000;
                    marketVolume = String.valueOf(Utilities.round(volumeInMillions, 2)) + "m";
                    roundValue = String.valueOf(Utilities.round(valueInMillions, 2));
                    valueText = valueFormat.format(Double.parseDouble(roundValue)) + "m";
                    index = df.format(Double.parseDouble(fields[1]));

                    IndicesBean kse100BeanObj = new IndicesBean(fields[0], index, fields[2], fields[3], fields[4], fields[5], fields[6], marketVolume, valueText);
                    Logs.indicesBeanMap.put(kse100BeanObj.getIndexName(), kse100BeanObj);

                    fields = strIndicesArr[2].split("\\^");
                    fields = fields[1].split(";");
                    volumeInMillions = Double.parseDouble(fields[10]) / 1000000;
                    valueInMillions = Double.parseDouble(fields[11]) / 1000000;
                    marketVolume = String.valueOf(Utilities.round(volumeInMillions, 2)) + "m";
                    roundValue = String.valueOf(Utilities.round(valueInMillions, 2));
                    index = df.format(Double.parseDouble(fields[1]));
                    valueText = valueFormat.format(Double.parseDouble(roundValue)) + "m";

                    IndicesBean kse30BeanObj = new IndicesBean(fields[0], index, fields[2], fields[3], fields[4], fields[5], fields[6], marketVolume, valueText);
                    Logs.indicesBeanMap.put(kse30BeanObj.getIndexName(), kse30BeanObj);


                    fields = strIndicesArr[3].split("\\^");
                    fields = fields[1].split(";");
                    volumeInMillions = Double.parseDouble(fields[10]) / 1000000;
                    valueInMillions = Double.parseDouble(fields[11]) / 1000000;
                    marketVolume = String.valueOf(Utilities.round(volumeInMillions, 2)) + "m";
                    roundValue = String.valueOf(Utilities.round(valueInMillions, 2));
                    valueText = valueFormat.format(Double.parseDouble(roundValue)) + "m";
                    index = df.format(Double.parseDouble(fields[1]));

                    IndicesBean kmi30BeanObj = new IndicesBean(fields[0], index, fields[2], fields[3], fields[4], fields[5], fields[6], marketVolume, valueText);
                    Logs.indicesBeanMap.put(kmi30BeanObj.getIndexName(), kmi30BeanObj);
                }

                // A response with fewer than four "$" blocks, or a short field list, throws into
                // the catch below, which schedules the next poll as well.
                if (isActivityResumed) {
                    indicesHandler.removeCallbacks(indicesRunnable);
                    indicesHandler.postDelayed(indicesRunnable,AppConfig.indicesMaximumTimer);
                    // UpdateIndex is sent through runOnUiThread because it writes to views; if
                    // this is already the UI thread, it runs at once.
                    runOnUiThread(new Runnable() {
                        public void run() {
                            UpdateIndex();
                        }
                    });

                }

            } catch (Exception ex) {
                // A parse failure is only printed, but the next poll is still posted so the header
                // keeps refreshing.
                Utilities.println(ex);
                if (isActivityResumed) {
                    indicesHandler.removeCallbacks(indicesRunnable);
                    indicesHandler.postDelayed(indicesRunnable,AppConfig.indicesMaximumTimer);
                }
            }

        }
    }

    /**
     * The reply is JSON with feedString and capObject, and capObject is itself a JSON string that
     * is parsed again. Its lowerLocked and upperCapped values become the caps that isValidInput
     * checks. Numeric fields 1 to 13 are each parsed in their own try, so one bad field keeps that
     * property's default and the rest still load; a reply too short for index 6 falls through to
     * the outer catch. Whether it succeeds or fails, the finally block posts the next poll while
     * the screen is resumed.
     */
    private void singleFeedProcess(String respWatchFeeds) {

        if (respWatchFeeds != null) {
            try {
                JSONObject jsonObj = new JSONObject(respWatchFeeds);
                String feedString = jsonObj.getString("feedString");
                String capValues = jsonObj.getString("capObject");

                JSONObject jsonObjFeedCap = new JSONObject(capValues);
                txtLowerLock.setText(jsonObjFeedCap.getString("lowerLocked"));
                txtUpperLock.setText(jsonObjFeedCap.getString("upperCapped"));

                // Everything after the first "MKTSTATUS" marker, up to the next one if any,
                // becomes the shared status text: a feed ending in "MKTSTATUSOpen" stores "Open".
                if (feedString.contains("MKTSTATUS")) {
                    String[] statusParts = feedString.split("MKTSTATUS");
                    Logs.marketStatus = statusParts[1];
                }

                MarketFeedBean marketFeedBean = new MarketFeedBean();
                MarketFeedBean marketFeedBeanOld = new MarketFeedBean();
                String fields[] = feedString.split(";");
                String key = scrip + ":" + market;

                if (Logs.allScripBean.get(key) != null) {
                    marketFeedBean.setScripName(Logs.allScripBean.get(key).getScripName());
                } else {
                    marketFeedBean.setScripName("Invalid Scrip");
                }
                marketFeedBean.setScrip(scrip);
                marketFeedBean.setMarket(market);
                try {
                    marketFeedBean.setBuyVolume(Long.parseLong(fields[1]));
                } catch (Exception e) {
                    Utilities.handleException(e);
                }

                try {
                    marketFeedBean.setBuy(Double.parseDouble(fields[2]));
                } catch (Exception e) {
                    Utilities.handleException(e);
                }

                try {
                    marketFeedBean.setSellVolume(Long.parseLong(fields[3]));
                } catch (Exception e) {
                    Utilities.handleException(e);
                }

                try {
                    marketFeedBean.setSell(Double.parseDouble(fields[4]));
                } catch (Exception e) {
                    Utilities.handleException(e);
                }

                try {
                    marketFeedBean.setLastTradePrice(Double.parseDouble(fields[5]));
                } catch (Exception e) {
                    Utilities.handleException(e);
                }

                // Stored as text, so it is not wrapped in its own try like the numeric fields.
                marketFeedBean.setLastTradeTime(fields[6]);
                try {
                    marketFeedBean.setClosePrice(Double.parseDouble(fields[7]));
                } catch (Exception e) {
                    Utilities.handleException(e);
                }

                try {
                    marketFeedBean.setAverage(Double.parseDouble(fields[8]));
                } catch (Exception e) {
                    Utilities.handleException(e);
                }

                try {
                    marketFeedBean.setHigh(Double.parseDouble(fields[9]));
                } catch (Exception e) {
                    Utilities.handleException(e);
                }

                try {
                    marketFeedBean.setLow(Double.parseDouble(fields[10]));
                } catch (Exception e) {
                    Utilities.handleException(e);
                }

                try {
                    marketFeedBean.setChange(Double.parseDouble(fields[11]));
                } catch (Exception e) {
                    Utilities.handleException(e);
                }

                try {
                    marketFeedBean.setTotalTradeVolume(Long.parseLong(fields[12]));
                } catch (Exception e) {
                    Utilities.handleException(e);
                }

                try {
                    marketFeedBean.setLastTradeVolume(Long.parseLong(fields[13]));
                } catch (Exception e) {
                    Utilities.handleException(e);
                }

                key = marketFeedBean.getKey();

                // The previous quote for the same key decides each gain flag: a higher value is
                // HIGH, a lower one LOW and an equal one UNCHANGED; the first quote seen has every
                // flag UNCHANGED.
                if (Logs.marketFeedBeanMap.get(key) != null) {

                    marketFeedBeanOld = Logs.marketFeedBeanMap.get(key);

                    if (marketFeedBeanOld.getBuy() < marketFeedBean.getBuy()) {
                        marketFeedBean.isBuyGain = ChangeStatus.HIGH;
                    }
                    else if (marketFeedBeanOld.getBuy() > marketFeedBean.getBuy()) {
                        marketFeedBean.isBuyGain = ChangeStatus.LOW;
                    }
                    else if (marketFeedBeanOld.getBuy() == marketFeedBean.getBuy()) {
                        marketFeedBean.isBuyGain = ChangeStatus.UNCHANGED;
                    }

                    if (marketFeedBeanOld.getSell() < marketFeedBean.getSell()) {
                        marketFeedBean.isSellGain = ChangeStatus.HIGH;
                    }
                    else if (marketFeedBeanOld.getSell() > marketFeedBean.getSell()) {
                        marketFeedBean.isSellGain = ChangeStatus.LOW;
                    }
                    else if (marketFeedBeanOld.getSell() == marketFeedBean.getSell()) {
                        marketFeedBean.isSellGain = ChangeStatus.UNCHANGED;
                    }

                    if (marketFeedBeanOld.getBuyVolume() < marketFeedBean.getBuyVolume()) {
                        marketFeedBean.isBuyVolumeGain = ChangeStatus.HIGH;
                    }
                    else if (marketFeedBeanOld.getBuyVolume() > marketFeedBean.getBuyVolume()) {
                        marketFeedBean.isBuyVolumeGain = ChangeStatus.LOW;
                    }
                    else if (marketFeedBeanOld.getBuyVolume() == marketFeedBean.getBuyVolume()) {
                        marketFeedBean.isBuyVolumeGain = ChangeStatus.UNCHANGED;
                    }

                    if (marketFeedBeanOld.getSellVolume() < marketFeedBean.getSellVolume()) {
                        marketFeedBean.isSellVolumeGain = ChangeStatus.HIGH;
                    }
                    else if (marketFeedBeanOld.getSellVolume() > marketFeedBean.getSellVolume()) {
                        marketFeedBean.isSellVolumeGain = ChangeStatus.LOW;
                    }
                    else if (marketFeedBeanOld.getSellVolume() == marketFeedBean.getSellVolume()) {
                        marketFeedBean.isSellVolumeGain = ChangeStatus.UNCHANGED;
                    }
                }
                else {
                    marketFeedBean.isBuyGain = ChangeStatus.UNCHANGED;
                    marketFeedBean.isSellGain = ChangeStatus.UNCHANGED;
                    marketFeedBean.isBuyVolumeGain = ChangeStatus.UNCHANGED;
                    marketFeedBean.isSellVolumeGain = ChangeStatus.UNCHANGED;
                }
                // Replaces the stored quote, so the next poll compares against this one.
                Logs.marketFeedBeanMap.put(key, marketFeedBean);

                setMarketRate(marketFeedBean);


            } catch( Exception ex) {
                Utilities.handleException(ex);

            } finally{
                if (isActivityResumed) {
                    singleFeedHandler.removeCallbacks(singleFeedRunnable);
                    singleFeedHandler.postDelayed(singleFeedRunnable, AppConfig.marketFeedMaximumTimer);
                }
            }

        }
        else {
            // A null reply still posts the next poll, so polling goes on after a missing response.
            if (isActivityResumed) {
                singleFeedHandler.removeCallbacks(singleFeedRunnable);
                singleFeedHandler.postDelayed(singleFeedRunnable, AppConfig.marketFeedMaximumTimer);
            }
        }

        // Runs after every call, so the status label follows the Logs.marketStatus just updated;
        // the checks use the same order and colours as onResume.
        runOnUiThread(new Runnable() {
            public void run() {
                if (Logs.marketStatus.contains("Closed")) {
                    marketStatusText.setText("Closed");
                    marketStatusText.setTextColor(getResources().getColor(R.color.pink));
                } else if (Logs.marketStatus.contains("Pre-Open")) {
                    marketStatusText.setText("Pre-Open");
                    marketStatusText.setTextColor(getResources().getColor(R.color.green));
                } else if (Logs.marketStatus.contains("Open")) {
                    marketStatusText.setText("Open");
                    marketStatusText.setTextColor(getResources().getColor(R.color.green));
                } else if (Logs.marketStatus.contains("OHO")) {
                    marketStatusText.setText("OHO");
                    marketStatusText.setTextColor(getResources().getColor(R.color.green));
                } else if (Logs.marketStatus.contains("OHP")) {
                    marketStatusText.setText ("OHP");
                    marketStatusText.setTextColor(getResources().getColor(R.color.green));
                } else if (Logs.marketStatus.contains("RDY")) {
                    marketStatusText.setText("Closed");
                    marketStatusText.setTextColor(getResources().getColor(R.color.pink));
                } else {
                    marketStatusText.setText(Logs.marketStatus);
                    marketStatusText.setTextColor(getResources().getColor(R.color.white));
                }

            }
        });
    }

    /**
     * Re-enables the trade button first, then closes the progress dialog. Five transport tokens go
     * to the error dialog through showDialog, and any other text is treated as the server's order
     * reply. Returns null as the CallReturn result.
     */
    private class OrderCallResultProcess implements CallReturn {

        @Override
        public String onCallCompleted(String result) {

            btnTrade.setEnabled(true);

            if (pDialog.isShowing()) {
                pDialog.dismiss();
            }

            if (result.equalsIgnoreCase("NoInterNet") || result.equalsIgnoreCase("ClientProtocolException") || result.equalsIgnoreCase("IOException") || result.equalsIgnoreCase("Exception") || result.equalsIgnoreCase("ENDUP")) {

                showDialog(result);																	}
            else {     orderProcess(result);																		}
            return null;
        }
    }

    /**
     * Transport errors only post the next poll. A "logout" reply ends the session and posts
     * nothing, so indices polling stops. Anything else is parsed, and indicesProcess posts the
     * next poll itself.
     */
    private class IndicesCallResultProcess implements CallReturn {
        @Override
        public String onCallCompleted(String result) {
            try {

                if (result.equalsIgnoreCase("NoInterNet") || result.equalsIgnoreCase("ClientProtocolException") || result.equalsIgnoreCase("IOException") || result.equalsIgnoreCase("Exception") || result.equalsIgnoreCase("ENDUP")) {

                   Utilities.println("IndicesCallResultProcess in Order Activity Some Error");
                    if (isActivityResumed) {
                        indicesHandler.removeCallbacks(indicesRunnable);
                        indicesHandler.postDelayed(indicesRunnable,AppConfig.indicesMaximumTimer);
                    }
                }
                else if (result.equalsIgnoreCase("logout")) {
                    Utilities.println("IndicesCallResultProcess in Order Activity logout");
                    logout();
                }
                else {
                    indicesProcess(result);
                }

            } catch (Exception ex) {
                Utilities.handleException(ex);
            }
            return null;
        }
    }

    /**
     * Does not reschedule itself; the next post comes only from IndicesCallResultProcess or
     * indicesProcess. Since it runs on the handler's thread, setName renames that thread.
     */
    private class IndicesRunnable implements Runnable  {

        public void run() {
            Thread.currentThread().setName("Indices Runnable");
            HttpCall client = new HttpCall(getApplicationContext(), new IndicesCallResultProcess());
            try {
                String guidEnc = URLEncoder.encode(utilities.Encrypt(Logs.GUID), "UTF-8");
                String call = AppConfig.serverURL + "ExStatsFeed?SESSION_ID=" + Logs.SessionID + "&userid=" + Logs.UserNameEncrypt
                        + "&GUID=" + guidEnc;
                // Sent on the thread pool executor so the poll can run alongside the other
                // requests.
                client.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, call);
            } catch (Exception ex) {
                Utilities.handleException(ex);
            }
        }
    }

    /**
     * Works like IndicesCallResultProcess: errors post the next poll, "logout" stops polling and
     * ends the session, and any other reply goes to singleFeedProcess, which posts the next poll
     * in its finally block.
     */
    private class SingleFeedCallResultProcess implements CallReturn {

        @Override
        public String onCallCompleted(String result) {
            try {

                if (result.equalsIgnoreCase("NoInterNet") || result.equalsIgnoreCase("ClientProtocolException") || result.equalsIgnoreCase("IOException") || result.equalsIgnoreCase("Exception") || result.equalsIgnoreCase("ENDUP")) {

                    Utilities.println("SingleFeedCallResultProcess in Order Activity Some Error");

                    if (isActivityResumed) {
                        singleFeedHandler.removeCallbacks(singleFeedRunnable);
                        singleFeedHandler.postDelayed(singleFeedRunnable, AppConfig.marketFeedMaximumTimer);
                    }
                }
                else if (result.equalsIgnoreCase("logout")) {
                    Utilities.println("SingleFeedCallResultProcess in Order Activity logout");
                    logout();
                }
                else {
                    singleFeedProcess(result);
                }

            } catch (Exception ex) {
                Utilities.handleException(ex);
            }
            return null;
        }
    }

    /**
     * Reads scrip and market each time it runs, so after a scrip change the next poll asks for the
     * new instrument. The symbollist is "scrip:market|" URL-encoded, so ":" becomes %3A and "|"
     * becomes %7C.
     */
    private class SingleFeedRunnable implements Runnable {

        public void run() {

            try {
                HttpCall client = new HttpCall(getApplicationContext(), new SingleFeedCallResultProcess());
                Date date = Calendar.getInstance().getTime();
                String strDate = URLEncoder.encode(date.toString(), "UTF-8");
                String guidEnc = URLEncoder.encode(utilities.Encrypt(Logs.GUID), "UTF-8");
                String list = URLEncoder.encode(scrip + ":" + market + "|", "UTF-8");
                String call = AppConfig.serverURL + "singlefeed?SESSION_ID=" + Logs.SessionID + "&userid=" + Logs.UserNameEncrypt + "&symbollist=" + list + "&abc=" + strDate + "&GUID=" + guidEnc;
                client.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, call);

            } catch (Exception ex) {
                Utilities.handleException(ex);
            }
        }
    }

    /**
     * Ignores the server's reply and stores the user's subscription list under the plain user
     * name, in List.toString form, or "" when the list is empty; this runs whatever the logout
     * call returned.
     */
    private class LogoutCallResultProcess implements CallReturn {

        @Override
        public String onCallCompleted(String result) {
            try {

                DatabaseHandler databaseHandler = new DatabaseHandler(getApplicationContext());
                if (Logs.userSubscribeList.size() > 0) {
                    databaseHandler.scripHandler(Logs.UserNameNormal, Logs.userSubscribeList.toString());
                } else {
                    databaseHandler.scripHandler(Logs.UserNameNormal, "");
                }

                } catch (Exception ex) {
                Utilities.handleException(ex);
            }
            return null;
        }
    }

}
