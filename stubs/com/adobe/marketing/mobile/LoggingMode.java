/* Stand-in for Adobe's LoggingMode: each mode writes at its android.util.Log level. */
package com.adobe.marketing.mobile;

import android.util.Log;

public enum LoggingMode {
  ERROR(Log.ERROR),
  /**
   * Only ERROR and WARNING here. Adobe's LoggingMode also has DEBUG and VERBOSE.
   */
  WARNING(Log.WARN);

  final int priority;

  LoggingMode(int priority) {
    this.priority = priority;
  }
}
