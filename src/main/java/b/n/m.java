package b.n;

import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.MutableLiveData;

/**
 * androidx MutableLiveData under the name the minified code uses: e is observe, i is setValue.
 */
public class m<T> extends MutableLiveData<T> {

    public void e(LifecycleOwner owner, n<? super T> observer) {
        observe(owner, observer);
    }

    public void i(T value) {
        setValue(value);
    }
}
