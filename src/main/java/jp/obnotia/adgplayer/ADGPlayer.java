/*
 * Loads a video ad from a URL or from VAST text and shows it over the given activity, tracking
 * progress in a per-instance state that moves IDLE → LOADING → READY → SHOWING → IDLE. load()
 * checks preconditions, replaces the engine and defers the actual request until SDK initialization
 * has finished. Engine events reach the private proxy, which reposts each one to the handler of
 * the constructing thread, updates the state there and then forwards it to the public listener.
 * show() posts a runnable to the activity's decor view, which asks the engine to show once the
 * window is attached. The static debug mode is shared by every player and switches the log level
 * and the default uncaught-exception handler.
 */
package jp.obnotia.adgplayer;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.util.Log;
import android.view.View;

import java.lang.ref.WeakReference;

import jp.obnotia.adgplayer.internal.AdPlayerEngine;
import jp.obnotia.adgplayer.internal.AdgLogger;
import jp.obnotia.adgplayer.internal.ExceptionLogHandler;
import jp.obnotia.adgplayer.internal.NetworkUtil;
import jp.obnotia.adgplayer.internal.PlayerEventListener;
import jp.obnotia.adgplayer.internal.SdkInitializer;

/**
 * ADG SDKで動画広告の再生を行うためのプレイヤークラスです。<br>
 * <br>
 * Publisherのインターステイシャルの配信に用いることを前提としたクラスで、広告のロード処理、再生画面の表示を行います。<br>
 * <br>
 * {@link ADGPlayerListener}への通知は、インスタンス生成時のスレッドに紐づく{@link Handler}経由で行われます。
 */
public class ADGPlayer {
    /**
     * Static, so one setDebugMode call affects every player in the process.
     */
    private static boolean debugMode = false;
    /**
     * Non-null only while debug mode has installed its handler; it keeps the previous default
     * handler so that turning debug mode off can restore it.
     */
    private static ExceptionLogHandler exceptionHandler = null;

    /**
     * load() moves IDLE to LOADING, onReceive moves to READY, show() moves to SHOWING, and onClose
     * or onFail returns to IDLE. PERMISSION_ERROR is set only in the constructor and is never
     * left.
     */
    private enum PLAYER_STATE {
        IDLE, // 広告未ロード
        LOADING, // ロード呼び出し後
        READY, // 広告ロード後
        SHOWING, // 表示中
        PERMISSION_ERROR // マニフェストにパーミッション不足
    };

    /**
     * Written both by client calls (load, show) and by proxy runnables running on the handler's
     * thread.
     */
    private PLAYER_STATE state;

    private AdPlayerEngine engine;
    private Activity activity;

    /**
     * Created during field initialization, so it binds to the Looper of the thread running the
     * constructor; constructing on a thread without a Looper makes new Handler() throw.
     */
    private Handler handler = new Handler();
    private ADGPlayerListener listener;
    /**
     * Serves as the engine's listener and is also called directly by validateState and
     * ShowRunnable, so every failure reaches the client through the same posted path.
     */
    private PlayerListenerProxy listenerProxy;

    /**
     * ADGPlayer クラスのインスタンスを生成します。<br>
     *
     * @param activity
     *            広告の表示に用いるアクティビティ
     */
    public ADGPlayer(Activity activity) {
        this.activity = activity;
        state = PLAYER_STATE.IDLE;
        listenerProxy = new PlayerListenerProxy();

        // パーミッションのチェック
        if (activity.checkCallingOrSelfPermission(Manifest.permission.INTERNET) != PackageManager.PERMISSION_GRANTED) {
            state = PLAYER_STATE.PERMISSION_ERROR;
            AdgLogger.error("INTERNET permission not found.");
        }
        // Both checks always run, so when both permissions are missing both errors are logged;
        // either one alone is enough for PERMISSION_ERROR.
        if (activity.checkCallingOrSelfPermission(Manifest.permission.ACCESS_NETWORK_STATE) != PackageManager.PERMISSION_GRANTED) {
            state = PLAYER_STATE.PERMISSION_ERROR;
            AdgLogger.error("ACCESS_NETWORK_STATE permission not found.");
        }

        // Called on every construction, whatever the permission result.
        SdkInitializer.prepare(this.activity);
    }

    /**
     * ロードを行うことの整合性をチェックし、ロード可能であればロード処理を起動します。<br>
     * SDKの初期化が済んでいない場合は初期化完了後にロード処理を起動します。
     * 
     * @param loadListener
     *            ロード処理を行うリスナー
     */
    private void load(final LoadListener loadListener) {
        // validateState has already reported the failure through onFail, so the caller only needs
        // to stop.
        if (!validateState()) {
            return;
        }

        // A second load while LOADING, READY or SHOWING is only logged; the listener receives no
        // callback.
        if (state != PLAYER_STATE.IDLE) {
            AdgLogger.error("Loading has already been called.");
            return;
        }

        state = PLAYER_STATE.LOADING;

        // Any earlier engine is released before a new one is created, so each load uses a fresh
        // engine with the proxy attached.
        if (this.engine != null) {
            this.engine.release();
            this.engine = null;
        }
        this.engine = new AdPlayerEngine(activity);
        this.engine.setListener(listenerProxy);

        // When initialization has already finished, the request starts synchronously on the
        // caller's thread.
        if (SdkInitializer.isInitialized()) {
            if (loadListener != null) {
                loadListener.onLoad();
            }
        } else {
            // The load action runs only after initialization finishes, and the state stays LOADING
            // until then. A player destroyed meanwhile has no engine and loads nothing.
            SdkInitializer.initialize(this.activity, new SdkInitializer.InitFinishCallback() {
                @Override
                public void finishProcess() {
                    if (loadListener != null && engine != null) {
                        loadListener.onLoad();
                    }
                }
            });
        }
    }

    /**
     * ロードや表示をできる状態かどうかのチェック結果を返します。<br>
     * 
     * @return trueはOK。falseはエラーなどで要求を受け付けられない状態
     */
    private boolean validateState() {
        // The first failing check decides which error is reported. The posted onFail also resets
        // the state to IDLE: for example, show() called in READY without a network connection
        // reports NEED_CONNECTION, and the loaded ad is then no longer ready.
        if (this.state == PLAYER_STATE.PERMISSION_ERROR) {
            AdgLogger.error("Permission missing in manifest.");
            listenerProxy.onFail(ADGPlayerError.SETTING_ERROR);
            return false;
        }

        if (this.activity == null) {
            AdgLogger.error("ADGPlayer must have activity instance.");
            listenerProxy.onFail(ADGPlayerError.UNKNOWN);
            return false;
        }

        if (this.activity.isFinishing()) {
            AdgLogger.error("Parent activity of ADGPlayer have finished.");
            listenerProxy.onFail(ADGPlayerError.UNKNOWN);
            return false;
        }

        if (!NetworkUtil.isConnected(this.activity)) {
            AdgLogger.error("Need network connect");
            listenerProxy.onFail(ADGPlayerError.NEED_CONNECTION);
            return false;
        }

        return true;
    }

    /**
     * 所持しているSDKのバージョン番号を文字列型で返します。<br>
     * 
     * @return SDKバージョン
     */
    public static String getVersion() {
        return "5.0.1";
    }

    /**
     * SDKのデバッグモードが起動しているかどうかを返します。
     * 
     * @return true ... デバッグモード起動中<br>
     *         false ... デバッグモード動作中ではない
     */
    public static boolean isDebugMode() {
        return debugMode;
    }

    /**
     * SDKのデバッグモードを設定します。<br>
     * trueにするとロガークラスのログレベル設定と未捕捉例外ハンドラの設定が行われます。
     * 
     * @param debug
     *            デバッグモードを有効にする場合はtrue
     */
    public static void setDebugMode(final boolean debug) {
        debugMode = debug;
        if (debugMode) {
            AdgLogger.setLogLevel(Log.DEBUG);
            // Installed only once, so repeated setDebugMode(true) calls do not wrap the handler
            // again.
            if (exceptionHandler == null) {
                exceptionHandler = new ExceptionLogHandler();
                Thread.setDefaultUncaughtExceptionHandler(exceptionHandler);
            }
        } else {
            AdgLogger.setLogLevel(Log.INFO);
            if (exceptionHandler != null) {
                // Switching off restores the handler that was the default before debug mode.
                Thread.setDefaultUncaughtExceptionHandler(exceptionHandler.previous);
                exceptionHandler = null;
            }
        }
    }

    /**
     * SDKが所持しているモジュールの終了処理を行います。<br>
     */
    public void destroy() {
        // Only the engine is released and the state is left as it is. A pending initialization
        // callback then sees a null engine and skips loading, and a queued ShowRunnable shows
        // nothing.
        if (this.engine != null) {
            this.engine.release();
            this.engine = null;
        }
    }

    /**
     * {@link ADGPlayer#show()}ができる状態かどうかを返します。<br>
     * <br>
     * 広告のロード完了、ロード済みの広告未表示、ロード/表示中でない場合はtrueを返します。
     * 
     * @return true : ロード済みだが表示していない状態<br>
     *         false : 広告ロード未実行/処理中/ロード済みの広告が表示中の状態
     */
    public boolean isReady() {
        // Becomes true only after the posted onReceive has run on the handler thread, not when the
        // engine first reports success.
        return state == PLAYER_STATE.READY;
    }

    /**
     * 指定されたURLから広告の情報を取得します。<br>
     *
     * @param url
     *            情報を取得するURL
     */
    public void loadURL(final String url) {
        load(new LoadListener() {
            @Override
            public void onLoad() {
                // Reads the engine field at the moment the request runs, which is the engine that
                // load() has just created.
                engine.loadUrl(url);
            }
        });
    }

    /**
     * 指定されたVASTから広告の情報を取得します。<br>
     *
     * @param vast
     *            情報を取得するXML
     */
    public void loadVAST(final String vast) {
        load(new LoadListener() {
            @Override
            public void onLoad() {
                engine.loadVast(vast);
            }
        });
    }

    /**
     * インスタンスに広告のロード結果や再生結果を受け取るリスナーを設定します。<br>
     * <br>
     * このメソッドで設定されたリスナー{@link ADGPlayerListener}経由で以下の状況を通知します。<br>
     * <ul>
     * <li>{@link #loadURL(String)}/{@link #loadVAST(String)}の結果の取得</li>
     * <li>動画再生の開始・完了</li>
     * <li>広告の閉じる操作</li>
     * </ul>
     *
     * @param listener
     *            インスタンスが行った状態遷移の内容を受け取るためのインターフェースを実装したクラスのインスタンス
     */
    public void setADGPlayerListener(ADGPlayerListener listener) {
        this.listener = listener;
    }

    /**
     * ロード済みの広告を表示します。<br>
     * <br>
     * このメソッドの呼び出しにより動画広告の再生が開始されます。
     * 
     * @return trueは表示処理を開始した状態。falseは表示不可または広告ロード済みではない状態
     */
    public boolean show() {
        if (!validateState()) {
            return false;
        }

        // READY is required, so show() cannot run twice for one load; the second call finds
        // SHOWING and returns false.
        if (this.state != PLAYER_STATE.READY) {
            AdgLogger.error("not load ready.");
            return false;
        }

        this.state = PLAYER_STATE.SHOWING;

        // Posting to the decor view puts the show step after pending view work; ShowRunnable then
        // checks whether the window is actually attached.
        View content = activity.getWindow().getDecorView();
        content.post(new ShowRunnable(this));
        return true;
    }

    private class PlayerListenerProxy implements PlayerEventListener {
        @Override
        public void onReceive() {

            // The engine may report from any thread; reposting keeps both the state change and the
            // listener call on the handler's thread.
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    // The state changes before the listener runs, so that show() can be called
                    // inside onReceive.
                    state = PLAYER_STATE.READY;
                    if (listener != null) {
                        listener.onReceive();
                    }
                }
            };
            handler.post(runnable);
        }

        @Override
        public void onFail(final ADGPlayerError error) {
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    // The state is still unchanged while the listener runs, so a load() call made
                    // inside onFail is rejected as already called; calling it after the runnable
                    // has finished works.
                    if (listener != null) {
                        listener.onFail(error);
                    }
                    // Failure returns the player to IDLE so that load can be called again, unless a
                    // permission is missing.
                    if (state != PLAYER_STATE.PERMISSION_ERROR) {
                        state = PLAYER_STATE.IDLE;
                    }
                }
            };
            handler.post(runnable);
        }

        @Override
        public void onPlay() {
            // Playback start and completion only notify; the state stays SHOWING until onClose.
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    if (listener != null) {
                        listener.onPlay();
                    }
                }
            };
            handler.post(runnable);
        }

        @Override
        public void onComplete() {
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    if (listener != null) {
                        listener.onComplete();
                    }
                }
            };
            handler.post(runnable);
        }

        @Override
        public void onClose(final boolean isCompleted) {
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    if (listener != null) {
                        listener.onClose(isCompleted);
                    }
                    // Set after the listener returns, so load() called from inside onClose is
                    // rejected in the same way as in onFail.
                    state = PLAYER_STATE.IDLE;
                }
            };
            handler.post(runnable);
        }
    }

    /**
     * Static and holding the player weakly, so a runnable still queued on the view does not keep a
     * discarded player alive.
     */
    private static class ShowRunnable implements Runnable {
        WeakReference<ADGPlayer> playerRef;

        public ShowRunnable(ADGPlayer player) {
            this.playerRef = new WeakReference<ADGPlayer>(player);
        }

        @Override
        public void run() {
            ADGPlayer player = this.playerRef.get();
            if (player == null) {
                return;
            }
            View content = player.activity.getWindow().getDecorView();
            // A null window token means the decor view is not attached to a window. Reporting
            // through the proxy also resets the state to IDLE.
            if (content.getWindowToken() == null) {
                AdgLogger.error("Failed to open the interstitial window.");
                player.listenerProxy.onFail(ADGPlayerError.UNKNOWN);
                return;
            }

            // The state may have changed between post and run, for example through a failure reset
            // to IDLE; in that case nothing is shown and only a debug line is written.
            if (player.state == PLAYER_STATE.SHOWING) {
                if (player.engine != null) {
                    player.engine.show();
                }
            } else {
                AdgLogger.debug("Ad is not loaded yet.");
            }
        }
    }

    /**
     * SDKの初期化完了後にロード処理を行うためのインターフェースです。<br>
     * 
     * @see ADGPlayer#load(LoadListener)
     */
    private interface LoadListener {
        /**
         * Called either at once by load() or from the initialization callback, and only after the
         * new engine has been assigned.
         */
        void onLoad();
    }
}
