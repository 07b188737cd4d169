/*
 * Turns pointer positions into window positions by keeping a fixed offset between pointer and
 * window corner. press stores the offset, drag applies it, and release forgets it. With the
 * pointer at x=500 and the stage at 450, the offset is 50, so moving the pointer to 520 places the
 * stage at 470.
 */
package lgf.launcher.ui.shell;

final class WindowDrag {
    private double offsetX;
    private double offsetY;
    private boolean anchored;

    void press(final double screenX, final double screenY, final double stageX, final double stageY) {
        anchor(screenX, screenY, stageX, stageY);
    }

    double[] drag(final double screenX, final double screenY, final double stageX, final double stageY) {
        // A drag with no preceding press anchors at once and returns the stage's current position,
        // so the window does not jump.
        if (!anchored) anchor(screenX, screenY, stageX, stageY);
        return new double[]{screenX - offsetX, screenY - offsetY};
    }

    void release() {
        anchored = false;
    }

    private void anchor(final double screenX, final double screenY, final double stageX, final double stageY) {
        offsetX = screenX - stageX;
        offsetY = screenY - stageY;
        anchored = true;
    }
}
