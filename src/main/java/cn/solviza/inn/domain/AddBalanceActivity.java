/*
 * Screen for creating, viewing, editing or deleting one balance record through the inn gateway.
 * onCreate reads the record and a read-only flag from the launching Intent, binds the views, wires
 * the pickers and confirm button unless read-only, and finally calls populateForm to copy a
 * BillRecord's values into the form. saveItem and deleteItem turn the form state into gateway
 * requests and share responseHandler, which shows a loading indicator during the call and closes
 * the screen with result code 200 once the server reports success.
 */
package cn.solviza.inn.domain;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import cn.solviza.inn.R;
import cn.solviza.inn.api.ServerApi;
import cn.solviza.inn.common.AppUtils;
import cn.solviza.inn.common.BaseActivity;
import cn.solviza.inn.common.NavigationBar;
import cn.solviza.inn.http.JsonResponseHandler;
import cn.solviza.inn.model.BaseRecord;
import cn.solviza.inn.model.BillRecord;

import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import org.json.JSONObject;

public class AddBalanceActivity extends BaseActivity {
    private static final String TAG = AddBalanceActivity.class.getSimpleName();
    NavigationBar navigationBar;
    TextView balanceTypeView;
    TextView balanceDateView;
    TextView paymentMethodView;
    EditText itemNameInput;
    EditText totalBalanceInput;
    EditText remarkInput;
    Button confirmButton;

    /**
     * Record passed in the "item" extra; null means a new entry, and populateForm only fills the
     * form when it is a BillRecord.
     */
    BaseRecord balanceItem;
    /**
     * Taken from the "readonly" extra; when true, onCreate attaches none of the picker or confirm
     * listeners.
     */
    boolean readOnly = false;

    /**
     * Replaces only the date part of balanceDateView and keeps the time part, so the text stays in
     * the "yyyy-MM-dd HH:mm" shape that saveItem sends as "time".
     */
    DatePickerDialog.OnDateSetListener dateSetListener = new DatePickerDialog.OnDateSetListener() {

        @Override
        public void onDateSet(DatePicker view, int year, int month, int day) {
            // The first 10 characters are the old "yyyy-MM-dd" part, so substring(10) keeps the
            // trailing " HH:mm". DatePicker months are zero-based, so month index 2 with day 5
            // becomes "-03-05".
            balanceDateView.setText(String.format(Locale.US, "%d-%02d-%02d", year, month + 1, day) + balanceDateView.getText().toString().substring(10));
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        balanceItem = (BaseRecord) intent.getSerializableExtra("item");
        readOnly = intent.getBooleanExtra("readonly", false);

        setContentView(R.layout.add_balance_activity);
        navigationBar = (NavigationBar) findViewById(R.id.navigation_bar);
        balanceTypeView = (TextView) findViewById(R.id.balance_type);
        balanceDateView = (TextView) findViewById(R.id.balance_date);
        itemNameInput = (EditText) findViewById(R.id.consume_item_name);
        totalBalanceInput = (EditText) findViewById(R.id.total_balance);
        remarkInput = (EditText) findViewById(R.id.remark);
        confirmButton = (Button) findViewById(R.id.confirm_add);
        paymentMethodView = (TextView) findViewById(R.id.payment_method);

        navigationBar.getTitleView().setText(R.string.take_one_note);

        // Starts the date field at the current time; populateForm later overwrites it when the
        // record carries its own time.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm",
                Locale.US);
        balanceDateView.setText(dateFormat.format(Calendar.getInstance()
                .getTime()));

        navigationBar.getLeftBtn().setBackgroundResource(R.drawable.back);
        navigationBar.getLeftBtn().setVisibility(View.VISIBLE);
        navigationBar.getLeftBtn().setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                closeActivity();
                overridePendingTransition(R.anim.slide_right_in,
                        R.anim.slide_right_out);
            }
        });

        // Read-only mode disables the inputs, removes the date field's drawables and hides the
        // confirm button, so no request can be sent from the form.
        if (readOnly) {
            balanceTypeView.setEnabled(false);
            balanceDateView.setCompoundDrawables(null, null, null, null);
            itemNameInput.setEnabled(false);
            paymentMethodView.setEnabled(false);
            totalBalanceInput.setEnabled(false);
            remarkInput.setEnabled(false);
            confirmButton.setVisibility(View.GONE);

        } else {
            balanceDateView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // The picker always opens on today's date, not on the date currently shown in
                    // the field.
                    final Calendar c = Calendar.getInstance();
                    new DatePickerDialog(AddBalanceActivity.this, dateSetListener,
                            c.get(Calendar.YEAR), c.get(Calendar.MONTH),
                            c.get(Calendar.DAY_OF_MONTH)).show();

                }
            });

            balanceTypeView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(
                            AddBalanceActivity.this);
                    builder.setItems(R.array.note_type,
                            new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // The chosen index is looked up in the same array the dialog
                                    // was built from, so the label matches the row the user
                                    // tapped.
                                    String[] noteTypeArray = getResources()
                                            .getStringArray(R.array.note_type);
                                    balanceTypeView.setText(noteTypeArray[which]);

                                }
                            });
                    builder.create();
                    builder.show();
                }
            });
            paymentMethodView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(
                            AddBalanceActivity.this);
                    builder.setTitle(R.string.payment_method).setItems(
                            R.array.payment_method,
                            new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    String[] paymentMethodArray = getResources()
                                            .getStringArray(R.array.payment_method);
                                    paymentMethodView
                                            .setText(paymentMethodArray[which]);
                                }
                            });
                    builder.create();
                    builder.show();
                }
            });

            // An existing record is passed along so saveItem sends an update instead of an add.
            confirmButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    saveItem(balanceItem);
                }
            });
        }

        // Runs after the listeners are attached, so the values it sets are not overwritten by the
        // defaults above.
        populateForm();
    }

    /**
     * Fills the form from balanceItem and, for a BillRecord, changes the confirm label to a
     * modification label and shows a delete button in the navigation bar. The delete button is set
     * up whether or not the screen is read-only.
     */
    void populateForm() {
        if (balanceItem != null && balanceItem instanceof BillRecord) {
            BillRecord billRecord = (BillRecord) balanceItem;
            itemNameInput.setText(billRecord.getTitle());
            totalBalanceInput.setText(AppUtils.getPriceFormat().format(
                    billRecord.getTotalPrice()));
            Log.d(TAG, "remark " + billRecord.getRemark());
            remarkInput.setText(billRecord.getRemark());
            paymentMethodView.setText(billRecord.getPaymentMethod());
            // Without a stored time, the current time set in onCreate stays in the field.
            if (billRecord.getTime() != null) {
                balanceDateView.setText(new SimpleDateFormat("yyyy-MM-dd HH:mm",
                        Locale.US).format(billRecord.getTime()));
            }

            String[] noteTypeStrings = getResources().getStringArray(
                    R.array.note_type);
            int typeIdx = 0;
            // Bill type 1 selects the first note type label; -1 and every other value select the
            // second label, mirroring how saveItem maps labels back to 1 or -1.
            if (billRecord.getBillType() == 1) {
                typeIdx = 0;
            } else if (billRecord.getBillType() == -1) {
                typeIdx = 1;
            } else {
                typeIdx = 1;
            }
            balanceTypeView.setText(noteTypeStrings[typeIdx]);
            confirmButton.setText(R.string.confirm_modification);
            navigationBar.setRightBtnText(R.string.delete);
            navigationBar.getRightBtn().setVisibility(View.VISIBLE);
            navigationBar.getRightBtn().setOnClickListener(
                    new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(
                                    AddBalanceActivity.this);
                            // The record's title is inserted into the delete_balance_entry pattern
                            // by MessageFormat, so the pattern's first placeholder receives the
                            // title.
                            builder.setMessage(MessageFormat.format(
                                    AddBalanceActivity.this.getResources()
                                            .getString(
                                                    R.string.delete_balance_entry),
                                    ((BillRecord) balanceItem).getTitle()));
                            builder.setTitle(R.string.delete);
                            builder.setCancelable(true);
                            builder.setPositiveButton(R.string.ok,
                                    new DialogInterface.OnClickListener() {

                                        @Override
                                        public void onClick(
                                                DialogInterface dialog, int id) {
                                            deleteItem();
                                        }
                                    })
                                    .setNegativeButton(R.string.cancel, null);
                            builder.create().show();

                        }
                    });
        }
    }

    /**
     * Only reached from the delete confirmation, which populateForm sets up only when balanceItem
     * is a BillRecord, so balanceItem is non-null here.
     */
    void deleteItem() {
        com.loopj.android.http.RequestParams postParams = new com.loopj.android.http.RequestParams();
        postParams.put("cmd", "inn.deleteBalanceItem");
        postParams.put("id", String.valueOf(balanceItem.getId()));
        ServerApi.postToInnGateway(this, postParams, responseHandler);
    }

    /**
     * Builds an add or update request from the current form text; the text fields are sent as
     * typed.
     */
    void saveItem(BaseRecord record) {
        String title = itemNameInput.getText().toString();
        String totalPrice = totalBalanceInput.getText().toString();
        String remark = remarkInput.getText().toString();

        String paymentMethod = paymentMethodView.getText().toString();
        String balanceType = balanceTypeView.getText().toString();

        String[] noteTypeArray = getResources().getStringArray(
                R.array.note_type);
        // The first note type is sent as bill type 1, any other as -1
        int billType = -1;
        if (balanceType.equals(noteTypeArray[0])) {
            billType = 1;
        }

        // The placeholder prompt for choosing a payment method is sent as an empty string, so an
        // untouched picker does not send the prompt text as a method.
        if (paymentMethod == null
                || (paymentMethod != null && paymentMethod.equals(AddBalanceActivity.this.getResources().getString(R.string.choose_payment_method)))) {
            paymentMethod = "";

        }

        com.loopj.android.http.RequestParams postParams = new com.loopj.android.http.RequestParams();
        // A record with a positive id is updated under that id; a null record or an id of 0 or
        // less creates a new item.
        if (record != null && record.getId() > 0) {
            postParams.put("cmd", "inn.updateBalanceItem");
            postParams.put("id", String.valueOf(record.getId()));
        } else {
            postParams.put("cmd", "inn.addBalanceItem");
        }

        postParams.put("title", title);
        postParams.put("total_price", totalPrice);
        postParams.put("payment_method", paymentMethod);
        postParams.put("remark", remark);
        postParams.put("bill_type", String.valueOf(billType));
        // Sends the field text as shown, in "yyyy-MM-dd HH:mm" form.
        postParams.put("time", balanceDateView.getText().toString());

        ServerApi.postToInnGateway(this, postParams, responseHandler);
    }

    /**
     * Shared by save and delete requests, so both get the same loading indicator and result
     * handling.
     */
    com.loopj.android.http.JsonHttpResponseHandler responseHandler = new JsonResponseHandler() {
        @Override
        public void onStart() {
            showLoading(getResources().getString(R.string.loading));
        }

        @Override
        public void onFinish() {
            dismissLoading();
        }

        @Override
        public void onSuccess(JSONObject response) {
            super.onSuccess(response);
            try {
                // Success needs both ret equal to "200" and data.code equal to 1. Any other ret
                // value shows no message, while a code other than 1 shows the failure text
                // followed by the server's msg.
                if ("200".equals(response.getString("ret"))) {
                    JSONObject data = response.getJSONObject("data");
                    if (data.getInt("code") == 1) {
                        Toast.makeText(AddBalanceActivity.this,
                                R.string.operation_success, Toast.LENGTH_SHORT).show();
                        // Result code 200 tells the launching screen that a change was made.
                        setResult(200);
                        closeActivity();
                    } else {
                        String msg = data.getString("msg");
                        String toast = AddBalanceActivity.this.getResources().getString(
                                R.string.operation_failed);
                        toast = toast + "," + msg;
                        Toast.makeText(AddBalanceActivity.this, toast,
                                Toast.LENGTH_SHORT).show();
                    }

                }
            } catch (Exception e) {
                // Missing or mistyped JSON keys end up here and show the generic failure text.
                Toast.makeText(AddBalanceActivity.this,
                        R.string.operation_failed, Toast.LENGTH_SHORT).show();
                e.printStackTrace();
            }
        }
    };
}
