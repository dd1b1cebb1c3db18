/*
 * Caches the string sets that targeting rules test against, keyed by the URL each rule names. Both
 * hooks of source call fetchFor. fetchFor gathers the URLs from every rule in the document, using
 * the provider's config, drops cached sets that are no longer named, fetches the missing ones on a
 * background thread with StatusRequest, and then runs the callback. Fetched sets arrive through
 * onResult. groups is shared between these threads and guarded by this object's monitor.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The string sets that targeting rules test against, fetched from the URLs the rules name.
 * As a metadata preprocessor it fetches the sets a new document needs before the document is applied.
 */
class SettingsStore implements PathResolver, StringSetRequest.Listener {
    private final ConfigClient client;
    private SettingsProvider provider;
    /**
     * Keys are URLs; values are unmodifiable copies made in onResult.
     */
    private final Map<String, Set<String>> groups = new HashMap<String, Set<String>>();

    private final EventHandler source = new EventHandler() {
        @Override
        public void process(MetadataDocument request, Task callback) {
            fetchFor(request, callback);
        }

        @Override
        public void postProcess(MetadataDocument request, Task callback) {
            fetchFor(request, callback);
        }
    };

    SettingsStore(ConfigClient client) {
        this.client = client;
    }

    void setProvider(SettingsProvider provider) {
        this.provider = provider;
    }

    EventHandler getSource() {
        return source;
    }

    SubscriptionKeys getOptions() {
        return new SubscriptionKeys(this);
    }

    @Override
    public synchronized Map<String, Set<String>> getGroups() {
        // Copies the map under the lock, so callers can iterate it without holding the lock; the
        // sets inside are already unmodifiable.
        return Collections.unmodifiableMap(new HashMap<String, Set<String>>(groups));
    }

    @Override
    public synchronized void onResult(String url, Set<String> values) {
        // Replaces any earlier set for the same URL with a copy, so later changes to the caller's
        // set do not reach the cache.
        groups.put(url, Collections.unmodifiableSet(new HashSet<String>(values)));
    }

    @Override
    public void onFailure(String url) {
        // A failure is only logged; the URL stays absent, so the next document that needs it
        // fetches it again.
        ApptimizeLogger.warning(TAG, "" + url);
    }

    /** Drops the sets the document no longer needs and fetches the missing ones, then runs the callback. */
    private void fetchFor(MetadataDocument request, final Task callback) {
        // A document that is not Metadata, or a missing provider, runs the callback at once and
        // leaves the cache unchanged.
        if (!(request instanceof Metadata) || provider == null) {
            callback.run();
            return;
        }
        Set<String> urls = collectUrls((Metadata) request, provider.getSettings());
        final List<String> missing = new ArrayList<String>();
        synchronized (this) {
            // retainAll on the key set removes entries from the map itself. Example: with {a, b}
            // cached and {b, c} needed, a is dropped and only c is fetched.
            groups.keySet().retainAll(urls);
            for (String url : urls) {
                if (!groups.containsKey(url)) {
                    missing.add(url);
                }
            }
        }
        if (missing.isEmpty()) {
            callback.run();
            return;
        }
        // Fetches run one after another off the caller's thread, and the callback runs after every
        // StatusRequest.run has returned.
        ExecutorHolder.background.submit(new Task() {
            @Override
            public void run() {
                for (String url : missing) {
                    new StatusRequest(new StringSetRequest(url, SettingsStore.this), client).run();
                }
                callback.run();
            }
        });
    }

    /**
     * Collects rules from the document's criteria, its flag rules, each targeted test's any and
     * all criteria, each report's rule groups, and the rule sets of report settings, then unions
     * the keys each rule yields for the given context.
     */
    private static Set<String> collectUrls(Metadata sample, RequestConfig context) {
        List<Rule> rules = new ArrayList<Rule>(sample.getCriteria());
        rules.addAll(sample.getFlagRules().values());
        for (TargetedTest test : sample.getTargetedTests()) {
            rules.addAll(test.getAnyCriteria());
            rules.addAll(test.getAllCriteria());
        }
        for (Report report : sample.getReports()) {
            for (RuleGroup group : report.getRuleGroups()) {
                rules.addAll(group.getRules());
            }
            if (report.getVariants() != null) {
                for (Setting setting : report.getVariants()) {
                    if (setting.getRuleSet() != null) {
                        rules.addAll(setting.getRuleSet().getAllRules());
                    }
                }
            }
        }
        Set<String> urls = new HashSet<String>();
        for (Rule rule : rules) {
            // A rule whose keys cannot be computed is logged and skipped, so the other rules still
            // contribute their URLs.
            try {
                urls.addAll(rule.keysFor(context));
            } catch (ApptimizeException | java.io.IOException e) {
                ApptimizeLogger.warningThrowable(TAG, "", e);
            }
        }
        return urls;
    }
}
