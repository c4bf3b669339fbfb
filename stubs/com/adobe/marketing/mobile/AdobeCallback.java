/* Stand-in for Adobe's AdobeCallback: the SDK's answer to a call. */
package com.adobe.marketing.mobile;

public interface AdobeCallback<T> {
  void call(T value);
}
