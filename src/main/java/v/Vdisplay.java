package v;

import java.io.InputStream;

// The engine's only window on the platform: files, pictures, sound, preferences, time and the screen
public interface Vdisplay {
    // Opens a data file; the name is "/" + resource, and an extension may follow.
    InputStream open(String filename);

    boolean getImage(byte[] src, int p, int length, int w, int h, int[] dst, int pd);

    boolean audio(String name, boolean loop);

    boolean prefsRead(String filename, byte[] buf);

    boolean prefsWrite(String filename, byte[] buf);

    int time();

    void waitMs(int ms);

    void redraw(int left, int top, int right, int bottom);

    void redrawAll();

    void exit();

    String getPin();
}
