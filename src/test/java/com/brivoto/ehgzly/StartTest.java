/*
 * Checks the first screen with nothing stored: the heading, exactly two buttons in this order, the
 * native layer shown with the web and navigation bar hidden, and one logo image.
 */
package com.brivoto.ehgzly;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import java.util.List;
import java.util.stream.Collectors;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void startsOnTheWelcomeChooser() {
        MainActivity a = Ui.start();
        assertTrue(Ui.texts(a).contains("احجزلي حلاقة\n"));
        // Button extends TextView, so views includes buttons; the filter keeps only them, in tree
        // order.
        List<String> buttons = Ui.views(a).stream().filter(v -> v instanceof Button).map(TextView::getText).map(String::valueOf).collect(Collectors.toList());
        assertEquals(List.of("سجّل كصاحب محل", "سجّل كعميل"), buttons);
        assertEquals(View.VISIBLE, a.findViewById(R.id.nativeLayer).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.web).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.navBar).getVisibility());
        ViewGroup form = a.findViewById(R.id.nativeForm);
        int logos = 0;
        // Counts only direct children of the form.
        for (int i = 0; i < form.getChildCount(); i++) if (form.getChildAt(i) instanceof ImageView) logos++;
        assertEquals(1, logos);
    }
}
