/*
 * The shared capture gate between the settings screen and CaptureService. start and finish bracket
 * the companion's life; request opens a single frame request while the companion is active, and
 * frameReady or cancelRequest closes it. Every method is synchronized, so the frame listener, the
 * service and the screen's poll see one consistent state.
 */
package space.mivador.companion;

final class CaptureState {
    private boolean active, wanted;

    // True only when the companion was off; it is on afterwards.
    synchronized boolean start() {
        if (active) return false;
        active = true; wanted = false; return true;
    }

    // True only when the companion was on; it ends with any open request.
    synchronized boolean finish() {
        if (!active) return false;
        active = false; wanted = false; return true;
    }

    synchronized boolean isActive() { return active; }

    // Opens a request only while active and none is pending.
    synchronized boolean request() {
        if (!active || wanted) return false;
        wanted = true; return true;
    }

    synchronized boolean wantsFrame() { return wanted; }
    synchronized void frameReady() { wanted = false; }
    synchronized void cancelRequest() { wanted = false; }
}
