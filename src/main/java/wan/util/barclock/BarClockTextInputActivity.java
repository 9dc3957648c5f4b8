package wan.util.barclock;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.applovin.mediation.ads.MaxAdView;

import java.util.Locale;

/**
 * Memo input dialog. The caller passes MEMO_TEXT (the prompt) and MEMO_EDIT (the initial text) as
 * extras and gets the edited text back as a result.
 */
public class BarClockTextInputActivity extends Activity {

	SharedPreferences prefs;
	static int themeSetting;
	
	Context context = null;
	private TextView memoTextView;
	private EditText memoEditText;
	private Button okButton;
	private Button cancelButton;
	
	String memoText;
	String memoEdit;

	WanAds wanAds;

	private MaxAdView maxAdView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		
        // 환경 설정을 불러오기 위한 SharedPreferences를 얻는다.
        prefs = PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext());
		
		themeSetting = Integer.parseInt(prefs.getString("key_barclock_theme", "0"));
        
        // The locale is applied before any layout is inflated so that resources resolve in the
        // chosen language.
        BarClockApplication.setLocale(this, Integer.parseInt(prefs.getString("config_language_type", "0")));
        
		// setTheme has to run before setContentView, or the inflated views ignore the style. Only
		// "0" and "1" select a theme and a layout.
		switch (themeSetting) {
		case 0: // 0:"Light", 1:"Black"
			this.setTheme(R.style.MyWhiteTheme);
			break;

		case 1: // 0:"Light", 1:"Black"
			this.setTheme(R.style.MyBlackTheme);
			break;
		}
		
		context = this;
		
		Window window = getWindow();
		WindowManager.LayoutParams params = getWindow().getAttributes();
		// Assigning flags replaces every existing window flag, so the addFlags calls must come
		// after this line or they would be wiped.
		params.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
		params.dimAmount = 0.75f; 
		window.setAttributes(params);

        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        window.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        window.addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);

		switch (themeSetting) {
		case 0: // 0:"Light", 1:"Black"
			setContentView(R.layout.barclock_text_input_white);
			break;

		case 1: // 0:"Light", 1:"Black"
			setContentView(R.layout.barclock_text_input_black);
			break;
		}
		
		// 국내/국외 광고 구분 및 광고 초기화
		if (Locale.getDefault().getLanguage().equals("ko")) {
			wanAds = new WanAds(this);
		} else {
			// 초기화
			maxAdView = new MaxAdView("YOUR_MAX_BANNER_AD_UNIT_ID");
			// 광고 크기 설정
			int height = getResources().getDimensionPixelSize(R.dimen.banner_height);
			maxAdView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, height));
			// 배경 설정
			maxAdView.setBackgroundColor(Color.TRANSPARENT);

			// 광고 뷰를 레이아웃에 추가
			ViewGroup adContainer = findViewById(R.id.RelativeLayoutAds);
			adContainer.addView(maxAdView);

			// 광고 로드
			maxAdView.loadAd();
		}

		// getExtras 로 데이터 받고
		// Bundle Object 로 받기
		Bundle bundle = getIntent().getExtras();
		// Callers must start this activity with extras, because getExtras() returns null
		// otherwise. A missing key just leaves that text null.
		memoText = bundle.getString("MEMO_TEXT");
		memoEdit = bundle.getString("MEMO_EDIT");
		// 받은 데이터를 화면에 뿌려준다.
		// TextView 의 객체와 bundle 을 통해 data 의 Key 값을 입력하여 데이터를 받아온다.
		memoTextView = findViewById(R.id.textText);
		memoTextView.setText(memoText);
		// A TextView's marquee only scrolls while the view is selected.
		memoTextView.setSelected(true);
		memoEditText = findViewById(R.id.editText);
		memoEditText.setText(memoEdit);

		// OK
		okButton = findViewById(R.id.buttonOK);
		okButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Create an intent to "return the result"
				Intent intent = new Intent();
				// The edited text comes back under MEMO_TEXT, the same key as the incoming prompt,
				// not under MEMO_EDIT.
				intent.putExtra("MEMO_TEXT", memoEditText.getText().toString());
				// Set the activity's result to RESULT_OK
				setResult(Activity.RESULT_OK, intent);
				// Finish the dialog activity
				finish();
			}
		});

		// Cancel
		cancelButton = findViewById(R.id.buttonCancel);
		// Cancel returns an empty intent and the caller relies only on RESULT_CANCELED.
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Create an intent to "return the result"
				Intent intent = new Intent();
				// Set the activity's result to RESULT_CANCELED
				setResult(RESULT_CANCELED, intent);
				// Finish the dialog activity
				finish();
			}
		});
	}
	
	// 생명주기 관리
	@Override
	public void onResume() {
		super.onResume();
		if (wanAds != null)
			wanAds.resumeAd();
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (wanAds != null)
			wanAds.pauseAd();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		try {
			// Errors during ad teardown are swallowed so that onDestroy always completes.
			if (wanAds != null)
				wanAds.destroyAd();
			if (maxAdView != null)
				maxAdView.destroy();
		} catch (Exception e) {}
	}
}
