/*
 * Launches MainActivity, prints its first screen's text to standard output, and checks that it
 * opens on the words tab among four tabs.
 */
package com.talrolio.master;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.RadioGroup;

import com.talrolio.master.UI.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The README's start: the launcher under Robolectric, with its first screen printed. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Before
    public void setUp() throws Exception {
        TestHost.start();
    }

    @Test
    public void startsOnWordsTabWithFourTabs() {
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        // The screen counts as ready once exactly one tab fragment has been added.
        TestHost.waitFor("first screen", () -> main.getSupportFragmentManager().getFragments().size() == 1);
        String screen = TestHost.screen(main.getWindow().getDecorView());
        System.out.println("First screen of " + main.getString(R.string.app_name) + ":\n" + screen);
        RadioGroup tabs = main.findViewById(R.id.tab_group);
        assertEquals(4, tabs.getChildCount());
        assertEquals(R.id.tab_words, tabs.getCheckedRadioButtonId());
        assertTrue(screen, screen.contains("文字识别\n物体识别\n翻译\n我的"));
        // 通用识别 is the words tab's kind label before any kind is chosen.
        assertTrue(screen, screen.contains("通用识别"));
    }
}
