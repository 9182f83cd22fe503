/*
 * Callback that receives one untyped object when an event is reported.
 */
package com.company.product;

interface OnNotifyEventListener {
    void onNotify(Object obj);
}
