/*
 * Wraps one menu or list navigation command (function, display mode, item ID and count) in an
 * XcmpMenuOrListNavigRequest and sends it over the IXcmp link.
 */
package com.Belrevik.Controllers;

import com.Belrevik.Enum.DisplayMode;
import com.Belrevik.Enum.MenuOrListFunction;
import com.Belrevik.IXcmp;
import com.Belrevik.Interfaces.IMenu;
import com.Belrevik.Messages.XcmpMenuOrListNavigRequest;
import com.Pelletro.Delegates.MessageSendStatusDelegate;

public class Menu implements IMenu {
    private IXcmp _xcmp;

    public Menu(IXcmp xcmp) {
        _xcmp = xcmp;
    }

    @Override
    public void SendMenuOrListNavigRequest(MenuOrListFunction MLNFunc, DisplayMode displayMode, short itemID, short count, MessageSendStatusDelegate callback) {
        // Nothing is sent while disconnected, and the context passed to Send is always null.
        if (_xcmp.IsConnected()) {
            XcmpMenuOrListNavigRequest xcmpMenuNavigationReq = new XcmpMenuOrListNavigRequest(MLNFunc, displayMode, itemID, count);
            _xcmp.Send(xcmpMenuNavigationReq, callback, null);
        }
    }
}
