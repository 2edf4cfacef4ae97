/*
 * Shows the message menu: a single button whose click asks the inherited menuListener to show
 * MessageFragment.
 */
package cn.solviza.inn.domain;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import cn.solviza.inn.R;
import cn.solviza.inn.common.LoginAwareFragment;

/**
 * show menu for messages
 */
public class MessageMenuFragment extends LoginAwareFragment implements View.OnClickListener{
	
	private static final String TAG = MessageMenuFragment.class.getSimpleName();
	
	Button messageButton;
	
	public MessageMenuFragment(){}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstance){
		
		View r = inflater.inflate(R.layout.menu_message, container, false);
		messageButton = (Button) r.findViewById(R.id.my_message);

		messageButton.setOnClickListener(this);
		
		return r;
	
	}

	@Override
	public void onClick(View view) {
		// Only the my_message id is handled; a click from any other view falls through the switch
		// and does nothing.
		switch (view.getId()){
		case R.id.my_message:
			menuListener.onMenuItemSelected(MessageFragment.class);
			
			break;
			
		}
		
		
	}

}
