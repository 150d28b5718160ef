package jp.obnotia.adgplayer;

/**
 * {@link ADGPlayerListener#onFail(ADGPlayerError)}で通知されるエラーの種類です。
 */
public enum ADGPlayerError {
    /** マニフェストに必要なパーミッションがありません。 */
    SETTING_ERROR,
    /** ネットワークに接続されていません。 */
    NEED_CONNECTION,
    /** その他のエラー(広告の取得・解析・再生の失敗など)です。 */
    UNKNOWN
}
