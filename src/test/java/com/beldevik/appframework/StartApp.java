package com.beldevik.appframework;

import org.junit.Test;
import org.robolectric.Robolectric;

/** The README's start command: starts the app as the manifest declares it, writes target/screen.png and prints the screen's texts. */
public class StartApp extends AppTestCase {
    @Test
    public void start() throws Exception {
        // The position is set before launch so the first screen can use it. 4000 ms lets
        // background loads finish before the screenshot.
        deviceAt(38.60, -90.45);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle(4000);
        System.out.println("Screen written to " + screenshot(main, "screen").getAbsolutePath());
        System.out.println("Texts on the screen:\n" + texts(main.getWindow().getDecorView()));
    }
}
