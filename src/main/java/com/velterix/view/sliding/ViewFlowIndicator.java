/*
 * Contract for an indicator bound to a ViewFlow, receiving view switches and scroll offsets.
 */
package com.velterix.view.sliding;

public interface ViewFlowIndicator extends ViewFlow.ViewFlowSwitchListener {
    void setViewFlow(ViewFlow view);

    void onScrolled(int horizontalOffset, int verticalOffset, int oldHorizontalOffset, int oldVerticalOffset);
}
