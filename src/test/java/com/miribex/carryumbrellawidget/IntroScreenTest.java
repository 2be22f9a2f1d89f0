/*
 * Checks that the intro screen's outlined text is the four intro string resources joined in order.
 */
package com.miribex.carryumbrellawidget;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class IntroScreenTest {

    @Test
    public void showsTheFourIntroTextsJoined() {
        IntroScreen intro = Robolectric.setupActivity(IntroScreen.class);
        // IntroText is an OutlineTextView, and its text is read back as a plain string.
        OutlineTextView text = intro.findViewById(R.id.IntroText);
        assertEquals(intro.getString(R.string.introText1) + intro.getString(R.string.introText2)
                + intro.getString(R.string.introText3) + intro.getString(R.string.introText4), text.getText().toString());
    }
}
