/*
 * Robolectric tests drive ADGPlayer through a recording listener: each event is appended as a
 * string, and await idles the main looper and sleeps until that string appears, since loads finish
 * on other threads and listener events arrive via the main looper. A local HttpServer answers
 * loadURL and records the user agent it received. The tests cover permission and network refusals,
 * deferred loading during SDK setup, debug-mode exception handling, loading, showing, completing,
 * closing and loading again.
 */
package jp.obnotia.adgplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.widget.Button;
import android.widget.VideoView;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowVideoView;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import jp.obnotia.adgplayer.internal.SdkInitializer;

@RunWith(RobolectricTestRunner.class)
public class ADGPlayerTest {
    /**
     * The MediaFile text is wrapped in whitespace and CDATA, so the tests depend on the engine
     * trimming it to exactly the URL that showAd asserts.
     */
    private static final String VAST = "<VAST version=\"3.0\"><Ad><InLine><Creatives><Creative><Linear>"
            + "<MediaFiles><MediaFile type=\"video/mp4\">\n <![CDATA[http://127.0.0.1/ad.mp4]]> \n</MediaFile>"
            + "</MediaFiles></Linear></Creative></Creatives></InLine></Ad></VAST>";

    private final List<String> events = new ArrayList<String>();
    /**
     * Records each event in order as a short string such as "fail UNKNOWN" or "close true"; with
     * showOnReceive set it calls show from inside onReceive, which must return true.
     */
    private final ADGPlayerListener recorder = new ADGPlayerListener() {
        public void onReceive() {
            events.add("receive");
            if (showOnReceive) {
                assertTrue(player.show());
            }
        }
        public void onFail(ADGPlayerError error) { events.add("fail " + error); }
        public void onPlay() { events.add("play"); }
        public void onComplete() { events.add("complete"); }
        public void onClose(boolean isCompleted) { events.add("close " + isCompleted); }
    };
    private Activity activity;
    private ADGPlayer player;
    private boolean showOnReceive = false;
    private HttpServer server;
    private String userAgent;

    @Before
    public void setUp() {
        // Granted for every test so loads pass the permission check; one test denies a permission
        // to force SETTING_ERROR.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET,
                Manifest.permission.ACCESS_NETWORK_STATE);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        if (server != null) {
            server.stop(0);
        }
    }

    private void newPlayer() {
        player = new ADGPlayer(activity);
        player.setADGPlayerListener(recorder);
    }

    /** Runs the main looper until the listener has heard the event. */
    private void await(String event) throws InterruptedException {
        // Up to 500 rounds of 10 ms, about five seconds, before the assertion fails and prints the
        // events heard so far.
        for (int i = 0; i < 500 && !events.contains(event); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(events + " lacks " + event, events.contains(event));
    }

    private String serve(final int status, final String body) throws Exception {
        // Port 0 lets the system pick a free port; serve returns the URL with that port, and
        // tearDown stops the server.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/ad", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws java.io.IOException {
                // Kept so a test can compare the header with the device's default user agent.
                userAgent = exchange.getRequestHeaders().getFirst("User-Agent");
                byte[] bytes = body.getBytes("UTF-8");
                exchange.sendResponseHeaders(status, bytes.length);
                OutputStream out = exchange.getResponseBody();
                out.write(bytes);
                out.close();
            }
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/ad";
    }

    /** The ad's full-screen layout: the video, then the close button. */
    private static ViewGroup adLayout() {
        // Goes through the latest dialog's content view to the single FrameLayout that show set as
        // content.
        return (ViewGroup) ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.content)).getChildAt(0);
    }

    private ShadowVideoView showAd() throws Exception {
        // Clears old events so await matches only this load's receive.
        events.clear();
        showOnReceive = true; // as the README's example does
        player.loadVAST(VAST);
        await("receive");
        showOnReceive = false;
        // Idles once more so anything show posted has run before the layout is read.
        shadowOf(Looper.getMainLooper()).idle();
        ShadowVideoView video = shadowOf((VideoView) adLayout().getChildAt(0));
        // Confirms show handed the trimmed MediaFile URL to the video view.
        assertEquals("http://127.0.0.1/ad.mp4", video.getVideoURIString());
        return video;
    }

    private static void clickClose() {
        Button close = (Button) adLayout().getChildAt(1);
        assertEquals("Close", close.getText().toString());
        close.performClick();
    }

    @Test
    public void missingPermissionFailsLoadWithSettingError() throws Exception {
        // Only ACCESS_NETWORK_STATE is denied; INTERNET stays granted.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.ACCESS_NETWORK_STATE);
        newPlayer();
        player.loadVAST(VAST);
        await("fail SETTING_ERROR");
        // The failure keeps the permission error, so a second load is refused too.
        events.clear();
        player.loadVAST(VAST);
        await("fail SETTING_ERROR");
        assertFalse(events.contains("receive"));
    }

    @Test
    public void destroyWhileWaitingForInitializationLoadsNothing() throws Exception {
        newPlayer();
        // Waits until setup has read the user agent, so the null written below cannot be
        // overwritten by that read.
        while (!SdkInitializer.isInitialized()) {
            Thread.sleep(10);
        }
        // Reflection writes the private field, making isInitialized false again.
        Field userAgent = SdkInitializer.class.getDeclaredField("userAgent");
        userAgent.setAccessible(true);
        Object saved = userAgent.get(null);
        userAgent.set(null, null); // as before the SDK's setup has finished
        try {
            player.loadVAST(VAST);
            player.destroy();
            // Runs after the player's deferred load, as the setup runs its work in order.
            SdkInitializer.initialize(activity, new SdkInitializer.InitFinishCallback() {
                @Override
                public void finishProcess() {
                    events.add("initialized");
                }
            });
            await("initialized");
            // Only "initialized" is heard: destroying before the deferred load ran means neither
            // receive nor fail reaches the listener.
            assertEquals(1, events.size());
        } finally {
            // Restored so later tests in the same process see setup as finished.
            userAgent.set(null, saved);
        }
    }

    @Test
    public void noNetworkAndFinishingActivityAreRefused() throws Exception {
        ConnectivityManager manager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the first load fails with NEED_CONNECTION.
        shadowOf(manager).setActiveNetworkInfo(null);
        newPlayer();
        player.loadVAST(VAST);
        await("fail NEED_CONNECTION");

        // A finishing activity is refused before the network is checked.
        activity.finish();
        player.loadVAST(VAST);
        await("fail UNKNOWN");
        assertFalse(events.contains("receive"));
    }

    @Test
    public void debugModeLogsUncaughtExceptionsAndHandsThemOn() {
        Thread.UncaughtExceptionHandler original = Thread.getDefaultUncaughtExceptionHandler();
        final List<Throwable> handedOn = new ArrayList<Throwable>();
        Thread.UncaughtExceptionHandler appHandler = new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread t, Throwable e) {
                handedOn.add(e);
            }
        };
        // Installed before debug mode is turned on, so the logging handler captures it as the one
        // to forward to.
        Thread.setDefaultUncaughtExceptionHandler(appHandler);
        try {
            ADGPlayer.setDebugMode(true);
            assertTrue(ADGPlayer.isDebugMode());
            RuntimeException boom = new RuntimeException("boom");
            // Calls the handler that is now the default directly, rather than throwing on a
            // thread.
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), boom);
            // The very same exception object reaches the app's handler after logging.
            assertSame(boom, handedOn.get(0));
            assertTrue(ShadowLog.getLogsForTag("ADGPlayer").get(0).msg.contains("RuntimeException: boom"));

            ADGPlayer.setDebugMode(false);
            assertFalse(ADGPlayer.isDebugMode());
            // Turning debug mode off must put the app's handler back as the default.
            assertSame(appHandler, Thread.getDefaultUncaughtExceptionHandler());
        } finally {
            // Restores the JVM-wide default so other tests are unaffected.
            Thread.setDefaultUncaughtExceptionHandler(original);
        }
    }

    @Test
    public void loadUrlFetchesVastAndIsReady() throws Exception {
        newPlayer();
        player.loadURL(serve(200, VAST));
        await("receive");
        assertTrue(player.isReady());
        // The request carried the default WebView user agent that SDK setup read.
        assertEquals(WebSettings.getDefaultUserAgent(activity), userAgent);
    }

    @Test
    public void loadVastReceives() throws Exception {
        newPlayer();
        player.loadVAST(VAST);
        await("receive");
        assertTrue(player.isReady());
    }

    @Test
    public void showPlaysCompletesAndClosesThenLoadsAgain() throws Exception {
        newPlayer();
        ShadowVideoView video = showAd();
        // The shadow's listeners are called by hand, as Robolectric plays no media; onPrepared
        // must start the view and report play.
        video.getOnPreparedListener().onPrepared(null);
        assertEquals(ShadowVideoView.START, video.getCurrentVideoState());
        await("play");
        video.getOnCompletionListener().onCompletion(null);
        await("complete");
        clickClose();
        // "close true" because completion came before the close click.
        await("close true");
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        events.clear();
        // A new load after closing is accepted, so the player is ready to load again once an ad
        // has been shown.
        player.loadVAST(VAST);
        await("receive");
    }

    @Test
    public void destroyClosesTheShowingAd() throws Exception {
        newPlayer();
        showAd();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        player.destroy();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void failedLoadsLetThePlayerLoadAgain() throws Exception {
        newPlayer();
        // A 404 fails at the engine's status check and the empty-Creatives VAST fails in parsing;
        // neither failure blocks the next load.
        player.loadURL(serve(404, VAST));
        await("fail UNKNOWN");
        events.clear();
        player.loadVAST("<VAST version=\"3.0\"><Ad><InLine><Creatives/></InLine></Ad></VAST>");
        await("fail UNKNOWN");
        events.clear();
        player.loadVAST(VAST);
        await("receive");
    }

    @Test
    public void showBeforeReadyAndSecondLoadAreRefused() throws Exception {
        newPlayer();
        // show returns false before any ad is ready.
        assertFalse(player.show());
        player.loadVAST(VAST);
        player.loadVAST(VAST);
        await("receive");
        // The second load, made while the first is pending, is refused without any event, so only
        // one receive is heard.
        assertEquals(1, events.size());
    }

    @Test
    public void playbackErrorFailsAndEarlyCloseIsNotCompleted() throws Exception {
        newPlayer();
        ShadowVideoView video = showAd();
        // An error callback must close the dialog and report fail UNKNOWN.
        video.getOnErrorListener().onError(null, 1, 0);
        await("fail UNKNOWN");
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        // The same player shows again after a playback error.
        video = showAd();
        video.getOnPreparedListener().onPrepared(null);
        clickClose();
        // "close false" since onCompletion was never called before the close click.
        await("close false");
    }
}
