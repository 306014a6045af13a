/*
 * Callback that receives a chosen color as an int.
 */
package com.selletor.colortrax;

public interface ColorSelectListener
{
    void onColorChanged(int color);

}
