/*
 * Picks a test for a report deterministically. It collects the distinct test ids of the report's
 * trigger actions that the traversal's sample contains, then hashes the user unit and the report's
 * name with CRC32 to index into that list. acceptReport passes exactly the reports that get a
 * test. choose dereferences traversal once any action is seen, so setTraversal has to run first.
 */
package com.apptimize;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.CRC32;

/**
 * Chooses one of an experiment's tests (the tests its triggers run that the document holds), the same
 * one every time for the same user: by a hash of the customer's user id, or the device's id without one,
 * and the experiment's name.
 */
class VariantPolicy extends PassFilter {
    private PipelineTraversal traversal;

    @Override
    public boolean acceptReport(Report report) {
        return choose(report) != null;
    }

    Long choose(Report report) {
        List<Long> candidates = new ArrayList<Long>();
        for (Trigger trigger : report.getTriggers()) {
            for (Action action : trigger.getActions()) {
                Long testId = action.getTestId();
                // Candidates keep trigger-then-action order with duplicates skipped, because the
                // index chosen below depends on both. With no sample, nothing qualifies.
                if (!candidates.contains(testId) && traversal.sample != null && traversal.sample.findTest(testId) != null) {
                    candidates.add(testId);
                }
            }
        }
        if (candidates.isEmpty()) {
            return null;
        }
        CRC32 crc = new CRC32();
        // A null userId falls back to installId. If both are null, the hashed text begins with
        // "null".
        String unit = traversal.userId != null ? traversal.userId : traversal.installId;
        crc.update((unit + '\n' + report.getName()).getBytes(StandardCharsets.UTF_8));
        // CRC32 values are non-negative and below 2^32, so the remainder fits an int. For example,
        // a checksum of 10 with three candidates selects index 1.
        return candidates.get((int) (crc.getValue() % candidates.size()));
    }

    static void setTraversal(VariantPolicy policy, PipelineTraversal traversal) {
        policy.traversal = traversal;
    }
}
