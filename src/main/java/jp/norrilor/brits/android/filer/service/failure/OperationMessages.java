/*
 * Maps the numeric operation codes shared with OperationProgress.type and OperationProgress.action
 * to string resource ids. The two methods use the same codes, so one code yields a matching title
 * and running-step text, and any code outside 0 to 4 yields R.string.unknown from both.
 */
package jp.norrilor.brits.android.filer.service.failure;

import jp.norrilor.brits.android.filer.free.R;

/**
 * String resources that describe a file operation to the user.
 */
public class OperationMessages {

    private OperationMessages() {
    }

    /**
     * Title of an operation, for example "Copy", by type (0 delete, 1 copy, 2 move, 3 extract,
     * 4 compress). An unknown type gives "unknown".
     */
    public static int getTitleRes(int type) {
        // Returns an R.string id, not text, so the caller resolves it against its own resources.
        // For example, type 2 gives R.string.move, and 7 falls to the default branch.
        switch (type) {
            case 0:
                return R.string.delete;
            case 1:
                return R.string.copy;
            case 2:
                return R.string.move;
            case 3:
                return R.string.extract;
            case 4:
                return R.string.compress;
            default:
                return R.string.unknown;
        }
    }

    /**
     * Text of the running step, for example "Copying…", by the same codes as getTitleRes.
     */
    public static int getActionText(int action) {
        // Same codes as getTitleRes. For example, action 3 gives R.string.extracting.
        switch (action) {
            case 0:
                return R.string.deleting;
            case 1:
                return R.string.copying;
            case 2:
                return R.string.moving;
            case 3:
                return R.string.extracting;
            case 4:
                return R.string.compressing;
            default:
                return R.string.unknown;
        }
    }
}
