/*
 * Settings side menu with a single My Info button; its click asks the inherited menuListener to
 * open ProfileFragment, and any other view id is ignored.
 */
package cn.solviza.inn.domain;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;

import cn.solviza.inn.R;
import cn.solviza.inn.common.LoginAwareFragment;

public class SettingsMenuFragment extends LoginAwareFragment
        implements OnClickListener {
    private static final String TAG = SettingsMenuFragment.class.getSimpleName();

    Button myInfoButton;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.menu_settings, container, false);

        // The layout must contain R.id.my_info, otherwise findViewById returns null and the next
        // line throws.
        myInfoButton = (Button) view.findViewById(R.id.my_info);

        myInfoButton.setOnClickListener(this);

        return view;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.my_info:
                // menuListener is inherited; the host decides how the selected class is shown.
                menuListener.onMenuItemSelected(ProfileFragment.class);
                break;

            default:
                break;
        }
    }

}
