/*
 * Shows a color wheel with saturation/value and opacity bars, starting from the color passed in
 * the launching Intent, and returns the chosen color on OK. The type and position extras play no
 * part in picking; they are returned unchanged alongside the color.
 */
package cn.solviza.inn.domain;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import cn.solviza.inn.R;
import cn.solviza.inn.common.BaseActivity;
import cn.solviza.inn.common.NavigationBar;

import com.larswerkman.holocolorpicker.ColorPicker;
import com.larswerkman.holocolorpicker.OpacityBar;
import com.larswerkman.holocolorpicker.SVBar;

public class ColorPickerActivity extends BaseActivity implements View.OnClickListener,
		ColorPicker.OnColorChangedListener {

	NavigationBar navigationBar;
	TextView titleView;

    private ColorPicker colorPicker;
    private SVBar saturationBar;
    private OpacityBar opacityBar;

    /**
     * Each of these is read from the launching Intent and defaults to 0 when absent, so a missing
     * color starts the picker at 0.
     */
    int type;
    int color;

    int position;

    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        type = intent.getIntExtra("type", 0);
        color = intent.getIntExtra("color" , 0);
        position = intent.getIntExtra("position", 0);

		this.setContentView(R.layout.color_picker);
		navigationBar = (NavigationBar) this.findViewById(R.id.navigation_bar);
		titleView = navigationBar.getTitleView();

        colorPicker = (ColorPicker) findViewById(R.id.picker);
        saturationBar = (SVBar) findViewById(R.id.svbar);
        opacityBar = (OpacityBar) findViewById(R.id.opacitybar);

        colorPicker.addSVBar(saturationBar);
        colorPicker.addOpacityBar(opacityBar);

        colorPicker.setOnColorChangedListener(this);
        // The new and old center halves both start at the incoming color, so the two match until
        // the wheel is moved.
        colorPicker.setColor(color);
        colorPicker.setNewCenterColor(color);
        colorPicker.setOldCenterColor(color);
		navigationBar.getLeftBtn().setBackgroundResource(R.drawable.back);
		navigationBar.getLeftBtn().setVisibility(View.VISIBLE);
        navigationBar.getLeftBtn().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                closeActivity();
            }
        });

        navigationBar.setRightBtnText(R.string.ok);

        navigationBar.getRightBtn().setVisibility(View.VISIBLE);
        navigationBar.getRightBtn().setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()) {
		case R.id.rightBtn:
            // The old center is set to the chosen color before leaving. The result carries type
            // and position as received and the picker's current color under "color".
            colorPicker.setOldCenterColor(colorPicker.getColor());
            Intent intent = new Intent();
            intent.putExtra("type" , type);
            intent.putExtra("position", position);
            intent.putExtra("color", colorPicker.getColor());
            setResult(RESULT_OK, intent);
            closeActivity();
			break;
		default:
			break;
		}
	}

    /**
     * Left empty because the color is read from the picker only when OK is pressed.
     */
    @Override
    public void onColorChanged(int color) {
    }

    @Override
    protected void closeActivity() {
        finish();
        this.overridePendingTransition(R.anim.slide_in_from_bottom, R.anim.stay);
    }
}
