/*
 * Shows weekday labels as centred buttons. Labels whose positions are in selectedDays get a
 * selected background and light text. ArrayAdapter builds each view from the given resource, which
 * must be a TextView because getView casts it.
 */
package cn.solviza.inn.adapter;

import android.content.Context;
import android.content.res.ColorStateList;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import cn.solviza.inn.R;

import java.util.List;

public class WeekdayAdapter extends ArrayAdapter<String> {
    /**
     * These colours are static, so changing either one affects every WeekdayAdapter on its next
     * bind.
     */
    public static int darkTextColor = 0xff000000;
    public static int lightTextColor = 0xffffffff;
    public static ColorStateList textColorStates = null;
    private List<Integer> selectedDays = null;

    public WeekdayAdapter(Context context, int resource, List<String> labels, List<Integer> selectedDays) {
        super(context, resource, labels);

        this.selectedDays = selectedDays;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView view = (TextView) super.getView(position, convertView, parent);

        String label = getItem(position);
        // Labels of up to three characters get 12sp and longer ones get 11sp, so "Mon" is 12sp and
        // "Monday" is 11sp.
        if (label.length() <= 3)
            view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        else
            view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);

        view.setBackgroundResource(R.drawable.weekdays_btn_bg);

        // The position is boxed to an Integer, so contains compares by value. Both branches
        // replace the background set just above.
        if (selectedDays.contains(position)) {
            view.setBackgroundResource(R.drawable.gray_border_s);
            view.setSelected(true);
            view.setTextColor(lightTextColor);
        } else {
            view.setBackgroundResource(R.drawable.gray_border);
            view.setSelected(false);
            view.setTextColor(darkTextColor);
        }
        view.setGravity(Gravity.CENTER);

        return view;
    }
}
