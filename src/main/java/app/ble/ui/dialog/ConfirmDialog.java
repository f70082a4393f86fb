/*
 * Confirmation dialog with a title, a message and up to two buttons. Setters store their values
 * and update the views only once those exist; initView applies the stored values, so text set
 * before the views are created still shows. Empty or null text hides the matching view. Each
 * button cancels the dialog, then calls its listener if one is set. showConfirm builds and shows a
 * dialog with one positive button.
 */
package app.ble.ui.dialog;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.core.common.base.dialog.BaseDialog;

import com.garvevo.blu.turn.R;

public class ConfirmDialog extends BaseDialog {
    private ConfirmListener positiveListener;
    private ConfirmListener negativeListener;
    /**
     * Stored so initView can apply them whenever the views are created; empty or null text hides
     * the matching view.
     */
    private String title, message, positiveText, negativeText;
    private TextView titleView, messageView, positiveButton, negativeButton;

    public ConfirmDialog(Context context) {
        super(context, R.style.CommonDialog);
    }

    /**
     * negativeText is never set here, so initView hides the negative button and only the positive
     * action is offered.
     */
    public static ConfirmDialog showConfirm(Context context, String title, String message, String buttonText, ConfirmDialog.ConfirmListener listener) {
        ConfirmDialog dialog = new ConfirmDialog(context);
        dialog.setTitleText(title);
        dialog.setMessage(message);
        dialog.setPositiveAction(buttonText, listener);
        dialog.show();
        return dialog;
    }

    @Override
    public void initView() {
        negativeButton = findViewById(R.id.btnNegtive);
        positiveButton = findViewById(R.id.btnPositive);
        titleView = findViewById(R.id.tvTitle);
        messageView = findViewById(R.id.tvMsg);
        negativeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancelled before the listener runs; cancel also dismisses the dialog and fires
                // any cancel listener.
                cancel();
                if (negativeListener != null) {
                    negativeListener.onConfirm(ConfirmDialog.this);
                }
            }
        });
        positiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancel();
                if (positiveListener != null) {
                    positiveListener.onConfirm(ConfirmDialog.this);
                }
            }
        });
        if (!TextUtils.isEmpty(title)) {
            titleView.setText(title);
            titleView.setVisibility(View.VISIBLE);
        } else {
            titleView.setVisibility(View.GONE);
        }
        if (!TextUtils.isEmpty(message)) {
            messageView.setText(message);
            messageView.setVisibility(View.VISIBLE);
        } else {
            messageView.setVisibility(View.GONE);
        }
        if (!TextUtils.isEmpty(negativeText)) {
            negativeButton.setVisibility(View.VISIBLE);
            negativeButton.setText(negativeText);
        } else {
            negativeButton.setVisibility(View.GONE);
        }
        if (!TextUtils.isEmpty(positiveText)) {
            positiveButton.setVisibility(View.VISIBLE);
            positiveButton.setText(positiveText);
        } else {
            positiveButton.setVisibility(View.GONE);
        }
    }

    @Override
    public void initWindow() {
        super.initWindow();
        // Black at alpha 0x99 (about 60%) fills the window behind the content as a dimmed
        // backdrop.
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#99000000")));
    }

    @Override
    public int getLayoutId() {
        return R.layout.dialog_confirm;
    }

    @Override
    public int getWindowWidth() {
        // The window covers the whole screen in both directions, so the dimmed background spans
        // it.
        return ViewGroup.LayoutParams.MATCH_PARENT;
    }

    @Override
    public int getWindowHeight() {
        return ViewGroup.LayoutParams.MATCH_PARENT;
    }

    public ConfirmDialog setMessage(String message) {
        this.message = message;
        if (messageView != null) {
            messageView.setText(message);
            if (TextUtils.isEmpty(message)) {
                messageView.setVisibility(View.GONE);
            } else {
                messageView.setVisibility(View.VISIBLE);
            }
        }
        return this;
    }

    /**
     * When the views exist it shows the button even for empty text; only initView hides an empty
     * positive button.
     */
    public ConfirmDialog setPositiveAction(String text, ConfirmListener listener) {
        this.positiveText = text;
        this.positiveListener = listener;
        if (positiveButton != null) {
            positiveButton.setText(text);
            positiveButton.setVisibility(View.VISIBLE);
        }
        return this;
    }

    public ConfirmDialog setTitleText(String titleText) {
        this.title = titleText;
        if (titleView != null) {
            titleView.setText(titleText);
            if (TextUtils.isEmpty(titleText)) {
                titleView.setVisibility(View.GONE);
            } else {
                titleView.setVisibility(View.VISIBLE);
            }
        }
        return this;
    }


    public interface ConfirmListener {
        void onConfirm(ConfirmDialog dialog);
    }
}
