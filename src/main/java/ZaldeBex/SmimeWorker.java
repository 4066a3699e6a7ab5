package ZaldeBex;

/**
 * Carries out a message's operations for it when the message delegates to a worker: each one runs
 * the message's own operation with delegation turned off for the call.
 */
class SmimeWorker
{
  private final SmimeMessage message;

  SmimeWorker(SmimeMessage message)
  {
    this.message = message;
  }

  private void run(Runnable operation)
  {
    boolean delegate = message.delegateToWorker;
    message.delegateToWorker = false;
    try
    {
      operation.run();
    }
    finally
    {
      message.delegateToWorker = delegate;
    }
  }

  void prepareStreams() { run(message::prepareStreams); }

  void closeStreams() { run(message::closeStreams); }

  void encryptMime() { run(message::encryptMime); }

  void signMime() { run(message::signMime); }

  void signAndEncryptMime() { run(message::signAndEncryptMime); }

  void signDetached() { run(message::signDetached); }

  void verifyEnveloped() { run(message::verifyEnveloped); }

  void verifySignature() { run(message::verifySignature); }

  void decryptFile(String sourceFile, String destFile) { run(() -> message.decryptFile(sourceFile, destFile)); }

  void encryptFile(String sourceFile, String destFile) { run(() -> message.encryptFile(sourceFile, destFile)); }
}
