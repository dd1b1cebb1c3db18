/*
 * Contract that supplies two rule lists, one of included rules and one of excluded rules.
 */
package com.apptimize;

import java.util.List;

public interface VisibilityInput {

    List<Rule> getIncluded();

    List<Rule> getExcluded();

}
