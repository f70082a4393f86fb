package b.n;

import androidx.lifecycle.Observer;

/**
 * androidx Observer under the name the minified code uses: a receives each value.
 */
public interface n<T> extends Observer<T> {

    void a(T value);

    @Override
    default void onChanged(T value) {
        a(value);
    }
}
