/*
 * Callback that receives a path string when a path change is reported.
 */
package com.company.product;

interface OnPathChangedListener {
    void onChanged(String pathTo);
}
