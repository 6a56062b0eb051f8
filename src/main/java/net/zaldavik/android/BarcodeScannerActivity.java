/*
 * Hosts a camera barcode scanner under a toolbar with rounded bottom corners. The journeyapps
 * CaptureManager drives the DecoratedBarcodeView, takes its settings from the launching intent and
 * starts a single decode. Each lifecycle callback is forwarded to the manager so the camera is
 * opened on resume, released on pause and cleaned up on destroy.
 */
package net.zaldavik.android;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.shape.CornerFamily;
import com.google.android.material.shape.MaterialShapeDrawable;
import com.journeyapps.barcodescanner.CaptureManager;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;

public class BarcodeScannerActivity extends AppCompatActivity {

    public CaptureManager captureManager;
    public DecoratedBarcodeView barcodeView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_barcode_scanner);

        Window window = this.getWindow();
        View decor = window.getDecorView();
        WindowInsetsControllerCompat windowInsetsController = new WindowInsetsControllerCompat(window, decor);
        // Passing false asks for light icons, which stay readable on the black status bar set
        // next.
        windowInsetsController.setAppearanceLightStatusBars(false);
        window.setStatusBarColor(getResources().getColor(R.color.black));

        MaterialToolbar toolbar = findViewById(R.id.toolbar_barcode);
        // The drawable is tinted, then given 40-pixel rounded bottom corners through a rebuilt
        // shape model, and finally used as the toolbar background.
        MaterialShapeDrawable shapeDrawable = new MaterialShapeDrawable();
        shapeDrawable.setTint(getResources().getColor(R.color.barcode_911));
        toolbar.setNavigationIcon(ContextCompat.getDrawable(this, R.drawable.ic_left_arrow_back_24px));

        shapeDrawable.setShapeAppearanceModel(
                shapeDrawable.getShapeAppearanceModel()
                        .toBuilder()
                        .setBottomRightCorner(CornerFamily.ROUNDED, 40)
                        .setBottomLeftCorner(CornerFamily.ROUNDED, 40)
                        .build());

        toolbar.setBackground(shapeDrawable);
        toolbar.setTitle("Scan Barcode");
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        // The action bar is not null here because setSupportActionBar has just installed the
        // toolbar. Enabling home-as-up shows the back arrow handled in onSupportNavigateUp.
        actionBar.setDisplayHomeAsUpEnabled(true);

        barcodeView = findViewById(R.id.barcode_scanner);
        captureManager = new CaptureManager(this, barcodeView);
        // Passing savedInstanceState lets the manager restore its own saved state when the
        // activity is re-created. decode() then starts scanning.
        captureManager.initializeFromIntent(getIntent(), savedInstanceState);
        captureManager.decode();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        captureManager.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The scanner view gets each key first. Only keys it does not consume reach the default
        // handling.
        return barcodeView.onKeyDown(keyCode, event) || super.onKeyDown(keyCode, event);
    }

    @Override
    public void onPause() {
        super.onPause();
        captureManager.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        captureManager.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        captureManager.onSaveInstanceState(outState);
    }


    @Override
    public boolean onSupportNavigateUp() {
        // The toolbar's up arrow behaves exactly like the back button.
        onBackPressed();
        return true;
    }
}
