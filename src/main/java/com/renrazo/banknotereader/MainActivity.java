/*
 * Reads banknote denominations aloud: camera frames pass through a Play Services text recognizer,
 * the recognized text is searched for fragments of English denomination words, and the matching
 * string resource is shown and spoken. The camera permission check gates everything.
 * checkPermission, the OK button of its explanation dialog or onRequestPermissionsResult leads to
 * mainTask, which builds the camera source and ties its start and stop to the preview surface.
 * Recognition results are posted onto the text view, so mTextView, beforeText and the speech calls
 * are used from that view's thread. onDestroy releases the camera source and shuts the speech
 * engine down.
 */
package com.renrazo.banknotereader;

import android.Manifest;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.util.SparseArray;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.text.TextBlock;
import com.google.android.gms.vision.text.TextRecognizer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class MainActivity extends AppCompatActivity
{
    private TextView mTextView;
    private SurfaceView cameraView;
    /**
     * Stays null until mainTask runs, and is reset to null after a failed start or in onDestroy,
     * so every use checks it first.
     */
    private CameraSource cameraSource;
    private TextToSpeech tts;

    /**
     * Passed as the request code of the Play Services error dialog in onResume.
     */
    private static final int RC_HANDLE_GMS = 9001;
    /**
     * Lets onRequestPermissionsResult pick out the camera request made in checkPermission.
     */
    private static final int REQUEST_CODE_ASK_PERMISSIONS = 123;

    /**
     * Text shown after the previous recognized frame; it is compared with the new text so that a
     * note held in front of the camera is spoken only once.
     */
    private String beforeText = "";

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        //SharedPreferencesを読み込み、初回起動の場合ユーザーガイドに遷移する
        SharedPreferences data = getSharedPreferences("PREFERENCE", MODE_PRIVATE);
        // The flag defaults to true when the key is absent; the guide opens on top while onCreate
        // carries on building this activity underneath.
        if (data.getBoolean("isFirstRun", true)) {
            Intent intent = new Intent(this, UserGuideActivity.class);
            startActivity(intent);
        }

        setContentView(R.layout.activity_main);

        cameraView = findViewById(R.id.surface_view);

        mTextView = findViewById(R.id.textView);

        //権限を取得する
        checkPermission(false);

        //読み上げエンジンの初期化
        TextToSpeech.OnInitListener listener = new TextToSpeech.OnInitListener() {
            @Override
            public void onInit(int status) {
                if (status == TextToSpeech.SUCCESS) {
                    tts.setLanguage(Locale.getDefault());
                } else {
                    Toast.makeText(
                            MainActivity.this, R.string.tts_error, Toast.LENGTH_LONG).show();
                }
            }
        };
        // The listener reads the tts field when it runs, so it sets the language on this instance.
        tts = new TextToSpeech(getApplicationContext(), listener);
    }

    /**
     * Shows an explanation dialog for a permission that was denied before, and requests any other
     * missing one directly; mainTask runs here only when nothing is missing. fromDialog is true
     * when called from that dialog's OK button. For example, after one denial the first call shows
     * the dialog, and OK calls back with true, which skips the rationale branch and requests the
     * permission.
     */
    private void checkPermission(boolean fromDialog) {
        boolean hasPermission = true;
        List<String> permissions = new ArrayList<>();
        List<String> permissionList = new ArrayList<>();
        permissionList.add(Manifest.permission.CAMERA);

        for (int i = 0; i < permissionList.size(); i++) {
            if (ContextCompat.checkSelfPermission(
                    MainActivity.this, permissionList.get(i)) != PackageManager.PERMISSION_GRANTED) {

                // Skipping this branch when fromDialog is true keeps the dialog from reopening
                // itself in a loop.
                if (!fromDialog && ActivityCompat.shouldShowRequestPermissionRationale(
                        MainActivity.this, permissionList.get(i))) {
                    AlertDialog dialog = new AlertDialog.Builder(MainActivity.this).create();
                    dialog.setTitle(getText(R.string.app_name));
                    dialog.setMessage(getText(R.string.decline_permission));
                    dialog.setButton(DialogInterface.BUTTON_NEUTRAL, getText(R.string.ok),
                            new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            checkPermission(true);
                        }
                    });
                    dialog.show();
                } else {
                    permissions.add(permissionList.get(i));
                }
                // Any missing permission holds back mainTask; it then starts from
                // onRequestPermissionsResult instead.
                hasPermission = false;
            }
        }
        // Empty when everything is granted or when only the explanation dialog is pending, so no
        // request is sent.
        if (permissions.size() > 0) {
            ActivityCompat.requestPermissions(
                    MainActivity.this, permissions.toArray(new String[0]), REQUEST_CODE_ASK_PERMISSIONS);
        }
        if (hasPermission) {
            mainTask();
        }
    }

    private void mainTask() {
        //カメラプレビューのセットアップ
        createCameraSource();
        SurfaceHolder.Callback callback = new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                // Null after an earlier start failure or after onDestroy, in which case the
                // preview is not started.
                if (cameraSource == null) {
                    return;
                }
                try {
                    cameraSource.start(cameraView.getHolder());
                } catch (IOException e) {
                    Toast.makeText(MainActivity.this, R.string.camera_error, Toast.LENGTH_LONG).show();
                    // Releasing and clearing the field makes surfaceDestroyed and onDestroy skip
                    // this source.
                    cameraSource.release();
                    cameraSource = null;
                }
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                if (cameraSource != null) {
                    // Only stopped, not released, so surfaceCreated can start the same source
                    // again when the surface returns.
                    cameraSource.stop();
                }
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

            }
        };
        cameraView.getHolder().addCallback(callback);
        // After a grant the surface may already exist, and surfaceCreated won't come for it.
        if (cameraView.getHolder().getSurface().isValid()) {
            callback.surfaceCreated(cameraView.getHolder());
        }
    }

    private void createCameraSource() {
        //OCRを行うインスタンスの作成
        TextRecognizer textRecognizer =
                new TextRecognizer.Builder(getApplicationContext()).build();

        //OCRにおける処理の設定
        if (!textRecognizer.isOperational()) {
            //端末の容量が少ない場合、エラーを表示してアプリを終了する
            boolean hasLowStorage = registerReceiver(null,
                    new IntentFilter(Intent.ACTION_DEVICE_STORAGE_LOW)) != null;
            // registerReceiver with a null receiver only returns the current sticky broadcast, so
            // a non-null result means the low-storage state is in effect.
            if (hasLowStorage) {
                AlertDialog dialog = new AlertDialog.Builder(MainActivity.this).create();
                dialog.setTitle(getText(R.string.app_name));
                dialog.setMessage(getText(R.string.low_storage_error));
                dialog.setButton(DialogInterface.BUTTON_NEUTRAL, getText(R.string.ok),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                finish();
                            }
                        });
                dialog.show();
            }
            // Also shown when storage is low, on top of the first dialog; execution carries on
            // past these dialogs, and the OK button of either one finishes the activity.
            AlertDialog dialog = new AlertDialog.Builder(MainActivity.this).create();
            dialog.setTitle(getText(R.string.app_name));
            dialog.setMessage(getText(R.string.not_available_error));
            dialog.setButton(DialogInterface.BUTTON_NEUTRAL, getText(R.string.ok),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            finish();
                        }
                    });
            dialog.show();
        }

        //OCRで読み取った文字列から紙幣の金額を探索する
        textRecognizer.setProcessor(new Detector.Processor<TextBlock>() {
            @Override
            public void release() {
            }
            @Override
            public void receiveDetections(final Detector.Detections<TextBlock> detections) {
                // A frame with no text blocks changes neither the shown text nor the speech.
                final SparseArray<TextBlock> items = detections.getDetectedItems();
                if (items.size() != 0) {
                    // setText and the speech calls are made inside a Runnable posted to the text
                    // view, so they run on the UI thread.
                    mTextView.post(new Runnable() {
                        @Override
                        public void run() {
                            // Block values are joined in SparseArray order with no separator, so a
                            // phrase split over two blocks loses its space: "TEN" then "THOUSAND"
                            // gives "TENTHOUSAND", which does not match "TEN THOUSA".
                            String recognizedText = "";
                            for (int i = 0; i < items.size(); i++) {
                                recognizedText += items.valueAt(i).getValue();
                            }

                            // Fragments are matched case-sensitively and the first match wins, so
                            // the order matters: "FORTY-FIVE KYATS" also contains "FIVE KYATS" and
                            // is caught only because its check comes first. If one frame shows
                            // both "TEN THOUSAND" and "ONE KYAT", ten thousand is reported.
                            if (recognizedText.contains("TEN THOUSA")) {
                                mTextView.setText(R.string.ten_thousand_kyat);
                            } else if (recognizedText.contains("FIVE THOUS")) {
                                mTextView.setText(R.string.five_thousand_kyat);
                            } else if (recognizedText.contains("ONE THOUSA")) {
                                mTextView.setText(R.string.one_thousand_kyat);
                            } else if (recognizedText.contains("FIVE HUNDR")) {
                                mTextView.setText(R.string.five_hundred_kyat);
                            } else if (recognizedText.contains("TWO HUNDRE")) {
                                mTextView.setText(R.string.two_hundred_kyat);
                            } else if (recognizedText.contains("ONE HUNDRE")) {
                                mTextView.setText(R.string.one_hundred_kyat);
                            } else if (recognizedText.contains("NINETY KYA")) {
                                mTextView.setText(R.string.ninty_kyat);
                            } else if (recognizedText.contains("FIFTY KYAT")) {
                                mTextView.setText(R.string.fifty_kyat);
                            } else if (recognizedText.contains("FORTY-FIVE")) {
                                mTextView.setText(R.string.forty_five_kyat);
                            } else if (recognizedText.contains("TWENTY KYA")) {
                                mTextView.setText(R.string.twenty_kyat);
                            } else if (recognizedText.contains("FIFTEEN KY")) {
                                mTextView.setText(R.string.fifteen_kyat);
                            } else if (recognizedText.contains("TEN KYATS")) {
                                mTextView.setText(R.string.ten_kyat);
                            } else if (recognizedText.contains("FIVE KYATS")) {
                                mTextView.setText(R.string.five_kyat);
                            } else if (recognizedText.contains("ONE KYAT")) {
                                mTextView.setText(R.string.one_kyat);
                            } else {
                                // Shown, and spoken like any other result, when text was found but
                                // no fragment matched.
                                mTextView.setText(R.string.not_found);
                            }

                            // Speech is queued only when the text differs from the last frame. For
                            // example, the same note over three frames is spoken once, while
                            // switching between a note and not_found speaks each change again.
                            if (!mTextView.getText().toString().equals(beforeText)) tts.speak(mTextView.getText().toString(), TextToSpeech.QUEUE_ADD, null, "DEFAULT");
                            beforeText = mTextView.getText().toString();
                        }
                    });
                }
            }
        });

        //カメラのセットアップ
        cameraSource = new CameraSource.Builder(getApplicationContext(), textRecognizer)
                .setFacing(Camera.CameraInfo.CAMERA_FACING_BACK)
                .setRequestedPreviewSize(1280, 1024)
                .setRequestedFps(2.0f)
                .setFlashMode(null)
                .setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)
                .build();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // Play Services availability is checked on every resume, because the text recognizer
        // depends on it. When it is missing, its error dialog, if there is one, is shown but the
        // activity keeps running.
        int code = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(
                getApplicationContext());
        if (code != ConnectionResult.SUCCESS) {
            Dialog dialog =
                    GoogleApiAvailability.getInstance().getErrorDialog(this, code, RC_HANDLE_GMS);
            if (dialog != null) {
                dialog.show();
            }
        }
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // mainTask may never have run, for instance when the permission was denied, so the source
        // can still be null.
        if (cameraSource != null) {
            cameraSource.release();
            cameraSource = null;
        }
        if (tts != null){
            // Stops the speech engine created in onCreate so it does not outlive the activity.
            tts.shutdown();
        }
    }
    
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        if (requestCode == REQUEST_CODE_ASK_PERMISSIONS) {
            boolean permissionGranted = grantResults.length > 0;
            for (int i = 0; i < grantResults.length; i++) {
                // Any single denial fails the whole request, and so does an empty result array, as
                // given when the request is cancelled.
                permissionGranted &= grantResults[i] != PackageManager.PERMISSION_DENIED;
            }
            // A denial gives no retry here; the dialog's OK button closes the activity.
            if (!permissionGranted) {
                AlertDialog dialog = new AlertDialog.Builder(MainActivity.this).create();
                dialog.setTitle(getText(R.string.app_name));
                dialog.setMessage(getText(R.string.decline_permission));
                dialog.setButton(DialogInterface.BUTTON_NEUTRAL, getText(R.string.ok),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                finish();
                            }
                        });
                dialog.show();
            } else {
                // mainTask also handles a preview surface that already exists by starting the
                // camera at once.
                mainTask();
            }
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        //メニューの記述
        getMenuInflater().inflate(R.menu.main, menu);
        // Returning true makes the inflated menu visible.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        //メニューアイテムが選択された時の処理
        int id = item.getItemId();

        //ユーザーガイドが押された場合、UserGuideActivityに遷移する
        if (id == R.id.userguide) {
            Intent intent = new Intent(this, UserGuideActivity.class);
            startActivity(intent);
            return true;
        }

        //アバウトが押された場合、AboutActivityに遷移する
        if (id == R.id.menuabout) {
            Intent intent = new Intent(this, AboutActivity.class);
            startActivity(intent);
            return true;
        }
        // Items other than the guide and the about entry are left to the default handling.
        return super.onOptionsItemSelected(item);
    }
}
