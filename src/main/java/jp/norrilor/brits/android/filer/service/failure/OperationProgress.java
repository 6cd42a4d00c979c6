/*
 * Holds one file operation as a plain data object with public mutable fields and no logic of its
 * own. The request fields (type, items, target, overwrite, policy, encoding) describe what to do.
 * Action, total and processed describe how far it has got, so one object serves as both the queued
 * job and its progress record.
 */
package jp.norrilor.brits.android.filer.service.failure;

import java.util.List;

import jp.norrilor.brits.android.filer.model.file.FileEntry;

/**
 * One file operation queued on FileOperationService, and its progress while it runs.
 * The caller fills in the request fields; OperationManager updates action, total and processed.
 */
public class OperationProgress {
    /** Operation type: 0 delete, 1 copy, 2 move, 3 extract, 4 compress. */
    public int type;
    /** Items the operation acts on: the files to delete, copy, move or compress, or the archive to extract. */
    public List<FileEntry> items;
    /** Destination folder for copy, move and extract; the zip file for compress. */
    public FileEntry target;
    /** True replaces (or merges into) an existing entry of the same name; false skips it. */
    public boolean overwrite;
    /** How a replaced entry is written: 0 replaces it, 1 keeps both by writing under a new name. */
    public int policy;
    /** Charset name of the entry names in an archive to extract. Null uses the zip encoding setting. */
    public String encoding;
    /** Type of the step running now (same codes as type; a move across volumes copies, then deletes). */
    public int action;
    /** Number of files and folders the operation handles, and how many of them are done. */
    public int total;
    /**
     * Nothing here keeps processed within 0 to total or keeps action equal to type; whoever
     * updates the fields has to hold those ranges.
     */
    public int processed;
}
