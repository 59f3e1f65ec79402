package com.melnevo.ide.eclipse.util.swt;

import java.util.function.Consumer;

import org.eclipse.swt.widgets.Display;

/**
 * Convenience methods for working with SWT displays.
 *
 */
public class DisplayUtils {

	/**
	 * Executes the given operation asynchronously with the {@link Display#getCurrent()}.
	 */
	public static void asyncExec(Consumer<Display> displayOperation) {
		// Display.getCurrent() runs inside the runnable on the UI thread, so it yields the default
		// display there. The caller returns immediately.
		Display.getDefault().asyncExec(() -> displayOperation.accept(Display.getCurrent()));
	}

    /**
     * Executes the given operation synchronously with the {@link Display#getCurrent()}.
     */
    public static void syncExec(Consumer<Display> displayOperation) {
        // The caller blocks until the operation has finished on the UI thread.
        Display.getDefault().syncExec(() -> displayOperation.accept(Display.getCurrent()));
    }
}
