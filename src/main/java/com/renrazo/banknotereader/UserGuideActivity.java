/*
 * Shows the user guide layout and, on each creation, stores isFirstRun as false in the private
 * PREFERENCE preferences.
 */
package com.renrazo.banknotereader;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

public class UserGuideActivity extends AppCompatActivity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_guide);

        //ガイドを表示したことを記録し、次回以降の起動では自動で開かない
        getSharedPreferences("PREFERENCE", MODE_PRIVATE).edit()
                .putBoolean("isFirstRun", false).apply();
    }
}
