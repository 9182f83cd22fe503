/*
 * Callback interface that reports a contacts total size and changes in the amount read.
 */
package com.Belrevik.Interfaces;

public interface IContactsProgress {
    void OnContactsSizeReceived(int size);
    void OnContactsReadSizeChanged(int ReadSize);
}
