/*
 * Runs MainActivity under Robolectric and checks its dialogs, menu screens, reading, speech and
 * release. Camera frames are drawn with Java2D, converted to NV21 and pushed through the fake
 * camera's preview callback. Recognition goes through ShadowTextRecognizer, which runs the OCR
 * program named by the "tesseract" system property. launch and show are package-visible so
 * ReadNotes can drive the app the same way.
 */
package com.renrazo.banknotereader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.gms.vision.text.TextRecognizer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest
{
    private final Application application = RuntimeEnvironment.getApplication();

    // Does the phone's part: launches the app as the launcher does, gives it a back camera and
    // grants the camera when the app asks.
    static ActivityController<MainActivity> launch() {
        // A default CameraInfo has facing 0, CAMERA_FACING_BACK, which is what CameraSource looks
        // for unless told otherwise.
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
        grant(controller.get());
        return controller;
    }

    // As on a first start, the surface is created while the app asks for the camera.
    private static void grant(MainActivity activity) {
        SurfaceView view = activity.findViewById(R.id.surface_view);
        // ShadowSurfaceView keeps its holder in the private field fakeSurfaceHolder. The
        // replacement returns a Surface built on a SurfaceTexture.
        ReflectionHelpers.setField(shadowOf(view), "fakeSurfaceHolder",
                new ShadowSurfaceView.FakeSurfaceHolder() {
                    @Override
                    public Surface getSurface() {
                        return new Surface(new SurfaceTexture(0));
                    }
                });
        // Needs the activity to have asked for the camera already; with no request this is null
        // and the next line throws.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // The grant is recorded before the result is delivered, so permission checks made during
        // the callback see it.
        shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED});
    }

    /**
     * Reads CameraSource's private camera field, which is null before start and after stop.
     */
    private static Camera camera(Object cameraSource) {
        return ReflectionHelpers.getField(cameraSource, "camera");
    }

    // Shows the camera one frame of the image, scaled to its preview size as NV21, and waits a few
    // seconds at most for the app's result.
    static void show(MainActivity activity, BufferedImage image) throws InterruptedException {
        Camera camera = camera(ReflectionHelpers.getField(activity, "cameraSource"));
        Camera.Size size = camera.getParameters().getPreviewSize();
        BufferedImage gray =
                new BufferedImage(size.width, size.height, BufferedImage.TYPE_BYTE_GRAY);
        gray.createGraphics().drawImage(image, 0, 0, size.width, size.height, null);
        // NV21 holds width*height luma bytes and then half as many chroma bytes. A 640x480 preview
        // gives 307200 + 153600 = 460800 bytes.
        byte[] frame = new byte[size.width * size.height * 3 / 2];
        // 128 is neutral chroma. The next line overwrites only the first width*height bytes with
        // the gray pixels.
        Arrays.fill(frame, (byte) 128);
        gray.getRaster().getDataElements(0, 0, size.width, size.height, frame);
        // Calls CameraSource's callback on this thread, storing the frame and waking its worker.
        shadowOf(camera).invokePreviewCallback(frame);
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        // Polls up to 50 times at 100 ms, 5 seconds in all, and stops as soon as detection has
        // posted work to the main looper.
        for (int i = 0; i < 50 && looper.isIdle(); i++) {
            Thread.sleep(100);
        }
        // Runs the posted work so the text view and speech update before the caller asserts.
        looper.idle();
    }

    private static BufferedImage note(String text) {
        // A white 640x480 page with the text in bold 40-point sans serif, its baseline at y 260.
        BufferedImage image = new BufferedImage(640, 480, BufferedImage.TYPE_BYTE_GRAY);
        Graphics2D graphics = image.createGraphics();
        graphics.setColor(Color.WHITE);
        graphics.fillRect(0, 0, 640, 480);
        graphics.setColor(Color.BLACK);
        graphics.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 40));
        graphics.drawString(text, 40, 260);
        return image;
    }

    // Checks the message of the index-th dialog shown, then presses its OK.
    private void pressOk(int index, int message) {
        // index counts every dialog shown in this test, in the order shown.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getShownDialogs().get(index);
        TextView text = dialog.findViewById(android.R.id.message);
        assertEquals(application.getString(message), text.getText().toString());
        // The activity's dialogs are expected to place their OK on the neutral button.
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void startShowsPreviewResultAndPlayServicesError() {
        // No camera info is added and no permission is granted here. A dialog is expected to be
        // showing right after setup.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertNotNull(activity.findViewById(R.id.surface_view));
        assertNotNull(activity.findViewById(R.id.textView));
        assertNotNull(activity.getSupportActionBar());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void guideOpensOnTheFirstStartOnly() {
        MainActivity first = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The latest activity started is the permission request.
        shadowOf(first).getNextStartedActivity();
        Intent guide = shadowOf(first).getNextStartedActivity();
        assertEquals(UserGuideActivity.class.getName(), guide.getComponent().getClassName());
        // Creating the guide sets isFirstRun to false, so the second start should open only the
        // permission request.
        Robolectric.buildActivity(UserGuideActivity.class, guide).setup();
        MainActivity second = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(second).getNextStartedActivity();
        assertNull(shadowOf(second).getNextStartedActivity());
    }

    /**
     * viewsAndTexts must hold pairs of a view id followed by the string id its text should equal.
     */
    private void assertMenuOpens(int item, Class<? extends Activity> screen, int... viewsAndTexts) {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(activity).clickMenuItem(item);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        Activity shown = Robolectric.buildActivity(screen, intent).setup().get();
        for (int i = 0; i < viewsAndTexts.length; i += 2) {
            TextView text = shown.findViewById(viewsAndTexts[i]);
            assertEquals(shown.getString(viewsAndTexts[i + 1]), text.getText().toString());
        }
    }

    @Test
    public void menuOpensTheGuideAndAbout() {
        assertMenuOpens(R.id.userguide, UserGuideActivity.class,
                R.id.guideText1, R.string.guide1, R.id.guideText5, R.string.guide5);
        assertMenuOpens(R.id.menuabout, AboutActivity.class,
                R.id.aboutText1, R.string.about1, R.id.aboutText5, R.string.about5);
    }

    @Test
    public void readsTheNoteAndSpeaksEachChangeOnce() throws InterruptedException {
        MainActivity activity = launch().get();
        TextView result = activity.findViewById(R.id.textView);
        show(activity, note("TEN THOUSAND KYATS"));
        assertEquals(activity.getString(R.string.ten_thousand_kyat), result.getText().toString());
        // The repeated note must not be spoken again, so the spoken list ends with exactly two
        // entries.
        show(activity, note("TEN THOUSAND KYATS"));
        show(activity, note("FIVE KYATS"));
        assertEquals(activity.getString(R.string.five_kyat), result.getText().toString());
        assertEquals(Arrays.asList(activity.getString(R.string.ten_thousand_kyat),
                        activity.getString(R.string.five_kyat)),
                shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getSpokenTextList());
    }

    @Test
    public void cameraPermissionIsExplainedAskedAndItsDenialCloses() {
        // With a rationale due, the activity is expected to explain first and ask only after OK.
        shadowOf(application.getPackageManager())
                .setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertNull(shadowOf(activity).getLastRequestedPermission());
        pressOk(0, R.string.decline_permission);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.CAMERA, request.requestedPermissions[0]);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_DENIED});
        // The denial dialog is third; the dialog at index 1 is shown in between and left alone.
        pressOk(2, R.string.decline_permission);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void errorsAreReported() {
        // Sent as sticky before creation, so the low-storage state is already present when the
        // activity registers for it.
        application.sendStickyBroadcast(new Intent(Intent.ACTION_DEVICE_STORAGE_LOW));
        // A program that cannot start makes ShadowTextRecognizer.isOperational false. The property
        // is cleared right after grant, so later tests run the default program.
        System.setProperty("tesseract", "no-such-program");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        grant(activity);
        System.clearProperty("tesseract");
        pressOk(1, R.string.low_storage_error);
        pressOk(2, R.string.not_available_error);
        assertTrue(activity.isFinishing());
        assertEquals(activity.getString(R.string.camera_error), ShadowToast.getTextOfLatestToast());
        // Calls the speech engine's init listener directly with ERROR to simulate a failed engine
        // start.
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener()
                .onInit(TextToSpeech.ERROR);
        assertEquals(activity.getString(R.string.tts_error), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void leavingReleasesTheCameraAndTheSpeechEngine() {
        ActivityController<MainActivity> controller = launch();
        // The camera is read before destroy, because stop nulls the field.
        Camera camera = camera(ReflectionHelpers.getField(controller.get(), "cameraSource"));
        controller.destroy();
        assertTrue(shadowOf(camera).isReleased());
        assertTrue(shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).isShutdown());
    }

    @Test
    public void cameraSourceOpensTheCameraAgainAfterStop() throws IOException {
        // Uses CameraSource alone, with a real TextRecognizer builder, so no activity is involved.
        CameraSource source = new CameraSource.Builder(application,
                new TextRecognizer.Builder(application).build()).build();
        SurfaceHolder holder = new SurfaceView(application).getHolder();
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        source.start(holder);
        // The first camera is kept because the second start replaces the field with a newly opened
        // one.
        Camera first = camera(source);
        source.stop();
        source.start(holder);
        assertTrue(shadowOf(first).isReleased());
        assertTrue(shadowOf(camera(source)).isPreviewing());
    }
}
