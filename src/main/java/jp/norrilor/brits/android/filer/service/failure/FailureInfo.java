/*
 * Holds the result of a failed file operation as an integer code, an optional FileEntry and a
 * failure count, and travels between Android components as a Parcelable through CREATOR.
 * getMessage maps the code to a localized string for display.
 */
package jp.norrilor.brits.android.filer.service.failure;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import jp.norrilor.brits.android.filer.model.file.FileEntry;
import jp.norrilor.brits.android.filer.free.R;

public class FailureInfo implements Parcelable {
    private int code;
    private FileEntry location = null;
    /** Number of items that failed in the operation; code and location describe the first one. */
    private int errorCount = 0;

    /**
     * Parcel uses CREATOR to rebuild instances; createFromParcel goes through the Parcel
     * constructor, so field order is defined there and in writeToParcel together.
     */
    public static final Creator<FailureInfo> CREATOR = new Creator<FailureInfo>() {
        @Override
        public FailureInfo createFromParcel(Parcel parcel) {
            return new FailureInfo(parcel);
        }

        @Override
        public FailureInfo[] newArray(int size) {
            return new FailureInfo[size];
        }
    };

    /**
     * With the no-argument constructor the code stays 0, which getMessage does not list, so it
     * yields the generic R.string.fail text.
     */
    public FailureInfo(){}

    public FailureInfo(int code){
        setCode(code);
    }
    public FailureInfo(Parcel parcel){
        // The Parcel constructor reads fields in the order writeToParcel writes them: the code
        // first, then the location, then the error count.
        this.code = parcel.readInt();
        this.location = parcel.readParcelable(FileEntry.class.getClassLoader());
        this.errorCount = parcel.readInt();
    }

    public void setCode(int code){
        this.code = code;
    }
    public int getCode(){
        return this.code;
    }

    public String getMessage(Context context){
        // Any code without a case below, for example 0 or 103, keeps this generic failure message.
        int res = R.string.fail;
        switch (code){
            case 104:
                res = R.string.msg_fail_access_denied;
                break;
            case 102:
                res = R.string.msg_fail_same_file;
                break;
            case 106:
                res = R.string.msg_fail_invalid_path;
                break;
            case 101:
                res = R.string.msg_fail_sub_folder;
                break;
            case 105:
                res = R.string.msg_fail_encoding;
                break;
        }
        return context.getString(res);
    }

    public void setLocation(FileEntry location){
        this.location = location;
    }
    public FileEntry getLocation(){
        return this.location;
    }

    public void setErrorCount(int errorCount){
        this.errorCount = errorCount;
    }
    public int getErrorCount(){
        return this.errorCount;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // This write order is the contract with the Parcel constructor; reordering either side
        // shifts every later field read.
        parcel.writeInt(this.code);
        if(this.location != null){
            parcel.writeParcelable(this.location, 0);
        }else{
            parcel.writeSerializable(null);
        }
        parcel.writeInt(this.errorCount);
    }
}
