package com.apptimize;

import java.util.Map;

public abstract class ParamsTaskBuilder<T extends ParamsTaskBuilder<T>> extends RequestBuilder<T, ParamsTaskRequest> {
    private Map<String, Object> taskParams;
    private String taskId;
    public ParamsTaskBuilder(BuilderContext context) {
        super(context);
    }

    public T setTaskId(String taskId) {
        this.taskId = taskId;
        return self();
    }
    public T setTaskParams(Map<String, Object> taskParams) {
        this.taskParams = taskParams;
        return self();
    }

    @Override
    public ParamsTaskRequest build() {
        return new ParamsTaskRequest(this);
    }

    static Map _access$2100(ParamsTaskBuilder builder) {
        return builder.taskParams;
    }

    static String _access$2200(ParamsTaskBuilder builder) {
        return builder.taskId;
    }
}
