package com.fendenor.collector.client;

/**
 * Customization hook for the T24 Collector.
 */

public interface IGlobal {
    /**
     * Returns the customized fields.
     * @return The FIELD NAMES from which the collector aggregates data.
     */
    String[] getFields();
}
