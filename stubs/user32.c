/*
 * Stand-in for Windows' user32, not part of the program: built as libuser32.so and found by JNA
 * through -Djna.library.path, so that WindowPinner and ScreenshotUtil can load "user32" on Linux.
 * It stands for a desktop with no windows on it, and holds only the functions the program calls.
 *
 * JNA looks a function up before it calls it, and refuses every call through a StdCallLibrary on
 * Linux ("IllegalArgumentException: Unrecognized calling convention: 63"), so none of these bodies
 * is reached from Java here. What the library changes: without it, WindowPinner's class
 * initialisation throws UnsatisfiedLinkError, and without a function the look-up does; both are
 * Errors that TwitchStreamBrowser's catch (Exception) does not stop, and the capture thread dies.
 * With it, the refused call is an exception that TwitchStreamBrowser catches for the window
 * pinning, its one Windows-only step.
 *
 * Build: gcc -shared -fPIC -o stubs/libuser32.so stubs/user32.c
 */

typedef void *HWND;
typedef int (*WNDENUMPROC)(HWND window, long param);

typedef struct {
    int left, top, right, bottom;
} RECT;

/* ScreenshotUtil: walks the windows front to back, then reads each one's place and title. */
HWND GetTopWindow(HWND parent) { return 0; }

HWND GetWindow(HWND window, unsigned int relation) { return 0; }

int EnumWindows(WNDENUMPROC callback, long param) { return 1; }

int GetWindowRect(HWND window, RECT *rect) { return 0; }

int GetWindowTextA(HWND window, char *text, int size)
{
    if (size > 0) {
        text[0] = '\0';
    }
    return 0;
}

/* WindowPinner: keeps the stream window on top. */
int SetWindowPos(HWND window, HWND after, int x, int y, int width, int height, unsigned int flags) { return 0; }

int ShowWindow(HWND window, int command) { return 0; }
