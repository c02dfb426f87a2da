/*
 * Callbacks that report a download starting, succeeding with a file path, being cancelled, or
 * failing with a message.
 */
package unnamed;

public interface DownloadListener {
  void onStart();
  void onSuccess(String filePath);
  void onCancel();
  void onFailure(String message);
}
