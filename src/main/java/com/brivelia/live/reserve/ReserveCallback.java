/*
 * Receives the choice made in ReserveManager.showReserveDialog; onDismiss follows every close of
 * the dialog, coming after onCancel or onReserve when confirm was pressed.
 */
package com.brivelia.live.reserve;

/**
 * The choice made in the reserve dialog.
 */
public interface ReserveCallback {
    /** the reserved programme is to be reserved no more */
    void onCancel(ReserveItem reserve);

    /** reserve the programme; conflict, if not null, is the reservation at the same time it replaces */
    void onReserve(ReserveItem reserve, ReserveItem conflict);

    void onDismiss();
}
