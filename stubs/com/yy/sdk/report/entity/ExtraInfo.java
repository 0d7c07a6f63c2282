/* Stand-in for the analytics service's extra event data, written for this SDK:
   a plain holder passed along with onEvent. */
package com.yy.sdk.report.entity;

public class ExtraInfo {
}
