package dna.play.util.jmonitor;

import play.Logger;

/**
 * Times one operation: started by JMonitorFactory.start, ended by stop, which logs the label with
 * the time it took.
 */
public class JMonitor {

    private final String label;

    private final long startNanos;

    JMonitor(String label) {
        this.label = label;
        this.startNanos = System.nanoTime();
    }

    public void stop() {
        Logger.info(label + " took " + (System.nanoTime() - startNanos) / 1000000 + " ms");
    }
}
