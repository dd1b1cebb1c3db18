/*
 * Holds one request's settings as a value object. The constructor copies every map and the group
 * list into new collections and wraps them as unmodifiable, so later edits to the caller's
 * collections do not show through, although values inside them, such as the tag sets, are shared.
 * Each with-method returns a changed copy by calling the constructor again. equals compares
 * attribute and property values through DeepEquality, and hashCode hashes only their keys so the
 * two stay consistent.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * An immutable parameter block.
 */
public class RequestConfig {
    private final KeyValueSource context;
    private final Map<String, Object> attributes;
    private final Map<String, Object> properties;
    private final Map<String, Boolean> flags;
    private final List<Map<String, Object>> groups;
    private final Map<String, Set<String>> tags;
    /**
     * Stored as given; the class enforces no range, so a negative value passes through.
     */
    private final int retryCount;
    private final ServerSettingsValues owner;

    public RequestConfig(KeyValueSource context,
                         Map<String, Object> attributes,
                         Map<String, Object> properties,
                         Map<String, Boolean> flags,
                         List<Map<String, Object>> groups,
                         Map<String, Set<String>> tags,
                         ServerSettingsValues owner,
                         int retryCount) { 

        this.context = context;
        // Copying a null argument throws NullPointerException, so every collection argument must
        // be non-null.
        this.attributes = Collections.unmodifiableMap(new HashMap<>(attributes));
        this.properties = Collections.unmodifiableMap(new HashMap<>(properties));
        this.flags = Collections.unmodifiableMap(new HashMap<>(flags));
        List<Map<String, Object>> groupsCopy = new ArrayList<>();
        // Each group map is copied, so later changes to the caller's maps do not reach this
        // object.
        for (Map<String, Object> m : groups) {
            groupsCopy.add(new HashMap<>(m));
        }
        this.groups = Collections.unmodifiableList(groupsCopy);
        this.tags = Collections.unmodifiableMap(new HashMap<>(tags));
        this.retryCount = retryCount;
        this.owner = owner;
    }

    /**
     * Passes every other field of this instance through the constructor, which copies all the
     * collections again. For example, withRetryCount(3) gives a config that differs only in
     * retryCount.
     */
    public RequestConfig withFlags(Map<String, Boolean> flags) {
        return new RequestConfig(this.context, this.attributes, this.properties, flags, this.groups, this.tags, this.owner, this.retryCount);
    }

    public RequestConfig withTags(Map<String, Set<String>> tags) {
        return new RequestConfig(this.context, this.attributes, this.properties, this.flags, this.groups, tags, this.owner, this.retryCount);
    }

    public RequestConfig withRetryCount(int retryCount) {
        return new RequestConfig(this.context, this.attributes, this.properties, this.flags, this.groups, this.tags, this.owner, retryCount);
    }

    public KeyValueSource getContext() {
        return context;
    }

    public Map<String, Object> getAttributes() {
        return attributes;
    }

    public Map<String, Object> getProperties() {
        return properties;
    }

    public Map<String, Boolean> getFlags() {
        return flags;
    }

    public Map<String, Set<String>> getTags() {
        return tags;
    }

    public ServerSettingsValues getOwner() {
        return owner;
    }

    public List<Map<String, Object>> getGroups() {
        return groups;
    }

    public int getRetryCount() {
        return retryCount;
    }

    @Override
    public boolean equals(Object object) {
        if (!(object instanceof RequestConfig)) {
            return false;
        }
        RequestConfig that = (RequestConfig)object;
        // context and owner are called directly, so a config holding null in either throws here.
        // Attributes and properties use DeepEquality.mapsEqual, while flags, groups and tags use
        // plain equals.
        return  this.context.equals(that.getContext()) &&
                DeepEquality.mapsEqual(this.attributes, that.getAttributes()) &&
                DeepEquality.mapsEqual(this.properties, that.getProperties()) &&
                this.flags.equals(that.getFlags()) &&
                this.groups.equals(that.getGroups()) &&
                this.tags.equals(that.getTags()) &&
                this.owner.equals(that.getOwner()) &&
                this.retryCount == that.getRetryCount();
    }

    // The attribute and property values compare number-aware, so only their names go into the hash.
    @Override
    public int hashCode() {
        // Objects.hash accepts null fields and combines them in this order. Any change to the
        // fields or views used here must keep the hashes equal for every pair that equals accepts.
        return Objects.hash(context, attributes.keySet(), properties.keySet(), flags, groups, tags, owner, retryCount);
    }

    /**
     * Produced once at class load by decode and used only as the format for toString.
     */
    private static final String toStringFormat = decode(""
            .toCharArray());

    /**
     * Same scheme as AppUtils.decode with a different set of five keys: each char is XOR-ed with
     * the key at its index mod 5.
     */
    private static String decode(char[] cArray) {

        char[] newCArray = new char[cArray.length];
        for(int i = 0; i < newCArray.length; i++) {
            char cipher;
            switch (i %5) {
                case 0:
                    cipher = 0xf;
                    break;
                case 1:
                    cipher = 0x75;
                    break;
                case 2:
                    cipher = 0x6f;
                    break;
                case 3:
                    cipher = 0x65;
                    break;
                default:
                    cipher = 0x18;
                    break;
            }
            newCArray[i] = (char) (cArray[i] ^ cipher);
        } return String.valueOf(newCArray);
    }

    @Override
    public String toString() {
        // super.toString() puts Object's class-name-and-hash identity first. tags and owner are
        // not passed to the format.
        return String.format(toStringFormat, super.toString(), context, attributes, properties, flags, groups, retryCount);
    }
}
