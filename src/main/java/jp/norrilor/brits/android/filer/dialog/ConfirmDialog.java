package jp.norrilor.brits.android.filer.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.DialogInterface;
import android.os.Bundle;

/**
 * Message or list dialog built by Builder. A button or a list item is reported through
 * onDialogButtonClicked; back or an outside touch through onDialogDismissed. The result goes to the
 * target fragment when it implements DialogResultListener, else to the activity.
 */
public class ConfirmDialog extends DialogFragment implements DialogInterface.OnClickListener {

    public interface DialogResultListener {
        void onDialogDismissed(String tag, Bundle args);

        void onDialogButtonClicked(String tag, Bundle args, int which, boolean checked);
    }

    private static final String KEY_TITLE = "title";
    private static final String KEY_MESSAGE = "message";
    private static final String KEY_POSITIVE = "positive";
    private static final String KEY_NEGATIVE = "negative";
    private static final String KEY_ITEMS = "items";
    private static final String KEY_CHECKED_ITEM = "checked_item";
    private static final String KEY_CANCELABLE = "cancelable";
    private static final String KEY_PARAMS = "params";

    /**
     * Collects the dialog settings; build() puts them in the fragment arguments so they survive
     * re-creation.
     */
    public static class Builder {
        private final Bundle args = new Bundle();
        private Fragment target;
        private int requestCode;

        public Builder setTitle(String title) {
            args.putString(KEY_TITLE, title);
            return this;
        }

        public Builder setMessage(String message) {
            args.putString(KEY_MESSAGE, message);
            return this;
        }

        public Builder setPositiveButton(String label) {
            args.putString(KEY_POSITIVE, label);
            return this;
        }

        public Builder setNegativeButton(String label) {
            args.putString(KEY_NEGATIVE, label);
            return this;
        }

        /**
         * A plain list; the chosen index comes back as which.
         */
        public Builder setItems(CharSequence[] items) {
            return setItems(items, -1);
        }

        /**
         * A single-choice list with checkedItem preselected; -1 preselects nothing and shows a plain
         * list.
         */
        public Builder setItems(CharSequence[] items, int checkedItem) {
            args.putCharSequenceArray(KEY_ITEMS, items);
            args.putInt(KEY_CHECKED_ITEM, checkedItem);
            return this;
        }

        public Builder setCancelable(boolean cancelable) {
            args.putBoolean(KEY_CANCELABLE, cancelable);
            return this;
        }

        /**
         * These arguments are handed back unchanged with the result.
         */
        public Builder setArguments(Bundle params) {
            args.putBundle(KEY_PARAMS, params);
            return this;
        }

        public Builder setTargetFragment(Fragment fragment, int requestCode) {
            this.target = fragment;
            this.requestCode = requestCode;
            return this;
        }

        public ConfirmDialog build() {
            ConfirmDialog dialog = new ConfirmDialog();
            dialog.setArguments(new Bundle(args));
            if (target != null) {
                dialog.setTargetFragment(target, requestCode);
            }
            return dialog;
        }
    }

    /**
     * Target fragment first, then the activity; null when neither listens.
     */
    private DialogResultListener getListener() {
        if (getTargetFragment() instanceof DialogResultListener) {
            return (DialogResultListener) getTargetFragment();
        } else if (getActivity() instanceof DialogResultListener) {
            return (DialogResultListener) getActivity();
        }
        return null;
    }

    private Bundle getParams() {
        return getArguments().getBundle(KEY_PARAMS);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setCancelable(getArguments().getBoolean(KEY_CANCELABLE, true));
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(args.getString(KEY_TITLE));
        CharSequence[] items = args.getCharSequenceArray(KEY_ITEMS);
        if (items != null) {
            int checkedItem = args.getInt(KEY_CHECKED_ITEM, -1);
            if (checkedItem >= 0) {
                builder.setSingleChoiceItems(items, checkedItem, this);
            } else {
                builder.setItems(items, this);
            }
        } else {
            builder.setMessage(args.getString(KEY_MESSAGE));
        }
        if (args.containsKey(KEY_POSITIVE)) {
            builder.setPositiveButton(args.getString(KEY_POSITIVE), this);
        }
        if (args.containsKey(KEY_NEGATIVE)) {
            builder.setNegativeButton(args.getString(KEY_NEGATIVE), this);
        }
        return builder.create();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        DialogResultListener listener = getListener();
        if (listener != null) {
            listener.onDialogButtonClicked(getTag(), getParams(), which, false);
        }
        // A single-choice list does not close by itself.
        if (which >= 0) {
            dismissAllowingStateLoss();
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        DialogResultListener listener = getListener();
        if (listener != null) {
            listener.onDialogDismissed(getTag(), getParams());
        }
    }
}
