/*
 * Screen for adding a billing entry, optionally tied to a check-in, or for viewing and deleting an
 * existing one passed in as an OrderItem. onCreate chooses the mode from whether a "consume_item"
 * extra is present: with one, the confirm button is hidden and a delete button is shown, and
 * without one, confirm calls submitEntry. Both deleteEntry and submitEntry post to the general
 * gateway with ServerApi.postToGateway and share responseHandler, which shows a loading indicator
 * and closes the screen with result code 200 on success.
 */
package cn.solviza.inn.domain;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import cn.solviza.inn.R;
import cn.solviza.inn.api.ServerApi;
import cn.solviza.inn.common.AppUtils;
import cn.solviza.inn.common.BaseActivity;
import cn.solviza.inn.common.NavigationBar;
import cn.solviza.inn.http.JsonResponseHandler;
import cn.solviza.inn.model.OrderItem;

import java.text.MessageFormat;

import org.json.JSONObject;

public class AddBillingEntryActivity extends BaseActivity {
    private static final String TAG = AddBillingEntryActivity.class.getSimpleName();
    NavigationBar navigationBar;
    EditText itemNameInput;
    EditText priceInput;
    EditText remarkInput;
    Button confirmButton;
    OrderItem consumeItem;
    /**
     * Defaults to 0 when the "checkin_id" extra is absent, in which case submitEntry sends no
     * check-in id.
     */
    private long checkinId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.add_billing_entry_activity);
        Intent intent = getIntent();
        checkinId = intent.getLongExtra("checkin_id", 0);
        consumeItem = (OrderItem) intent.getSerializableExtra("consume_item");

        navigationBar = (NavigationBar) findViewById(R.id.navigation_bar);
        itemNameInput = (EditText) findViewById(R.id.consume_item_name);
        priceInput = (EditText) findViewById(R.id.consume_price);
        remarkInput = (EditText) findViewById(R.id.remark);
        confirmButton = (Button) findViewById(R.id.confirm_add);
        TextView title = navigationBar.getTitleView();
        title.setText(R.string.add_billing_entry_title);
        navigationBar.getLeftBtn().setBackgroundResource(R.drawable.back);
        navigationBar.getLeftBtn().setVisibility(View.VISIBLE);
        navigationBar.getLeftBtn().setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                closeActivity();
                overridePendingTransition(R.anim.slide_right_in, R.anim.slide_right_out);
            }
        });

        // An existing item puts the screen in view-and-delete mode, and the delete prompt inserts
        // the item's title into the delete_balance_entry pattern.
        if (consumeItem != null) {
            confirmButton.setVisibility(View.GONE);
            title.setText(R.string.consume_item_name);
            navigationBar.setRightBtnText(R.string.delete);
            navigationBar.getRightBtn().setVisibility(View.VISIBLE);
            navigationBar.getRightBtn().setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(
                            AddBillingEntryActivity.this);
                    builder.setMessage(MessageFormat.format(
                            AddBillingEntryActivity.this.getResources().getString(
                                    R.string.delete_balance_entry),
                            AddBillingEntryActivity.this.consumeItem.getTitle()));
                    builder.setTitle(R.string.delete);
                    builder.setCancelable(true);
                    builder.setPositiveButton(R.string.ok,
                            new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    deleteEntry();
                                }
                            }).setNegativeButton(R.string.cancel, null);
                    builder.create().show();
                }
            });
        } else {
            confirmButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    submitEntry();
                }
            });
        }

        populateForm();
    }

    /**
     * Only reachable from the delete confirmation, which exists only when consumeItem is non-null.
     */
    void deleteEntry() {
        com.loopj.android.http.RequestParams postParams = new com.loopj.android.http.RequestParams();
        postParams.put("cmd", "account.deleteBillingEntry");
        postParams.put("id", String.valueOf(consumeItem.getId()));
        ServerApi.postToGateway(this, postParams, responseHandler);
    }

    /**
     * Copies the item's title, formatted total price and remark into the inputs; with no item the
     * form stays empty.
     */
    void populateForm() {
        if (consumeItem != null) {
            itemNameInput.setText(consumeItem.getTitle());
            priceInput.setText(AppUtils.getPriceFormat().format(
                    consumeItem.getTotalPrice()));
            remarkInput.setText(consumeItem.getRemark());
        }
    }

    /**
     * New entries are always sent with bill_type "1" and an empty payment_method and time.
     * checkin_id is added only for a positive id.
     */
    void submitEntry() {
        String title = itemNameInput.getText().toString();
        String totalPrice = priceInput.getText().toString();
        String paymentMethod = "";
        String remark = remarkInput.getText().toString();

        com.loopj.android.http.RequestParams postParams = new com.loopj.android.http.RequestParams();
        postParams.put("cmd", "account.addBillingEntry");
        postParams.put("title", title);
        postParams.put("total_price", totalPrice);
        postParams.put("payment_method", paymentMethod);
        postParams.put("remark", remark);
        if (checkinId > 0) {
            postParams.put("checkin_id", String.valueOf(checkinId));
        }
        postParams.put("bill_type", "1");
        postParams.put("time", "");
        // Builds the full gateway URL with the parameters appended only so it can be logged; the
        // request itself is sent on the next lines.
        String url = com.loopj.android.http.AsyncHttpClient.getUrlWithQueryString(ServerApi.getGatewayUrl(), postParams);
        Log.d(TAG, "url: " + url);
        ServerApi.postToGateway(this, postParams, responseHandler);
    }

    /**
     * Success needs ret equal to "200" and data.code equal to 1. A code other than 1 shows the
     * failure text plus the server's msg, a different ret shows nothing, and JSON errors show the
     * generic failure text.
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
                if ("200".equals(response.getString("ret"))) {
                    JSONObject data = response.getJSONObject("data");
                    if (data.getInt("code") == 1) {
                        Toast.makeText(AddBillingEntryActivity.this,
                                R.string.operation_success, Toast.LENGTH_SHORT).show();
                        // Result code 200 lets the launching screen know an entry was added or
                        // deleted.
                        setResult(200);
                        closeActivity();
                    } else {
                        String msg = data.getString("msg");
                        String toast = AddBillingEntryActivity.this.getResources().getString(
                                R.string.operation_failed);
                        toast = toast + "," + msg;
                        Toast.makeText(AddBillingEntryActivity.this, toast,
                                Toast.LENGTH_SHORT).show();
                    }

                }
            } catch (Exception e) {
                Toast.makeText(AddBillingEntryActivity.this,
                        R.string.operation_failed, Toast.LENGTH_SHORT).show();
                e.printStackTrace();
            }
        }
    };
}
