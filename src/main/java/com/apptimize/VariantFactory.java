/*
 * Creates a variant from a record, with empty metrics and zero runs. register adds one to an
 * id-keyed map only when the id is absent, so an existing variant keeps its metrics and run count.
 */
package com.apptimize;

import java.util.Map;

/**
 * Builds variants from their records.
 */
final class VariantFactory {
    private VariantFactory() {
    }

    static Variant create(VariantRecord record) {
        return new Variant(new Variant.Details(record.id), new Variant.Info(record.experimentId, record.name), new Variant.Metrics(), 0);
    }

    /** Adds a fresh variant for the record unless one with its id is there. */
    static void register(VariantRecord record, Map<Long, Variant> variants) {
        if (!variants.containsKey(record.id)) {
            variants.put(record.id, create(record));
        }
    }
}
