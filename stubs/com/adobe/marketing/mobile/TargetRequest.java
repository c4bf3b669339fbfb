/* Stand-in for Adobe's TargetRequest: one location, its default content and its callback. */
package com.adobe.marketing.mobile;

public class TargetRequest {
  final String name;
  final String defaultContent;
  final AdobeCallback<String> callback;

  public TargetRequest(String name, TargetParameters parameters, String defaultContent,
                       AdobeCallback<String> callback) {
    // The parameters argument is ignored here. Adobe's TargetRequest keeps it with the request.
    this.name = name;
    this.defaultContent = defaultContent;
    this.callback = callback;
  }
}
