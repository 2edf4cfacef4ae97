/*
 * Shows up to eight texts picked at random from the random_texts array in a multiple-choice list.
 * Done turns each checked text into a TextSticker and returns them under "comments" with result
 * code 240. Back closes the activity without setting a result here.
 */
package cn.solviza.inn.domain;

import android.content.Intent;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import cn.solviza.inn.R;
import cn.solviza.inn.common.BaseActivity;
import cn.solviza.inn.common.NavigationBar;
import cn.solviza.inn.model.TextSticker;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Automatic labels: a random choice of texts; the checked ones go back to the photo editor
 * as text stickers (result 240, "comments").
 */
public class ChooseRandomText extends BaseActivity implements View.OnClickListener {
    /**
     * The most texts shown at once.
     */
    private static final int TEXT_COUNT = 8;

    NavigationBar navigationBar;
    ListView listView;
    List<String> texts;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.choose_random_text);
        navigationBar = (NavigationBar) findViewById(R.id.navigation_bar);
        listView = (ListView) findViewById(R.id.list);
        navigationBar.getTitleView().setText(R.string.auto_marker_title);
        navigationBar.getLeftBtn().setBackgroundResource(R.drawable.back);
        navigationBar.getLeftBtn().setVisibility(View.VISIBLE);
        navigationBar.getLeftBtn().setOnClickListener(this);
        navigationBar.setRightBtnText(R.string.done);
        navigationBar.getRightBtn().setVisibility(View.VISIBLE);
        navigationBar.getRightBtn().setOnClickListener(this);

        texts = new ArrayList<String>(Arrays.asList(getResources().getStringArray(R.array.random_texts)));
        // Shuffling and then taking the first eight picks distinct entries: an array of 20 yields
        // 8 random ones, and an array of 5 yields all 5 in shuffled order.
        Collections.shuffle(texts);
        // A view over the shuffled copy; the same list backs the adapter and the Done loop.
        texts = texts.subList(0, Math.min(TEXT_COUNT, texts.size()));
        // Multiple-choice mode makes the ListView track each row's checked state for
        // getCheckedItemPositions.
        listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        listView.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_multiple_choice, texts));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.leftBtn:
                closeActivity();
                break;
            case R.id.rightBtn:
                ArrayList<TextSticker> comments = new ArrayList<TextSticker>();
                // Positions never touched read as false.
                SparseBooleanArray checked = listView.getCheckedItemPositions();
                // Walking in list order returns the stickers in the order shown. With nothing
                // checked, an empty list is still returned with code 240.
                for (int i = 0; i < texts.size(); i++) {
                    if (checked.get(i)) {
                        TextSticker sticker = new TextSticker();
                        sticker.text = texts.get(i);
                        comments.add(sticker);
                    }
                }
                Intent intent = new Intent();
                Bundle bundle = new Bundle();
                bundle.putParcelableArrayList("comments", comments);
                intent.putExtras(bundle);
                // 240 is a custom result code, separate from RESULT_OK and RESULT_CANCELED.
                setResult(240, intent);
                closeActivity();
                break;
        }
    }
}
