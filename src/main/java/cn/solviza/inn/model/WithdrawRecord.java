/*
 * Holds a withdrawal request on top of BaseRecord's id, time and remark: amount, account, account
 * owner, status, type, branch name and error text. fromJson reads the keys in a fixed order inside
 * one try block and swallows the first JSONException, then copies the gathered values into the
 * instance. The server's "time" is a count of seconds that is converted to a Date.
 */
package cn.solviza.inn.model;

import java.util.Calendar;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class WithdrawRecord extends BaseRecord {

    private double money;
    private String account;
    private String accountOwner;
    private int status;
    private int type;
    private String branchName;
    private String errorText;

    public static WithdrawRecord fromJson(JSONObject jsonObj) {

        WithdrawRecord item = new WithdrawRecord();
        String accountOwner = "";
        long id = 0;
        // Unlike BillRecord, the default here is null, so getTime returns null whenever parsing
        // fails at or before the "time" key.
        Date time = null;
        int status = 0;
        String remark = "";
        double money = 0;
        String account = "";
        String errorText = "";
        // Defaults to -1, not 0, so a record whose reads stopped before "type" reports type -1.
        int type = -1;
        String branchName = "";
        try {
            accountOwner = jsonObj.getString("account_owner");
            id = jsonObj.getLong("id");
            // Calendar.getInstance uses the default time zone, but setTimeInMillis fixes an
            // absolute instant, so the resulting Date does not depend on that zone.
            Calendar calendar = Calendar.getInstance();
            // Seconds are scaled to milliseconds. The 1000L makes the multiply happen in long
            // arithmetic; for example, 1700000000 seconds becomes 1700000000000 ms.
            calendar.setTimeInMillis(jsonObj.getLong("time") * 1000L);
            time = calendar.getTime();
            status = jsonObj.getInt("status");
            remark = jsonObj.getString("remark");
            money = jsonObj.getDouble("money");
            account = jsonObj.getString("account");
            type = jsonObj.getInt("type");
            branchName = jsonObj.getString("branch_name");
            // Reads the key "erorr_text"; if it is absent, only errorText stays "", because it is
            // the last key read.
            errorText = jsonObj.getString("erorr_text");
        } catch (JSONException e) {
        }
        // Runs after the try block in every case, so fields that were never reached keep their
        // defaults: "" for strings, 0 for id, status and money, -1 for type and null for time.
        item.setAccountOwner(accountOwner);
        item.setId(id);
        item.setTime(time);
        item.setStatus(status);
        item.setRemark(remark);
        item.setMoney(money);
        item.setAccount(account);
        item.setErrorText(errorText);
        item.setType(type);
        item.setBranchName(branchName);
        return item;
    }

    /**
     * @param accountOwner the accountOwner to set
     */
    public void setAccountOwner(String accountOwner) {
        this.accountOwner = accountOwner;
    }


    /**
     * @return the status
     */
    public int getStatus() {
        return status;
    }

    /**
     * @param status the status to set
     */
    public void setStatus(int status) {
        this.status = status;
    }

    /**
     * @return the money
     */
    public double getMoney() {
        return money;
    }

    /**
     * @param money the money to set
     */
    public void setMoney(double money) {
        this.money = money;
    }

    /**
     * @return the account
     */
    public String getAccount() {
        return account;
    }

    /**
     * @param account the account to set
     */
    public void setAccount(String account) {
        this.account = account;
    }

    /**
     * @param errorText the errorText to set
     */
    public void setErrorText(String errorText) {
        this.errorText = errorText;
    }


    /**
     * @return the type
     */
    public int getType() {
        return type;
    }

    /**
     * @param type the type to set
     */
    public void setType(int type) {
        this.type = type;
    }

    /**
     * @param branchName the branchName to set
     */
    public void setBranchName(String branchName) {
        this.branchName = branchName;
    }
}
