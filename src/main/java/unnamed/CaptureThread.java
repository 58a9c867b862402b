package unnamed;

/**
 * Takes the camera snapshot away from the UI thread.
 */
public final class CaptureThread extends Thread {
    private PhotoCaptureScreen owner;

    public CaptureThread(PhotoCaptureScreen owner) {
        this.owner = owner;
    }

    /**
     * Runs the capture on this thread so the camera call does not block the UI thread.
     */
    public final void run() {
        GraphicsManager manager = GraphicsManager.getInstance();
        owner.capturePhoto(manager.screenHeight, manager.screenWidth, "jpeg");
    }
}
