/*
 * A snapshot of one test enrollment. Every field is final and set once by the package-private
 * constructor, so only SDK code creates these objects. Of the fields, only the test name, the
 * variant name and the participation flag have public getters.
 */
package com.apptimize;

import java.util.Date;

/**
 * What the SDK knows of one test this user is enrolled in.
 */
public class ApptimizeTestInfo {
    private final String testName;
    private final Long testId;
    private final String testDetails;
    private final String enrolledVariantName;
    private final Long testIuid;
    private final Date enrolledDate;
    private final Date participatedDate;
    private final boolean participated;
    private final long enrolledVariantId;
    private final int cycle;
    private final Integer participationCount;
    private final String userId;
    private final String appKey;

    /**
     * The boxed Long and Integer arguments can carry null, while participated, enrolledVariantId
     * and cycle are primitives and always hold a value.
     */
    ApptimizeTestInfo(String testName, Long testId, String testDetails, String enrolledVariantName, Long testIuid,
                      Date enrolledDate, Date participatedDate, boolean participated, long enrolledVariantId,
                      int cycle, Integer participationCount, String userId, String appKey) {
        this.testName = testName;
        this.testId = testId;
        this.testDetails = testDetails;
        this.enrolledVariantName = enrolledVariantName;
        this.testIuid = testIuid;
        this.enrolledDate = enrolledDate;
        this.participatedDate = participatedDate;
        this.participated = participated;
        this.enrolledVariantId = enrolledVariantId;
        this.cycle = cycle;
        this.participationCount = participationCount;
        this.userId = userId;
        this.appKey = appKey;
    }

    public String getTestName() {
        return testName;
    }

    public String getEnrolledVariantName() {
        return enrolledVariantName;
    }

    /**
     * Reports the participated flag exactly as it was passed to the constructor; it is not derived
     * from participatedDate or participationCount.
     */
    public boolean userHasParticipated() {
        return participated;
    }
}
