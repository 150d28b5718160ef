/*
 * Loads a VAST ad either by fetching it on a new background thread (loadUrl) or from text handed
 * in (loadVast); both go through parse, which keeps only the first MediaFile text, and then
 * report, which stores that media URL and answers onReceive, or onFail with UNKNOWN. show then
 * builds a VideoView and a close button inside a full-screen, non-cancelable dialog and plays the
 * stored URL, so it needs a successful report first. Playback errors, the close button and release
 * all go through close, and the completed flag carries whether the video finished into onClose.
 */
package jp.obnotia.adgplayer.internal;

import android.app.Activity;
import android.app.Dialog;
import android.media.MediaPlayer;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Xml;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.VideoView;

import org.xmlpull.v1.XmlPullParser;

import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;

import jp.obnotia.adgplayer.ADGPlayerError;

/**
 * Loads one VAST ad, from an ad server or from its text, and shows its video full-screen over the
 * activity with a close button.
 */
public class AdPlayerEngine {
    private final Activity activity;
    /**
     * Must be set before any load or show; report and every playback callback call it with no null
     * check.
     */
    private PlayerEventListener listener;
    // Set by release, so that a load still in flight reports nothing.
    private volatile boolean released = false;
    /**
     * Media URL from the last successful report; show plays it.
     */
    private String mediaUrl;
    private Dialog dialog;
    private VideoView videoView;
    /**
     * Cleared by each show and set only by the completion callback, so onClose(true) means this
     * showing played to the end.
     */
    private boolean completed = false;

    public AdPlayerEngine(Activity activity) {
        this.activity = activity;
    }

    public void setListener(PlayerEventListener listener) {
        this.listener = listener;
    }

    /**
     * Fetches the VAST document at the URL off the main thread, sending the SDK's user agent.
     */
    public void loadUrl(final String url) {
        // One plain thread per call; report then runs on this thread, so the listener hears
        // onReceive or onFail off the main thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                String media = null;
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                    // Sends the user agent read by SdkInitializer's setup; the test checks that
                    // the server sees the device's default WebView user agent.
                    connection.setRequestProperty("User-Agent", SdkInitializer.getUserAgent());
                    try {
                        // Only a 200 response is parsed; any other status, such as the test's 404,
                        // leaves media null, so report sends onFail(UNKNOWN).
                        if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                            media = parse(new InputStreamReader(connection.getInputStream(), "UTF-8"));
                        } else {
                            AdgLogger.error("Ad server answered " + connection.getResponseCode());
                        }
                    } finally {
                        // In finally so the connection is released whether parsing returns or
                        // throws.
                        connection.disconnect();
                    }
                } catch (Exception e) {
                    // Any failure, from a malformed URL to a read error, is logged and falls
                    // through to report with null.
                    AdgLogger.error("Failed to fetch the ad: " + e);
                }
                // Reached on every path, so each load ends in exactly one onReceive or onFail
                // unless release came first.
                report(media);
            }
        }).start();
    }

    public void loadVast(String vast) {
        // Runs on the caller's thread, so the listener hears the result before this returns.
        report(parse(new StringReader(vast)));
    }

    /**
     * @return the trimmed text of the document's first MediaFile, or null when it has none or is
     *         not XML
     */
    private static String parse(Reader reader) {
        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(reader);
            // Walks events up to the first MediaFile start tag, so later MediaFiles are ignored; a
            // document with none, such as one with empty Creatives, reaches END_DOCUMENT and
            // returns null.
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG && "MediaFile".equals(parser.getName())) {
                    return parser.nextText().trim();
                }
            }
        } catch (Exception e) {
            AdgLogger.error("Failed to parse the VAST: " + e);
        }
        return null;
    }

    private void report(String media) {
        // After release nothing is reported and mediaUrl keeps its old value.
        if (released) {
            return;
        }
        // Covers both a null from parse and a MediaFile whose text trimmed to nothing.
        if (TextUtils.isEmpty(media)) {
            AdgLogger.error("No MediaFile in the VAST.");
            listener.onFail(ADGPlayerError.UNKNOWN);
        } else {
            AdgLogger.debug("MediaFile: " + media);
            mediaUrl = media;
            listener.onReceive();
        }
    }

    /**
     * Opens the ad in a full-screen dialog over the activity's window and plays its video.
     */
    public void show() {
        completed = false;
        videoView = new VideoView(activity);
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // The video starts only once prepared, and onPlay follows start, so onPlay marks
                // actual playback.
                videoView.start();
                listener.onPlay();
            }
        });
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                completed = true;
                listener.onComplete();
            }
        });
        videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                AdgLogger.error("Playback failed: " + what + "/" + extra);
                // Closes before reporting, so the dialog is already gone when onFail arrives;
                // returning true tells MediaPlayer the error is handled, so the completion
                // listener is not called.
                close();
                listener.onFail(ADGPlayerError.UNKNOWN);
                return true;
            }
        });
        Button closeButton = new Button(activity);
        closeButton.setText("Close");
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A playback error closes without this call, so no onClose follows it.
                close();
                listener.onClose(completed);
            }
        });

        FrameLayout layout = new FrameLayout(activity);
        layout.addView(videoView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER));
        layout.addView(closeButton, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));
        dialog = new Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        // Only the close button ends the ad, so that the player always hears onClose.
        dialog.setCancelable(false);
        dialog.setContentView(layout);
        dialog.show();
        // Set after the dialog shows; preparing the URI later fires onPrepared, which starts the
        // video.
        videoView.setVideoURI(Uri.parse(mediaUrl));
    }

    private void close() {
        // Both null checks cover release before show has built the views.
        if (videoView != null) {
            videoView.stopPlayback();
        }
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    /**
     * Stops playback, closes a showing ad and keeps a load in flight from reporting.
     */
    public void release() {
        // Set before closing so that a load thread still running sees it in report.
        released = true;
        close();
    }
}
