/* Stand-in for Adobe's VisitorID, for its AuthenticationState. */
package com.adobe.marketing.mobile;

public class VisitorID {
  public enum AuthenticationState {
    UNKNOWN,
    AUTHENTICATED,
    LOGGED_OUT
  }
}
