package wan.util.barclock;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.RelativeLayout;

import com.kakao.adfit.ads.AdListener;
import com.kakao.adfit.ads.ba.BannerAdView;

/**
 * Created with new by a host activity, which forwards resume, pause and destroy. The context must
 * be an Activity whose layout holds RelativeLayoutAds.
 */
public class WanAds extends Activity {

	public Context context;

	public RelativeLayout adsLayout;
	public BannerAdView bannerView = null;

	// Ad load check
	public boolean adLoaded = false;

	// Ad size in dp
	// >= 250 (large)
	// >= 105 and < 250 (small)
	// < 105
	// -1: layout
	public int adSize = -1;

	boolean hidden = false;

	/*
	 * Constructor
	 */
	public WanAds(Context context) {
		this.context = context;

		// 레이아웃에서 초기화
		initFromLayout();
	}

	public WanAds(Context context, int adSize) {
		this.context = context;

		// 지정한 크기로 초기화
		initWithWidth(adSize);
	}

	/*
	 * pxToDp()
	 */
	public static int pxToDp(Context context, int px) {
		DisplayMetrics displayMetrics = context.getResources()
				.getDisplayMetrics();
		// Converts with dp = px / (dpi / 160); for example, 420 px at 420 dpi gives 160 dp.
		int dp = (int) ((float) px / ((float) displayMetrics.densityDpi / 160f));
		return dp;
	}

	/*
	 * True when the display density is 2.5 or more.
	 */
	public static boolean isHighDensity(Context context) {
		DisplayMetrics displayMetrics = context.getResources()
				.getDisplayMetrics();
		// density is dpi / 160, so a value of 2.5 corresponds to 400 dpi.
		return (displayMetrics.density >= 2.5);
	}

	/*
	 * True for large and xlarge screen layouts.
	 */
	public static boolean isLargeScreen(Context context) {
		// The size constants are ordered small < normal < large < xlarge, so >= LARGE covers both
		// large and xlarge.
		return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}

	/*
	 * refreshAd()
	 */
	public void refreshAd(Context cont) {
		if (bannerView != null) {
			if (hidden) {
				// Hide Ad
				bannerView.setVisibility(View.GONE);
			} else {
				// Load Ad
				bannerView.loadAd();
			}
		}
	}

	/*
	 * destroyAd()
	 */
	public void destroyAd() {
		if (bannerView != null) {
			// Destroy Ad
			bannerView.destroy();
		}
	}
	
	/*
	 * createBannerAd()
	 */
	public void createBannerAd(final Context context) {
		
		// Create bannerView
		bannerView = new BannerAdView(context);
		
		// The checks run in this order: an explicit size of 250 or more, then a large screen, then
		// 105 or more (or a layout height of 0 or less on high density), and otherwise small.
		if (adSize >= 250) {
			bannerView.setClientId("YOUR_ADFIT_CLIENT_ID_LARGE");
		} else if (isLargeScreen(context)) {
			bannerView.setClientId("YOUR_ADFIT_CLIENT_ID_BANNER");
		} else if ((adSize >= 105) || (adSize <= 0 && isHighDensity(context))) {
			bannerView.setClientId("YOUR_ADFIT_CLIENT_ID_BANNER");
		} else {
			bannerView.setClientId("YOUR_ADFIT_CLIENT_ID_SMALL");
		}

		// Setup Ad event listener
		bannerView.setAdListener(new AdListener() {
			@Override
			public void onAdLoaded() {
			}

			@Override
			public void onAdFailed(int errorCode) {
				// A failure triggers an immediate reload through refreshAd.
				adLoaded = false;
				try {
					refreshAd(context);
				} catch (Exception e) { }
			}

			@Override
			public void onAdClicked() {
			}
		});
		// Add Ad
		try {
			// If the container is missing, the exception is swallowed and the banner is never
			// attached.
			adsLayout.addView(bannerView);
		} catch (Exception e) {
		}
	}

	/*
	 * initFromLayout()
	 */
	public void initFromLayout() {
		
		// No context
		if (context == null)
			return;
		
		// Layout
		adsLayout = ((Activity) context)
				.findViewById(R.id.RelativeLayoutAds);
		// Get Ad size
		int adSize = adsLayout.getLayoutParams().height;
		// Only a positive height is in pixels; MATCH_PARENT (-1) and WRAP_CONTENT (-2) are kept as
		// they are. For example, 150 px at 480 dpi gives 50 dp.
		if (adSize > 0)
			this.adSize = pxToDp(context, adSize);
		else
			this.adSize = adSize;

		// Create Banner Ad
		createBannerAd(context);
		// Refresh Ad
		refreshAd(context);
	}
	
	/*
	 * initWithWidth()
	 */
	public void initWithWidth(int adSize) {

		// No context
		if (context == null)
			return;
		
		// Layout
		adsLayout = ((Activity) context)
				.findViewById(R.id.RelativeLayoutAds);
		// Get Ad size
		this.adSize = adSize;

		// Create Banner Ad
		createBannerAd(context);
		// Refresh Ad
		refreshAd(context);
	}
	
	/*
	 * pauseAd()
	 */
	protected void pauseAd() {
		if (bannerView != null)
			bannerView.pause();
	}
	
	/*
	 * resumeAd()
	 */
	public void resumeAd() {
		if (bannerView != null)
			bannerView.resume();
	}
	
	// 생명주기 관리
	/*
	 * onDestroy()
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		destroyAd();
	}
	
	/*
	 * onPause()
	 */
	@Override
	protected void onPause() {
		super.onPause();
		pauseAd();
	}

	/*
	 * onResume()
	 */
	@Override
	public void onResume() {
		super.onResume();
		resumeAd();
	}
}
