package ZaldeBex;

/** Encryption runtime event sink. */
public interface CryptoListener extends ListenerBase {
  /** Delivers a runtime error notification. */
  void fireError(int errorCode, String description);
  /** Reports progress. */
  void fireProgress(long position, int bytesRead, int totalBytes, boolean[] cancel);
  /** Delivers a status update. */
  void fireStatus(String status);
}
