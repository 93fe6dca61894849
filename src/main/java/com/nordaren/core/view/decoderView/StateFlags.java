/*
 * Holds process-wide flags that record which milestones of the decode and draw pipeline have been
 * reached since the last reset. Each mark method flips its flag from false to true and logs to the
 * manager client only on that first transition, so repeated calls cost just a field read. reset
 * clears all five flags, including extraFlag, and logs once. Because every field is public and
 * static, one playback's state is shared by all renderers in the process.
 */
package com.nordaren.core.view.decoderView;

import com.nordaren.core.sys.XmSystemImpl;

public class StateFlags {

    public static boolean drawSucceeded = false;

    public static boolean frameInputted = false;

    public static boolean decodeSucceeded = false;

    public static boolean coderBuilt = false;

    public static boolean extraFlag = false;


    /**
     * Clears every flag so that the next mark call of each kind logs again.
     */
    public static void reset() {
        frameInputted = false;
        coderBuilt = false;
        decodeSucceeded = false;
        drawSucceeded = false;
        extraFlag = false;
        XmSystemImpl.getFileInstance().getMgrClient().log("XmStaticStateCheck######### reset ############");
    }

    /**
     * Called by StreamRenderer after each native draw that returns a non-negative result; only the
     * first such draw after a reset is logged.
     */
    public static void markDrawSucceeded() {
        if (!drawSucceeded) {
            drawSucceeded = true;
            XmSystemImpl.getFileInstance().getMgrClient().log("XmStaticStateCheck######### isDrawSuc ############");
        }
    }

    public static void markFrameInputted() {
        if (!frameInputted) {
            frameInputted = true;
            XmSystemImpl.getFileInstance().getMgrClient().log("XmStaticStateCheck######### isInputedFrame ############");
        }
    }

    public static void markDecodeSucceeded() {
        if (!decodeSucceeded) {
            decodeSucceeded = true;
            XmSystemImpl.getFileInstance().getMgrClient().log("XmStaticStateCheck######### isDecodeSuc ############");
        }
    }

    public static void markCoderBuilt() {
        if (!coderBuilt) {
            coderBuilt = true;
            XmSystemImpl.getFileInstance().getMgrClient().log("XmStaticStateCheck######### isCoderBuildSuc ############");
        }
    }
}
