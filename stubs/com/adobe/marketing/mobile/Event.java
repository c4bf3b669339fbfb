/* Stand-in for Adobe's Event and its Builder: a named event with its data. */
package com.adobe.marketing.mobile;

import java.util.Map;

/**
 * This stub keeps the fields but exposes none of them, while Adobe's Event has getters for its
 * name, type, source and data.
 */
public class Event {
  private final String name;
  private final String type;
  private final String source;
  private final Map<String, Object> data;

  private Event(String name, String type, String source, Map<String, Object> data) {
    this.name = name;
    this.type = type;
    this.source = source;
    this.data = data;
  }

  public static class Builder {
    private final String name;
    private final String type;
    private final String source;
    private Map<String, Object> data;

    public Builder(String name, String type, String source) {
      this.name = name;
      this.type = type;
      this.source = source;
    }

    public Builder setEventData(Map<String, Object> data) {
      this.data = data;
      return this;
    }

    public Event build() {
      return new Event(name, type, source, data);
    }
  }
}
