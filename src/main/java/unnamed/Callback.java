package unnamed;

/**
 * Told when a library change or a dialog's action has been done.
 */
public interface Callback {
  void onComplete();
}
