/*
 * Handles every UDP packet of the file-transfer protocol that the listener passes in. Each packet
 * is parsed into a message and then handled according to its payload type. On the receiving side,
 * StartSession registers a task in the shared FileTransferService.Tasks list, Data chunks are
 * queued for the writer, and StopSession either asks again for missing offsets or sends the final
 * stop reply. On the sending side, Acknowledge starts or fails the upload, Report re-queues lost
 * chunks, Progress updates the byte count and StopSession closes the task. Shared state lives
 * mostly in static fields of FileTransferService, and per-task sequence numbers filter out
 * repeated packets.
 */
package com.welriVio.RadioFileTransfer;

import android.content.Intent;
import android.os.Environment;
import android.util.Log;

import com.company.product.BluetoothUnityPlayerActivity;
import com.company.product.Broadcaster;
import com.welriVio.CurrentConfig;
import com.welriVio.FIlesMessages.AcknowledgeMessage;
import com.welriVio.FIlesMessages.CancelMessage;
import com.welriVio.FIlesMessages.DataMessage;
import com.welriVio.FIlesMessages.Message;
import com.welriVio.FIlesMessages.MessageTypes;
import com.welriVio.FIlesMessages.ReportMessage;
import com.welriVio.FIlesMessages.StartSessionMessage;
import com.welriVio.FIlesMessages.UDPMessageCreator;
import com.welriVio.FileTransferService;
import com.welriVio.Interfaces.ReceivedMessagesListener;
import com.welriVio.SIPMessage.DataSessionController;
import com.welriVio.SIPMessage.OffsetStruct;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

public class ReceivedMessageController implements ReceivedMessagesListener {
	
	/**
	 * Prebuilt StopSession reply (header plus one byte set to 1). It is built on the client side
	 * when a transfer finishes, and it is resent whenever the stored stop packet arrives again.
	 */
	private byte[] responseStopBytes;
	
	/**
	 * The received array of the last StopSession that closed a client-side transfer.
	 * OnMessageReceived compares incoming arrays against it to answer a repeated stop without
	 * processing it again.
	 */
	private byte[] lastStopMessageFromSender;
	
	/*
	 * This class process received message and create response message
	 * UDPListener sending messages to this class to process them
	 */
	public ReceivedMessageController(UDPListener listener) {
		Log.d("TestUDP", "Creating received message controller");
		
		// Registers this controller with the listener. From then on, each received packet reaches
		// OnMessageReceived.
		listener.setMessageRecivedListener(this);
	}
	
	/**
	 * Parses the bytes and dispatches on payload type. A packet is handled if its task is known
	 * and its sequence number is new. StartSession, Data and Cancel packets are always handled, so
	 * Data is never filtered by sequence number. A null parse result is only logged.
	 */
	@Override
	public void OnMessageReceived(byte[] receivedBytes, InetAddress serverAddress) throws IOException {
		final Message message = Message.CreateMessage(receivedBytes, serverAddress);
		
		if(message != null && receivedBytes == lastStopMessageFromSender) {
			SendMessageTask task = new SendMessageTask();
			FileTransferService.queueProcessor.gotSystemMessage = true;
			task.execute(new SendMessageTaskData(responseStopBytes,message.m_sender));
			return;
		}
		
		if(message != null) {

			Log.d("TestUDP","Got message from :" + serverAddress.toString() + " seq number : " + 
					message.m_header.sequenceNum + " type = " + MessageTypes.GetNameByID((int)message.m_header.payloadType));
			
			TaskInfoContainer currentTask = TaskInfoContainer.GetTaskByID((int)message.m_header.ssrcId);
			
			if(currentTask != null) 
				Log.d("TestUDP", "Current seq numbers = " + Arrays.toString(currentTask.systemSequenceNumbers.toArray()));
			
			// If the task is unknown, only StartSession, Data and Cancel get through. Any other
			// type for an unknown id falls to the "Contains seq number" log.
			if((currentTask != null && !currentTask.systemSequenceNumbers.contains(message.m_header.sequenceNum)) 
					|| (int)message.m_header.payloadType == MessageTypes.StartSession || (int)message.m_header.payloadType == MessageTypes.Data || (int)message.m_header.payloadType == MessageTypes.Cancel) {
				
				// Sequence number 0 is never recorded, so packets numbered 0 are never treated as
				// duplicates.
				if(currentTask != null && message.m_header.sequenceNum != 0 && !currentTask.systemSequenceNumbers.contains(message.m_header.sequenceNum))
					currentTask.systemSequenceNumbers.add(message.m_header.sequenceNum);
				
				
				switch ((int)message.m_header.payloadType) {
				case MessageTypes.StartSession:
					
					Log.d("TestUDP", "Got StartSessionMessage " +  message.m_header.ssrcId + " current receiving files = " + TaskInfoContainer.GetCurrentTaskReceivingCount());
					
					// Drops a session whose id is either still an active task or among the
					// recently processed ids. This stops a retransmitted StartSession from
					// creating a second download.
					if(TaskInfoContainer.containsID((int)message.m_header.ssrcId) || 
							FileTransferService.linkedListProcessedID.contains((int)message.m_header.ssrcId))
					{
						Log.d("TestUDP", "Start session contains this id!");
						return;
					}
					
					// Keeps the processed-id list at no more than 50 entries. At 50 entries the
					// oldest one is removed before the new id is added.
					if(FileTransferService.linkedListProcessedID.size() <= 49)
						FileTransferService.linkedListProcessedID.add((int)message.m_header.ssrcId);
					else
					{
						FileTransferService.linkedListProcessedID.remove(0);
						FileTransferService.linkedListProcessedID.add((int)message.m_header.ssrcId);
					}
					
					final StartSessionMessage msg = (StartSessionMessage)message;
					
					// Keeps only the last path component, so a sender-supplied name cannot point
					// outside Downloads.
					if(msg.fileName != null)
						msg.fileName = new File(msg.fileName).getName();
	
					// Only one download is accepted at a time. If any receiving task exists, the
					// sender gets a ClientIsBusy ack and no task is created.
					if(TaskInfoContainer.GetCurrentTaskReceivingCount() > 0)
					{
						Log.d("ErrorLog", "Start sending client is busy");
						
						final byte[] errorMessage = UDPMessageCreator.MakeSimpleAckMessage(false,(int)msg.m_header.ssrcId, ErrorTypes.ClientIsBusy);
						
						try {
							FileTransferService.serviceNotifications.ModifyServiceNotification(FileTransferService.getIdByAddress(serverAddress.getAddress()), 
									msg.fileName, ErrorTypes.GetErrorMessageByNumber(ErrorTypes.ClientIsBusy), " from ");
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						
						// A background thread resends the busy ack 8 times, 10 seconds apart, so
						// one lost UDP packet does not leave the sender waiting. A result of
						// length 1 or less is not sent.
						new Thread(){
						    public void run(){
						    	
						    	if(errorMessage.length > 1)
						    		for(int i = 0 ; i < 8; i++)
						    		{
						    			Log.d("ErrorLog", "Sending client is busy");
						    			SendMessageTask task = new SendMessageTask();
										task.execute(new SendMessageTaskData(errorMessage,message.m_sender));
		
										try {
											Thread.sleep(10000);
										} catch (InterruptedException e) {
											e.printStackTrace();
										}
						    		}
						       }
						    }.start();
				
						
						return;
					}
					
					File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)+ File.separator + msg.fileName);
					
					Log.d("TestCopy","1");
					
					// Picks a free name by prefixing "(n)". For example, if "a.txt" exists,
					// "(1)a.txt" is tried. If that exists too, the prefix is stripped back to
					// "a.txt" and "(2)a.txt" is tried next, and so on until a name is free.
					if(file.exists() && !file.isDirectory()) {
						
						Log.d("TestCopy","exists");
						
						int index = 1;
						
						// prepend "(n)" until a free file name in Downloads is found
						boolean b = true;
						while(b) {
							
							msg.fileName = String.format("(%d)", index) + msg.fileName;
							
							Log.d("TestCopy","2 " + msg.fileName);
							
							File fileIndex = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)+ File.separator + msg.fileName);
							
							if(fileIndex.exists() && !fileIndex.isDirectory()) {
								
								msg.fileName = msg.fileName.substring(String.format("(%d)", index).length());
								Log.d("TestCopy","3 " + msg.fileName);
								
								index++;
								
								
							}
							else
								b = false;
						}
					}
					else
						Log.d("TestCopy","No such file");
					
					
					
					// The receiving task takes the possibly renamed file name. Later steps
					// (notification text, file path, download service) all read msg.fileName, so
					// renaming has to finish before this point.
					final TaskInfoContainer task = new TaskInfoContainer((int)message.m_header.ssrcId, true, msg.fileName, msg.fileLength, message.m_sender,
							Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + File.separator + msg.fileName,FileTransferService.GetCAIFromIp(serverAddress));
					
					// Adding the task and recording its first sequence number happen under the
					// Tasks lock, together. A retransmitted StartSession with the same number is
					// then seen as a duplicate by any later lookup.
					synchronized (FileTransferService.Tasks) {
						FileTransferService.Tasks.add(task);
						task.systemSequenceNumbers.add(message.m_header.sequenceNum);
					}
					
					// Sends the incoming-file details to the front-end activity and plays a sound,
					// but only when that activity has focus.
					if(FileTransferService.isUnityAppFocus)
					{
						JSONObject data = new JSONObject();
						try {
							data.put("id", (int)message.m_header.ssrcId);
							data.put("senderRadioID", FileTransferService.getIdByAddress(serverAddress.getAddress()));
							data.put("fileName", msg.fileName);
							data.put("address", serverAddress.getHostAddress());
							data.put("fileLength", msg.fileLength);
						} 
						catch (Exception e) {
							e.printStackTrace();
						}
						
						Broadcaster.SendBroadcastCommand(FileTransferService.mContext.getApplicationContext(), "SendUnityMessage", data.toString(), BluetoothUnityPlayerActivity.CreateReceiveChatMessage);
						FileTransferService.soundManager.PlayAudio(); 
					}
					
					task.jsonData.requestId = String.valueOf((int)message.m_header.ssrcId);
					task.jsonData.m_text = String.format("File: \"%s\", %s", msg.fileName, DataSessionController.GetStringSizeLengthFile(msg.fileLength));
					Log.d("Spaces", task.jsonData.m_text);
					task.m_filePath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + File.separator +  msg.fileName;
					task.jsonData.m_chatId = FileTransferService.getIdByAddress(serverAddress.getAddress());
					task.jsonData.m_sender.m_id = FileTransferService.connectedRadioID;
					task.jsonData.fileStatus = "Receiving...0%";
					task.jsonData.isInProcess = true;
					task.jsonData.m_date = System.currentTimeMillis();
					// Adds the chat entry for the new download and saves the log before the
					// download service starts.
					FileTransferService.jsonObjectsDataContainer.AddJsonDataToList(task.jsonData);
					JsonObjectsDataContainer.SaveLogsToFile();	
					FileTransferService.Instance.StartDownloadIntentService(msg);
					
					break;
				case MessageTypes.Data: 
					
					if(currentTask == null)
						break;
					
					final DataMessage dataMessage = (DataMessage) message;
					
					Log.d("TestUDP", "Got Data with offset : " + dataMessage.fileDataOffset + " dataLength = " + dataMessage.fileData.length);
					
					// Offsets and ids are narrowed to int. The write itself happens in
					// dataQueueProcessor, not on this thread.
					FileTransferService.DataRequest req = new FileTransferService.DataRequest(dataMessage.fileData, (int)dataMessage.fileDataOffset, 
							(int)message.m_header.ssrcId);
					
					FileTransferService.dataQueueProcessor.myQueue.add(req);
					
					break;
					
				case MessageTypes.Report:
					
					final ReportMessage report = (ReportMessage) message;
					
					Log.d("TestUDP", "Got report message with id = " + report.m_header.ssrcId + ", seq num is = "
							+ report.m_header.sequenceNum + " missing offsets: " + Arrays.toString(report.lostPackets));
					
					// If chunks are already queued, only lost offsets below the first queued
					// offset are added, and the loop stops at the first one that is not below it.
					// If the queue is empty, every lost offset is added. Each chunk is
					// CurrentConfig.size long, or shorter at the file end. For example, with a
					// length of 2500, a size of 1024 and an offset of 2048, 2500-2048-1024 is
					// negative, so the length is 452.
					if(currentTask.fileOffsets.size() > 0){
						int firstInQueue = currentTask.fileOffsets.peek().m_offset;
						int i = 0;
						while (i < report.lostPackets.length && report.lostPackets[i] < firstInQueue){
							currentTask.fileOffsets.put(new OffsetStruct(report.lostPackets[i], 
								currentTask.m_fileLength - report.lostPackets[i] - CurrentConfig.size > 0 ? 
										CurrentConfig.size : currentTask.m_fileLength - report.lostPackets[i]));
							i++;
						}
					}
					else{
						for (int i : report.lostPackets)
							currentTask.fileOffsets.put(new OffsetStruct(i, 
								currentTask.m_fileLength - i - CurrentConfig.size > 0 ? CurrentConfig.size : currentTask.m_fileLength - i));
					}	

					// Bytes still to send are the sum of the queued chunk lengths. The progress
					// value is the file length minus that sum. For example, with 2500 bytes and
					// queued chunks of 1024 and 452, 1476 bytes remain and sendBytes is 1024.
					int totalLengthLeft = 0;

					for (OffsetStruct offset : currentTask.fileOffsets)
						totalLengthLeft += offset.m_length;

					FileTransferService.serverNotifications.sendBytes = currentTask.m_fileLength - totalLengthLeft;
					
					Intent intent = new Intent(FileTransferService.mContext, FileUploadIntentService.class);
			        // Starts the upload service in ResendPackets mode to send the re-queued chunks
			        // for this id.
			        FileTransferService.Instance.startService(intent.putExtra("ID", (int)message.m_header.ssrcId).putExtra("task", "ResendPackets"));
						
					break;
					
				case MessageTypes.Acknowledge:
					
					/*
					 * On acknowledge, check its status:
					 * on success start sending the file data, otherwise mark the transfer as failed
					 */
					
					String sendersConcatNumber = serverAddress.getHostAddress();
					
					final AcknowledgeMessage ack = (AcknowledgeMessage)message;
					
					// An ack is acted on only once. It is ignored if the task has already started
					// or if its id is among the last 50 sent ids, which are kept the same way as
					// the processed ids.
					if(currentTask.started == true || FileTransferService.linkedListSentID.contains((int)message.m_header.ssrcId))
						return;
					
					currentTask.started = true;
					
					Log.d("TestUDP", "GotAckMessage with id = " + message.m_header.ssrcId + " status = " + ack.success);
					
					if(FileTransferService.linkedListSentID.size() <= 49)
						FileTransferService.linkedListSentID.add((int)message.m_header.ssrcId);
					else
					{
						FileTransferService.linkedListSentID.remove(0);
						FileTransferService.linkedListSentID.add((int)message.m_header.ssrcId);
					}
					
					if(FileTransferService.isUnityAppFocus)
					{
						JSONObject data = new JSONObject();
						try 
						{
							data.put("id", (int)message.m_header.ssrcId);
							data.put("senderRadioID", FileTransferService.getIdByAddress(serverAddress.getAddress()));
							// The name, size and path come from FileTransferService.fileToSend,
							// not from the task, so that field must still hold the file being
							// sent.
							data.put("fileName", FileTransferService.fileToSend.getName());
							data.put("fileLength", DataSessionController.GetStringSizeLengthFile(FileTransferService.fileToSend.length()));
							data.put("filePath",FileTransferService.fileToSend.getAbsolutePath());
						} 
						catch (Exception e) 
						{
							e.printStackTrace();
						}
						
						Broadcaster.SendBroadcastCommand(FileTransferService.mContext.getApplicationContext(), "SendUnityMessage", data.toString()
								, BluetoothUnityPlayerActivity.CreateSendChatMessage);
					}

					currentTask.jsonData.requestId =String.valueOf((int)message.m_header.ssrcId);
					currentTask.jsonData.m_sender.m_id = (int)message.m_header.ssrcId;
					currentTask.jsonData.m_chatId = FileTransferService.getIdByAddress(serverAddress.getAddress());
					currentTask.jsonData.fileStatus = "Sending...0%";
					currentTask.jsonData.isInProcess = true;
					currentTask.jsonData.m_date = System.currentTimeMillis();
					currentTask.jsonData.m_sender.m_address = sendersConcatNumber;
					
					// The updated chat entry is saved before success or failure is handled, so the
					// "Sending...0%" state is stored in both cases.
					FileTransferService.jsonObjectsDataContainer.ModifyJsonData(String.valueOf(currentTask.m_id), currentTask.jsonData);
					JsonObjectsDataContainer.SaveLogsToFile();
					
					
					// On success, the upload service starts in SendData mode with the file path
					// and id. Any exception while starting it is only logged.
					if(ack.success == true){
						
						try 
						{
							Log.d("TestUDP", "Starting upload intent service with send data task!");
							
							intent = new Intent(FileTransferService.mContext, FileUploadIntentService.class);
					        FileTransferService.Instance.startService(intent.putExtra("filePath", FileTransferService.fileToSend.getAbsolutePath())
			        			.putExtra("ID", (int)message.m_header.ssrcId).putExtra("task", "SendData"));
						}
						catch(Exception e)
						{
							Log.d("TestUDP",e.getMessage());
						}
					}
					else
					{
						// Maps the error number to the status text. Any number other than
						// ClientIsBusy and NotEnoughSpace shows "Unknown error".
						switch (ack.errorNumber) {
						case ErrorTypes.ClientIsBusy:
						
							Log.d("TestUDP", "Client is busy error!!");
							currentTask.jsonData.fileStatus = "Client is busy";
							break;
							
						case ErrorTypes.NotEnoughSpace:
							
							Log.d("TestUDP", "Not enough space on client side!!");
							currentTask.jsonData.fileStatus = "Not enough space on client side";
							break;
							
						default:
							
							
							currentTask.jsonData.fileStatus = "Unknown error";
							break;
						}
						
						
						currentTask.jsonData.isInProcess = false;
						currentTask.jsonData.isError = true;
						currentTask.jsonData.m_date = System.currentTimeMillis();
						JsonObjectsDataContainer.SaveLogsToFile();
						
						/*Send broadcast to unity bluetooth activity if user transfer file*/
						if(FileTransferService.isUnityAppFocus)
						{
							JSONObject data = new JSONObject();
							try 
							{
								data.put("id", currentTask.m_id);
								data.put("fileName", currentTask.m_fileName);
								data.put("terminateReason", currentTask.jsonData.fileStatus);
							} 
							catch (Exception e) 
							{
								e.printStackTrace();
							}
							
							Broadcaster.SendBroadcastCommand(FileTransferService.mContext.getApplicationContext(), "SendUnityMessage", data.toString()
									, BluetoothUnityPlayerActivity.ModifyChatMessageOnCancelTransfer);
						}
						
						FileTransferService.serverNotifications.ErrorNotification(ErrorTypes.GetErrorMessageByNumber(ack.errorNumber), true);
					}
					
					break;
					
				case MessageTypes.StopSession:
					
					Log.d("TestUDP", "Got message with StopSession");
					
					// m_client false means this device sent the file. The stop closes the file
					// stream, removes the task and wakes the waiter, all under the Tasks lock, and
					// then reports completion.
					if(currentTask.m_client == false) {// server side
						
						Log.d("TestUDP", "Closing threads on Server side");

						try {
							FileTransferService.serviceNotifications.ModifyServiceNotification(currentTask.jsonData.m_chatId, currentTask.m_fileName, " uploaded", " to ");
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						
						synchronized (FileTransferService.Tasks) {
							currentTask.currentFileStream.close();
							FileTransferService.Tasks.remove(currentTask);
							FileTransferService.Instance.NotifyWaitor();
						}
						

						FileTransferService.serverNotifications.FinishProgress();
						
						JSONObject data = new JSONObject();
						
						try 
						{
							data.put("id",(int)message.m_header.ssrcId);
							data.put("senderRadioID", FileTransferService.getIdByAddress(message.m_sender.getAddress()));
							data.put("fileName", currentTask.m_fileName);
							data.put("fileLength", DataSessionController.GetStringSizeLengthFile(currentTask.m_fileLength));
							data.put("filePath",currentTask.m_filePath);
						} 
						catch (Exception e) 
						{
							Log.d("OnRecieveDataChange", "Error on stop " + e.getMessage());
							e.printStackTrace();
						}
						
						Log.d("OnRecieveDataChange", "Sendin finishing message to unity with value = " + data.toString());
						
						Broadcaster.SendBroadcastCommand(FileTransferService.mContext.getApplicationContext(), "SendUnityMessage", data.toString()
								, BluetoothUnityPlayerActivity.FinishSendChatMessage);
						
						currentTask.jsonData.fileStatus = "Sending completed";
						currentTask.jsonData.isInProcess = false;
						FileTransferService.lastSentFilePath = currentTask.m_filePath;
						currentTask.jsonData.m_date = System.currentTimeMillis();

						// Drops any still-queued send requests for this id, so nothing more goes
						// out for a finished transfer.
						Iterator<FileTransferService.TaskRequest> taskIterator = FileTransferService.queueProcessor.myQueue.iterator();
						while (taskIterator.hasNext())
							if(taskIterator.next().taskID == (int)message.m_header.ssrcId)
								taskIterator.remove();

						FileTransferService.jsonObjectsDataContainer.ModifyJsonData(String.valueOf(currentTask.m_id), currentTask.jsonData);
						JsonObjectsDataContainer.SaveLogsToFile();
						
					} // client side
					else { 
						
						// The receiver checks for offsets it has not yet written. While any are
						// missing, it asks for them instead of closing, and the sender's next
						// StopSession triggers this check again.
						if(FileDownloadIntentService.stream.offsets.size() > 0)
						{
							FileTransferService.dataQueueProcessor.myQueue.clear();
							
							Log.d("TestUDP", "Sending missing offsets " + Arrays.toString(FileDownloadIntentService.stream.offsets.toArray()));
							
							// The Report takes the next sequence number (list size plus one), and
							// that number is recorded locally as well. Each missing offset is
							// appended as a 4-byte big-endian int, so 3 missing offsets add 12
							// bytes after the header.
							final byte[] data = UDPMessageCreator.CreatePacket(
								UDPMessageCreator.CreateRTPHeader(0, 0, MessageTypes.Report, currentTask.systemSequenceNumbers.size() + 1, 0, message.m_header.ssrcId));
							
							currentTask.systemSequenceNumbers.add(currentTask.systemSequenceNumbers.size() + 1);
							
							ByteBuffer bBuffer = ByteBuffer.allocate(FileDownloadIntentService.stream.offsets.size() * 4);
							
							for (int i = 0 ; i < FileDownloadIntentService.stream.offsets.size(); i++)
								bBuffer.put(ByteBuffer.allocate(4).putInt(FileDownloadIntentService.stream.offsets.get(i)).array());
							
							final ByteBuffer finalBuffer = ByteBuffer.allocate(data.length + bBuffer.capacity());
							finalBuffer.put(data);
							finalBuffer.put(bBuffer.array());
							
							// The response handler resends the report until a Data packet for this
							// id arrives or CurrentConfig.timeout is reached.
							ArrayList<Integer> responseCodesList = new ArrayList<Integer>() {{
							    add(MessageTypes.Data);
							}};
							
							CreateResponseHandlerTask responseTask = new CreateResponseHandlerTask();
							responseTask.execute(new ResponseHandlerDataClass(
							    		finalBuffer.array(), (int)message.m_header.ssrcId, responseCodesList, CurrentConfig.timeout, message.m_sender, 0));			
							
							// This break leaves the whole switch, so the stop reply below is not
							// built while data is missing.
							break;
						}
						else
						{
							this.lastStopMessageFromSender = receivedBytes;
							
							Log.d("TestUDP", "Closing threads on Client side");

							final byte data = 1;
							
							// The stop reply uses sequence number list size plus two, and one
							// payload byte of 1 is appended.
							final byte[] dataPacket = UDPMessageCreator.CreatePacket(
								UDPMessageCreator.CreateRTPHeader(0, 1, MessageTypes.StopSession, currentTask.systemSequenceNumbers.size() + 2, 0, (int)message.m_header.ssrcId));
							final ByteBuffer responseBuffer = ByteBuffer.allocate(dataPacket.length + 1);
							responseBuffer.put(dataPacket);
							responseBuffer.put(data);
							
							responseStopBytes = responseBuffer.array();
							
							Log.d("TestUDP", "Send closing message to server");
							
							synchronized (FileTransferService.Tasks) {
								
								FileTransferService.Tasks.remove(TaskInfoContainer.GetTaskByID((int)message.m_header.ssrcId));	
							}	
							
							FileTransferService.receiveNotifications.FinishProgress();
							
							// Removes queued data requests for the finished id. NotifyWaitor is
							// called once for each removed request.
							Iterator<FileTransferService.DataRequest> dataIterator = FileTransferService.dataQueueProcessor.myQueue.iterator();
							while (dataIterator.hasNext())
								if(dataIterator.next().taskID == (int)message.m_header.ssrcId)
								{
									FileTransferService.Instance.NotifyWaitor();
									dataIterator.remove();
								}
								
							
							// Sends the stop reply 5 times, 10 seconds apart, on its own thread,
							// so the sender still gets it if some packets are lost.
							new Thread(){
							    public void run(){
									for(int i =0 ; i < 5; i++)
									{
										Log.d("TestUDP", "Sending stop message to Server!!");
										SendMessageTask stopTask = new SendMessageTask();
										FileTransferService.queueProcessor.gotSystemMessage = true;
										stopTask.execute(new SendMessageTaskData(responseBuffer.array(),message.m_sender));
										
										try {
											Thread.sleep(10000);
										} catch (InterruptedException e) {
											e.printStackTrace();
										}
									}
							    }
							}.start();
						
						}
					}
					
					break;
					
				case MessageTypes.Progress:
					
					Log.d("TestUDP", "Got progress message with bytes");
					
					final ByteBuffer buff = ByteBuffer.wrap(message.m_data);
					
					// The first 4 payload bytes are read as a big-endian int and used as the count
					// of bytes sent. This needs at least 4 bytes of payload.
					FileTransferService.serverNotifications.sendBytes = buff.getInt();
					
					break;
					
				case MessageTypes.Cancel:
					
					final CancelMessage cancel = (CancelMessage)message;
					
					// Only an active task is cancelled. The cancel reason is the sender's text
					// when present; otherwise it is "Cancelled by recipient" or "Cancelled by
					// sender", chosen by the client flag.
					if(TaskInfoContainer.containsID((int)message.m_header.ssrcId))
					{
						Log.d("TestUDP","Received Cancel Message, text error = " + cancel.textError);
						if(cancel.textError != null)
							FileTransferService.Instance.CancelTransfer(cancel.client, (int)message.m_header.ssrcId, cancel.textError,  true);
						else
							if(cancel.client == true)
							{
								FileTransferService.Instance.CancelTransfer(true, (int)message.m_header.ssrcId, "Cancelled by recipient",  true);
							}
							else
								FileTransferService.Instance.CancelTransfer(false, (int)message.m_header.ssrcId, "Cancelled by sender",  true);
	
					}
					
					// Acknowledges the cancel once whether or not the task existed, so the other
					// side can stop retrying. A result of length 1 or less is not sent.
					new Thread(){
					    public void run(){
					    	
					    	byte t[] = UDPMessageCreator.MakeSimpleAckMessage(true,(int)message.m_header.ssrcId, true);
					    	
					    	if(t.length > 1)
					    	{
					    		SendMessageTask task2 = new SendMessageTask();
								FileTransferService.queueProcessor.gotSystemMessage = true;
								task2.execute(new SendMessageTaskData(t,message.m_sender));
								
								try {
									Thread.sleep(10000);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
					    	}
					    }
					 }.start();
					
					break;	
				}
			}
			else
				Log.d("TestUDP", "Contains seq number! ");
		} else
			Log.d("TestUDP", "Message is null!");
	}
	
	/**
	 * Copies the list into an int array in iteration order. An empty list gives an empty array,
	 * and a null element throws when it is unboxed.
	 */
	int[] toIntArray(List<Integer> list)  {
		int[] ret = new int[list.size()];
		int i = 0;
		for (Integer e : list)  
			ret[i++] = e.intValue();
		return ret;
	}
}
