package com.renrazo.banknotereader;

import android.util.SparseArray;

import com.google.android.gms.vision.Frame;
import com.google.android.gms.vision.text.TextBlock;
import com.google.android.gms.vision.text.TextRecognizer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in for Play services' on-device text recognition, which runs only inside the Play services
 * app: a Robolectric shadow of TextRecognizer that reads each frame with an OCR program, the one
 * that the system property "tesseract" names (Debian's tesseract by default).
 */
@Implements(TextRecognizer.class)
public class ShadowTextRecognizer
{
    private static ProcessBuilder program(String... args) {
        ProcessBuilder builder = new ProcessBuilder(System.getProperty("tesseract", "tesseract"));
        builder.command().addAll(java.util.Arrays.asList(args));
        return builder.redirectError(ProcessBuilder.Redirect.DISCARD);
    }

    /**
     * Unlike the real recognizer, which reports whether its on-device library is ready, this is
     * whether the program ran with --version and exited with 0.
     */
    private Boolean operational;

    // Detector.receiveFrame asks this on every frame, so the program is tried once per recognizer.
    @Implementation
    protected boolean isOperational() {
        if (operational == null) {
            try {
                operational = program("--version").redirectOutput(ProcessBuilder.Redirect.DISCARD)
                        .start().waitFor() == 0;
            } catch (IOException | InterruptedException e) {
                operational = false;
            }
        }
        return operational;
    }

    // The frame's grayscale image goes to the program as a PGM; each paragraph that it reads
    // becomes a block.
    @Implementation
    protected SparseArray<TextBlock> detect(Frame frame) {
        int width = frame.getMetadata().getWidth();
        int height = frame.getMetadata().getHeight();
        byte[] gray = new byte[width * height];
        frame.getGrayscaleImageData().get(0, gray);
        String text;
        try {
            Process process = program("stdin", "stdout").start();
            try (OutputStream input = process.getOutputStream()) {
                input.write(("P5 " + width + " " + height + " 255\n").getBytes(StandardCharsets.US_ASCII));
                input.write(gray);
            }
            text = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        SparseArray<TextBlock> blocks = new SparseArray<>();
        for (String paragraph : text.trim().split("\\n\\s*\\n")) {
            if (!paragraph.isEmpty()) {
                TextBlock block = Shadow.newInstance(TextBlock.class,
                        new Class<?>[] {SparseArray.class}, new Object[] {new SparseArray<>()});
                ((ShadowTextBlock) Shadow.extract(block)).value = paragraph.trim();
                blocks.put(blocks.size(), block);
            }
        }
        return blocks;
    }
}
