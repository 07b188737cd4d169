/*
 * Hook that ContentArea calls each time a page is displayed, including reused pages.
 */
package lgf.launcher.ui.shell;

public interface Refreshable {
    void onShow();
}
