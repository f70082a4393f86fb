/*
 * Spinner dialog. When its views are set up, it starts rotating the loading image through
 * RotationAnimator with duration 1500, and it stops the rotation when the dialog is dismissed.
 */
package app.ble.ui.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.widget.ImageView;

import app.core.common.base.dialog.BaseDialog;
import app.util.RotationAnimator;

import com.garvevo.blu.turn.R;

public class LoadingDialog extends BaseDialog {
    private ImageView loadingImage;

    public LoadingDialog(Context context) {
        super(context, R.style.CommonDialog);
    }

    @Override
    public void initView() {
        loadingImage = findViewById(R.id.ivLoading);
        RotationAnimator.startRotationWithDuration(loadingImage, 1500);
        // A dialog holds a single dismiss listener, so one set after this replaces it and the
        // rotation is no longer stopped on dismiss.
        setOnDismissListener(new OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                RotationAnimator.stopRotation(loadingImage);
            }
        });
    }

    @Override
    public int getLayoutId() {
        return R.layout.dialog_loading;
    }
}
