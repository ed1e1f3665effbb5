package com.renrazo.banknotereader;

import com.google.android.gms.vision.text.TextBlock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for Play services' text recognition: a Robolectric shadow of TextBlock that holds the
 * text of one paragraph that ShadowTextRecognizer read.
 */
@Implements(TextBlock.class)
public class ShadowTextBlock
{
    String value;

    @Implementation
    protected String getValue() {
        return value;
    }
}
