/*
 * Base for themed dialogs: subclasses give the layout and set up their views, and may override the
 * window size, which otherwise wraps the content on both axes.
 */
package app.core.common.base.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.ViewGroup;

/**
 * Sets getLayoutId() as content, sizes the window with getWindowWidth() and getWindowHeight(),
 * then calls initView().
 */
public abstract class BaseDialog extends Dialog {

    public BaseDialog(Context context, int themeResId) {
        super(context, themeResId);
    }

    public abstract int getLayoutId();

    public abstract void initView();

    public int getWindowWidth() {
        return ViewGroup.LayoutParams.WRAP_CONTENT;
    }

    public int getWindowHeight() {
        return ViewGroup.LayoutParams.WRAP_CONTENT;
    }

    public void initWindow() {
        getWindow().setLayout(getWindowWidth(), getWindowHeight());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getLayoutId());
        // Sizing follows setContentView and comes before initView, so initView sees the inflated
        // content in a window already at its final size.
        initWindow();
        initView();
    }
}
