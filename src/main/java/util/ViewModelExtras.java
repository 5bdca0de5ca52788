package util;

import app.ApplicationKey;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.viewmodel.CreationExtras;
import androidx.lifecycle.viewmodel.MutableCreationExtras;

/**
 * The creation extras of the app's view models: the fragment's own, plus the application.
 */
public final class ViewModelExtras {

    private ViewModelExtras() {
    }

    public static CreationExtras create(Fragment fragment) {
        MutableCreationExtras extras = new MutableCreationExtras(fragment.getDefaultViewModelCreationExtras());
        extras.set(ApplicationKey.INSTANCE, fragment.requireActivity().getApplication());
        return extras;
    }
}
