package com.jalvirix.listener;

/**
 * The callbacks carry no arguments, so implementers must re-read the changed data themselves.
 */
public interface OnDetailItemListener {
    /**
     * Changes to a family's medical record details: an attachment added or removed, the record
     * list refreshed from the server, or the member's info updated.
     */
    public void onDetailItemAdd();

    public void onDetailItemRemove();

    public void onRecordsRefreshed();

    public void onUpdateInfo();
}
