/*
 * Contract with one method that sends a menu or list navigation request from a function, display
 * mode, item number, maximum displayed items and a send-status delegate.
 */
package com.Belrevik.Interfaces;

import com.Belrevik.Enum.DisplayMode;
import com.Belrevik.Enum.MenuOrListFunction;
import com.Pelletro.Delegates.MessageSendStatusDelegate;

public interface IMenu{
 void SendMenuOrListNavigRequest(MenuOrListFunction listFunction,
                                 DisplayMode DisplayMode, short ItemNum, short MaxDispItem,
                                 MessageSendStatusDelegate MessageSendStatusDelegate);
}
