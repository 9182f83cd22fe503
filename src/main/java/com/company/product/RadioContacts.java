/*
 * Reads the radio's contact list by driving its on-screen menu over XCMP, one request at a time.
 * Each step sends a menu or display-text request with a send-status delegate; that delegate
 * records the request's transaction id and registers a reply listener, which checks opcode and id,
 * removes itself and sends the next request. The steps form one callback chain over shared state:
 * CurrentItem, ContactItems and DisplayTextMessage. For each entry it selects the item and checks
 * two display-text bytes to pick individual or group, selects entry 3 or 2 and the next item,
 * joins two pages of display text and parses a name and call id, then goes back up and moves on. A
 * 10-second timer restarted at each step and the end of the list both run Cancel, followed by
 * OnErrorLoadContacts or OnLoadContactsFinish.
 */
package com.company.product;

import android.util.Log;

import com.Garraria.Utils;
import com.Belrevik.Delegates.XcmpMessageReceived;
import com.Belrevik.Enum.CharacterEncodingTypeDataField;
import com.Belrevik.Enum.ClassDataField;
import com.Belrevik.Enum.DispTxtFunction;
import com.Belrevik.Enum.DispTxtToken;
import com.Belrevik.Enum.DisplayMode;
import com.Belrevik.Enum.DisplayRegionDataField;
import com.Belrevik.Enum.DisplayTimedDataField;
import com.Belrevik.Enum.MenuOrListFunction;
import com.Belrevik.Enum.XcmpOpcode;
import com.Belrevik.Interfaces.IContactsProgress;
import com.Belrevik.Messages.XcmpDataField;
import com.Belrevik.Messages.XcmpDisplayTextReply;
import com.Belrevik.Messages.XcmpMenuOrListNavigReply;
import com.Belrevik.Messages.XcmpMessage;
import com.Belrevik.Xcmp;
import com.Pelletro.Delegates.MessageSendStatusDelegate;
import com.Pelletro.Enums.SendStatus;
import com.Pelletro.Messages.XnlMessage;
import com.Pelletro.Xnl;
import com.motorola.Console;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Timer;
import java.util.TimerTask;

public class RadioContacts {

    /**
     * Used as the empty value for request parameters, entry ids and the initial transaction ids.
     */
    private static final short NONE = 0;

    /**
     * Each language carries a two-letter code in the public code field.
     */
    public enum Locale {

        English("EN"),
        Portuguese("PT"),
        Italian("IT"),
        Russian("RU"),
        Deutsch("DE"),
        French("FR"),
        Arabic("AR"),
        Spanish("SP"),
        Turkish("TR"),
        Polish("PL");

        public String code;

        Locale(String code) {
            this.code = code;
        }

    }

    /**
     * The code field holds the number passed to each constant; the initializer value 1 is always
     * overwritten by the constructor.
     */
    public enum ContactType {
        Group(0),
        Individual(1),
        Call(2);

        public int code = 1;

        ContactType(int code) {
            this.code = code;
        }

    }

    /**
     * Inner class, so each item is tied to this RadioContacts instance; items are created only in
     * QueryMenuListItems.
     */
    public class ContactItem {
        /**
         * 1-based list position, sent as the Select_Item_ID parameter when the contact is opened.
         */
        short EntryID = NONE;
        String Name = "";
        /**
         * Set to -1 when the display text cannot be parsed; only items with another value are
         * added to contactsToSend.
         */
        int CallId = 0;
        /**
         * Entry selected inside the opened contact: 2 for a group, 3 for an individual, set by the
         * type checks.
         */
        short ViewNumberEntryID = NONE;
        public ContactType Type = ContactType.Individual;
    }

    /**
     * Nothing is sent here; the load begins with LoadContacts.
     */
    public RadioContacts(Xcmp xcmp) {
        this.xcmp = xcmp;
    }

    /**
     * Ends a load: runs on timeout (on the Timer's thread), after the last entry, or when a caller
     * aborts. Removing the reply listeners stops late replies from advancing the chain, and
     * removing the queued XNL messages with these callbacks stops their send-status delegates from
     * registering listeners again.
     */
    public void Cancel() {
        stopTimer();

        if (xcmp!=null){

            xcmp.OnMessageReceived.Remove(Xcmp_GoToContacts);

            xcmp.OnMessageReceived.Remove(Xcmp_OnAfterChangePageOnDisplayTextReply);

            xcmp.OnMessageReceived.Remove(Xcmp_OnContactTypeReply);

            xcmp.OnMessageReceived.Remove(Xcmp_OnFirstPageOnDisplayTextReply);

            xcmp.OnMessageReceived.Remove(Xcmp_OnGoToMainMenu);

            xcmp.OnMessageReceived.Remove(Xcmp_OnGoToMenuDownReply);

            xcmp.OnMessageReceived.Remove(Xcmp_OnGoToViewNumberReply);

            xcmp.OnMessageReceived.Remove(Xcmp_OnLastPageOnDisplayTextReply);

            xcmp.OnMessageReceived.Remove(Xcmp_OnMenuListBackReply);

            xcmp.OnMessageReceived.Remove(Xcmp_OnNumberOfItemsReply);

            xcmp.OnMessageReceived.Remove(Xcmp_OnSelectItem);

            xcmp.OnMessageReceived.Remove(Xcmp_ContactOnDisplayTextReply);

            // The XNL layer holds the queued messages whose send-status callbacks are removed
            // below.
            Xnl xnl = (Xnl) xcmp.getXnl();
            if(xnl!=null) {
                xnl.RemoveMsgWithCAllback(Handle_NumberOfItems);
                xnl.RemoveMsgWithCAllback(Handle_ContactType);
                xnl.RemoveMsgWithCAllback(Handle_GoToViewNumber);
                xnl.RemoveMsgWithCAllback(Handle_GoDown);
                xnl.RemoveMsgWithCAllback(Handle_FisrtPageOnDisplayText);
                xnl.RemoveMsgWithCAllback(Handle_AfterChangePageOnDisplayText);
                xnl.RemoveMsgWithCAllback(Handle_LastPageOnDisplayText);
                xnl.RemoveMsgWithCAllback(Handle_GoToMainMenu);
                xnl.RemoveMsgWithCAllback(Handle_GoToContacts);
                xnl.RemoveMsgWithCAllback(Handle_SelectItem);
                xnl.RemoveMsgWithCAllback(Handle_ContactOnDisplayText);
                xnl.RemoveMsgWithCAllback(Handle_MenuListBack);
            }
        }

        // Resets the entry index; contactsToSend is left as it is.
        CurrentItem = 0;

        Handle_NumberOfItems = null;
        Xcmp_OnNumberOfItemsReply = null;

        Handle_ContactType = null;
        Xcmp_OnContactTypeReply = null;

        Handle_GoToViewNumber = null;
        Xcmp_OnGoToViewNumberReply = null;

        Handle_GoDown = null;
        Xcmp_OnGoToMenuDownReply = null;

        Handle_FisrtPageOnDisplayText = null;
        Xcmp_OnFirstPageOnDisplayTextReply = null;

        Handle_AfterChangePageOnDisplayText = null;
        Xcmp_OnAfterChangePageOnDisplayTextReply = null;

        Handle_MenuListBack = null;
        Xcmp_OnLastPageOnDisplayTextReply = null;
        Handle_LastPageOnDisplayText = null;

        // Sent with no delegate, so its reply is not tracked by any listener here.
        if(xcmp!=null) xcmp.GetMenu().SendMenuOrListNavigRequest(MenuOrListFunction.Exit_MenuOrList, DisplayMode.Menu, (short)1, (short)0, null);
    }

    /**
     * OnLoadContactsFinish receives this instance after the last entry; OnErrorLoadContacts
     * receives 1 when the timer expires.
     */
    public IOnLoadContacts OnLoadContactsFinish;
    public IOnErrorLoadContacts OnErrorLoadContacts;


    /**
     * One timer at a time: each step replaces it, so it measures the wait for the current reply
     * only.
     */
    Timer answerTimer;
    /**
     * cancel stops the pending task and purge drops cancelled tasks from the queue; safe to call
     * before any timer exists.
     */
    private void stopTimer() {
        if (answerTimer != null) {
            answerTimer.cancel();
            answerTimer.purge();
        }
    }
    /**
     * Restarted before every request, so the load fails only if one step goes 10 seconds with no
     * progress, not when the whole load takes longer.
     */
    private void startNewTimer() {
        stopTimer();
        answerTimer = new Timer();
        answerTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Runs on the Timer's own thread; Cancel tears down listeners and leaves the menu
                // before the error callback runs.
                Cancel();
                if (OnErrorLoadContacts != null)
                    OnErrorLoadContacts.Invoke(1);
            }
        }, 10 * 1000);
    }

    Xcmp xcmp = null;

    /**
     * Each id is set by a send-status delegate and compared with the reply's XNL transaction id,
     * so replies to other requests are ignored.
     */
    private int Query_NumberOfItems_TransactionId = 0;
    private int Query_ListOfItems_TransactionId = 0;
    private int Query_ContactType_TransactionId = 0;
    private int GoToViewNumber_TransactionId = 0;
    private int FirstPage_DisplayText_TransactionId = 0;
    private int NextPage_DisplayText_Result_TransactionId = 0;
    private int LastPage_DisplayText_TransactionId = 0;
    private int MenuListBack_TransactionId = 0;
    private int GoToDownMenu_TransactionId = 0;

    /**
     * Contacts with a parsed call id, in list order; neither LoadContacts nor Cancel clears it, so
     * items from earlier loads remain.
     */
    ArrayList<ContactItem> contactsToSend = new ArrayList<>();

    /**
     * Not null-checked: it must be set before LoadContacts, as the list size and each progress
     * step are reported through it.
     */
    public IContactsProgress progressCallback;


    /**
     * Index into ContactItems of the entry being resolved; it also drives
     * OnContactsReadSizeChanged and the end-of-list test in BackToContacts.
     */
    private int CurrentItem = -1;

    /**
     * Requires xcmp to be non-null. First leaves any open menu, then the chain enters the menu and
     * queries the item count.
     */
    public void LoadContacts() {
        this.CurrentItem = 0;
        startNewTimer();
        xcmp.GetMenu().SendMenuOrListNavigRequest(MenuOrListFunction.Exit_MenuOrList, DisplayMode.Menu, (short) 1, NONE, Handle_GoToMainMenu);
    }

    /**
     * Runs when the request is sent; the listener is added only after the id is known, so the
     * reply can be matched.
     */
    private MessageSendStatusDelegate Handle_GoToMainMenu = new MessageSendStatusDelegate() {
        @Override
        public void run(XnlMessage msg, SendStatus status) {
            id_go_to_main_menu = msg.GetTransactionId();
            xcmp.OnMessageReceived.Add(Xcmp_OnGoToMainMenu);
        }
    };

    private int id_go_to_main_menu = NONE;
    private XcmpMessageReceived Xcmp_OnGoToMainMenu = new XcmpMessageReceived() {
        @Override
        public void run(XcmpMessage _msg, Object data) {
            // Both opcode and transaction id must match; any other navigation reply is ignored and
            // the listener stays registered.
            if (_msg.getXcmpOpcode() == XcmpOpcode.NAVREP.code && id_go_to_main_menu == _msg.getXnlMessage().GetTransactionId()) {
                xcmp.OnMessageReceived.Remove(Xcmp_OnGoToMainMenu);

                startNewTimer();
                // Enter_MenuOrList with parameter 1 opens the list whose items are counted next.
                xcmp.GetMenu().SendMenuOrListNavigRequest(MenuOrListFunction.Enter_MenuOrList, DisplayMode.Menu, (short) 1, NONE, Handle_GoToContacts);
            }
        }
    };


    private int id_go_to_contacts = NONE;
    private MessageSendStatusDelegate Handle_GoToContacts = new MessageSendStatusDelegate() {
        @Override
        public void run(XnlMessage msg, SendStatus status) {
            Console.WriteLine("RadioContants : Handle_GoToContacts");
            id_go_to_contacts = msg.GetTransactionId();
            xcmp.OnMessageReceived.Add(Xcmp_GoToContacts);
        }
    };
    private XcmpMessageReceived Xcmp_GoToContacts = new XcmpMessageReceived() {
        @Override
        public void run(XcmpMessage _msg, Object data) {
            if (_msg.getXcmpOpcode() == XcmpOpcode.NAVREP.code && id_go_to_contacts == _msg.getXnlMessage().GetTransactionId()) {
                xcmp.OnMessageReceived.Remove(Xcmp_GoToContacts);

                startNewTimer();
                // Asks the radio how many items the list in List mode holds.
                xcmp.GetMenu().SendMenuOrListNavigRequest(MenuOrListFunction.Query_NumberOfItems, DisplayMode.List, NONE, NONE, Handle_NumberOfItems);
            }
        }
    };

    private MessageSendStatusDelegate Handle_NumberOfItems = new MessageSendStatusDelegate() {
        @Override
        public void run(XnlMessage msg, SendStatus status) {
            Query_NumberOfItems_TransactionId = msg.GetTransactionId();
            xcmp.OnMessageReceived.Add(Xcmp_OnNumberOfItemsReply);
        }
    };

    private XcmpMessageReceived Xcmp_OnNumberOfItemsReply = new XcmpMessageReceived() {
        @Override
        public void run(XcmpMessage _msg, Object data) {
            if (_msg.getXcmpOpcode() == XcmpOpcode.NAVREP.code) {
                if (Query_NumberOfItems_TransactionId == _msg.getXnlMessage().GetTransactionId()) {
                    XcmpMenuOrListNavigReply msg = (XcmpMenuOrListNavigReply) _msg;
                    // Xcmp.NUMBER_OF_INVALID_MENU_CONTACT_ITEMS entries are excluded from the
                    // count. If none remain (size 0), no item request is sent, and the timer later
                    // fires Cancel and OnErrorLoadContacts(1) rather than OnLoadContactsFinish.
                    int size = msg.getNumberOfItems() - Xcmp.NUMBER_OF_INVALID_MENU_CONTACT_ITEMS;
                    ContactItems = new ContactItem[size];
                    progressCallback.OnContactsSizeReceived(size);
                    QueryMenuListItems((short) size);
                    xcmp.OnMessageReceived.Remove(Xcmp_OnNumberOfItemsReply);
                }
            }
        }
    };

    /**
     * One item per counted list entry, indexed by CurrentItem; filled in place as each entry is
     * resolved.
     */
    private ContactItem[] ContactItems;

    // Creates the contact items and starts resolving them one by one
    private void QueryMenuListItems(short size) {

        startNewTimer();
        // Entry ids run from 1 to size, so with size 3 the items get 1, 2 and 3.
        for (int i = 0; i < size; i++) {
            ContactItem item = new ContactItem();
            item.EntryID = (short) (i + 1); // Entry ids start from 1
            ContactItems[i] = item;
        }

        Log.d("TESTCONTACT", "Start resolve " + CurrentItem + " all items = "+size);
        ResolveContactType();
    }

    /**
     * Opens the current entry; when CurrentItem has passed the end nothing is sent.
     */
    private void ResolveContactType() {
        if (CurrentItem < ContactItems.length) {
            startNewTimer();
            xcmp.GetMenu().SendMenuOrListNavigRequest(MenuOrListFunction.Select_Item_ID, DisplayMode.List, ContactItems[CurrentItem].EntryID, NONE, Handle_SelectItem);
        }
    }

    private int selectItem_message_id = NONE;
    private MessageSendStatusDelegate Handle_SelectItem = new MessageSendStatusDelegate() {
        @Override
        public void run(XnlMessage msg, SendStatus status) {
            selectItem_message_id = msg.GetTransactionId();
            xcmp.OnMessageReceived.Add(Xcmp_OnSelectItem);
        }
    };

    private XcmpMessageReceived Xcmp_OnSelectItem = new XcmpMessageReceived() {
        @Override
        public void run(XcmpMessage _msg, Object data) {
            // After the entry is selected, the display text is read to tell individual from group.
            if (_msg.getXcmpOpcode() == XcmpOpcode.NAVREP.code && selectItem_message_id == _msg.getXnlMessage().GetTransactionId()) {
                Console.WriteLine("Xcmp_OnSelectItem " + CurrentItem);
                xcmp.OnMessageReceived.Remove(Xcmp_OnSelectItem);

                startNewTimer();
                startNewTimer();
                GetItemDisplayText(Handle_ContactOnDisplayText);
            }
        }
    };

    /**
     * Records the id of a contact-type query and registers its reply listener.
     */
    private MessageSendStatusDelegate Handle_ContactType = new MessageSendStatusDelegate() {
        @Override
        public void run(XnlMessage msg, SendStatus status) {
            Query_ContactType_TransactionId = msg.GetTransactionId();
            xcmp.OnMessageReceived.Add(Xcmp_OnContactTypeReply);
        }
    };

    private XcmpMessageReceived Xcmp_OnContactTypeReply = new XcmpMessageReceived() {
        @Override
        public void run(XcmpMessage _msg, Object data) {
            // The cast happens for any navigation reply before the id check, so a reply of another
            // class with this opcode would throw here.
            if (_msg.getXcmpOpcode() == XcmpOpcode.NAVREP.code) {
                XcmpMenuOrListNavigReply msg = (XcmpMenuOrListNavigReply) _msg;
                if (Query_ContactType_TransactionId == _msg.getXnlMessage().GetTransactionId()) {
                    ContactItem item = ContactItems[CurrentItem];
                    // Checked before the >= 6 test, so a count equal to the group constant is
                    // taken as a group whatever its size.
                    if (msg.getNumberOfItems() == Xcmp.NUM_MENU_ITEMS_GROUP_CONTACT_ENHANCED_PORTFOLIO) {

                        item.Type = ContactType.Group;
                        item.ViewNumberEntryID = 2;
                        GoToViewNumber(item.Type);

                    } else if (msg.getNumberOfItems() >= 6) {
                        item.Type = ContactType.Individual;
                        item.ViewNumberEntryID = 3;
                        GoToViewNumber(item.Type);
                    } else {
                        // Fewer than 6 items and not the group count: the entry is skipped with
                        // one Level_Up.
                        CurrentItem++;
                        progressCallback.OnContactsReadSizeChanged(CurrentItem);
                        BackToContacts(true);
                    }

                    xcmp.OnMessageReceived.Remove(Xcmp_OnContactTypeReply);
                }
            }
        }
    };

    /**
     * Selects entry 2 or 3 inside the opened contact, as chosen by the type check.
     */
    private void GoToViewNumber(ContactType type) {
        Log.d("TESTCONTACT", "GoToViewNumber ");
        startNewTimer();
        xcmp.GetMenu().SendMenuOrListNavigRequest(MenuOrListFunction.Select_Item_ID, DisplayMode.List, ContactItems[CurrentItem].ViewNumberEntryID, NONE, Handle_GoToViewNumber);
    }

    private MessageSendStatusDelegate Handle_GoToViewNumber = new MessageSendStatusDelegate() {
        @Override
        public void run(XnlMessage msg, SendStatus status) {
            Log.d("TESTCONTACT", "Handle_GoToViewNumber ");
            GoToViewNumber_TransactionId = msg.GetTransactionId();
            xcmp.OnMessageReceived.Add(Xcmp_OnGoToViewNumberReply);
        }
    };

    private XcmpMessageReceived Xcmp_OnGoToViewNumberReply = new XcmpMessageReceived() {
        @Override
        public void run(XcmpMessage _msg, Object data) {
            if (_msg.getXcmpOpcode() == XcmpOpcode.NAVREP.code) {
                XcmpMenuOrListNavigReply msg = (XcmpMenuOrListNavigReply) _msg;
                if (GoToViewNumber_TransactionId == _msg.getXnlMessage().GetTransactionId()) {
                    Log.d("TESTCONTACT", "Xcmp_OnGoToViewNumberReply ");
                    startNewTimer();
                    xcmp.OnMessageReceived.Remove(Xcmp_OnGoToViewNumberReply);
                    // Moves to the next item in Menu mode before the display text is queried.
                    xcmp.GetMenu().SendMenuOrListNavigRequest(MenuOrListFunction.Next_Item, DisplayMode.Menu, NONE, NONE, Handle_GoDown);
                }
            }
        }
    };

    private MessageSendStatusDelegate Handle_GoDown = new MessageSendStatusDelegate() {
        @Override
        public void run(XnlMessage msg, SendStatus status) {
            GoToDownMenu_TransactionId = msg.GetTransactionId();
            xcmp.OnMessageReceived.Add(Xcmp_OnGoToMenuDownReply);
            Log.d("TESTCONTACT", "Handle_GoDown ");
        }
    };

    private XcmpMessageReceived Xcmp_OnGoToMenuDownReply = new XcmpMessageReceived() {
        @Override
        public void run(XcmpMessage _msg, Object data) {
            if (_msg.getXcmpOpcode() == XcmpOpcode.NAVREP.code) {
                XcmpMenuOrListNavigReply msg = (XcmpMenuOrListNavigReply) _msg;
                if (GoToDownMenu_TransactionId == _msg.getXnlMessage().GetTransactionId()) {
                    Log.d("TESTCONTACT", "Xcmp_OnGoToMenuDownReply ");
                    GetItemDisplayText(Handle_FisrtPageOnDisplayText);
                    xcmp.OnMessageReceived.Remove(Xcmp_OnGoToMenuDownReply);
                }
            }
        }
    };

    /**
     * Queries, rather than sets, the overlay text of region 0: the field asks for permanent,
     * menu-class, ISO Latin-1 text with zero bytes supplied. The reply arrives as DISPTXTRP and is
     * handled by the listener the given delegate registers.
     */
    private void GetItemDisplayText(MessageSendStatusDelegate delegate){
        XcmpDataField field = new XcmpDataField();
        field.setDisplayRegion(DisplayRegionDataField.Overlay_Text);
        field.setTimedDisplay(DisplayTimedDataField.Permanent);
        field.setClassDataField(ClassDataField.Menu);
        field.setCharacterEncodingType(CharacterEncodingTypeDataField.ISOLatin1);
        field.setNumberOfDisplayTextBytes((short)0x0000);

        startNewTimer();
        xcmp.GetErgonomicOutput().SendDisplayTextRequest(DispTxtFunction.Query,
                DispTxtToken.Region0,
                field,
                delegate);
    }

    private MessageSendStatusDelegate Handle_FisrtPageOnDisplayText = new MessageSendStatusDelegate() {
        @Override
        public void run(XnlMessage msg, SendStatus status) {
            FirstPage_DisplayText_TransactionId = msg.GetTransactionId();
            xcmp.OnMessageReceived.Add(Xcmp_OnFirstPageOnDisplayTextReply);
            Log.d("TESTCONTACT", "Handle_FisrtPageOnDisplayText ");
        }
    };

    /**
     * Shares FirstPage_DisplayText_TransactionId with the first-page delegate; only one of the two
     * display-text steps is pending at a time in the chain.
     */
    private MessageSendStatusDelegate Handle_ContactOnDisplayText = new MessageSendStatusDelegate() {
        @Override
        public void run(XnlMessage msg, SendStatus status) {
            FirstPage_DisplayText_TransactionId = msg.GetTransactionId();
            xcmp.OnMessageReceived.Add(Xcmp_ContactOnDisplayTextReply);
        }
    };

    private XcmpMessageReceived Xcmp_ContactOnDisplayTextReply = new XcmpMessageReceived() {

        @Override
        public void run(XcmpMessage _msg, Object data) {
            if (_msg.getXcmpOpcode() == XcmpOpcode.DISPTXTRP.code && FirstPage_DisplayText_TransactionId == _msg.getXnlMessage().GetTransactionId()) {
                // Cleared so this id cannot match either display-text listener again.
                FirstPage_DisplayText_TransactionId = 0;
                xcmp.OnMessageReceived.Remove(Xcmp_ContactOnDisplayTextReply);
                XcmpDisplayTextReply msg = (XcmpDisplayTextReply) _msg;

                DisplayTextMessage = msg.getDataField().getDisplayText();
                // Buffer kept in DisplayTextMessage and checked for the contact type.
                Xcmp_OnDisplayTextReplyContact(DisplayTextMessage);
            }
        }
    };
    /**
     * Second display-text step, reached only after entry 2 or 3 and Next_Item.
     */
    private XcmpMessageReceived Xcmp_OnFirstPageOnDisplayTextReply = new XcmpMessageReceived() {
        @Override
        public void run(XcmpMessage _msg, Object data) {
            if (_msg.getXcmpOpcode() == XcmpOpcode.DISPTXTRP.code && FirstPage_DisplayText_TransactionId == _msg.getXnlMessage().GetTransactionId()) {
                Log.d("TESTCONTACT", "Xcmp_OnFirstPageOnDisplayTextReply ");
                XcmpDisplayTextReply msg = (XcmpDisplayTextReply) _msg;

                // The first page is kept while Next_Page is sent. The page shown then is queried,
                // and Xcmp_OnLastPageOnDisplayTextReply parses both together.
                DisplayTextMessage = msg.getDataField().getDisplayText();
                startNewTimer();
                xcmp.GetMenu().SendMenuOrListNavigRequest(MenuOrListFunction.Next_Page, DisplayMode.Menu, NONE, NONE, Handle_AfterChangePageOnDisplayText);
                xcmp.OnMessageReceived.Remove(Xcmp_OnFirstPageOnDisplayTextReply);
            }
        }
    };

    /**
     * Holds the first page until the second page is appended; set to null after each entry is
     * parsed or skipped.
     */
    private byte[] DisplayTextMessage = new byte[0];

    private MessageSendStatusDelegate Handle_AfterChangePageOnDisplayText = new MessageSendStatusDelegate() {
        @Override
        public void run(XnlMessage msg, SendStatus status) {
            Log.d("TESTCONTACT", "Handle_AfterChangePageOnDisplayText ");
            NextPage_DisplayText_Result_TransactionId = msg.GetTransactionId();
            xcmp.OnMessageReceived.Add(Xcmp_OnAfterChangePageOnDisplayTextReply);
        }
    };
    private XcmpMessageReceived Xcmp_OnAfterChangePageOnDisplayTextReply = new XcmpMessageReceived() {
        @Override
        public void run(XcmpMessage _msg, Object data) {
            if (_msg.getXcmpOpcode() == XcmpOpcode.NAVREP.code && NextPage_DisplayText_Result_TransactionId == _msg.getXnlMessage().GetTransactionId()) {
                Log.d("TESTCONTACT", "Xcmp_OnAfterChangePageOnDisplayTextReply ");
                xcmp.OnMessageReceived.Remove(Xcmp_OnAfterChangePageOnDisplayTextReply);
                GetItemDisplayText(Handle_LastPageOnDisplayText);
            }
        }
    };

    /**
     * Compared with bytes 118 and 119 of the display text to choose the contact type.
     */
    private byte[] individualImage = new byte[]{(byte)0xef, (byte)0xc4};
    private byte[] groupImage = new byte[]{(byte)0xef, (byte)0xc5};

    private void Xcmp_OnDisplayTextReplyContact(byte[] b) {
        // The reply must carry at least 120 bytes; character index 59 of two-byte text covers
        // bytes 118 and 119, which the log below calls 59-60.
        byte[] image = new byte[]{b[118], b[119]};

        ContactItem item = ContactItems[CurrentItem];

        Log.d("TESTCONTACT", "BYTE IMAGE 59-60 VALUE = "+print(image));

        if(Arrays.equals(image, individualImage)){
            Log.d("TESTCONTACT", "Received individual contact");
            item.Type = ContactType.Individual;
            item.ViewNumberEntryID = 3;
            GoToViewNumber(item.Type);
        } else if(Arrays.equals(image, groupImage)){
            Log.d("TESTCONTACT", "Received group contact");
            item.Type = ContactType.Group;
            item.ViewNumberEntryID = 2;
            GoToViewNumber(item.Type);
        } else {
            // Neither pattern matched: the entry is counted as read but not added, and one
            // Level_Up returns to the list.
            DisplayTextMessage = null;
            CurrentItem++;
            progressCallback.OnContactsReadSizeChanged(CurrentItem);
            BackToContacts(true);
            Log.d("TESTCONTACT", "Received another type contact");
        }
    }

    /**
     * Hex dump for logging, e.g. bytes {0x0A, -1} give "[ 0x0A 0xFF ]"; %02X on a negative byte
     * adds 256, so -1 prints FF.
     */
    private String print(byte []a){
        StringBuilder res = new StringBuilder();
        res.append("[ ");
        for(byte b:a){
            res.append(String.format("0x%02X ", b));
        }
        res.append("]");
        return res.toString();
    }

    /**
     * Gets the joined first and second pages, parses the call id and moves to the next entry.
     */
    private void Xcmp_OnDisplayTextReply(byte[] b) {
        Log.d("TESTCONTACT", "Xcmp_OnDisplayTextReply ");
        ContactItem item = ContactItems[CurrentItem];

        // Java's UTF-16 decoder reads a byte-order mark if one is present and otherwise assumes
        // big-endian.
        item.CallId = GetNumberFromDisplayText(new String(b, Charset.forName("UTF-16")));
        DisplayTextMessage = null;

        if (item.Name != null && item.CallId != -1)
        {
            Log.d("TESTCONTACT", "item " + item.Name+ " " + item.CallId);
        }


        // Only parsed contacts are kept; unparsed ones still advance CurrentItem and progress.
        if (item.CallId != -1) {
            contactsToSend.add(item);
        }

        CurrentItem++;
        progressCallback.OnContactsReadSizeChanged(CurrentItem);

        // A parsed contact sends two Level_Up requests and an unparsed one sends one.
        if (item.CallId != -1)
            BackToContacts(false);
        else
            BackToContacts(true);
    }

    /**
     * True for any text Integer.parseInt accepts, so "-12" and "+7" pass while "", "12a" and
     * values past int range fail.
     */
    private boolean IsIntegerDigit(String s) {
        try {
            Integer.parseInt(s);
        } catch (Exception e) {
            return false;
        }
        return true;
    }

    /**
     * Returns the call id, or -1 for any exception or when there are 4 rows or fewer; as a side
     * effect fills the item's Name when it is empty.
     */
    private int GetNumberFromDisplayText(String text) {
        Log.d("TESTCONTACT", "GetNumberFromDisplayText :" + "\n" + text + "\n");
        try {

            // NUL characters are removed first, then the text is cleaned with "*" and split into
            // rows at each "*[0F*" marker.
            String s = text.replace("\0", "");
            s = Utils.cleanTextContent(s, "*");
            String[] RowsInText = s.replace("*[0F*", "|").split("\\|");
            for (String string : RowsInText) {
                Log.d("TESTCONTACT", "Message value = " + string);
            }

            // Reading rows 0 to 3 here throws when there are fewer than 4, which ends in the catch
            // and -1.
            Log.d("TESTCONTACT", "GetNumberFromDisplayText :first " + "\n" + RowsInText[0] + "\n" + RowsInText[1] + "\n" + RowsInText[2] + "\n" + RowsInText[3] + "\n");
            ContactItem item = ContactItems[CurrentItem];
            if (item.Name.equals("")) {
                // Takes the text after the first "*[" in row 2, then the part between the first
                // and second "M"; e.g. "ab*[xMJoe" gives "xMJoe", then "Joe", stored with a
                // trailing newline.
                String nameRow = RowsInText[2].replace("*[", "|").split("\\|")[1];
                String[] nameRows = nameRow.split("M");
                if (nameRows.length > 1) {
                    item.Name = nameRows[1] + "\n";
                }
                Log.d("TESTCONTACT", "Resolved contact name = " + item.Name + "!");
            }

            if (RowsInText.length > 4) {
                String number;
                // Row 4 is used when its value after "*[" and "M" is an integer, else row 5; e.g.
                // "n*[zM4021" yields "4021".
                if (IsIntegerDigit(RowsInText[4].replace("*[", "|").split("\\|")[1].split("M")[1])) {
                    number = RowsInText[4].replace("*[", "|").split("\\|")[1].split("M")[1];
                } else {
                    number = RowsInText[5].replace("*[", "|").split("\\|")[1].split("M")[1];
                }

                Log.d("TESTCONTACT", "Got " + number + " name = " + item.Name + "test11");
                // A non-numeric row 5 or a missing row throws here or above and ends as -1.
                return Integer.parseInt(number);
            }
        } catch (Exception exception) {
            Log.d("TESTCONTACT", "Error in GetNumberFromDisplayText " + exception.getMessage());
        }
        return -1;
    }

    /**
     * With entries left, sends one Level_Up (true) or two (false); only the last carries
     * Handle_MenuListBack, so the next entry opens after that reply.
     */
    private void BackToContacts(boolean isBackToContact) {
        if (CurrentItem < ContactItems.length) {
            startNewTimer();

            if (isBackToContact)
                xcmp.GetMenu().SendMenuOrListNavigRequest(MenuOrListFunction.Level_Up, DisplayMode.Menu, (short) 0x0001, NONE, Handle_MenuListBack);

            if (!isBackToContact) {
                xcmp.GetMenu().SendMenuOrListNavigRequest(MenuOrListFunction.Level_Up, DisplayMode.Menu, (short) 0x0001, NONE, null);
                xcmp.GetMenu().SendMenuOrListNavigRequest(MenuOrListFunction.Level_Up, DisplayMode.Menu, (short) 0x0001, NONE, Handle_MenuListBack);
            }
        } else {

            // Past the last entry: Cancel removes the listeners and exits the menu before the
            // finish callback runs.
            this.Cancel();

            if (OnLoadContactsFinish != null)
                OnLoadContactsFinish.OnLoad(this);
        }
    }

    private MessageSendStatusDelegate Handle_LastPageOnDisplayText = new MessageSendStatusDelegate() {
        @Override
        public void run(XnlMessage msg, SendStatus status) {
            LastPage_DisplayText_TransactionId = msg.GetTransactionId();
            xcmp.OnMessageReceived.Add(Xcmp_OnLastPageOnDisplayTextReply);
        }
    };
    private XcmpMessageReceived Xcmp_OnLastPageOnDisplayTextReply = new XcmpMessageReceived() {
        @Override
        public void run(XcmpMessage _msg, Object data) {
            if (_msg.getXcmpOpcode() == XcmpOpcode.DISPTXTRP.code && LastPage_DisplayText_TransactionId == _msg.getXnlMessage().GetTransactionId()) {
                XcmpDisplayTextReply msg = (XcmpDisplayTextReply) _msg;

                // Joins the stored first page and this reply; e.g. 200 and 180 bytes give a
                // 380-byte buffer with the second page starting at index 200.
                byte[] res = new byte[DisplayTextMessage.length + msg.getDataField().getDisplayText().length];
                System.arraycopy(DisplayTextMessage, 0, res, 0, DisplayTextMessage.length);
                System.arraycopy(msg.getDataField().getDisplayText(), 0, res, DisplayTextMessage.length, msg.getDataField().getDisplayText().length);
                DisplayTextMessage = res;

                Xcmp_OnDisplayTextReply(DisplayTextMessage);
                xcmp.OnMessageReceived.Remove(Xcmp_OnLastPageOnDisplayTextReply);
            }
        }
    };

    private MessageSendStatusDelegate Handle_MenuListBack = new MessageSendStatusDelegate() {
        @Override
        public void run(XnlMessage msg, SendStatus status) {
            MenuListBack_TransactionId = msg.GetTransactionId();
            xcmp.OnMessageReceived.Add(Xcmp_OnMenuListBackReply);
        }
    };
    /**
     * After returning to the list, the next entry is opened if one remains; otherwise nothing more
     * is sent.
     */
    private XcmpMessageReceived Xcmp_OnMenuListBackReply = new XcmpMessageReceived() {
        @Override
        public void run(XcmpMessage _msg, Object data) {
            if (_msg.getXcmpOpcode() == XcmpOpcode.NAVREP.code) {
                XcmpMenuOrListNavigReply msg = (XcmpMenuOrListNavigReply) _msg;
                if (MenuListBack_TransactionId == _msg.getXnlMessage().GetTransactionId()) {
                    if (CurrentItem < ContactItems.length) {
                        ResolveContactType();
                    }

                    xcmp.OnMessageReceived.Remove(Xcmp_OnMenuListBackReply);
                }
            }
        }
    };




}
