/* Stand-in for Adobe's TargetParameters; the plugin passes none. */
package com.adobe.marketing.mobile;

public class TargetParameters {
}
