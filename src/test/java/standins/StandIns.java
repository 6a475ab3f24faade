/*
 * Starting the servers in the constructor means a port or keystore error stops the run before any
 * test.
 */
package standins;

import org.junit.runner.notification.RunListener;

/** Surefire's listener: starts the provider stand-ins once for the whole run, outside Robolectric's sandbox. */
public class StandIns extends RunListener {
	public StandIns() throws Exception {
		new ProviderStandIns("stubs/users.txt").start();
	}
}
