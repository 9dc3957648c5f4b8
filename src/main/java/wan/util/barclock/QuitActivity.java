package wan.util.barclock;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;

import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.ads.MaxAdView;
import com.applovin.sdk.AppLovinSdkUtils;

import java.util.Locale;

/**
 * Quit confirmation dialog that returns no data, so the caller tells OK from cancel by result code
 * only.
 */
public class QuitActivity extends Activity {

	SharedPreferences prefs;
	
	Context context = null;
	private Button okButton;
	private Button cancelButton;
	
	WanAds wanAds;

	private MaxAdView maxAdView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

        // 환경 설정을 불러오기 위한 SharedPreferences를 얻는다.
        prefs = PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext());
		
		context = this;
		
        // requestWindowFeature must be called before setContentView, otherwise the framework
        // throws.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.quit);
		
		// 국내/국외 광고 구분 및 광고 초기화
		if (Locale.getDefault().getLanguage().equals("ko")) {
			// Passing 250 dp makes WanAds select its large ad client.
			wanAds = new WanAds(this, 250);
		} else {
			// 초기화
			maxAdView = new MaxAdView("YOUR_MAX_MREC_AD_UNIT_ID", MaxAdFormat.MREC);
			// 광고 크기 설정
			int width = AppLovinSdkUtils.dpToPx(this, 300);
			// The MREC format is 300x250 dp, converted here to pixels for this screen.
			int height = AppLovinSdkUtils.dpToPx(this, 250);
			maxAdView.setLayoutParams(new FrameLayout.LayoutParams(width, height));
			// 배경 설정
			maxAdView.setBackgroundColor(Color.TRANSPARENT);

			// 광고 뷰를 레이아웃에 추가
			ViewGroup adContainer = findViewById(R.id.RelativeLayoutAds);
			adContainer.addView(maxAdView);

			// 광고 로드
			maxAdView.loadAd();
		}

		// OK
		okButton = findViewById(R.id.buttonOK);
		okButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// No result data
				Intent intent = null;
				// Set the activity's result to RESULT_OK
				setResult(Activity.RESULT_OK, intent);
				// Finish the dialog activity
				finish();
			}
		});

		// Cancel
		cancelButton = findViewById(R.id.buttonCancel);
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// No result data
				Intent intent = null;
				// Set the activity's result to RESULT_CANCELED
				setResult(RESULT_CANCELED, intent);
				// Finish the dialog activity
				finish();
			}
		});

		// showing OK and cancel button after 1.5 second
		new CountDownTimer(1500,1500) {
			// The interval equals the total time, so onTick does nothing useful. The buttons
			// appear only in onFinish, 1500 ms after creation.
			public void onTick(long millisUntilFinished) {}

			public void onFinish() {
				okButton.setVisibility(View.VISIBLE);
				cancelButton.setVisibility(View.VISIBLE);
			}
		}.start();
		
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
		// Errors during ad teardown are swallowed so that onDestroy always completes.
		try {
			if (wanAds != null)
				wanAds.destroyAd();
			if (maxAdView != null)
				maxAdView.destroy();
		} catch (Exception e) {}
	}
}
