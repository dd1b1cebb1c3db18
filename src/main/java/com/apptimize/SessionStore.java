package com.apptimize;

import java.util.Timer;
import java.util.concurrent.ExecutorService;

public class SessionStore {

    public Timer createTimer() {
        return new Timer();
    }

    public long currentTimeMillis() {
        return System.currentTimeMillis();
    }

    public TimerTask2 createTask(Task task, Long delay) {
        return new TimerTask2(ExecutorHolder.executor, task, delay);
    }

    public Timer2 createJob(Task task) {
        return new Timer2(ExecutorHolder.executor, task);
    }

    public void submit(ExecutorService executorService, Task task) {
        executorService.submit(task);
    }

}
