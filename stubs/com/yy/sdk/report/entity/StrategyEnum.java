/* Stand-in for the analytics service's reporting strategies, written for this SDK:
   without a strategy events are held until flush; STRATEGY_OF_IMMEDITALY writes each at once. */
package com.yy.sdk.report.entity;

public enum StrategyEnum {
    STRATEGY_OF_IMMEDITALY
}
