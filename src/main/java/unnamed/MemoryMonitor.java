/*
 * Runs a polling loop on whatever thread calls run, waiting about 100 ms per pass while running is
 * true. About once a second it samples heap use and forces garbage collection above an adaptive
 * threshold. Every tenth pass it shows a queued dialog if the controller is busy and advances the
 * app state. Every 25th pass it trims cached screen buffers according to the current screen. start
 * only sets the flag, so it must be called before run, or run returns at once; stop ends the loop
 * after the current wait.
 */
package unnamed;

public final class MemoryMonitor implements Runnable {
    private long memoryUsage;
    public boolean running;
    public static MemoryMonitor instance;
    public int lowMemoryTicks = 0;
    public int highMemoryTicks = 0;
    /**
     * Percent of the heap in use at or above which checkMemory calls System.gc; it switches
     * between 70 and 85.
     */
    public int gcThreshold = 85;
    public long lastCheckTime;

    public static MemoryMonitor getInstance() {
        if (instance == null)
            instance = new MemoryMonitor();

        return instance;
    }

    public final void start() {
        running = true;
    }

    public final void run() {
        int tick = 0;
        int desktopTick = 0;
        lastCheckTime = System.currentTimeMillis();

        long time;
        while (running) {
            ++tick;
            ++desktopTick;
            // The clock is read only on even passes, and a sample is taken only when 1000 ms or
            // more have passed, so memory is checked at most once a second.
            if (tick % 2 == 0) {
                if ((time = System.currentTimeMillis()) - lastCheckTime >= 1000L) {
                    checkMemory();
                    lastCheckTime = time;
                }
            }

            if (tick == 10) {
                if (ChatController.getInstance().busy)
                    showPendingMessage();
                AppState.getInstance().tick();
                tick = 0;
            }

            if (desktopTick == 25) {
                trimCaches();
                desktopTick = 0;
            }

            try {
                synchronized (this) {
                    wait(100L);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void checkMemory() {

        long total;
        // Used heap as a whole percent of the current total; for example, total 2000 KB with 600
        // KB free gives 70.
        memoryUsage = ((total = Runtime.getRuntime().totalMemory()) - Runtime.getRuntime().freeMemory())
                * 100L / total;
        // Use up to 70 counts as low and use of 71 to 85 as high; use above 85 changes neither
        // counter. Ten low samples in a row, with no high sample between, lower the threshold to
        // 70. A high sample clears the low count and puts the threshold back at 85.
        if (this.memoryUsage <= 70L) {
            this.lowMemoryTicks++;
            this.highMemoryTicks = 0;
        } else if (this.memoryUsage <= 85L) {
            this.highMemoryTicks++;
            this.lowMemoryTicks = 0;
        }
        if (this.lowMemoryTicks >= 10)
            this.gcThreshold = 70;
        else if (this.highMemoryTicks >= 1)
            this.gcThreshold = 85;
        if (this.memoryUsage >= this.gcThreshold)
            System.gc();
    }

    public final void trimCaches() {
        long total;
        // Buffers are trimmed only when 40% or more of the heap is in use. The current canvas's
        // screenId picks which group is cleared, and any other id clears nothing.
        if (((total = Runtime.getRuntime().totalMemory()) - Runtime.getRuntime().freeMemory())
                * 100L / total >= 40L) {
            switch (((GameScreen) ChatController.getInstance().canvas).screenId) {
                case 0:
                    ScreenBuffers.getInstance().clearByLevel(1);
                    break;
                case 1:
                case 4:
                    ScreenBuffers.getInstance().clearByLevel(2);
                    break;
                case 2:
                    ScreenBuffers.getInstance().clearByLevel(3);
                    break;
            }
        }
    }

    private static void showPendingMessage() {
        String[] message;
        // The queued entry is read as type, title, text and commands. DIALOG shows a confirmation,
        // ALERT shows only the text, and other types do nothing.
        if ((message = ChatController.getInstance().peekDialog()) != null) {
            String type = message[0];
            String title = message[1];
            String text = message[2];
            String cmds = message[3];
            if (type.equals("DIALOG")) {
                ChatController.getInstance().canvas.showConfirm(title, text, cmds);
                return;
            }
            if (type.equals("ALERT"))
                ChatController.getInstance().canvas.showAlert(text);
        }
    }

    public final void stop() {
        running = false;
    }
}
