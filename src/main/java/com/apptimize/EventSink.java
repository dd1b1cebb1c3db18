package com.apptimize;

import java.util.Map;

public interface EventSink {
  /**
   * Reports an event.
   *
   * @param eventName name of event
   * @param type The event type.
   * @param properties A map of properties to include with the event.
   */
  void onEvent(String eventName, TargetFilter type, Map<String, Object> properties);

  /**
   * Reports elapsed time.
   *
   * @param milliseconds elapsed time, in milliseconds
   */
  void onElapsed(long milliseconds);
}
