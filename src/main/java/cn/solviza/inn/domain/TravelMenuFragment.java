/*
 * Travel side menu with five buttons, each asking the inherited menuListener to open one fragment
 * class. The my circle and my travel note buttons are visible only while YLQApp reports a
 * signed-in user. onLoginStateChanged, overridden from LoginAwareFragment, applies that rule on
 * view creation; the login receiver is registered in onCreateView and unregistered in onDetach.
 */
package cn.solviza.inn.domain;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;

import cn.solviza.inn.R;
import cn.solviza.inn.YLQApp;
import cn.solviza.inn.common.LoginAwareFragment;

public class TravelMenuFragment extends LoginAwareFragment
        implements OnClickListener {
    private static final String TAG = TravelMenuFragment.class.getSimpleName();

    Button squareButton;
    Button nearbyButton;
    Button circleButton;
    Button myCircleButton;
    Button myTravelNoteButton;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.menu_travel, container, false);

        squareButton = (Button) view.findViewById(R.id.square);
        nearbyButton = (Button) view.findViewById(R.id.nearby);
        circleButton = (Button) view.findViewById(R.id.circle);
        myCircleButton = (Button) view.findViewById(R.id.my_circle);
        myTravelNoteButton = (Button) view.findViewById(R.id.my_travel_note);

        squareButton.setOnClickListener(this);
        nearbyButton.setOnClickListener(this);
        circleButton.setOnClickListener(this);
        myCircleButton.setOnClickListener(this);
        myTravelNoteButton.setOnClickListener(this);

        // Applied once directly so visibility is right before any login broadcast arrives; the
        // buttons must be found first since it touches them.
        onLoginStateChanged();

        registerLoginReceiver();

        return view;

    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Pairs with registerLoginReceiver in onCreateView.
        unregisterLoginReceiver();
    }

    @Override
    public void onClick(View v) {
        // The ids match the five buttons set up in onCreateView; the default branch ignores any
        // other view.
        switch (v.getId()) {
            case R.id.square:
                menuListener.onMenuItemSelected(SquareFragment.class);
                break;

            case R.id.circle:
                menuListener.onMenuItemSelected(CircleFragment.class);
                break;

            case R.id.nearby:
                menuListener.onMenuItemSelected(NearbyFragment.class);
                break;

            case R.id.my_circle:
                menuListener.onMenuItemSelected(MyCircleFragment.class);
                break;

            case R.id.my_travel_note:
                menuListener.onMenuItemSelected(TravelNoteListFragment.class);
                break;

            default:
                break;
        }
    }

    @Override
    public void onLoginStateChanged() {
        Log.d(TAG, "logined: " + YLQApp.isLoggedIn());
        // GONE rather than INVISIBLE, so the hidden buttons take no space in the menu.
        if (YLQApp.isLoggedIn()) {
            myCircleButton.setVisibility(View.VISIBLE);
            myTravelNoteButton.setVisibility(View.VISIBLE);
        } else {
            myCircleButton.setVisibility(View.GONE);
            myTravelNoteButton.setVisibility(View.GONE);
        }
        // The base handling runs after the visibility update.
        super.onLoginStateChanged();
    }
}
