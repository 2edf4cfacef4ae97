/*
 * Shows the about screen: a navigation bar whose back button leaves with a slide-down animation,
 * the installed version name read from the package manager, and a fixed block of HTML text
 * converted to styled text for display.
 */
package cn.solviza.inn.domain;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.view.View;
import android.widget.TextView;

import cn.solviza.inn.R;
import cn.solviza.inn.common.BaseActivity;
import cn.solviza.inn.common.NavigationBar;

public class AboutActivity extends BaseActivity {

	private static final String TAG = AboutActivity.class.getSimpleName();
	NavigationBar navigationBar;
    TextView versionText;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about_layout);
		
		navigationBar = (NavigationBar) findViewById(R.id.navigation_bar);
		navigationBar.getTitleView().setText(R.string.about);
		navigationBar.getLeftBtn().setBackgroundResource(R.drawable.back);
		navigationBar.getLeftBtn().setVisibility(View.VISIBLE);
		// The transition is overridden right after closing so the exit uses a slide-out-to-bottom
		// animation while the screen beneath stays in place.
		navigationBar.getLeftBtn().setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				closeActivity();
				overridePendingTransition(R.anim.stay, R.anim.slide_out_to_bottom);
			}
		});
		
		versionText = (TextView) findViewById(R.id.version);
		// Starts empty so that, if the package lookup fails, the version view shows a blank
		// string.
		String versionName = "";
        try {
            // Flags 0 requests only the basic package info, which already carries versionName.
            PackageInfo info = getApplication().getPackageManager().getPackageInfo(getApplication().getPackageName(), 0);
            versionName = info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        versionText.setText(versionName);
		String html = "<html xmlns=\"http://www.w3.org/1999/xhtml\"><head>" +
				"\n<meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\">" +
				"\n</head>" +
				"\n<body>" +
				"\n<h>游乐圈</h>" +
				"\n<p>游乐圈—圈住Happy，吃喝玩乐一手掌握<br>" +
				"\n无论你是文青、普青、还是2青，一圈在手，leader非你莫属！<br>" +
				"\n囊括全国各大风景区，各自为圈！<br>" +
				"\n海量旅行照朋友圈扫屏？太low了！这里有超级炫酷的游记编辑器，有图有音乐有动态有文字，轻松编辑成微海报游记，High bigger,是该玩点不一样的了！<br>" +
				"\n变身生活家——圈内所有客栈名宿全囊括，360度全景看房订房轻松搞定<br>" +
				"\n变身美食家——圈内爆火名吃美食、餐厅信息，导航直达<br>" +
				"\n变身大玩家——论坛发布活动号召，圈内游客一呼百应，想要什么主题趴你来定！<br>" +
				"\n游乐圈，你的圈，扫盲一切，看清所有。</p>" +
				"\n<a href=\"http://app.example\">app.example</a>" +
				"\n</body></html>";
        // Html.fromHtml turns the markup into spans such as paragraph breaks and a URL span, which
        // the TextView renders as formatted text.
        Spanned spanned = Html.fromHtml(html);
		TextView contentTextView = (TextView) findViewById(R.id.content);
		contentTextView.setText(spanned);
	}
}
