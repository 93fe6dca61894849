/*
 * A concrete RenderTask with no behaviour of its own; it only passes its listener on.
 */
package com.nordaren.core.view.decoderView;

public class DrawTask extends RenderTask {
    public DrawTask(TaskListener listener) {
        super(listener);
    }
}
