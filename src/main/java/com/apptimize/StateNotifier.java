package com.apptimize;

// Once both the session config and the user are set, writes the session's state to the debug trace.
class StateNotifier extends Task {
    final SessionStateHolder holder;
    final String sessionId;

    StateNotifier(SessionStateHolder holder, String sessionId) {
        this.holder = holder;
        this.sessionId = sessionId;
    }

    @Override
    public void run() {
        NameResolver.log(sessionId + " " + SessionStateHolder._access$000(holder)
                + " " + SessionStateHolder._access$100(holder)
                + " " + SessionStateHolder._access$200(holder)
                + " " + SessionStateHolder._access$300(holder)
                + " " + SessionStateHolder._access$400(holder)
                + " " + SessionStateHolder._access$500(holder));
    }
}
