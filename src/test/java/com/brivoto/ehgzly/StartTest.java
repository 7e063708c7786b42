package com.brivoto.ehgzly;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void startsOnTheWelcomeChooser() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        LinearLayout form = a.findViewById(R.id.nativeForm);
        List<String> texts = new ArrayList<>();
        List<String> buttons = new ArrayList<>();
        for (int i = 0; i < form.getChildCount(); i++) {
            View v = form.getChildAt(i);
            if (v instanceof TextView) (v instanceof Button ? buttons : texts).add(((TextView) v).getText().toString());
        }
        assertTrue(texts.contains("احجزلي حلاقة"));
        assertEquals(List.of("سجّل كصاحب محل", "سجّل كعميل"), buttons);
        assertEquals(View.VISIBLE, a.findViewById(R.id.nativeLayer).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.web).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.navBar).getVisibility());
    }
}
