/*
 * Lifecycle of a capture process: start with arguments, run the processing loop, stop, and fetch
 * mutations one at a time.
 */
package oracle.goldengate.capture.cassandra;

public interface CDCProcessManager {

  void start(String[] args);

  void processLoop();

  void stop();

  CDCMutation getNextMutation();
}
