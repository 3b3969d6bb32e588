// Stand-in for EpMedia's OnEditorListener: told how a video command ended.
package VideoHandle;

public interface OnEditorListener {

    void onSuccess();

    void onFailure();

    void onProgress(float progress);
}
