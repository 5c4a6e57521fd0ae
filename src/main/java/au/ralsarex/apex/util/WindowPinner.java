package au.ralsarex.apex.util;

import com.sun.jna.Pointer;
import com.sun.jna.platform.win32.User32;
import com.sun.jna.platform.win32.WinDef;

import java.awt.AWTException;

/**
 * this class is responsible for maintaining the browser on top
 *
 */
public final class WindowPinner
{
    private static final User32 user32 = User32.INSTANCE;

    public static void setWindowTopmost() throws AWTException
    {

        // The window is found by its exact title, so a change to the page title or browser name
        // stops it being found.
        final ScreenshotUtil.WindowInfo info = new ScreenshotUtil().getSpecificWindow("Ralsarex Embed Twitch Stream or VOD - Google Chrome");

        // Convert hwnd to a Pointer
        final Pointer pointer = new Pointer(Pointer.nativeValue(new Pointer(info.hwnd)));

        // Create HWND from Pointer
        final WinDef.HWND hwnd = new WinDef.HWND(pointer);

        // Set the window to topmost, keeping its place and size (-1 is HWND_TOPMOST)
        user32.SetWindowPos(hwnd, new WinDef.HWND(Pointer.createConstant(-1)), 0, 0, 0, 0, User32.SWP_NOSIZE | User32.SWP_NOMOVE | User32.SWP_NOACTIVATE);

        // Show the window without activating it
        user32.ShowWindow(hwnd, User32.SW_SHOWNOACTIVATE);

    }

}
