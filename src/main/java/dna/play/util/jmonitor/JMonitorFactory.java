/*
 * Starts a JMonitor whose clock begins at this call; the caller must call stop.
 */
package dna.play.util.jmonitor;

public class JMonitorFactory {

    public static JMonitor start(String label) {
        return new JMonitor(label);
    }
}
