package com.apptimize;

/**
 * Forwards a view event to the client only when a binder is registered for that view. The event is
 * handled later on the dispatcher, together with the binder found now, and an update is scheduled
 * right after the task is posted.
 */
class ViewEventListener implements ViewEventCallback {
	final ClientCore client;

	ViewEventListener(ClientCore client) {
		this.client = client;
	}

	@Override
	public void accept(final Object view, final int eventCode) {
        // The binder is looked up on the calling thread and captured by the task, so the posted
        // handler uses this binder even if the lookup would differ later.
        final ViewExperimentBinder binder = this.client.binders.find(view);
        if (binder == null) {
            return;
        }
        this.client.dispatcher.post(new Runnable() {
            @Override
            public void run() {
                ViewEventListener.this.client.handleViewEvent(view, eventCode, binder);
            }
        });
        this.client.updater.scheduleUpdate();
    }
}
