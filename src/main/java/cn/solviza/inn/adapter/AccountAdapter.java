/*
 * Lists the account names saved as keys of the "accounts" preferences, sorted, followed by one
 * extra "添加账号" row at the end. The list is reread from preferences on construction and on every
 * notifyDataSetChanged, so code that changes those preferences elsewhere must call it before the
 * rows change. In mode 0 the row matching "username" in the "config" preferences gets the
 * current-account mark. In mode 1 each account row shows a delete button that removes its key and
 * reloads the list through notifyDataSetChanged.
 */
package cn.solviza.inn.adapter;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import cn.solviza.inn.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Saved accounts (keys of the "accounts" prefs) plus a last "add account" row.
 * Mode 0 is normal, mode 1 is editing (each account can be removed).
 */
public class AccountAdapter extends BaseAdapter {

    private Context context;
    private LayoutInflater inflater;
    /**
     * Only the preference keys are kept; their stored values are never read here.
     */
    private List<String> users = new ArrayList<String>();
    private int mode = 0;

    public AccountAdapter(Context context) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        loadAccounts();
    }

    private void loadAccounts() {
        SharedPreferences accounts = context.getSharedPreferences("accounts", Context.MODE_PRIVATE);
        users.clear();
        users.addAll(accounts.getAll().keySet());
        // String natural order is case-sensitive, so "Bob" sorts before "alice" because uppercase
        // letters compare lower.
        Collections.sort(users);
    }

    public int getMode() {
        return mode;
    }

    /**
     * Only stores the mode; rows show it after the next redraw, such as a notifyDataSetChanged
     * call.
     */
    public void setMode(int mode) {
        this.mode = mode;
    }

    @Override
    public void notifyDataSetChanged() {
        // Reloading before super means the ListView asks getCount and getView against the fresh
        // key set, not the stale one.
        loadAccounts();
        super.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // The extra one is the trailing add row, so with no saved accounts the count is 1.
        return users.size() + 1;
    }

    @Override
    public Object getItem(int position) {
        if (position < users.size())
            return users.get(position);
        // Position users.size() is the add row, which has no item of its own.
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.account_item, parent, false);
        }
        TextView nameView = (TextView) convertView.findViewById(R.id.account_name);
        ImageView currentView = (ImageView) convertView.findViewById(R.id.current_account);
        ImageButton deleteView = (ImageButton) convertView.findViewById(R.id.delete_account);

        // Both icons are hidden explicitly because a recycled view may come from an account row
        // that showed them.
        if (position == users.size()) {
            nameView.setText("添加账号");
            currentView.setVisibility(View.GONE);
            deleteView.setVisibility(View.GONE);
            return convertView;
        }

        final String user = users.get(position);
        nameView.setText(user);

        // Read again for every row bind, so a change to the current username shows on the next
        // redraw.
        String currentUser = context.getSharedPreferences("config", Context.MODE_PRIVATE)
                .getString("username", "");
        currentView.setVisibility(mode == 0 && user.equals(currentUser) ? View.VISIBLE : View.GONE);

        if (mode == 1) {
            deleteView.setVisibility(View.VISIBLE);
            deleteView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // commit writes synchronously, so the reload in notifyDataSetChanged no longer
                    // sees the removed key.
                    context.getSharedPreferences("accounts", Context.MODE_PRIVATE)
                            .edit().remove(user).commit();
                    notifyDataSetChanged();
                }
            });
        } else {
            deleteView.setVisibility(View.GONE);
            // The listener is cleared so that a recycled row in mode 0 cannot still delete the
            // account it was last bound to.
            deleteView.setOnClickListener(null);
        }
        return convertView;
    }
}
