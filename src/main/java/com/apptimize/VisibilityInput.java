package com.apptimize;

import java.util.List;

public interface VisibilityInput {

    List<Criterion> getIncluded();

    List<Criterion> getExcluded();

}
