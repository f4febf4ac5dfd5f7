/*
 * Robolectric tests that drive the Books activity against a local publisher server. page() calls
 * the cpjs bridge with a message, and a shadowed WebView records every URL the app loads, so the
 * tests see the app's calls into the page. setUp runs AsyncTasks inline, gives every media player
 * a long sound and tags each player with its asset's offset, so that player() can find the player
 * for an asset. Helpers such as start, open, turnTo and swipe replay message sequences. The tests
 * then check views, sounds, preferences, dialogs, popups, log hits and started intents.
 */
package com.garrolia.books.redridinghoodenfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.AssetFileDescriptor;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.PopupWindow;

import example.publisher.PublisherServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Starts Books as the launcher does, with the publisher server stand-in serving it. The test plays
 * the page's part: it sends the page's cpjs messages and reads the URLs Books loads.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = BooksTest.RecordingWebView.class)
public class BooksTest {
    /** The host's web view, recording every URL loaded. */
    @Implements(WebView.class)
    public static class RecordingWebView extends ShadowWebView {
        /**
         * Shared by every WebView in the process, so the toast popup's web view adds its URL here
         * too; setUp clears it before each test.
         */
        static final List<String> urls = new ArrayList<String>();

        @Implementation
        protected void loadUrl(String url) {
            urls.add(url);
            // Calling through keeps the shadow's own record, which getLastLoadedUrl reads.
            super.loadUrl(url);
        }
    }

    /**
     * The catalogue the server is built with, app code to package. Dropping the full-version entry
     * is how tests make the server offer no banners and no store link.
     */
    static final Map<String, String> CATALOGUE = Map.of(
            "and-littlehood-free-en", "com.garrolia.books.redridinghoodenfree",
            "and-littlehood-full-en", "com.garrolia.books.redridinghoodenfull");

    /**
     * Every media player created during the test, in creation order, filled by the create listener
     * registered in setUp.
     */
    final List<MediaPlayer> players = new ArrayList<MediaPlayer>();
    PublisherServer server;
    ActivityController<Books> controller;
    Books books;
    WebView webView;

    @Before
    public void setUp() throws Exception {
        serve(CATALOGUE);
        // Background work, server requests included, runs at once on the calling thread; its
        // onPostExecute then waits on the main looper for idle().
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // The media engine: sounds last long enough not to end by themselves, and each player is
        // kept with the asset (by its offset in the package) that it plays.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(100000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        RecordingWebView.urls.clear();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    void serve(Map<String, String> catalogue) throws Exception {
        // Stops the previous server so a test can swap catalogues mid-test; the property then
        // sends later NetworkUtils requests to the new address.
        if (server != null) {
            server.stop();
        }
        server = new PublisherServer(catalogue);
        System.setProperty("publisher.server", server.address());
    }

    void launch() {
        // setup() takes the activity from create through resume and makes it visible; idle() then
        // runs only the messages already due, leaving delayed ones for wait().
        controller = Robolectric.buildActivity(Books.class).setup();
        books = controller.get();
        webView = books.findViewById(R.id.webview);
        idle();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void wait(int millis) {
        // Advances the paused main looper's clock by the given time, running every message that
        // falls due within it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** The page's cpjs.sendToAndroid(message): the bridge reaches only annotated methods. */
    void page(String message) {
        // Reflection calls the object as the page's script would; the assert makes the test fail
        // if a script could not reach the method.
        try {
            Object cpjs = shadowOf(webView).getJavascriptInterface("cpjs");
            Method method = cpjs.getClass().getMethod("sendToAndroid", String.class);
            assertTrue(method.isAnnotationPresent(JavascriptInterface.class));
            method.invoke(cpjs, message);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        // Messages can post work to the main looper, so it is drained before the test's next step.
        idle();
    }

    List<String> urls() {
        return RecordingWebView.urls;
    }

    View view(int id) {
        return books.findViewById(id);
    }

    /** Launches the book, plays the page loading it, and lets the splash animation end. */
    void start() {
        launch();
        page("bookLoaded");
        // Answers to the two getVariable calls that bookLoaded triggers: seven pages, with page 0
        // current.
        page("$.book.numOfAllPages:7");
        page("$.book.currentPage:0");
        wait(3000);
    }

    /** Starts the book and leaves the promo screen with its Next button. */
    void open() {
        start();
        click(R.id.InitNextButton);
    }

    void click(int id) {
        view(id).performClick();
        idle();
    }

    void turnTo(int page) {
        page("pageGoingToChanged:" + page);
        page("pageChanged:" + page);
    }

    /**
     * Touches down at x=from and up at x=to, both at y 100 and 10 ms apart. swipe(250, 50) turns
     * forward and swipe(50, 250) back; the return says whether the web view consumed the gesture.
     */
    boolean swipe(float from, float to) {
        webView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, from, 100, 0));
        boolean consumed = webView.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, to, 100, 0));
        idle();
        return consumed;
    }

    String lastUrl() {
        return urls().get(urls().size() - 1);
    }

    /** The last player of the asset, or null. */
    MediaPlayer player(String asset) throws Exception {
        AssetFileDescriptor afd = books.getAssets().openFd(asset);
        // Rebuilds the same string the setUp transform made from this asset's descriptor offset,
        // so equals picks out its players.
        DataSource source = DataSource.toDataSource("asset@" + afd.getStartOffset());
        afd.close();
        MediaPlayer found = null;
        for (MediaPlayer player : players) {
            if (source.equals(shadowOf(player).getDataSource())) {
                found = player;
            }
        }
        return found;
    }

    static final String MUSIC = "!LittleRedRidingHood/snd/soundtrack.mp3";
    static final String VOICE = "!LittleRedRidingHood/snd/voice2.mp3";

    boolean playing(MediaPlayer player) {
        return player != null && shadowOf(player).getState() == ShadowMediaPlayer.State.STARTED;
    }

    int background(int id) {
        // The drawable resource the background was created from, e.g. R.drawable.menu_button_stop
        // while narration runs.
        return shadowOf(view(id).getBackground()).getCreatedFromResId();
    }

    /** Whether each of the buttons is active (clickable and opaque). */
    void assertActive(boolean active, int... ids) {
        for (int id : ids) {
            assertEquals(active, view(id).isClickable());
            assertEquals(active, view(id).getBackground().getAlpha() == 255);
        }
    }

    void assertVisibility(int visibility, int... ids) {
        for (int id : ids) {
            assertEquals(visibility, view(id).getVisibility());
        }
    }

    /**
     * The panel as the home page leaves it: the home-only buttons show, back and home are off,
     * play and next are on.
     */
    void assertHomePanel() {
        assertVisibility(View.VISIBLE, HOME_ONLY);
        assertActive(false, R.id.buttonLeft, R.id.buttonHome);
        assertActive(true, R.id.buttonPlay, R.id.buttonRight);
    }

    /**
     * Buttons shown only on the home page; story pages hide them (GONE) and the info page makes
     * them INVISIBLE.
     */
    static final int[] HOME_ONLY = {R.id.buttonSound, R.id.buttonInfo, R.id.buttonFaceBook,
            R.id.buttonMoreGames, R.id.buttonNoAds};

    @Test
    public void opensTheBook() {
        launch();
        assertEquals("file:///android_asset/iframe.html?bookID=!LittleRedRidingHood&modeType=2"
                + "&type=and&width=320&height=480&lang=en", urls().get(0));
        // Three seconds on, the splash still shows: it waits for the page's bookLoaded message,
        // not only for time.
        wait(3000);
        assertEquals(View.VISIBLE, view(R.id.SplashLayout).getVisibility());
        page("bookLoaded");
        // bookLoaded makes the app ask the page for the page count and the current page through
        // getVariable.
        assertTrue(urls().contains("javascript:getVariable('$.book.numOfAllPages')"));
        assertTrue(urls().contains("javascript:getVariable('$.book.currentPage')"));
        assertEquals(View.GONE, view(R.id.SplashLayout).getVisibility());
        // 320x470 with ads: the height loses the status bar and the banner row.
        assertEquals(263, webView.getLayoutParams().width);
        assertEquals(395, webView.getLayoutParams().height);
    }

    @Test
    @Config(qualifiers = "w600dp-h1024dp-land-hdpi")
    public void fitsTheBookToATablet() {
        start();
        // 1536x900: the short side loses 130 px with ads, and 1024 is scaled by 770 / 900.
        assertEquals("file:///android_asset/iframe.html?bookID=!LittleRedRidingHood&modeType=0"
                + "&type=and&width=876&height=770&lang=en", urls().get(0));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, books.getRequestedOrientation());
        int panelWidth = view(R.id.Panel).getWidth();
        click(R.id.InitNextButton);
        // After Next the panel is narrowed to two thirds of its earlier width, with integer
        // division dropping any remainder.
        assertEquals(panelWidth * 2 / 3, view(R.id.Panel).getLayoutParams().width);
    }

    @Test
    public void promoScreenStaysUntilNextThenMusicStarts() throws Exception {
        start();
        assertVisibility(View.GONE, R.id.SplashLayout);
        assertVisibility(View.VISIBLE, R.id.included);
        // No music player exists yet: the soundtrack waits for Next.
        assertNull(player(MUSIC));
        click(R.id.InitNextButton);
        assertVisibility(View.GONE, R.id.included);
        assertTrue(playing(player(MUSIC)));
        assertTrue(player(MUSIC).isLooping());
    }

    @Test
    public void promoScreenHidesByItselfWithoutBannersOrNetwork() throws Exception {
        // A catalogue without the full version leaves the server no banners to give.
        serve(Map.of("and-littlehood-free-en", "com.garrolia.books.redridinghoodenfree"));
        start();
        assertVisibility(View.GONE, R.id.SplashLayout, R.id.included);
        assertTrue(playing(player(MUSIC)));

        serve(CATALOGUE);
        // Second case: with no active network the banners fetch returns null without a request,
        // and the promo screen still hides by itself.
        shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        players.clear();
        start();
        assertVisibility(View.GONE, R.id.SplashLayout, R.id.included);
        assertTrue(playing(player(MUSIC)));
    }

    @Test
    public void turnsPages() {
        open();
        click(R.id.buttonRight);
        assertEquals("javascript:$.book.setNextPage()", lastUrl());
        assertVisibility(View.GONE, HOME_ONLY);

        // Between the two messages the page takes no input.
        page("pageGoingToChanged:1");
        int loaded = urls().size();
        click(R.id.buttonRight);
        // The swipe is still consumed, but neither it nor the button click loads anything, as the
        // count check shows.
        assertTrue(swipe(250, 50));
        assertEquals(loaded, urls().size());
        page("pageChanged:1");
        assertActive(true, R.id.buttonLeft, R.id.buttonHome, R.id.buttonPlay, R.id.buttonRight);

        // A 50-pixel move is not taken as a swipe and is not consumed, while the 200-pixel moves
        // are.
        assertFalse(swipe(100, 150));
        assertEquals(loaded, urls().size());
        assertTrue(swipe(50, 250));
        assertEquals("javascript:$.book.setPrevPage()", lastUrl());
        turnTo(0);
        assertHomePanel();

        assertTrue(swipe(250, 50));
        assertEquals("javascript:$.book.setNextPage()", lastUrl());
        assertVisibility(View.GONE, HOME_ONLY);
        turnTo(2);
        click(R.id.buttonLeft);
        assertEquals("javascript:$.book.setPrevPage()", lastUrl());
        assertVisibility(View.GONE, HOME_ONLY);
        // On page 6, the last of seven, the forward controls turn off while back and home stay on.
        turnTo(6);
        assertActive(true, R.id.buttonLeft, R.id.buttonHome);
        assertActive(false, R.id.buttonPlay, R.id.buttonRight);
    }

    @Test
    public void homeFromAStoryPage() throws Exception {
        open();
        click(R.id.buttonRight);
        turnTo(2);
        page("playSound:./" + VOICE + ":1");
        assertTrue(playing(player(VOICE)));
        click(R.id.buttonHome);
        // Going home stops the narration voice, and the ad row hides on the home page.
        assertFalse(playing(player(VOICE)));
        assertEquals("javascript:$.book.setHomePage()", lastUrl());
        assertVisibility(View.INVISIBLE, R.id.ad_frame);
        assertHomePanel();
        assertEquals(R.drawable.menu_button_play, background(R.id.buttonPlay));
    }

    @Test
    public void infoPageAndBackKey() {
        open();
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        click(R.id.buttonInfo);
        assertEquals("javascript:$.book.setInfoPage()", lastUrl());
        assertActive(true, R.id.buttonHome);
        assertActive(false, R.id.buttonLeft, R.id.buttonPlay, R.id.buttonRight);
        assertVisibility(View.INVISIBLE, HOME_ONLY);

        page("pageGoingToChanged:6");
        int loaded = urls().size();
        // While a page change is in flight the back key is still consumed but loads nothing.
        assertTrue(books.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        assertEquals(loaded, urls().size());

        page("pageChanged:6");
        assertTrue(books.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        // Once the change has finished, back from the info page sends the page home through
        // getVariable.
        assertEquals("javascript:getVariable('$.book.setHomePage()')", lastUrl());
        assertHomePanel();
    }

    @Test
    public void narration() throws Exception {
        open();
        click(R.id.buttonPlay);
        assertEquals("javascript:$.book.autoPlay()", lastUrl());
        assertEquals(R.drawable.menu_button_stop, background(R.id.buttonPlay));
        turnTo(1);
        page("playSound:./" + VOICE + ":1");
        assertTrue(playing(player(VOICE)));
        // The end of a sound is reported to the page's sound map, keyed by the same ./ path the
        // page played.
        shadowOf(player(VOICE)).invokeCompletionListener();
        idle();
        assertEquals("javascript:$.gameQuery.soundsMAP['./" + VOICE + "'].notifyended()", lastUrl());

        page("playSound:./" + VOICE + ":1");
        // A second press stops narration; the page then answers with stopSound, which stops the
        // voice player.
        click(R.id.buttonPlay);
        assertEquals("javascript:$.book.stopPlay()", lastUrl());
        assertEquals(R.drawable.menu_button_play, background(R.id.buttonPlay));
        page("stopSound:./" + VOICE);
        assertFalse(playing(player(VOICE)));
    }

    @Test
    public void musicOnOffVolumeAndPause() throws Exception {
        open();
        MediaPlayer music = player(MUSIC);
        // Sound off stops the music and switches the button's drawable; sound on restarts it, on
        // the player found afresh below.
        click(R.id.buttonSound);
        assertFalse(playing(music));
        assertEquals(R.drawable.button_sound_off, background(R.id.buttonSound));
        click(R.id.buttonSound);
        assertEquals(R.drawable.button_sound_on, background(R.id.buttonSound));
        music = player(MUSIC);
        assertTrue(playing(music));

        // The change is gradual: 300 ms in, the music is at 0.7 on its way down to 0.35, which it
        // holds by the one-second mark.
        page("setVolume:x:0.35");
        wait(300);
        assertEquals(0.7f, shadowOf(music).getLeftVolume(), 0.001f);
        wait(700);
        assertEquals(0.35f, shadowOf(music).getLeftVolume(), 0.001f);
        page("setVolume:x:1");
        wait(1000);
        assertEquals(1f, shadowOf(music).getLeftVolume(), 0.001f);

        page("playSound:./" + VOICE + ":1");
        // A playing voice holds a wake lock. Pausing releases it and stops both sounds, and
        // resuming takes it again and restarts the music.
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        controller.pause();
        assertFalse(playing(music));
        assertFalse(playing(player(VOICE)));
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        controller.resume();
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        assertTrue(playing(player(MUSIC)));
    }

    @Test
    public void keepsCollectedPresents() {
        open();
        // The saved value survives the activity's destruction in private preferences and is handed
        // back to the page as a saves object when a later page load finishes.
        page("save:numMainCollectedItems:3");
        controller.pause().stop().destroy();
        assertEquals(3, books.getSharedPreferences("PREFS_PRIVATE_BOOKS", Context.MODE_PRIVATE)
                .getInt("collected", 0));

        launch();
        // onPageFinished is called directly because the shadowed web view runs no page.
        shadowOf(webView).getWebViewClient().onPageFinished(webView, urls().get(0));
        assertTrue(urls().contains("javascript:saves={'numMainCollectedItems':'3',};"));
    }

    @Test
    public void showsAds() {
        open();
        FrameLayout adFrame = (FrameLayout) view(R.id.ad_frame);
        // The banner ad view sits alone in the ad frame, hidden on the home page.
        assertEquals(1, adFrame.getChildCount());
        assertVisibility(View.INVISIBLE, R.id.ad_frame);
        click(R.id.buttonRight);
        assertVisibility(View.VISIBLE, R.id.ad_frame);

        // A click fires the ad listener's onAdOpened, after which the app animates the panel; a
        // second later the panel shows again and the ad row is hidden.
        adFrame.getChildAt(0).performClick();
        assertNotNull(view(R.id.Panel).getAnimation());
        wait(1000);
        assertVisibility(View.VISIBLE, R.id.Panel);
        assertVisibility(View.INVISIBLE, R.id.ad_frame);

        // Seven turns, to pages 2, 3, 4, 5, 1, 2, 3 by n % 5 + 1, bring no interstitial, and the
        // eighth, to page 1, does. The second round checks that it comes back after another eight.
        for (int round = 0; round < 2; round++) {
            for (int n = 1; n < 8; n++) {
                turnTo(n % 5 + 1);
            }
            // The latest dialog may be null before any dialog was made, or it may be the one
            // dismissed in the last round.
            assertTrue(ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing());
            turnTo(1);
            Dialog interstitial = ShadowDialog.getLatestDialog();
            // Tapping the ad's view closes the dialog, which the InterstitialAd stub reports to
            // onAdClosed.
            assertTrue(interstitial.isShowing());
            ((ViewGroup) interstitial.findViewById(android.R.id.content)).getChildAt(0).performClick();
            idle();
            assertFalse(interstitial.isShowing());
        }
    }

    @Test
    public void analytics() {
        open();
        // hits() joins every message logged under the GAv4 tag. The start hit is there after open,
        // and LAST PAGE appears only on reaching page 5.
        assertTrue(hits().contains("START Little Red Riding Hood"));
        assertFalse(hits().contains("LAST PAGE"));
        turnTo(4);
        assertFalse(hits().contains("LAST PAGE"));
        turnTo(5);
        assertTrue(hits().contains("LAST PAGE Little Red Riding Hood"));
    }

    String hits() {
        StringBuilder hits = new StringBuilder();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("GAv4")) {
            hits.append(item.msg);
        }
        return hits.toString();
    }

    @Test
    public void moreGames() {
        open();
        click(R.id.buttonMoreGames);
        Dialog more = ShadowDialog.getLatestDialog();
        assertTrue(more.isShowing());
        WebView banners = (WebView) ((ViewGroup) more.findViewById(android.R.id.content)).getChildAt(0);
        // The more-games dialog holds the Banners web view, whose page names the full version from
        // the catalogue.
        assertTrue(shadowOf(banners).getLastLoadDataWithBaseURL().data.contains("and-littlehood-full-en"));
        more.dismiss();
        // A gotoURL message for the publisher's more page shows the same dialog again.
        page("gotoURL:http://goto.publisher.example/more/books");
        assertTrue(more.isShowing());
    }

    @Test
    public void removeAdsOpensTheFullVersion() throws Exception {
        open();
        click(R.id.buttonNoAds);
        Intent store = shadowOf(books).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        // The store link names the full package from the catalogue and carries the free app's code
        // as a URL-encoded referrer.
        assertEquals("https://play.google.com/store/apps/details?id=com.garrolia.books.redridinghoodenfull"
                + "&referrer=utm_source%3Dand-littlehood-free-en", store.getDataString());

        // Without a full version, or below with no network, Remove Ads starts nothing.
        serve(Map.of("and-littlehood-free-en", "com.garrolia.books.redridinghoodenfree"));
        click(R.id.buttonNoAds);
        assertNull(shadowOf(books).getNextStartedActivity());

        serve(CATALOGUE);
        shadowOf((ConnectivityManager) books.getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(null);
        click(R.id.buttonNoAds);
        assertNull(shadowOf(books).getNextStartedActivity());
    }

    @Test
    public void facebook() {
        open();
        click(R.id.buttonFaceBook);
        assertEquals("http://goto.publisher.example/fb/book-free-en",
                shadowOf(books).getNextStartedActivity().getDataString());
    }

    @Test
    public void toast() {
        open();
        // Starting narration also puts up the toast popup, which loads the toast page for the
        // app's package from the server.
        click(R.id.buttonPlay);
        PopupWindow toast = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(toast.isShowing());
        WebView page = toast.getContentView().findViewById(com.garrolia.toast.R.id.popupWindow);
        assertEquals(server.address() + "/toast/com.garrolia.books.redridinghoodenfree",
                shadowOf(page).getLastLoadedUrl());
        toast.dismiss();

        click(R.id.buttonPlay);
        page("playSound:./" + VOICE + ":1");
        toast = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        toast.dismiss();
        // Stopping narration opens no new popup: the latest is still the one dismissed above.
        click(R.id.buttonPlay);
        assertEquals("javascript:$.book.stopPlay()", lastUrl());
        assertFalse(toast.isShowing());
        assertTrue(toast == shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow());
    }

    @Test
    public void reloadsAfterAPageError() {
        launch();
        String url = urls().get(0);
        WebViewClient client = shadowOf(webView).getWebViewClient();
        // A load error makes the app load the bare iframe page. Only when that page finishes does
        // the app pass the failed URL in with setPageURL; a finish for the old URL does nothing.
        client.onReceivedError(webView, -2, "failed", url);
        assertEquals("file:///android_asset/iframe.html", lastUrl());
        client.onPageFinished(webView, url);
        assertFalse(urls().contains("javascript:setPageURL('" + url + "')"));
        client.onPageFinished(webView, "file:///android_asset/iframe.html");
        assertEquals("javascript:setPageURL('" + url + "')", lastUrl());

        // The alert handler confirms the JsResult itself and reports the alert as handled, so no
        // dialog waits on the user.
        boolean[] confirmed = {false};
        JsResult alert = new JsResult(result -> confirmed[0] = true);
        assertTrue(shadowOf(webView).getWebChromeClient().onJsAlert(webView, url, "alert", alert));
        assertTrue(confirmed[0]);
    }
}
