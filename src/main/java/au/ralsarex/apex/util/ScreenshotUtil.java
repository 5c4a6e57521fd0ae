/*
 * Finds a top-level Windows window by title through JNA calls into user32, then captures the
 * screen area it covers with an AWT Robot. getSpecificWindow collects each window's handle,
 * rectangle and title, sorts them by z-order and keeps the largest window whose title contains the
 * given text. captureWindowToBufferedImage grabs that rectangle and tags the result with a browser
 * kind chosen from the title. listAllWindows runs the same collection and prints every window.
 */
package au.ralsarex.apex.util;

import com.sun.jna.Native;
import com.sun.jna.Structure;
import com.sun.jna.win32.StdCallLibrary;

import hidden.CaptureContext;

import java.awt.AWTException;
import java.awt.Rectangle;
import java.awt.Robot;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ScreenshotUtil {

    /**
     * Created once in the constructor and reused for every capture. The constructor fails with
     * AWTException where no Robot can be made.
     */
    private Robot robot;

    public ScreenshotUtil() throws AWTException {
        robot = new Robot();
    }

    public CaptureContext captureWindowToBufferedImage(String windowName) {
        WindowInfo win = getSpecificWindow(windowName);
        // When no window matches, the result is null rather than an exception, so callers must
        // check for it.
        if (win == null) return null;

        int width = win.rect.right - win.rect.left;
        int height = win.rect.bottom - win.rect.top;
        if (win.title.contains("Chrome")) {
            // Robot copies the screen pixels inside the window rectangle, so anything lying on top
            // of the window is captured too.
            return new CaptureContext(robot.createScreenCapture(new Rectangle(win.rect.left, win.rect.top, width, height)), CaptureContext.Browser.CHROME);
        } else if (win.title.contains("Firefox")){
            return new CaptureContext(robot.createScreenCapture(new Rectangle(win.rect.left, win.rect.top, width, height)), CaptureContext.Browser.FIREFOX);
        }else{
            return new CaptureContext(robot.createScreenCapture(new Rectangle(win.rect.left, win.rect.top, width, height)), CaptureContext.Browser.CHROME);
        }

    }

    public WindowInfo getSpecificWindow(String name) {

        final List<WindowInfo> inflList = new ArrayList<WindowInfo>();

        final List<Integer> order = new ArrayList<Integer>();
        // Walks down the z-order from the topmost window, so each handle's position in this list
        // is its stacking rank.
        int hwnd = User32.instance.GetTopWindow(0);
        while (hwnd != 0) {
            order.add(hwnd);
            hwnd = User32.instance.GetWindow(hwnd, User32.GW_HWNDNEXT);
        }

        User32.instance.EnumWindows(new WndEnumProc() {
            @Override
            public boolean callback(int hWnd, int lParam) {
                WindowInfo info = getWindowInfo(hWnd);
                inflList.add(info);
                return true;
            }
        }, 0);
        Collections.sort(inflList, new Comparator<WindowInfo>() {
            @Override
            public int compare(WindowInfo o1, WindowInfo o2) {
                // A handle that the z-order walk did not see gets -1 from indexOf and sorts before
                // all others.
                return order.indexOf(o1.hwnd) - order.indexOf(o2.hwnd);
            }
        });

        int biggestWidth = 0;
        int biggestHeight = 0;

        WindowInfo windowInfo = null;

        for (WindowInfo info : inflList) {

            // Both the width and the height must beat the best so far, so a match that is wider
            // but shorter is skipped. Among matches of equal size, the first one in z-order wins.
            if (info.title.contains(name) &&
                    info.rect.right - info.rect.left > biggestWidth &&
                    info.rect.bottom - info.rect.top > biggestHeight) {
                biggestWidth = info.rect.right - info.rect.left;
                biggestHeight = info.rect.bottom - info.rect.top;
                windowInfo = info;
            }
        }
        if (windowInfo != null) return windowInfo;
        return null;
    }

    public void listAllWindows() {

        final List<WindowInfo> inflList = new ArrayList<WindowInfo>();

        final List<Integer> order = new ArrayList<Integer>();
        int hwnd = User32.instance.GetTopWindow(0);
        while (hwnd != 0) {
            order.add(hwnd);
            hwnd = User32.instance.GetWindow(hwnd, User32.GW_HWNDNEXT);
        }
        User32.instance.EnumWindows(new WndEnumProc() {
            @Override
            public boolean callback(int hWnd, int lParam) {
                WindowInfo info = getWindowInfo(hWnd);
                inflList.add(info);
                return true;
            }
        }, 0);
        Collections.sort(inflList, new Comparator<WindowInfo>() {
            @Override
            public int compare(WindowInfo o1, WindowInfo o2) {
                return order.indexOf(o1.hwnd) - order.indexOf(o2.hwnd);
            }
        });
        for (WindowInfo info : inflList) {
            System.out.println(info);
        }
    }

    private WindowInfo getWindowInfo(int hWnd) {
        Rect2 rect = new Rect2();
        User32.instance.GetWindowRect(hWnd, rect);
        // GetWindowTextA writes at most 1024 bytes, so longer titles are cut off. Native.toString
        // stops at the first zero byte.
        byte[] bname = new byte[1024];
        User32.instance.GetWindowTextA(hWnd, bname, 1024);

        String title = Native.toString(bname);
        WindowInfo info = new WindowInfo(hWnd, rect, title);
        return info;
    }

    public interface WndEnumProc extends StdCallLibrary.StdCallCallback {
        boolean callback(int hWnd, int lParam);
    }

    public interface User32 extends StdCallLibrary {
        public static final int WM_COMMAND = 0x0111;
        public static final int MIN_ALL = 0x01a3;
        public static final int MIN_ALL_UNDO = 0x01a0;
        /**
         * The user32 library is loaded when the interface is first used, and every call shares it.
         */
        public static final User32 instance = (User32) Native.loadLibrary("user32",
                User32.class);
        static final int GW_HWNDNEXT = 2;

        boolean EnumWindows(WndEnumProc wndenumproc, int lParam);

        boolean IsWindowVisible(int hWnd);

        int GetWindowRect(int hWnd, Rect2 r);

        void GetWindowTextA(int hWnd, byte[] pString, int cch);

        int GetTopWindow(int hWnd);

        int GetWindow(int hWnd, int flag);

        boolean ShowWindow(int hWnd);

        boolean BringWindowToTop(int hWnd);

        int GetActiveWindow();

        boolean SetForegroundWindow(int hWnd);

        static final String SHELL_TRAY_WND = "Shell_TrayWnd";

        int FindWindowA(String lpClassName, String lpWindowName);

        long SendMessageA(int hwnd, int Msg, int wParam, int lParam);
    }

    /**
     * Mirrors the native rectangle layout. JNA reads the four ints in the order getFieldOrder
     * returns, so that order must stay left, top, right, bottom.
     */
    public static final class Rect2 extends Structure {

        public int left, top, right, bottom;

        protected final List<String> getFieldOrder() {
            List<String> list = new ArrayList<String>();
            list.add("left");
            list.add("top");
            list.add("right");
            list.add("bottom");
            return list;
        }
    }

    public static class WindowInfo {
        int hwnd;
        Rect2 rect;
        String title;

        public WindowInfo(int hwnd, Rect2 rect, String title) {
            this.hwnd = hwnd;
            this.rect = rect;
            this.title = title;
        }

        @Override
        public String toString() {
            // Produces text such as (0,0)-(800,600) : "title".
            return String.format("(%d,%d)-(%d,%d) : \"%s\"",
                    rect.left, rect.top, rect.right, rect.bottom, title);
        }
    }
}
