package com.brivoto.ehgzly;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start, not a test: with the stub running, launches MainActivity under Robolectric (with the
 * link of -Dlink as the intent's data) and prints what the screen shows. See the README.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {
    @Test
    public void launch() throws Exception {
        Stub.start();
        try {
            String link = System.getProperty("link", "");
            Intent intent = link.isEmpty() ? null : new Intent(Intent.ACTION_VIEW, Uri.parse(link));
            MainActivity a = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
            Ui.idle();
            boolean nativeShown = a.findViewById(R.id.nativeLayer).getVisibility() == View.VISIBLE;
            System.out.println("layer: " + (nativeShown ? "native screen" : "web"));
            System.out.println("native screen:\n" + (nativeShown ? Ui.texts(a) : ""));
            System.out.println("web loaded: " + Ui.web(a).getLastLoadedUrl());
        } finally {
            Stub.stop();
        }
    }
}
