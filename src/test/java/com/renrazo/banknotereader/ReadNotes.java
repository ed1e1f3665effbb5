package com.renrazo.banknotereader;

import static org.robolectric.Shadows.shadowOf;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.io.File;

import javax.imageio.ImageIO;

/**
 * The start: `mvn -q test -Dtest=ReadNotes -Dnotes=a.png,b.png` launches the app, does the phone's
 * part and shows the camera each image in turn, printing what textView shows and what was spoken.
 */
@RunWith(RobolectricTestRunner.class)
public class ReadNotes
{
    @Test
    public void read() throws Exception {
        MainActivity activity = MainActivityTest.launch().get();
        TextView result = activity.findViewById(R.id.textView);
        ShadowTextToSpeech speech = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        // Without -Dnotes the list holds one empty name, and ImageIO.read throws on it.
        for (String notes : System.getProperty("notes", "").split(",")) {
            // Cleared before each image, so an image that changes nothing prints null as spoken.
            speech.clearLastSpokenText();
            MainActivityTest.show(activity, ImageIO.read(new File(notes)));
            System.out.println(notes + ": shown \"" + result.getText() + "\", spoken \""
                    + speech.getLastSpokenText() + "\"");
        }
    }
}
