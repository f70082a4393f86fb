/*
 * Generic base for screens that pair a fragment with a ViewModel: the ViewModel class is read by
 * reflection from the subclass's type argument, and the view hooks run in a fixed order once the
 * view exists.
 */
package common.base.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

import java.lang.reflect.ParameterizedType;

/**
 * Makes viewModel from the type argument, inflates getLayoutId(), then calls initViews(view),
 * observeData() and loadData().
 */
public abstract class BaseFragment<VM extends ViewModel> extends Fragment {
    /**
     * Set in onCreate, so it is ready before any view method runs.
     */
    protected VM viewModel;

    public abstract int getLayoutId();

    public abstract void initViews(View view);

    public abstract void observeData();

    public abstract void loadData();

    @SuppressWarnings("unchecked")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needs a subclass that extends BaseFragment directly with a concrete class, such as
        // MyFragment extends BaseFragment<MeasureViewModel>; an intermediate non-generic subclass
        // or a type variable makes this cast fail.
        Class<VM> type = (Class<VM>) ((ParameterizedType) getClass().getGenericSuperclass()).getActualTypeArguments()[0];
        // Scoped to this fragment, so the same instance comes back after a configuration change.
        viewModel = new ViewModelProvider(this).get(type);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(getLayoutId(), container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initViews(view);
        // Views are set up before observing so observers can write to them, and loading comes last
        // so its results find observers in place.
        observeData();
        loadData();
    }
}
