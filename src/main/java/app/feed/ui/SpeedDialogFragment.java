/*
 * Shows a single-choice dialog of the layout entries with the module's current layout checked.
 * Picking one stores it for moduleId in the database, tells listener and closes the dialog.
 * Callers set moduleId, module and listener on the fields before showing it. The extra dismiss
 * listener runs after the fragment's own dismissal handling.
 */
package app.feed.ui;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import com.appyet.context.ApplicationContext;
import com.appyet.data.Module;
import com.computer.science.information.technology.programming.languages.technical.books.R;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.util.Arrays;

/** Lists the item layouts; the one chosen is kept for the module and handed to the listener. */
public class SpeedDialogFragment extends DialogFragment {
    public interface Listener {
        void onLayoutSelected(String layout);
    }

    public Long moduleId;
    public Module module;
    public Listener listener;
    private DialogInterface.OnDismissListener onDismissListener;

    public static SpeedDialogFragment newInstance() {
        return new SpeedDialogFragment();
    }

    public void setOnDismissListener(DialogInterface.OnDismissListener listener) {
        onDismissListener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final String[] layouts = getResources().getStringArray(R.array.layout_values);
        // With no module, or a layout not in layout_values, indexOf gives -1, so no entry is
        // checked.
        int checked = Arrays.asList(layouts).indexOf(module == null ? null : module.getLayout());
        return new MaterialAlertDialogBuilder(requireActivity()).setTitle(R.string.layout)
                .setSingleChoiceItems(R.array.layout_entries, checked, (dialog, which) -> {
                    ((ApplicationContext) requireContext().getApplicationContext()).database.setModuleLayout(moduleId, layouts[which]);
                    // listener is called without a null check, so it must be set before the user
                    // can pick.
                    listener.onLayoutSelected(layouts[which]);
                    dismiss();
                }).create();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if (onDismissListener != null) onDismissListener.onDismiss(dialog);
    }
}
