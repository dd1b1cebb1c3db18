/*
 * Callback that receives the results held before a change and the new ones after it.
 */
package com.apptimize;

interface ResultsListener {
    void onResultsChanged(ExperimentConfig previous, ExperimentConfig current);
}
