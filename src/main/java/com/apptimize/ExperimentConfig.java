/*
 * Holds a snapshot of experiment configuration: the config view, variables keyed two ways, test
 * ids by name, experiment ids and names, and the processed active tests. Each collection is copied
 * into an unmodifiable wrapper at construction. The static notifyChanges compares an old and a new
 * snapshot and tells a listener which experiments were unenrolled, with a reason, and which were
 * enrolled. Lookups of full test records and of running report names go through the metadata
 * object exposed by the config view, and they return empty results when that metadata is absent.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * This immutable class represents a snapshot of the experiment configuration.
 */
public class ExperimentConfig {
    private static final char[] KEY = {11, 117, 99, 53, 80};
    /**
     * Built once at class load; strings[0] labels the debug log of active tests in the
     * constructor, and strings[1] is logged on each getActiveTests call.
     */
    private static final String[] strings = {
            decode(""),
            decode("")
    };
    public static final String TAG = ExperimentConfig.class.getSimpleName();
	private final ConfigView configView;
	private final Set<Long> experimentIds;
	private final Set<String> experimentNames;

    /**
     * variantsByKey is returned by getVariableOverrides and variantsById by getVariables;
     * getRunningNames matches report variants against the values of the latter.
     */
    private final Map<String, Setting> variantsByKey;
    private final Map<String, Setting> variantsById;
    private final Map<String, Long> testIdsByName;

    private final List<ActiveTest> experiments;

    // Reverses the XOR masking of the string constants.
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            // Character i is XORed with KEY[i % KEY.length], so the key repeats over longer input,
            // and running the same loop again restores the input.
            chars[index] ^= KEY[index % KEY.length];
        }
        // intern returns the pooled instance, so equal constants share one String object.
        return new String(chars).intern();
    }

    public ExperimentConfig(ConfigView configView, Map<String, Setting> variantsByKey, Map<String, Setting> variantsById, Map<String, Long> testIdsByName, Set<Long> experimentIds, Set<String> experimentNames, List<ActiveTest> experimentsProcessed) {
        this.configView = configView;
        // Each argument is copied before wrapping, so later changes to the caller's maps, sets or
        // list do not show up in this snapshot.
        this.variantsByKey = Collections.unmodifiableMap(new HashMap<String, Setting>(variantsByKey));
        this.variantsById = Collections.unmodifiableMap(new HashMap<String, Setting>(variantsById));
        this.testIdsByName = Collections.unmodifiableMap(new HashMap<String, Long>(testIdsByName));
        this.experimentIds = Collections.unmodifiableSet(new HashSet<Long>(experimentIds));
        this.experimentNames = Collections.unmodifiableSet(new HashSet<String>(experimentNames));
        this.experiments = Collections.unmodifiableList(new ArrayList<ActiveTest>(experimentsProcessed));
        DebugFileLog.logList(strings[0], this.experiments);
        // A null configView is rejected here; a null map, set or list has already made its copy
        // constructor above throw NullPointerException.
        if (configView == null || variantsByKey == null || variantsById == null || testIdsByName == null || experimentIds == null || experimentNames == null) {
			throw new NullPointerException();
		}
	}


    /**
     * Like the other getters, this returns the unmodifiable view built in the constructor, so any
     * attempt to modify it throws UnsupportedOperationException.
     */
    public List<ActiveTest> getActiveTests() {
        DebugFileLog.logMessage(strings[1]);
        return experiments;
    }

	public ConfigView getConfigView() {
		return configView;
	}

    public Map<String, Setting> getVariableOverrides() {
        return variantsByKey;
    }

    public Map<String, Setting> getVariables() {
        return variantsById;
    }

    public Set<String> getExperimentNames() {
        return experimentNames;
    }

    public Map<String, Long> getTestIdsByName() {
        return testIdsByName;
    }

    public Set<Long> getExperimentIds() {
        return experimentIds;
    }

    /**
     * Either config may be null, meaning that side has no experiments; a null listener makes the
     * whole call a no-op.
     */
    public static void notifyChanges(ExperimentConfig oldExperimentConfig, ExperimentConfig newExperimentConfig, ExperimentListener listener) {
        if (listener == null) {
            return;
        }

        Set<Long> oldExperimentIds = new HashSet<Long>();
        if (oldExperimentConfig != null) {
			oldExperimentIds.addAll(oldExperimentConfig.getExperimentIds());
		}

        Set<Long> newExperimentIds = new HashSet<Long>();
        Set<Long> newAllExperimentIds = new HashSet<Long>();
        Set<Long> publishedExperimentIds = new HashSet<Long>();
        if (newExperimentConfig != null) {
            newExperimentIds.addAll(newExperimentConfig.getExperimentIds());
            Metadata dataBlock = newExperimentConfig.getDataBlock();
            // Every test listed in the new metadata counts as published; an old experiment missing
            // from this set is reported as stopped.
            if (dataBlock != null) {
				for (TestRecord mppTest : dataBlock.getTests()) {
					publishedExperimentIds.add(mppTest.getExperimentId());
				}
			}
		}

        // getExperimentsById drops ids that have no record in the metadata, so these lists can be
        // shorter than the id sets they come from.
        List<TestRecord> oldExperiments = oldExperimentConfig != null ?
                oldExperimentConfig.getExperimentsById(oldExperimentIds) :
                new ArrayList<TestRecord>();
        // Names of reports that have a variant equal to one of the new config's variables; an old
        // experiment whose name is in this set is reported with the winner-selected reason.
        Set<String> newArchivedExperimentNames = newExperimentConfig != null ?
				newExperimentConfig.getRunningNames() :
                new HashSet<String>();

        List<TestRecord> newExperiments = newExperimentConfig != null ?
                newExperimentConfig.getExperimentsById(newExperimentIds) :
                new ArrayList<TestRecord>();
        Set<Long> oldRemovedExperimentIds = new HashSet<Long>(oldExperimentIds);
        oldRemovedExperimentIds.removeAll(newExperimentIds);

        // Only new experiments that resolved to a record are collected, so the activated check
        // below depends on the new metadata.
        for(TestRecord newExperiment : newExperiments) {
            long experimentId = newExperiment.getExperimentId();
            newAllExperimentIds.add(experimentId);
        }

        Set<Long> changedExperimentIds = new HashSet<Long>();
        Set<Long> oldAllProcessedExperimentIds = new HashSet<Long>();
        // For each old record the first matching case wins: winner selected by name, then stopped
        // if not published, then variant changed if still present but its version id is not among
        // the new ids, else other. Example: old experiment 7 is published and resolved in the new
        // config, but version 70 is not in newExperimentIds, so it gets VARIANT_CHANGED and 7 is
        // marked as changed.
        for(TestRecord oldExperiment : oldExperiments) {
            oldAllProcessedExperimentIds.add(oldExperiment.getExperimentId());

            if (newArchivedExperimentNames.contains(oldExperiment.getExperimentName())) {
				listener.onUnenrolled(oldExperiment, Apptimize.UnenrollmentReason.EXPERIMENT_WINNER_SELECTED);
				continue;
			}

            if (!publishedExperimentIds.contains(oldExperiment.getExperimentId())) {
				listener.onUnenrolled(oldExperiment, Apptimize.UnenrollmentReason.EXPERIMENT_STOPPED);
				continue;
			}

            boolean activated = newAllExperimentIds.contains(oldExperiment.getExperimentId());
            if (activated) {
                boolean processed = newExperimentIds.contains(oldExperiment.getVersionId());
                // the old variant is still active, so nothing is reported for it
                if (!processed) {
					listener.onUnenrolled(oldExperiment, Apptimize.UnenrollmentReason.VARIANT_CHANGED);
					// Marking the id makes the enrollment loop below report this experiment as
					// enrolled again under its new variant.
					changedExperimentIds.add(oldExperiment.getExperimentId());
				}
			} else {
                // Published, but it did not resolve to a record among the new experiments.
                listener.onUnenrolled(oldExperiment, Apptimize.UnenrollmentReason.OTHER);
			}
		}

        Set<Long> oldExperimentsPrevious = new HashSet<Long>();
        for(TestRecord oldExperiment :
				oldExperiments) {
			oldExperimentsPrevious.add(oldExperiment.getExperimentId());
		}

        // All unenrollments are sent before any enrollment. A new record is reported unless its id
        // was among the resolved old records and its variant did not change.
        for(TestRecord newExperiment :
                newExperiments) {
            if (oldExperimentsPrevious.contains(newExperiment.getExperimentId()) && !changedExperimentIds.contains(newExperiment.getExperimentId())) {
                // was already enrolled and its variant did not change
                continue;
            }
            listener.onEnrolled(newExperiment);
        }
	}


    /**
     * Returns null when there is no config view or when its data is not a Metadata, so every
     * caller checks for null.
     */
    public Metadata getDataBlock() {
        ConfigView configView = getConfigView();
        if (configView == null) {
            return null;
        }
        MetadataDocument request = configView.getData();
        if (!(request instanceof Metadata)) {
            return null;
        }
        return (Metadata)request;
    }
    /**
     * Looks up the given ids in the data block; ids without a match are skipped.
     * @param experimentIds the ids to look up
     * @return a list of TestRecord objects requested
     */
	public List<TestRecord> getExperimentsById(Set<Long> experimentIds) {
		List<TestRecord> experiments = new ArrayList<TestRecord>();
        // A null id set or missing metadata yields an empty list, never null; records come back in
        // the set's iteration order.
        if (experimentIds == null) {
			return experiments;
		}

		Metadata dataBlock = getDataBlock();
		if (dataBlock == null) {
            return experiments;
        }
		for (long experimentId : experimentIds) {
            TestRecord experiment = dataBlock.findTest(experimentId);
            if (experiment != null) {
				experiments.add(experiment);
			}
        }
		return experiments;
    }

	/**
	 * Collects the names of reports that have at least one variant equal, by equals, to a value of
	 * getVariables(); it returns an empty set when there is no metadata.
	 */
	public Set<String> getRunningNames() {
		Set<String> runningNames = new HashSet<String>();
		Metadata dataBlock = getDataBlock();
        if (dataBlock == null) {
            return runningNames;
        }
		Collection<Setting> allVariants = getVariables().values();
		for (Report report : dataBlock.getReports()) {
			// Reports without a variant list are skipped, and the break below stops at the first
			// matching variant, so each name is added at most once per report.
			if (report.getVariants() == null) {
				continue;
			}
			for (Setting setting : report.getVariants()) {
				if (allVariants.contains(setting)) {
					runningNames.add(report.getName());
					break;
				}
			}
		}
		return runningNames;
	}

}
