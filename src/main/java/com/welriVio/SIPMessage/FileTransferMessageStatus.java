package com.welriVio.SIPMessage;

/**
 * Stages of a file transfer message, starting at sendAttatch when the message is built.
 */
enum FileTransferMessageStatus
{
    sendAttatch,
    gotResponseToTextMessage,
    sendOpenMode,
    gotanswerOnOpenMode,
    sendingData,
    gotResponseOnData
}
