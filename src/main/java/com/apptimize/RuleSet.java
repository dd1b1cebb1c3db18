/*
 * Holds two immutable rule lists, primary and secondary, plus a combined list with primary rules
 * first. fromJson reads both arrays from a JSON object, toJson writes non-empty lists into a
 * caller's object, and EMPTY is a shared instance with no rules. Keys come from a string table
 * unmasked in the static initializer before EMPTY is built.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class RuleSet {
    public static final RuleSet EMPTY;
    private final List<Rule> primaryRules;
    private final List<Rule> secondaryRules;
    private final List<Rule> allRules;

    private static final String[] keys;

    /**
     * Copies each list before wrapping it, so later changes to the caller's lists are not seen.
     * Example: two primary and one secondary rule give allRules of size three, with the secondary
     * rule at index 2.
     */
    private RuleSet(List<Rule> primaryRules, List<Rule> secondaryRules) {
        this.primaryRules = Collections.unmodifiableList(new ArrayList<Rule>(primaryRules));
        this.secondaryRules = Collections.unmodifiableList(new ArrayList<Rule>(secondaryRules));

        List<Rule> allRules = new ArrayList<Rule>(this.primaryRules);
        allRules.addAll(this.secondaryRules);
        this.allRules = Collections.unmodifiableList(allRules);
    }

    /**
     * An absent key, or a value that is not an array, yields an empty list since optJSONArray
     * returns null; an element that is not an object makes getJSONObject throw JSONException.
     */
    static RuleSet fromJson(JSONObject rulesJson, HostContext env) {
        List<Rule> primaryCriteria = new ArrayList<Rule>();
        JSONArray primaryArray = rulesJson.optJSONArray(keys[2]);
        if (primaryArray != null) {
            for (int i = 0; i < primaryArray.length(); i++) {
                primaryCriteria.add(Rule.fromJson(primaryArray.getJSONObject(i), env));
            }
        }

        List<Rule> secondaryCriteria = new ArrayList<Rule>();
        JSONArray secondaryArray = rulesJson.optJSONArray(keys[3]);
        if (secondaryArray != null) {
            for (int i = 0; i < secondaryArray.length(); i++) {
                secondaryCriteria.add(Rule.fromJson(secondaryArray.getJSONObject(i), env));
            }
        }

        return new RuleSet(primaryCriteria, secondaryCriteria);
    }

    /**
     * An empty list writes no key at all rather than an empty array; a non-empty one replaces any
     * value already under its key.
     */
    void toJson(JSONObject destination) {
        if (!primaryRules.isEmpty()) {
            JSONArray primaryJson = new JSONArray();
            for (Rule rule : primaryRules) {
                primaryJson.put(rule.toJson());
            }
            destination.put(keys[1], primaryJson);
        }

        if (!secondaryRules.isEmpty()) {
            JSONArray secondaryJson = new JSONArray();
            for (Rule rule : secondaryRules) {
                secondaryJson.put(rule.toJson());
            }
            destination.put(keys[0], secondaryJson);
        }
    }

    /**
     * Returned lists are unmodifiable; attempts to change them throw
     * UnsupportedOperationException.
     */
    List<Rule> getAllRules() {
        return allRules;
    }

    List<Rule> getPrimaryRules() {
        return primaryRules;
    }

    List<Rule> getSecondaryRules() {
        return secondaryRules;
    }

    static {
        // Each literal is masked with a repeating five-value XOR key
        String[] encoded = { "", "", "", "" };
        String[] decoded = new String[encoded.length];
        for (int index = 0; index < encoded.length; index++) {
            char[] chars = encoded[index].toCharArray();
            int offset = 0x0;
            if (chars.length > 0)
            do {
                // The mask depends on offset mod 5, so it repeats every five characters.
                switch (offset % 0x5) {
                case 0x0: {
                    chars[offset] ^= 0xe;
                    break;
                }
                case 0x1: {
                    chars[offset] ^= 0x10;
                    break;
                }
                case 0x2: {
                    chars[offset] ^= 0x7;
                    break;
                }
                case 0x3: {
                    chars[offset] ^= 0x3a;
                    break;
                }
                default: {
                    chars[offset] ^= 0x7b;
                    break;
                }
                }
            } while (++offset < chars.length);
            decoded[index] = new String(chars).intern();
        }
        keys = decoded;

        EMPTY = new RuleSet(Collections.<Rule>emptyList(), Collections.<Rule>emptyList());
    }
}
