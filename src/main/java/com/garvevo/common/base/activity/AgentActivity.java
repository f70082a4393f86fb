/*
 * Lets callers open a fragment without an activity of their own. The static starters put the
 * fragment's class name and an optional bundle into the intent, and onCreate rebuilds that class
 * through the fragment factory and adds it to the content view.
 */
package com.garvevo.common.base.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

/**
 * Shows one fragment, given by class, over the whole window, with the bundle as its arguments.
 */
public class AgentActivity extends FragmentActivity {
    private static final String KEY_FRAGMENT = "KEY_FRAGMENT";
    private static final String KEY_ARGUMENTS = "KEY_ARGUMENTS";

    /**
     * Without arguments the fragment gets a null bundle.
     */
    public static void start(Context context, Class<? extends Fragment> fragment) {
        startFragment(context, fragment, null);
    }

    public static void startFragment(Context context, Class<? extends Fragment> fragment, Bundle arguments) {
        Intent intent = new Intent(context, AgentActivity.class);
        // Only the name travels; the fragment factory rebuilds the instance from it, which needs a
        // public no-argument constructor.
        intent.putExtra(KEY_FRAGMENT, fragment.getName());
        intent.putExtra(KEY_ARGUMENTS, arguments);
        if (!(context instanceof Activity)) {
            // Starting an activity from a context that is not an activity, such as the
            // application, needs a new task.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // After a re-creation the fragment manager restores the fragment itself.
        if (savedInstanceState != null) {
            return;
        }
        Fragment fragment = getSupportFragmentManager().getFragmentFactory()
                .instantiate(getClassLoader(), getIntent().getStringExtra(KEY_FRAGMENT));
        fragment.setArguments(getIntent().getBundleExtra(KEY_ARGUMENTS));
        // Added to android.R.id.content, so this activity sets no layout of its own.
        getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commit();
    }
}
