package jp.obnotia.adgplayer;

/**
 * {@link ADGPlayer}から広告のロード結果や再生結果を受け取るためのリスナーです。<br>
 * <br>
 * 各メソッドは{@link ADGPlayer}のインスタンス生成時のスレッドで呼び出されます。
 */
public interface ADGPlayerListener {
    /**
     * 広告のロードが完了し、表示できる状態になったときに呼び出されます。
     */
    void onReceive();

    /**
     * ロードや再生に失敗したときに呼び出されます。
     *
     * @param error
     *            失敗の理由
     */
    void onFail(ADGPlayerError error);

    /**
     * 動画の再生が開始したときに呼び出されます。
     */
    void onPlay();

    /**
     * 動画の再生が完了したときに呼び出されます。
     */
    void onComplete();

    /**
     * 広告が閉じられたときに呼び出されます。
     *
     * @param isCompleted
     *            動画を最後まで再生していた場合はtrue
     */
    void onClose(boolean isCompleted);
}
