/*
 * Runs a full-screen picture book: the book's HTML page is loaded from the app assets into a
 * WebView and wrapped in a native control panel, splash and promo screens, background music and
 * voice-over playback. Outside MARKET.NONE builds it also adds banners, AdMob ads and a store
 * link. onCreate sizes the WebView to the screen, loads the book URL and registers
 * IJavascriptHandler as "cpjs". The page then sends colon-separated messages that update
 * currentPage, allPages, pageLoaded and the sound flags, and the panel buttons are dimmed or
 * hidden to match. Navigation runs the other way, as $.book JavaScript calls sent through
 * webView.loadUrl. The splash hides after both the logo animation and the bookLoaded message,
 * hidePromoScreen starts the music and the fadeSound loop, and onPause/onResume stop and restart
 * the players around a paired wake-lock release and acquire.
 */
package com.garrolia.books.redridinghoodenfree;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.AssetFileDescriptor;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.garrolia.bilibs.Banners;
import com.garrolia.bilibs.Comercial;
import com.garrolia.bilibs.NetworkUtils;
import com.garrolia.bilibs.OnAdClickListener;
import com.garrolia.bilibs.constants.MARKET;
import com.garrolia.toast.ToastAndroid;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.io.IOException;
import java.util.Locale;

/**
 * sendToAndroid hands its work to runOnUiThread, so in the shown handlers the flags below are read
 * and written on the UI thread.
 */
public class Books extends Activity {
    /**
     * Market switch read all through the class. In onCreate, buttonNoAds is made visible only for
     * markets other than NONE, NOKIA and AMAZON, and MARKET.AMAZON gets a toast id with the market
     * name appended.
     */
    public static final MARKET PRODUCTION_MARKET = MARKET.GOOGLE;
    String language = Locale.getDefault().toString();
    /**
     * Name of the private SharedPreferences file that keeps the "collected" count between runs.
     */
    private final String PREFS_PRIVATE = "PREFS_PRIVATE_BOOKS";
    private WebView webView = null;
    private RelativeLayout rLayout = null;
    /**
     * Both sets are built and executed in onCreate only when PRODUCTION_MARKET is not NONE, so
     * both stay null in that build. banners backs More Games and the gotoURL message; bannersPromo
     * fills the promo frame.
     */
    private Banners banners = null;
    private Banners bannersPromo = null;
    /**
     * Whether a touch is in progress.
     */
    private boolean touched = false;
    /**
     * Boolean per knowing if background sound is already on or off.
     */
    private boolean soundOn = true;
    /**
     * Used when info pages is loaded
     */
    private boolean infoPage = false;
    /**
     * Boolean info page.
     */
    private boolean infoPageLoaded = false;
    /**
     * Boolean homePage.
     */
    private boolean homePageLoaded = true;
    /**
     * Whether the current page has finished loading.
     */
    private boolean pageLoaded = true;
    /**
     * Boolean to know whether voice-over is playing
     */
    private boolean isPlaying = false;
    /**
     * Boolean to know whether is the first action used
     */
    private boolean firstAction = false;
    private boolean adsLoaded = false;
    /**
     * X-axis
     */
    private float x = 0;
    /**
     * Slide in animation of panel.
     */
    private Animation slideIn = null;
    /**
     * Slide out animation of panel.
     */
    private Animation slideOut = null;
    /**
     * Panel visibility 1 panel inside screen / panel outside screen
     */
    private int panelOn = 1;
    /**
     * Whether auto-play is on.
     */
    private boolean autoPlay = false;
    /**
     * Whether a single sound is playing.
     */
    private boolean justPlay = false;
    /**
     * currentVolume is the level last applied to backgroundMediaPlayer. fadeSound walks it toward
     * destinationVolume, which setVolume messages change.
     */
    private float currentVolume = 1;
    private float destinationVolume = 1;
    /**
     * Set in hidePromoScreen and cleared in onDestroy. It keeps the fadeSound loop reposting, and
     * lets onResume restart the music only once the promo has gone.
     */
    private boolean applicationActive = false;
    /**
     * URL of the book page.
     */
    private String bookURL;
    /**
     * Shared by both loaders: each opens it, passes its descriptor, offset and length to
     * setDataSource, then closes it before prepare.
     */
    private AssetFileDescriptor afd;
    private Button buttonLeft = null;
    private Button buttonRight = null;
    private Button buttonHome = null;
    private Button buttonPlay = null;
    private Button buttonInfo = null;
    private Button buttonSound = null;
    private Button buttonNext = null;
    private Button buttonFaceBook = null;
    private Button buttonMoreGames = null;
    private Button buttonNoAds = null;
    /**
     * Background music and voice-over players.
     */
    private MediaPlayer backgroundMediaPlayer = null;
    private MediaPlayer voiceMediaPlayer = null;
    /**
     * Number of pages in the book.
     */
    private int allPages;
    /**
     * Current page index.
     */
    private int currentPage = -1;
    private Animation logoAnimation = null;
    private ImageView biLogo = null;
    private RelativeLayout splashLayout = null;
    private RelativeLayout promoInitialLayout = null;
    private FrameLayout frameLayout = null;
    /**
     * Counts pageChanged messages since the last initInterstitial. showInterstitialScreen shows
     * the ad when the count passes 7.
     */
    private int interstitialCount = 0;
    /**
     * Boolean rescaleMenu
     */
    boolean rescaleMenu = false;
    /**
     * Boolean comercial
     */
    private boolean comercial = true;
    /**
     * comercialFrameLayout is RLayout's bottom_frame; comercialAdLayout is the ad_frame inside it
     * that holds the AdMob banner. The ad frame is INVISIBLE on the home page and while the panel
     * slides in, and VISIBLE after page turns away from home.
     */
    private FrameLayout comercialFrameLayout = null;
    private FrameLayout comercialAdLayout = null;
    /**
     * Incremented on each pageChanged message and reset to 0 when the banner is clicked.
     */
    private int numberOfPageLooked = 0;
    /**
     * Set by a banner click; the shown code never clears it. Once set, it stops slideIn from
     * scheduling the automatic slideOut.
     */
    private boolean adClicked = false;
    /**
     * Starts at -1 so hideSplashScreen hides the splash only on its second call: the first call
     * moves it to 0, the second to 1.
     */
    private int hideSplashScreenCounter = -1;
    /**
     * Built only when PRODUCTION_MARKET is not NONE. The play button shows it on every press that
     * is not stopping a single clip.
     */
    private ToastAndroid toast;
    private InterstitialAd interstitialAd;
    /**
     * True when the screen-layout size bits equal SCREENLAYOUT_SIZE_XLARGE; it is passed to both
     * Banners constructors.
     */
    private boolean xlarge;
    private long timestamp;
    /**
     * Library wrapper that builds the AdMob banner view; its click listener sets adClicked and
     * slides the panel in.
     */
    private Comercial commercial;
    /**
     * Wake lock held while the activity is resumed.
     */
    PowerManager.WakeLock wl;
    /**
     * GoogleAnalytics
     */
    Tracker trackerGoogleAnal;
    /**
     * Single Preferences file class.
     */
    SharedPreferences preferences;
    /**
     * Single Editor file class.
     */
    public SharedPreferences.Editor editor;
    /**
     * Collected presents in book.
     */
    private int collected;
    /**
     * LinearLayout that holds the navigation buttons. slideIn and slideOut move it, and
     * postInvalidate is called on it after each change to button state.
     */
    private LinearLayout panel;

    /**
     * Start the splash screen logo animation.
     */
    public void loadAnimation() {
        // Load all needed variables for the splash animation.
        biLogo = (ImageView) findViewById(R.id.BiLogo);
        // Splash and promo layers stay referenced so hideSplashScreen and hidePromoScreen can
        // remove them later.
        splashLayout = (RelativeLayout) findViewById(R.id.SplashLayout);
        promoInitialLayout = (RelativeLayout) findViewById(R.id.included);

        // Set up and initialise the animation.
        logoAnimation = AnimationUtils.loadAnimation(this,
                R.anim.logo_bi_animation);
        // The logo animation's end decides whether the promo screen stays up or the book starts at
        // once.
        logoAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Promo banners are already loaded, so only the splash step runs here. The promo
                // stays on screen until InitNextButton calls hidePromoScreen.
                if (bannersPromo != null && bannersPromo.isBannersReady()) {
                    hideSplashScreen();
                } else {
                    // Without a market there is no promo, so both layers go, and hidePromoScreen
                    // starts the music.
                    if (PRODUCTION_MARKET.equals(MARKET.NONE)) {
                        hideSplashScreen();
                        hidePromoScreen();
                    } else {
                        // Offline, so the promo cannot fill in and is skipped along with the
                        // splash.
                        if (!NetworkUtils.isNetworkAvailable(Books.this)) {
                            hideSplashScreen();
                            hidePromoScreen();
                        } else {
                            // In this branch bannersPromo exists, since it is built for every
                            // market but NONE, and is not ready, so the promo is dropped as well.
                            hideSplashScreen();
                            if (!bannersPromo.isBannersReady()) {
                                hidePromoScreen();
                            }
                        }
                    }
                }
            }
        });
        // The splash only counts as done after this animation ends and the book reports
        // bookLoaded, whichever comes second.
        biLogo.startAnimation(logoAnimation);

    }

    /**
     * Call to init ads
     */
    public void initAds() {
        // Reached only from onCreate when comercial is set and the market is not NONE.
        rLayout = (RelativeLayout) findViewById(R.id.RLayout);
        commercial = new Comercial(this);

        // Builds a BANNER-size AdMob view inside the Comercial wrapper.
        commercial.initAdMob(this, AdSize.BANNER,
                "YOUR_ADMOB_BANNER_UNIT_ID");

        // A banner click marks adClicked, resets the page count and slides the panel back in.
        // slideIn's start then hides the ad frame.
        commercial.setOnAdClickListener(new OnAdClickListener() {
            @Override
            public void onAdClick() {
                adClicked = true;
                numberOfPageLooked = 0;
                panelOn = 1;
                panel.startAnimation(slideIn);
            }
        });
        comercialFrameLayout = (FrameLayout) rLayout
                .findViewById(R.id.bottom_frame);
        comercialAdLayout = (FrameLayout) comercialFrameLayout
                .findViewById(R.id.ad_frame);
        // The wrapper's view goes into ad_frame, so showing or hiding comercialAdLayout shows or
        // hides the banner.
        comercialAdLayout.addView(commercial.getComercial());
        // Starts hidden because the book opens on the home page; page turns away from home make it
        // visible.
        if (comercial) {
            comercialAdLayout.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Resets interstitialCount and replaces interstitialAd with a new instance that starts loading
     * at once.
     */
    private void initInterstitial() {
        interstitialCount = 0;
        interstitialAd = null;
        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId("YOUR_ADMOB_INTERSTITIAL_UNIT_ID");
        interstitialAd.loadAd(new AdRequest.Builder().build());
        // Closing the ad, leaving the app through it, or a failed load all call initInterstitial
        // again. A new ad then starts loading and the page count restarts from 0.
        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                initInterstitial();
                super.onAdClosed();
            }

            @Override
            public void onAdLeftApplication() {
                initInterstitial();
                super.onAdLeftApplication();
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                initInterstitial();
                super.onAdFailedToLoad(errorCode);
            }
        });
    }

    /**
     * Called on each pageChanged message when comercial is set. Counts of 1 to 7 do nothing; the
     * eighth shows the ad and the count goes back to 0. A reload by the listener also resets the
     * count, so after a failed load it again takes eight page changes.
     */
    private void showInterstitialScreen() {
        interstitialCount++;

        if (interstitialCount > 7) {
            interstitialAd.show();
            interstitialCount = 0;
        }
    }

    /**
     * Sets up the book, the ads and the panel buttons.
     */
    @Override
    @SuppressLint("SetJavaScriptEnabled")
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Get the Analytics tracker
        GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
        // Sends one screen-view hit at start; the bridge sends a second hit when the last story
        // page is reached.
        trackerGoogleAnal = analytics.newTracker("YOUR_ANALYTICS_TRACKING_ID");
        trackerGoogleAnal.setScreenName("START Little Red Riding Hood");
        trackerGoogleAnal.send(new HitBuilders.AppViewBuilder().build());

        // Set window layout flags.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
                | WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
                | WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // Set the main layout.
        setContentView(R.layout.main);

        // Load the saved preferences.
        preferences = this.getSharedPreferences(PREFS_PRIVATE, MODE_PRIVATE);
        // Kept as a field so onDestroy can write the collected count back with this editor.
        editor = preferences.edit();
        // Indicating that collected is 0 items
        collected = preferences.getInt("collected", 0);

        // Avoid screen sleeping.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Wake lock to keep the screen on.
        final PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // Created here but not acquired: onResume acquires it and onPause releases it, so those
        // two calls must stay paired.
        wl = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "My Tag");

        // Raw display size in pixels, used below to size the WebView and choose phone or tablet
        // layout.
        Display display = getWindowManager().getDefaultDisplay();

        // Remember start time elapsed since January 1, 1970 (midnight UTC/GMT)
        timestamp = System.currentTimeMillis();

        // Detect extra large screens.
        if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_XLARGE) == Configuration.SCREENLAYOUT_SIZE_XLARGE) {
            // xlarge is only passed to the Banners constructors; the phone/tablet layout below is
            // chosen by pixel width instead.
            xlarge = true;
        } else {
            xlarge = false;
        }

        // Toast, banners, ads and interstitials exist only when a market is set.
        if (!PRODUCTION_MARKET.equals(MARKET.NONE)) {
            if (PRODUCTION_MARKET.equals(MARKET.AMAZON)) {
                // The Amazon build's toast id carries the market name after a hyphen; every other
                // market uses the bare package name.
                toast = new ToastAndroid(this, "com.garrolia.books.redridinghoodenfree-"
                        + PRODUCTION_MARKET.getName());
            } else {
                toast = new ToastAndroid(this, "com.garrolia.books.redridinghoodenfree");
            }
            banners = new Banners(this, "and-littlehood-free-en-more", xlarge);
            bannersPromo = new Banners(this, "and-littlehood-free-en-before", xlarge);
            // Both banner sets start loading now so they can be ready when the splash animation
            // ends.
            banners.execute();
            bannersPromo.execute();

            // Add webview with promo up in layout
            frameLayout = (FrameLayout) findViewById(R.id.promoFrame);
            // The promo banner WebView sits in promoFrame under the promo layout until
            // hidePromoScreen hides that layout.
            frameLayout.addView(bannersPromo.getWebView());
            if (comercial) {
                initAds();
                initInterstitial();
            }
        }

        // Configure WebView to get control from the cpjs Interface object of
        // WebView.
        webView = (WebView) findViewById(R.id.webview);
        // JavaScript is needed both for the book itself and for the cpjs bridge registered below.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setRenderPriority(WebSettings.RenderPriority.LOW);
        webView.setVerticalScrollBarEnabled(false);
        webView.setHorizontalScrollBarEnabled(false);

        // Lock to portrait.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // getWidth and getHeight give the current orientation's pixels, so the swap below makes
        // width the short side: a 1280x800 report becomes width 800, height 1280.
        double width = display.getWidth();
        double height = display.getHeight();

        if (width > height) {
            double temp = width;
            width = height;
            height = temp;
        }

        // A 25 dp status bar converted to pixels and rounded up: density 1.5 gives ceil(37.5) =
        // 38.
        int statusHeight = (int) (Math.ceil(25
                * getResources().getDisplayMetrics().density));

        // Phone pages are laid out at 320x480, so the first guess scales 320 to the short side of
        // the screen.
        double zoomFactor = width / 320.0;
        // A short side under 641 px takes the phone layout in portrait; anything wider takes the
        // tablet layout in landscape.
        if (width < 641) {
            // Lock to portrait.
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            // Tall phones with ads lose 15 px of width, and the height follows the 2:3 page. For
            // 480x800: width 465, zoom 1.453125, height 697.5.
            if (width >= 320 && height > 530) {
                if (comercial) {
                    width = width - 15;
                    zoomFactor = width / 320.0;
                    height = (zoomFactor * 480);
                } else {
                    height = (zoomFactor * 480);
                }
            }
            // Smartphone resolution
            else {
                // Short phones: the height loses the status bar, plus a 50 px banner when ads are
                // on, and the page is then fitted by that height. A height of exactly 530 with a
                // width of at least 320 matches neither test, so width, height and zoom stay as
                // first computed.
                if (height < 530) {
                    if (comercial) {
                        // Example for 320x480 at density 1 with ads: zoom = (480 - 75) / 480 =
                        // 0.84375, so height becomes 405.
                        zoomFactor = (height - (50 + statusHeight)) / height;
                        height = (zoomFactor * height);
                        // 405 is under 480, so zoom becomes 405 / 480 = 0.84375 and width becomes
                        // 270, keeping the 2:3 page inside the reduced height.
                        if (height < 480) {
                            zoomFactor = (height / 480);
                            width = (zoomFactor * 320);
                        } else {
                            width = (zoomFactor * 320);
                            zoomFactor = width / 320.0;
                            height = (zoomFactor * height);
                        }

                    } else {
                        // Without ads only the status bar is taken off the height.
                        zoomFactor = (height - (statusHeight)) / height;
                        height = (zoomFactor * height);
                        if (height < 480) {
                            zoomFactor = (height / 480);
                            width = (zoomFactor * 320);
                        } else {
                            // When 480 px or more are left, width is scaled by the same factor and
                            // height is scaled by it a second time.
                            width = (zoomFactor * 320);
                            zoomFactor = width / 320.0;
                            height = (zoomFactor * height);
                        }
                    }
                }
            }
            // The WebView gets the fitted pixel size and stays centred horizontally.
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                    (int) width, (int) height);
            params.addRule(RelativeLayout.CENTER_HORIZONTAL);
            // Without ads the page is also centred vertically; with ads it keeps the
            // RelativeLayout's default top position.
            if (!comercial) {
                params.addRule(RelativeLayout.CENTER_VERTICAL);
            }
            webView.setLayoutParams(params);
            // Percent scale for the 320-wide page, plus one: zoom 1.453125 gives 146 and zoom
            // 0.84375 gives 85.
            webView.setInitialScale((int) (100 * zoomFactor) + 1);
            // Phones always request the 320x480 page with modeType=2 and rely on setInitialScale
            // for the size.
            bookURL = "file:///android_asset/iframe.html?bookID=!LittleRedRidingHood"
                    + "&modeType=2"
                    + "&type=and"
                    + "&width=320"
                    + "&height=480" + "&lang=" + "en";
        }
        // Tablets resolution
        else {
            // Lock to landscape
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

            // Tablets trim the short side by 70 px without ads or 130 px with ads, after first
            // turning an 800 px side into 752. The long side is derived from 1024 by the same
            // ratio.
            if (!comercial) {
                if (width == 800) {
                    width = width - 48;
                }
                zoomFactor = (width - (70)) / width;
                height = (zoomFactor * 1024);
                width = width - 70;
            } else {
                if (width == 800) {
                    width = width - 48;
                }
                // Example for 800x1280 with ads: 752 gives zoom 622 / 752 ≈ 0.8271, height ≈
                // 846.98 and width 622.
                zoomFactor = (width - (130)) / width;
                height = (zoomFactor * 1024);
                width = width - 130;
            }
            // The panel is shrunk later, in hidePromoScreen, once its views have been laid out.
            rescaleMenu = true;

            // In landscape the derived long side (height) becomes the view's width and the short
            // side its height: 846x622 in the example.
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                    (int) height, (int) width);
            params.addRule(RelativeLayout.CENTER_HORIZONTAL);
            params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            webView.setLayoutParams(params);
            // Tablets pass those pixel sizes in the URL with modeType=0, so the page lays itself
            // out at the view's size with no scaling.
            bookURL = "file:///android_asset/iframe.html?bookID=!LittleRedRidingHood"
                    + "&modeType=0"
                    + "&type=and"
                    + "&width="
                    + (int) height
                    + "&height="
                    + (int) width
                    + "&lang="
                    + "en";
        }

        // Load the content (iframe.html with the book) in the webView.
        webView.loadUrl(bookURL);
        // Installed after loadUrl but on the same UI-thread pass, so it is in place before the
        // page script can raise alerts.
        webView.setWebChromeClient(new MyWebChromeClient());

        // Al pasar el objeto cpjs (Control-Publisher-Javascript), podemos tener
        // control desde Javascript.
        webView.addJavascriptInterface(new IJavascriptHandler(), "cpjs");

        // Each finished load gets the saved progress and the page parameters, and a failed load is
        // retried once without the query string.
        webView.setWebViewClient(new WebViewClient() {
            // Stays true for the rest of this client's life once any load has failed.
            boolean error = false;
            private String saves = null;

            @Override
            public void onReceivedError(WebView view, int errorCode,
                                        String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                error = true;
                Log.i("debug", "books errorCode = " + errorCode);
                Log.i("debug", "books description = " + description);
                Log.i("debug", "books failingUrl = " + failingUrl);
                // Reloads the same asset page with everything from '?' onward cut off. Both URL
                // branches above put a '?' in bookURL, so indexOf never returns -1 here.
                webView.loadUrl(bookURL.substring(0, bookURL.indexOf('?')));
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                Log.i("DD23", " colected " + collected);
                // Every finished load defines the page's saves object with the current collected
                // count before the page URL is set.
                webView.loadUrl("javascript:saves={'numMainCollectedItems':'"
                        + collected + "',};");

                // After an error, setPageURL runs only for the query-less retry URL, so the page
                // still receives the full parameter string from bookURL.
                if (!error
                        || url.equals(bookURL.substring(0, bookURL.indexOf('?')))) {
                    webView.loadUrl("javascript:setPageURL('" + bookURL + "')");
                }
            }
        });

        // Bind the OnTouchListener to webView to be able to detect a touch
        webView.setOnTouchListener(new View.OnTouchListener() {
            // Swipes over 100 px turn pages natively; smaller moves and taps go to the WebView.
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // While a turn is in progress (pageLoaded false) every touch is consumed, so no
                // second turn can start.
                if (pageLoaded) {
                    // Only the first ACTION_DOWN records x; later downs are ignored until an up
                    // clears touched.
                    if ((event.getAction() == MotionEvent.ACTION_DOWN)
                            && (!touched)) {
                        touched = true;
                        x = event.getX();
                    }

                    if ((event.getAction() == MotionEvent.ACTION_UP)
                            && (touched == true)) {
                        touched = false;

                        // On the info page swipes are handed to the WebView.
                        if (infoPage) {
                            return false;
                        }

                        // A drag of more than 100 px to the right goes back a page. From page 1
                        // that lands on the home page, so the home-page-only buttons come back and
                        // the banner is hidden. From later pages the banner stays visible.
                        if (event.getX() - x > 100) {
                            if (currentPage == 1) {
                                if (buttonSound.getVisibility() == View.GONE) {
                                    buttonSound.setVisibility(View.VISIBLE);
                                }

                                if (buttonInfo.getVisibility() == View.GONE) {
                                    buttonInfo.setVisibility(View.VISIBLE);
                                }
                                if (!PRODUCTION_MARKET.equals(MARKET.NONE)) {
                                    if (buttonFaceBook.getVisibility() == View.GONE) {
                                        buttonFaceBook.setVisibility(View.VISIBLE);
                                    }
                                }
                                if (!PRODUCTION_MARKET.equals(MARKET.NONE)) {
                                    if (buttonMoreGames.getVisibility() == View.GONE) {
                                        buttonMoreGames.setVisibility(View.VISIBLE);
                                    }
                                }
                                if (!PRODUCTION_MARKET.equals(MARKET.NONE)) {
                                    if (comercial) {
                                        if (!PRODUCTION_MARKET.equals(MARKET.NOKIA)) {
                                            if (!PRODUCTION_MARKET.equals(MARKET.AMAZON)) {
                                                if (buttonNoAds.getVisibility() == View.GONE) {
                                                    buttonNoAds.setVisibility(View.VISIBLE);
                                                }
                                            }
                                        }
                                    }
                                }
                                if (comercial) {
                                    comercialAdLayout
                                            .setVisibility(View.INVISIBLE);
                                }
                            } else {
                                if (comercial) {
                                    comercialAdLayout
                                            .setVisibility(View.VISIBLE);
                                }
                            }

                            // Every page turn cuts the current voice clip and resets the play icon
                            // before the JavaScript turn begins.
                            stopVoiceMediaPlayer();
                            buttonPlay
                                    .setBackgroundResource(R.drawable.menu_button_play);
                            panel.postInvalidate();
                            // We use the JS to jump to a page and update the
                            // button
                            // opacity.
                            webView.loadUrl("javascript:$.book.setPrevPage()");
                            // Consuming the up event keeps the WebView from also treating the
                            // swipe as a tap.
                            return true;
                            // If the swipe is right to left.
                        } else if (x - event.getX() > 100) {
                            // A leftward drag of more than 100 px goes forward: the home-page-only
                            // buttons are hidden and the banner is shown.
                            if (buttonSound.getVisibility() == View.VISIBLE) {
                                buttonSound.setVisibility(View.GONE);
                            }

                            if (buttonInfo.getVisibility() == View.VISIBLE) {
                                buttonInfo.setVisibility(View.GONE);
                            }
                            if (buttonFaceBook.getVisibility() == View.VISIBLE) {
                                buttonFaceBook.setVisibility(View.GONE);
                            }
                            if (!PRODUCTION_MARKET.equals(MARKET.NONE)) {
                                if (buttonMoreGames.getVisibility() == View.VISIBLE) {
                                    buttonMoreGames.setVisibility(View.GONE);
                                }
                            }
                            if (comercial) {
                                if (!PRODUCTION_MARKET.equals(MARKET.NONE)) {
                                    if (buttonNoAds.getVisibility() == View.VISIBLE) {
                                        buttonNoAds.setVisibility(View.GONE);
                                    }
                                }
                            }
                            if (comercial) {
                                comercialAdLayout.setVisibility(View.VISIBLE);
                            }

                            stopVoiceMediaPlayer();
                            buttonPlay
                                    .setBackgroundResource(R.drawable.menu_button_play);
                            panel.postInvalidate();

                            // We use the JS to jump to a page and update the
                            // button
                            // opacity.
                            webView.loadUrl("javascript:$.book.setNextPage()");

                            return true;
                        }

                        // Taps under 5 px and drags between 5 and 100 px both return false, so the
                        // page receives them.
                        if (Math.abs(event.getX() - x) < 5) {
                            return false;
                        }
                    }
                    // Moves and other actions while a page is loaded also go to the WebView.
                    return false;
                }
                // Consume touches while a page is loading.
                return true;
            }
        });

        // call to show splashscreen
        loadAnimation();

        // Set up and initialise the panel buttons.
        // Define a reference to the panel in the layout.
        panel = (LinearLayout) findViewById(R.id.Panel);

        // Set up and initialise panel animation.
        slideIn = AnimationUtils.loadAnimation(this, R.anim.slide_in);
        slideIn.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                // The banner is hidden as soon as the panel starts sliding in.
                if (comercial) {
                    comercialAdLayout.setVisibility(View.INVISIBLE);
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Change visibility for faster use
                panel.setVisibility(View.VISIBLE);

                // Make sure we always hide it if we get another action.
                panelOn = 1;
                // The auto-hide is scheduled only when firstAction is set and no banner has been
                // clicked. After 5000 ms it checks panelOn again, so a panel already slid out is
                // not animated twice.
                if (firstAction && !adClicked) {

                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        public void run() {
                            if (panelOn == 1) {
                                panel.startAnimation(slideOut);
                            }
                        }
                    }, 5000);
                }

            }
        });

        slideOut = AnimationUtils.loadAnimation(this, R.anim.slide_out);
        slideOut.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Change visibility for faster use
                panel.setVisibility(View.INVISIBLE);

                // Make sure we always hide it if we get another action.
                panelOn = 0;
            }
        });

        // Define and implement the InitNextButton in the promo screen
        buttonNext = (Button) findViewById(R.id.InitNextButton);
        // Leaves the promo screen, which starts the music and the fade loop.
        buttonNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hidePromoScreen();
            }
        });

        // Define and implement the FaceBook button
        buttonFaceBook = (Button) findViewById(R.id.buttonFaceBook);
        // With no market, this button is hidden and gets no click listener.
        if (PRODUCTION_MARKET.equals(MARKET.NONE)) {
            buttonFaceBook.setVisibility(View.GONE);
        } else {
            buttonFaceBook.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Go to Facebook.
                    Intent iWantToFacebook = new Intent(Intent.ACTION_VIEW, Uri.parse("http://goto.publisher.example/fb/book-free-en"));
                    startActivity(iWantToFacebook);
                }
            });
        }

        // Sound buttonSound to deactivate sound of all book
        buttonSound = (Button) findViewById(R.id.buttonSound);
        // Turning sound off releases the music player and also sends stopPlay to the book. Turning
        // it on builds a new player from the start of the track. While soundOn is false, setVolume
        // messages are ignored.
        buttonSound.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Mute / UnMute
                soundOn = !soundOn;

                if (soundOn) {
                    buttonSound
                            .setBackgroundResource(R.drawable.button_sound_on);
                    playBackgroundMusic();
                } else {
                    buttonSound
                            .setBackgroundResource(R.drawable.button_sound_off);
                    stopBackgroundMusic();
                }
            }
        });

        // Info page.
        buttonInfo = (Button) findViewById(R.id.buttonInfo);
        // Opens the info page only from the home page.
        buttonInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // infoPage is set now, while infoPageLoaded waits for the pageChanged message that
                // reports the last page.
                if ((!infoPage) && (homePageLoaded)) {
                    webView.loadUrl("javascript:$.book.setInfoPage()");
                    infoPage = true;
                    // Only the home button stays active on the info page.
                    buttonSound.setVisibility(View.INVISIBLE);
                    buttonFaceBook.setVisibility(View.INVISIBLE);
                    buttonInfo.setVisibility(View.INVISIBLE);
                    buttonMoreGames.setVisibility(View.INVISIBLE);
                    // An alpha of 100 out of 255 marks a disabled button; home is the only
                    // navigation button left active.
                    buttonLeft.getBackground().setAlpha(100);
                    buttonLeft.setClickable(false);
                    buttonRight.getBackground().setAlpha(100);
                    buttonRight.setClickable(false);
                    buttonPlay.getBackground().setAlpha(100);
                    buttonPlay.setClickable(false);
                    buttonHome.getBackground().setAlpha(255);
                    buttonHome.setClickable(true);
                    if (comercial) {
                        buttonNoAds.setVisibility(View.INVISIBLE);
                    }

                }

                // Update the panel and perform the animation.
                panel.postInvalidate();
            }
        });

        // Define and implement the More Games button
        buttonMoreGames = (Button) findViewById(R.id.buttonMoreGames);
        // With no market, More Games is hidden; otherwise it shows the banners set.
        if (PRODUCTION_MARKET.equals(MARKET.NONE)) {
            buttonMoreGames.setVisibility(View.GONE);
        } else {
            buttonMoreGames.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    banners.showBanners();
                }
            });
        }

        // Define and implement the NoAds button
        buttonNoAds = (Button) findViewById(R.id.buttonNoAds);
        // The store button is wired only for markets other than NOKIA, AMAZON and NONE while
        // comercial is set.
        if (!PRODUCTION_MARKET.equals(MARKET.NOKIA)) {
            if (comercial) {
                if (!PRODUCTION_MARKET.equals(MARKET.AMAZON)) {
                    if (!PRODUCTION_MARKET.equals(MARKET.NONE)) {
                        buttonNoAds.setVisibility(View.VISIBLE);
                        buttonNoAds.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Go to store.
                                if (NetworkUtils.isNetworkAvailable(Books.this)) {
                                    // The listing identifiers go to NetworkUtils.PostData. A
                                    // non-null result is opened as a URI with ACTION_VIEW; a null
                                    // result leaves the screen as it is.
                                    new NetworkUtils.PostData(new NetworkUtils.OnResult() {
                                        @Override
                                        public void onResult(String result) {
                                            if (result != null) {
                                                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(result));
                                                startActivity(i);
                                            }
                                        }
                                    }).execute("and-littlehood-full-en/and-littlehood-free-en");
                                }
                            }
                        });
                    }
                }
            }
        }

        // Get a locally stored instance for the Home button.
        buttonHome = (Button) findViewById(R.id.buttonHome);

        // Get a locally stored instance for the Play / Stop button.
        buttonPlay = (Button) findViewById(R.id.buttonPlay);

        // Get a locally stored instance for the Left page button.
        buttonLeft = (Button) findViewById(R.id.buttonLeft);

        // Get a locally stored instance for the Right page button.
        buttonRight = (Button) findViewById(R.id.buttonRight);
        // Moves forward only after the previous turn has finished. It hides the home-page-only
        // buttons and shows the banner, as a leftward swipe does.
        buttonRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (pageLoaded) {
                    if (buttonSound.getVisibility() == View.VISIBLE) {
                        buttonSound.setVisibility(View.GONE);
                    }

                    if (buttonInfo.getVisibility() == View.VISIBLE) {
                        buttonInfo.setVisibility(View.GONE);
                    }

                    if (buttonFaceBook.getVisibility() == View.VISIBLE) {
                        buttonFaceBook.setVisibility(View.GONE);
                    }

                    if (buttonMoreGames.getVisibility() == View.VISIBLE) {
                        buttonMoreGames.setVisibility(View.GONE);
                    }

                    if (comercial) {
                        if (buttonNoAds.getVisibility() == View.VISIBLE) {
                            buttonNoAds.setVisibility(View.GONE);
                        }
                        comercialAdLayout.setVisibility(View.VISIBLE);
                    }

                    stopVoiceMediaPlayer();
                    buttonPlay.setBackgroundResource(R.drawable.menu_button_play);
                    panel.postInvalidate();
                    // We use the JS to jump to a page and update the button
                    // opacity.
                    webView.loadUrl("javascript:$.book.setNextPage()");
                }
            }
        });

        // Initialise and disabling the home and left button
        buttonLeft.getBackground().setAlpha(100);
        // The book opens on the home page, where there is no page to go back to, so the left
        // button starts dimmed and unclickable.
        buttonLeft.setClickable(false);

        buttonLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                panel.postInvalidate();
                if (pageLoaded) {
                    // Going back from page 1 lands on home, so the home-page-only buttons and the
                    // hidden banner are restored before the turn starts.
                    if (currentPage == 1) {

                        if (buttonSound.getVisibility() == View.GONE) {
                            buttonSound.setVisibility(View.VISIBLE);
                        }

                        if (buttonInfo.getVisibility() == View.GONE) {
                            buttonInfo.setVisibility(View.VISIBLE);
                        }
                        if (!PRODUCTION_MARKET.equals(MARKET.NONE)) {
                            if (buttonFaceBook.getVisibility() == View.GONE) {
                                buttonFaceBook.setVisibility(View.VISIBLE);
                            }
                        }

                        if (buttonMoreGames.getVisibility() == View.GONE) {
                            buttonMoreGames.setVisibility(View.VISIBLE);
                        }

                        if (comercial) {
                            if (!PRODUCTION_MARKET.equals(MARKET.NOKIA)) {
                                if (!PRODUCTION_MARKET.equals(MARKET.AMAZON)) {
                                    if (buttonNoAds.getVisibility() == View.GONE) {
                                        buttonNoAds.setVisibility(View.VISIBLE);
                                    }
                                }
                            }
                        }

                        if (comercial) {
                            comercialAdLayout.setVisibility(View.INVISIBLE);
                        }
                    } else {
                        if (comercial) {
                            comercialAdLayout.setVisibility(View.VISIBLE);
                        }
                    }

                    stopVoiceMediaPlayer();
                    buttonPlay.setBackgroundResource(R.drawable.menu_button_play);
                    panel.postInvalidate();
                    // We use the JS to jump to a page and update the button
                    // opacity.
                    webView.loadUrl("javascript:$.book.setPrevPage()");
                }
            }
        });

        // Initialising and disabling the home and left button.
        buttonHome.getBackground().setAlpha(100);
        // The home button starts disabled because the book already opens on its home page.
        buttonHome.setClickable(false);

        buttonHome.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Leaving a loaded info page clears both info flags and restores the home-page
                // button layout before setHomePage runs.
                if ((infoPage) && (infoPageLoaded)) {
                    infoPage = false;
                    infoPageLoaded = false;

                    // The left page button is de-activated on the home page.
                    buttonSound.setVisibility(View.VISIBLE);
                    buttonInfo.setVisibility(View.VISIBLE);
                    if (PRODUCTION_MARKET.equals(MARKET.NONE)) {
                        buttonFaceBook.setVisibility(View.GONE);
                        buttonMoreGames.setVisibility(View.GONE);
                        buttonNoAds.setVisibility(View.GONE);
                    } else {
                        buttonFaceBook.setVisibility(View.VISIBLE);
                        buttonMoreGames.setVisibility(View.VISIBLE);
                        if (comercial) {
                            if (!PRODUCTION_MARKET.equals(MARKET.NOKIA)) {
                                if (!PRODUCTION_MARKET.equals(MARKET.AMAZON)) {
                                    buttonNoAds.setVisibility(View.VISIBLE);
                                }
                            }
                        }
                    }
                    buttonLeft.getBackground().setAlpha(100);
                    buttonLeft.setClickable(false);
                    buttonRight.getBackground().setAlpha(255);
                    buttonRight.setClickable(true);
                    buttonPlay.getBackground().setAlpha(255);
                    buttonPlay.setClickable(true);
                    buttonHome.getBackground().setAlpha(100);
                    buttonHome.setClickable(false);

                    // We use the JS to jump to a page and update the button
                    // opacity.
                    webView.loadUrl("javascript:$.book.setHomePage()");
                } else {
                    // From an ordinary page the voice clip stops first. If the info page was asked
                    // for but has not loaded yet, neither branch runs, and only the banner hide
                    // below takes effect.
                    if (!infoPage) {

                        stopVoiceMediaPlayer();

                        buttonSound.setVisibility(View.VISIBLE);
                        buttonInfo.setVisibility(View.VISIBLE);
                        // The left page button is de-activated on the home
                        // page.
                        buttonLeft.getBackground().setAlpha(100);
                        buttonLeft.setClickable(false);
                        buttonRight.getBackground().setAlpha(255);
                        buttonRight.setClickable(true);
                        buttonPlay.getBackground().setAlpha(255);
                        buttonPlay.setClickable(true);
                        buttonHome.getBackground().setAlpha(100);
                        buttonHome.setClickable(false);

                        buttonPlay
                                .setBackgroundResource(R.drawable.menu_button_play);
                        if (PRODUCTION_MARKET.equals(MARKET.NONE)) {
                            buttonFaceBook.setVisibility(View.GONE);
                            buttonMoreGames.setVisibility(View.GONE);
                            buttonNoAds.setVisibility(View.GONE);
                        } else {
                            buttonFaceBook.setVisibility(View.VISIBLE);
                            buttonMoreGames.setVisibility(View.VISIBLE);
                            if (comercial) {
                                if (!PRODUCTION_MARKET.equals(MARKET.NOKIA)) {
                                    if (!PRODUCTION_MARKET
                                            .equals(MARKET.AMAZON)) {
                                        buttonNoAds.setVisibility(View.VISIBLE);
                                    }
                                }
                            }
                        }

                        // We use the JS to jump to a page and update the
                        // button
                        // opacity.
                        webView.loadUrl("javascript:$.book.setHomePage()");
                    }
                }
                // Every press ends with the banner hidden, since home and info are both screens
                // without it.
                if (comercial) {
                    comercialAdLayout.setVisibility(View.INVISIBLE);
                }
                // Update the panel and perform the animation.
                panel.postInvalidate();
            }
        });

        // Get a locally stored instance for the Play / Stop button.
        buttonPlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // If a single sound is playing, stop it.
                if (justPlay) {
                    // A single clip started by a tap in the page: only stopPlay is sent here.
                    // justPlay is cleared when the book answers with a stopSound message.
                    buttonPlay.setBackgroundResource(R.drawable.menu_button_play);
                    webView.loadUrl("javascript:$.book.stopPlay()");
                } else {
                    if (toast != null)
                        toast.showToast();
                    // Check whether the play or stop button is on.
                    if (autoPlay) {
                        // Auto-play was on, so this press turns it off and stops the book's sound.
                        autoPlay = false;

                        // Switch the button's asset to play.
                        buttonPlay
                                .setBackgroundResource(R.drawable.menu_button_play);

                        // Stop the auto-play sound.
                        webView.loadUrl("javascript:$.book.stopPlay()");

                        // On the home page the home-page-only buttons come back once auto-play
                        // stops.
                        if (currentPage == 0) {
                            if (buttonSound.getVisibility() == View.GONE) {
                                buttonSound.setVisibility(View.VISIBLE);
                            }

                            if (buttonInfo.getVisibility() == View.GONE) {
                                buttonInfo.setVisibility(View.VISIBLE);
                            }
                            if (!PRODUCTION_MARKET.equals(MARKET.NONE)) {
                                if (buttonFaceBook.getVisibility() == View.GONE) {
                                    buttonFaceBook.setVisibility(View.VISIBLE);
                                }
                            }
                            if (!PRODUCTION_MARKET.equals(MARKET.NONE)) {
                                if (buttonMoreGames.getVisibility() == View.GONE) {
                                    buttonMoreGames.setVisibility(View.VISIBLE);
                                }
                            }

                            if (comercial) {
                                if (!PRODUCTION_MARKET.equals(MARKET.NOKIA)) {
                                    if (!PRODUCTION_MARKET.equals(MARKET.AMAZON)) {
                                        if (buttonNoAds.getVisibility() == View.GONE) {
                                            buttonNoAds
                                                    .setVisibility(View.VISIBLE);
                                        }
                                    }
                                }
                            }
                            // Update the panel and perform the animation.
                            panel.postInvalidate();
                        }
                    } else {
                        // Starting auto-play on the home page hides those buttons and shows the
                        // banner, as a forward page turn does.
                        if (currentPage == 0) {
                            if (buttonSound.getVisibility() == View.VISIBLE) {
                                buttonSound.setVisibility(View.GONE);
                            }

                            if (buttonInfo.getVisibility() == View.VISIBLE) {
                                buttonInfo.setVisibility(View.GONE);
                            }

                            if (buttonFaceBook.getVisibility() == View.VISIBLE) {
                                buttonFaceBook.setVisibility(View.GONE);
                            }

                            if (buttonMoreGames.getVisibility() == View.VISIBLE) {
                                buttonMoreGames.setVisibility(View.GONE);
                            }

                            if (comercial) {
                                if (!PRODUCTION_MARKET.equals(MARKET.NONE)) {
                                    if (buttonNoAds.getVisibility() == View.VISIBLE) {
                                        buttonNoAds.setVisibility(View.GONE);
                                    }
                                }
                            }
                            if (comercial) {
                                comercialAdLayout.setVisibility(View.VISIBLE);
                            }
                        }

                        // Update the auto-play boolean.
                        autoPlay = true;

                        // Change the play button's asset to stop.
                        buttonPlay
                                .setBackgroundResource(R.drawable.menu_button_stop);

                        // Update the panel and perform the animation.
                        panel.postInvalidate();

                        // Stop after every time before play
                        if (isPlaying) {
                            // Stops the auto-play sound if it's running.
                            webView.loadUrl("javascript:$.book.stopPlay()");
                        }
                        // Play the auto-play sound.
                        webView.loadUrl("javascript:$.book.autoPlay()");
                    }
                }
            }
        });
    }

    // Rescale of panel.
    public void rescaleButtonsAndPanel() {
        // rescaleMenu is cleared first, so the shrink runs only once. The panel and four
        // navigation buttons drop to two thirds of their measured size with integer division: 100
        // px becomes 66. It reads getWidth and getHeight, so the views must already have been laid
        // out.
        rescaleMenu = false;
        panel.getLayoutParams().width = panel.getWidth() * 2 / 3;
        panel.getLayoutParams().height = panel.getHeight() * 2 / 3;
        buttonHome
                .setLayoutParams(new LinearLayout.LayoutParams(
                        buttonHome.getWidth() * 2 / 3,
                        buttonHome.getHeight() * 2 / 3));
        buttonPlay
                .setLayoutParams(new LinearLayout.LayoutParams(
                        buttonPlay.getWidth() * 2 / 3,
                        buttonPlay.getHeight() * 2 / 3));
        buttonLeft
                .setLayoutParams(new LinearLayout.LayoutParams(
                        buttonLeft.getWidth() * 2 / 3,
                        buttonLeft.getHeight() * 2 / 3));
        buttonRight
                .setLayoutParams(new LinearLayout.LayoutParams(
                        buttonRight.getWidth() * 2 / 3,
                        buttonRight.getHeight() * 2 / 3));
    }

    /**
     * Starting background music loop.
     */
    public void playBackgroundMusic() {
        // Each call builds a new looping player from the soundtrack asset and prepares it
        // synchronously before starting. An IOException is only printed, leaving the music off.
        try {
            // From the assets directory.
            afd = getAssets().openFd("!LittleRedRidingHood/snd/soundtrack.mp3");

            backgroundMediaPlayer = new MediaPlayer();
            backgroundMediaPlayer.setDataSource(afd.getFileDescriptor(),
                    afd.getStartOffset(), afd.getLength());
            // The descriptor is closed as soon as setDataSource has taken the offset and length.
            afd.close();
            backgroundMediaPlayer.prepare();
            backgroundMediaPlayer.setLooping(true);
            backgroundMediaPlayer.start();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Stopping background music.
     */
    public void stopBackgroundMusic() {
        // Also tells the book to stop playing, so muting or pausing halts the page's own sound as
        // well as the music.
        webView.loadUrl("javascript:$.book.stopPlay()");
        try {
            if (backgroundMediaPlayer != null) {
                // The field is nulled after release so later calls, and fadeSound's volume
                // changes, skip the freed player.
                backgroundMediaPlayer.reset();
                backgroundMediaPlayer.release();
                backgroundMediaPlayer = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Starting voice music.
     */
    public void playVoiceMediaPlayer(final String filePath) {
        try {
            // A clip still playing stops before the next one starts.
            stopVoiceMediaPlayer();
            // Set before loading; the completion listener clears it, and the play button reads it
            // to send stopPlay before a new auto-play.
            isPlaying = true;
            afd = getAssets().openFd(filePath);

            voiceMediaPlayer = new MediaPlayer();
            voiceMediaPlayer.setDataSource(afd.getFileDescriptor(),
                    afd.getStartOffset(), afd.getLength());
            afd.close();
            voiceMediaPlayer.prepare();
            voiceMediaPlayer.start();

            // Once it has completed the notifyEnd will ensure that this JS is
            // also in sync and knows.
            voiceMediaPlayer
                    .setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                        @Override
                        public void onCompletion(final MediaPlayer mp) {
                            mp.release();
                            webView.loadUrl("javascript:$.gameQuery.soundsMAP['./"
                                    + filePath + "'].notifyended()");
                            isPlaying = false;
                        }
                    });
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Voice playing stop.
     */
    public void stopVoiceMediaPlayer() {
        try {
            if (voiceMediaPlayer != null) {
                // Nulling the field after release lets playVoiceMediaPlayer and every page turn
                // call this safely when nothing is playing.
                voiceMediaPlayer.stop();
                voiceMediaPlayer.release();
                voiceMediaPlayer = null;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The back key steps out of the info page instead of closing the activity.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Check if the hardware back key was pressed.
        if ((keyCode == KeyEvent.KEYCODE_BACK)) {
            // Check if the book is on the information page.
            if (infoPage && infoPageLoaded) {
                // Go back to the book's home page.
                webView.loadUrl("javascript:getVariable('$.book.setHomePage()')");

                // Set the book info page view to not be active.
                infoPage = false;
                infoPageLoaded = false;
                // Restores the same home-page button layout that the home button sets when leaving
                // a loaded info page.
                buttonSound.setVisibility(View.VISIBLE);
                buttonInfo.setVisibility(View.VISIBLE);
                if (PRODUCTION_MARKET.equals(MARKET.NONE)) {
                    buttonFaceBook.setVisibility(View.GONE);
                    buttonMoreGames.setVisibility(View.GONE);
                    buttonNoAds.setVisibility(View.GONE);
                } else {
                    buttonFaceBook.setVisibility(View.VISIBLE);
                    buttonMoreGames.setVisibility(View.VISIBLE);
                    if (comercial) {
                        if (!PRODUCTION_MARKET.equals(MARKET.NOKIA)) {
                            if (!PRODUCTION_MARKET.equals(MARKET.AMAZON)) {
                                buttonNoAds.setVisibility(View.VISIBLE);
                            }
                        }
                    }
                }
                buttonLeft.getBackground().setAlpha(100);
                buttonLeft.setClickable(false);
                buttonRight.getBackground().setAlpha(255);
                buttonRight.setClickable(true);
                buttonPlay.getBackground().setAlpha(255);
                buttonPlay.setClickable(true);
                buttonHome.getBackground().setAlpha(100);
                buttonHome.setClickable(false);

                // Update the panel and perform the animation.
                panel.postInvalidate();
                return true;
            } else if (infoPage) {
                // Update the panel and perform the animation.
                panel.postInvalidate();
                // The info page was asked for but has not loaded yet, so the key is consumed and
                // the activity stays open.
                return true;
            }
        }

        // for all other keys, pass it back to the super implementation to be
        // processed as normal.
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Fade the volume of music.
     */
    public void fadeSound() {

        if (applicationActive) {
            // Moves 0.1 per tick toward destinationVolume, each step stopping at the target, and
            // reposts itself every 100 ms until applicationActive is false, even after the target
            // is reached. From 1.0 toward 0.35 it comes to rest on 0.35.
            if (currentVolume > destinationVolume) {
                currentVolume = Math.max(currentVolume - 0.1f, destinationVolume);
                if (backgroundMediaPlayer != null) {
                    backgroundMediaPlayer.setVolume(currentVolume,
                            currentVolume);
                }
            }
            if (currentVolume < destinationVolume) {
                currentVolume = Math.min(currentVolume + 0.1f, destinationVolume);
                if (backgroundMediaPlayer != null) {
                    backgroundMediaPlayer.setVolume(currentVolume,
                            currentVolume);
                }
            }
            // Each tick posts through a new Handler on the calling UI thread. The loop ends only
            // when applicationActive goes false, as it does in onDestroy.
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                public void run() {
                    fadeSound();
                }
            }, 100);
        }
    }

    /**
     * Hide the promo screen and start the background music.
     */
    private void hidePromoScreen() {
        // GONE takes the promo out of the layout, revealing the book underneath.
        promoInitialLayout.setVisibility(View.GONE);
        playBackgroundMusic();
        // applicationActive must be true before fadeSound runs, or the loop never starts.
        applicationActive = true;
        fadeSound();
        // True only for the tablet layout set in onCreate.
        if (rescaleMenu) {
            rescaleButtonsAndPanel();
        }
    }

    // The splash screen hides on the second call (logo animation end and book loaded).
    private void hideSplashScreen() {
        // Called once by the logo animation's end and once by the bookLoaded message; the second
        // call hides the splash.
        hideSplashScreenCounter++;
        if (hideSplashScreenCounter > 0) {
            splashLayout.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onDestroy() {
        // Cleared first so the pending fadeSound tick stops reposting.
        applicationActive = false;
        // commit writes the count synchronously, so it is stored before the activity goes.
        editor.putInt("collected", collected);
        editor.commit();
        hideSplashScreenCounter--;
        stopBackgroundMusic();
        stopVoiceMediaPlayer();
        super.onDestroy();

    }

    @Override
    protected void onPause() {
        // Releases the wake lock acquired in onResume and frees both players; onResume rebuilds
        // only the music.
        wl.release();
        stopBackgroundMusic();
        stopVoiceMediaPlayer();
        super.onPause();
    }

    @Override
    protected void onResume() {
        // Voice playback stopped in onPause, so the play icon is reset to match.
        buttonPlay.setBackgroundResource(R.drawable.menu_button_play);
        wl.acquire();
        // Music resumes only after the book has reported a page (currentPage starts at -1), sound
        // is on and the promo is gone.
        if (currentPage > -1) {
            if (soundOn) {
                if (applicationActive) {
                    playBackgroundMusic();
                }
            }
        }
        super.onResume();
    }

    /**
     * Receives messages from the book's JavaScript.
     */
    final class IJavascriptHandler {

        /**
         * Runs on a WebView bridge thread, so its work is posted to the UI thread. Each message is
         * one colon-separated string, and several of the checks below can match the same message.
         */
        @JavascriptInterface
        public void sendToAndroid(final String text) {
            // Handle the message on the UI thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Log.i("DD22", "text " + text);
                    String[] sub = text.split(":");
                    // This means that music is enabled, it will change
                    // volume
                    if ("setVolume".equals(sub[0]) && soundOn) {
                        // Message form setVolume:<x>:<level>; the third field becomes the fade
                        // target. A message with fewer than three fields would throw here.
                        destinationVolume = Float.parseFloat(sub[2]);
                    }
                    // Show the banners when the page asks to open a URL.
                    if (banners != null) {
                        // A gotoURL request from the page opens the banners set instead of a link,
                        // and only when banners exist.
                        if ("gotoURL".equals(sub[0])) {
                            Log.i("DD22", "show banners");
                            banners.showBanners();
                        }
                    }

                    if (text.indexOf("save:numMainCollectedItems:") > -1) {
                        // Every non-digit is stripped and the rest parsed, so
                        // "save:numMainCollectedItems:3" gives 3. Any other digits in the message
                        // would be joined into the number, and a message with no digits makes
                        // parseInt throw.
                        collected = Integer.parseInt(text.replaceAll("\\D", ""));
                    }

                    // Page count used below to tell the info page (allPages - 1) and the last
                    // story page (allPages - 2) apart.
                    if (text.indexOf("$.book.numOfAllPages") > -1) {
                        // This makes the app remember number of pages
                        allPages = Integer.parseInt(text.replaceAll("\\D", ""));
                    }

                    if (text.indexOf("$.book.currentPage") > -1) {
                        // Get and store the current page
                        currentPage = Integer
                                .parseInt(text.replaceAll("\\D", ""));
                    }

                    // "pageChanged:5" sets currentPage to 5 and lets touch turns and the arrow
                    // buttons work again. Page 0 is the home page.
                    if (text.indexOf("pageChanged:") > -1) {
                        numberOfPageLooked++;
                        pageLoaded = true;
                        currentPage = Integer
                                .parseInt(text.replaceAll("\\D", ""));
                        // Cleared for every page and set again only when the new page is 0, so the
                        // info button works only from home.
                        homePageLoaded = false;

                        if (comercial) {
                            // Counting happens per page change, so with ads an interstitial
                            // appears on the eighth change after each load.
                            showInterstitialScreen();
                        }

                        if (currentPage == 0) {
                            // We are on the home page.
                            // Update the home page boolean.
                            homePageLoaded = true;

                            // The left page button is de-activated by default
                            // on
                            // the home page, because there is no page to go
                            // back to.
                            buttonLeft.getBackground().setAlpha(100);
                            // Home page: left and home are dimmed, while play and right stay
                            // active.
                            buttonLeft.setClickable(false);

                            buttonHome.getBackground().setAlpha(100);
                            buttonHome.setClickable(false);

                            buttonPlay.getBackground().setAlpha(255);
                            buttonPlay.setClickable(true);

                            buttonRight.getBackground().setAlpha(255);
                            buttonRight.setClickable(true);

                            // Update the panel and perform the animation.
                            panel.postInvalidate();
                        } else if (currentPage == allPages - 1) {
                            // We are on the info page.

                            // Update the info page boolean.
                            infoPageLoaded = true;

                            // An ordinary forward turn onto the info page enables left and home
                            // and dims play and right. When the info button opened it, that
                            // handler has already set the buttons.
                            if (!infoPage) {
                                buttonLeft.getBackground().setAlpha(255);
                                buttonLeft.setClickable(true);

                                buttonHome.getBackground().setAlpha(255);
                                buttonHome.setClickable(true);

                                buttonPlay.getBackground().setAlpha(100);
                                buttonPlay.setClickable(false);

                                buttonRight.getBackground().setAlpha(100);
                                buttonRight.setClickable(false);

                                // Update the panel and perform the animation.
                                panel.postInvalidate();
                            }

                        } else {
                            // With allPages 12, page 10 is the last story page and sends the
                            // analytics hit on each visit.
                            if (currentPage == allPages - 2) {
                                trackerGoogleAnal
                                        .setScreenName("LAST PAGE Little Red Riding Hood");
                                trackerGoogleAnal
                                        .send(new HitBuilders.AppViewBuilder()
                                                .build());
                            }
                            // We are completely free to navigate around, so
                            // activate all the buttons!
                            buttonLeft.getBackground().setAlpha(255);
                            buttonLeft.setClickable(true);

                            buttonHome.getBackground().setAlpha(255);
                            buttonHome.setClickable(true);

                            buttonPlay.getBackground().setAlpha(255);
                            buttonPlay.setClickable(true);

                            buttonRight.getBackground().setAlpha(255);
                            buttonRight.setClickable(true);

                            // Update the panel and perform the animation.
                            panel.postInvalidate();
                        }
                    }

                    // Sent when a turn starts: touch turns and the arrow buttons stay blocked
                    // until the matching pageChanged message.
                    if (text.indexOf("pageGoingToChanged:") > -1) {
                        pageLoaded = false;

                        // Update the panel and perform the animation.
                        panel.postInvalidate();
                    }

                    if (text.indexOf("playSound:./") > -1) {
                        // "playSound:./a/b.mp3:1" becomes the asset path "a/b.mp3"; the completion
                        // listener adds the "./" back when it notifies the page.
                        String soundPath = text.replaceAll("playSound:./", "");
                        soundPath = soundPath.replaceAll(":1", "");

                        playVoiceMediaPlayer(soundPath);
                        buttonPlay
                                .setBackgroundResource(R.drawable.menu_button_stop);
                        // Outside auto-play a tapped clip sets justPlay, so the next play-button
                        // press stops it instead of starting auto-play.
                        if (!autoPlay) {
                            justPlay = true;
                        }
                        // Update the panel and perform the animation.
                        panel.postInvalidate();
                    }

                    if (text.indexOf("stopSound:./") > -1) {
                        stopVoiceMediaPlayer();
                        buttonPlay
                                .setBackgroundResource(R.drawable.menu_button_play);
                        // A stop from the page ends both modes, so the next play-button press
                        // starts auto-play again.
                        justPlay = false;
                        autoPlay = false;

                        // Update the panel and perform the animation.
                        panel.postInvalidate();
                    }
                    // Asks the page for its page count and current page, then makes the second
                    // hideSplashScreen call if the animation has already ended.
                    if (text.indexOf("bookLoaded") > -1) {
                        // Query the page count and current page, then hide the
                        // splash screen.
                        webView.loadUrl("javascript:getVariable('$.book.numOfAllPages')");
                        webView.loadUrl("javascript:getVariable('$.book.currentPage')");
                        hideSplashScreen();
                    }
                }
            });
        }
    }

    /**
     * Confirms every JavaScript alert at once and returns true, so no dialog is shown and the page
     * script goes on.
     */
    final class MyWebChromeClient extends WebChromeClient {
        @Override
        public boolean onJsAlert(WebView view, String url, String message,
                                 JsResult result) {
            result.confirm();
            return true;
        }
    }
}
