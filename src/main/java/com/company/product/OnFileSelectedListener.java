/*
 * Callback receiving a chosen file's path together with a description string.
 */
package com.company.product;

interface OnFileSelectedListener {
    void onSelected(String pathTo, String desc);
}
