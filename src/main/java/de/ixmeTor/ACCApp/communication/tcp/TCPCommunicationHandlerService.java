/*
 * Keeps up to two TCP connections open to the ACC servers, a primary one and, when
 * pref_use_redundant_acc is set, a secondary one. It relays traffic between those connections and
 * the rest of the app through intents and broadcasts. Each TcpServerConnection owns a
 * TcpReconnectRunnable, which a single-thread scheduled executor runs every 15 s to rebuild a
 * closed socket. That runnable starts a TcpHandleInputRunnable reader thread and handles the alive
 * handshake: it sends an alive message, and a timer fails the connection after 5 s unless the
 * reply comes back. The reply travels from the reader through startService back into
 * onStartCommand, which marks the connection REGISTERED, and only then are send requests written
 * to the socket. Preference changes restart the affected connection, and onDestroy tears both
 * connections down before it releases the wake and Wi-Fi locks.
 */
package de.ixmeTor.ACCApp.communication.tcp;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.util.Log;

import de.ixmeTor.ACCApp.R;
import de.ixmeTor.ACCApp.activities.MessageListActivity;
import de.ixmeTor.ACCApp.activities.NewSettingsActivity;
import de.ixmeTor.ACCApp.enums.eLogSeverity;
import de.ixmeTor.ACCApp.enums.eMessageEvent;
import de.ixmeTor.ACCApp.enums.eTcpXmlMessageType;
import de.ixmeTor.ACCApp.helper.ACCLogger;
import de.ixmeTor.ACCApp.helper.XMLConverter;
import de.ixmeTor.ACCApp.helper.XMLDataSet;
import de.ixmeTor.ACCApp.notification.UserInformer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * This service connects to an ACC-Server and infinitely reads data from the socket.
 * Messages to the ACC-Server are sent through the socket of the primary or secondary connection.
 * 
 */
public class TCPCommunicationHandlerService extends Service
{	
	/**
	 * Partial wake lock, acquired in onCreate and released in onDestroy, so the reader threads and
	 * timers keep running while the screen is off.
	 */
	private PowerManager.WakeLock _wakeLock;
	private WifiManager.WifiLock _wifiLock;
	/**
	 * Both connection objects are created once in onCreate and are reused on every restart; only
	 * their runnable and executor are replaced.
	 */
	private TcpServerConnection _primaryServerConnection;
	private TcpServerConnection _secondaryServerConnection;
	/**
	 * Kept in a field so onDestroy can unregister the same instance; the preferences hold only a
	 * weak reference to listeners, so a local variable could be collected.
	 */
	private SharedPreferences.OnSharedPreferenceChangeListener _prefChangeListener;
	
	@Override
	public IBinder onBind(Intent intent)
	{
		// Returning null makes the service unbindable; it is driven only by startService intents,
		// including the ones its own reader threads send.
		return null;
	}
	
	@Override
	public void onCreate()
	{
		// Get a wake lock to stay awake while still running
		super.onCreate();
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

		Context context = getApplicationContext();
        PowerManager pm = (PowerManager) getApplicationContext().getSystemService(Context.POWER_SERVICE);
        _wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "TcpConnectionWakeLock");
        _wakeLock.acquire();

        // Create a wifi lock to stay connected while still running, especially while in standby
        WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        _wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL, "TcpConnectionWifiLock");
        _wifiLock.acquire();

        // Start TCP connection to ACC
        _primaryServerConnection = new TcpServerConnection(true);
        // restartExecutor reads the address and port from preferences and schedules the runnable
        // only when the configuration is complete; otherwise it just clears the notification.
        _primaryServerConnection.restartExecutor(context);
        
		_secondaryServerConnection = new TcpServerConnection(false);
        _secondaryServerConnection.restartExecutor(context);
	    
		// create and register listener
        _prefChangeListener = 
        	new SharedPreferences.OnSharedPreferenceChangeListener()
			{ 
			  // The prefs parameter shadows the outer local; it is the default preferences
			  // instance this listener was registered on.
			  public void onSharedPreferenceChanged(SharedPreferences prefs, String key)
			  {
				  // pref_app_number appears in both checks, so a change to it restarts both
				  // connections.
				  if (key.equals("pref_tcp_primary_accserver_address") || 
						  key.equals("pref_tcp_primary_accserver_port") || 
						  key.equals("pref_app_number"))
				  {
					  _primaryServerConnection.restartExecutor(getApplicationContext()); 
				  }

				  // When redundancy is switched off, the restart stops the secondary connection,
				  // and needToOpenConnection then returns false, so no new runnable is scheduled.
				  if (key.equals("pref_tcp_secondary_accserver_address") || 
					      key.equals("pref_tcp_secondary_accserver_port") || 
					      key.equals("pref_app_number") ||
					      key.equals("pref_use_redundant_acc"))
					  {
						  _secondaryServerConnection.restartExecutor(getApplicationContext());
					  }
				  
				  // Re-posts the current state so the new permanence flag takes effect at once;
				  // the secondary is refreshed only while redundancy is enabled.
				  if (key.equals("pref_tcp_permanent_notification"))
				  {
					  _primaryServerConnection.refreshNotification();
					  
					  boolean useRedundantACC = prefs.getBoolean("pref_use_redundant_acc", false);
					  if (useRedundantACC)
					  {
						  _secondaryServerConnection.refreshNotification();
					  }
				  }
			  }
			};
		
		prefs.registerOnSharedPreferenceChangeListener(_prefChangeListener);
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{	
		// After a START_STICKY restart the system may pass a null intent; the connections created
		// in onCreate keep running in that case.
		if(intent != null)
		{
			log("onStartCommand", "onStartCommand called with non-null intent", getApplicationContext());
		
			// A missing extra routes the request to the primary connection.
			boolean isPrimary = intent.getBooleanExtra("bundleTcpMessagePrimary", true);
			
			// Alive intents come from the reader's main-looper post; any other intent is treated
			// as a send request, which handleSendMessageIntent ignores when it carries no
			// bundleTcpSendMessageString.
			if(intent.getStringExtra(eTcpXmlMessageType.Alive.name()) != null)
			{
				if(isPrimary)
					_primaryServerConnection.handleAliveMessage();
				else
					_secondaryServerConnection.handleAliveMessage();
			}
			else
			{
				// If intent is sending an xml-string
				handleSendMessageIntent(intent, isPrimary);
			}
		}

		// We want this service to continue running until it is explicitly stopped or android kills it
		return START_STICKY;
	}
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		log("onDestroy", "Closing down TCP connections.", getApplicationContext());		

		// Remove the listener when it is no longer needed.		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		// The listener is unregistered before teardown, so a preference change cannot restart a
		// connection while it is being stopped.
		prefs.unregisterOnSharedPreferenceChangeListener(_prefChangeListener);

		// Close the socket
		if(_primaryServerConnection != null)
			_primaryServerConnection.stopExecutor(getApplicationContext());

		if(_secondaryServerConnection != null)
			_secondaryServerConnection.stopExecutor(getApplicationContext());
		
		// The locks are released only after both stopExecutor calls return, each of which may wait
		// up to 15 s for its executor.
		if (_wakeLock != null)
			_wakeLock.release();
		
		if (_wifiLock != null)
			_wifiLock.release();	
		
		log("onDestroy", "Closed down TCP connections successfully.", getApplicationContext());
	}
	
	/**
	 * Handles an intent which sends a new TCP message and broadcasts the result.
	 * @param intent
	 * @param isPrimary
	 */
	private void handleSendMessageIntent(Intent intent, boolean isPrimary)
	{
		// Runs on the main thread, as onStartCommand does, so the socket write below happens on
		// that thread.
		String dataToSend = intent.getStringExtra("bundleTcpSendMessageString");
		
		if(intent != null && dataToSend != null)
		{
			Context context = getApplicationContext();
			Intent messageSentResult = new Intent();
			
			TcpServerConnection destinationConnection = null;
			if(isPrimary)
				destinationConnection = _primaryServerConnection;
			else
				destinationConnection = _secondaryServerConnection;
			
			Socket clientSocket = null;
			TcpConnectionState connectionState = TcpConnectionState.DISCONNECTED;
			// If the connection object is missing the state stays DISCONNECTED; getConnectionState
			// returns null before any runnable exists, and null also fails the REGISTERED test
			// below.
			if(destinationConnection != null)
			{
				clientSocket = destinationConnection.getClientSocket();
				connectionState = destinationConnection.getConnectionState();
			}
			
			// -1 marks a missing job id; for example, a request without one gets a result without
			// bundleTcpSendMessageJobId.
			Long jobID = intent.getLongExtra("bundleTcpSendMessageJobId", -1);
			String sendAction = intent.getStringExtra("bundleTcpSendMessageActionOnMsgAckn");
			
			// The result echoes the action, the primary flag and the payload so that receivers can
			// match it to their request.
			messageSentResult.putExtra("bundleTcpSendMessageActionOnMsgAckn", sendAction);
			messageSentResult.putExtra("bundleTcpMessagePrimary", isPrimary);
			messageSentResult.putExtra("bundleTcpSendMessageString", dataToSend);
			if(jobID != -1)
			{
				// Pass existing jobID back with the result
				messageSentResult.putExtra("bundleTcpSendMessageJobId", jobID);
			}
			
			boolean error = false;
			try
			{
				log("sendMessage", "start", context);
				log("sendMessage",  dataToSend, context);
			    // An open socket is not enough: writes are allowed only after the server has
			    // answered an alive message, which sets REGISTERED.
			    if (clientSocket != null && !clientSocket.isClosed() && connectionState == TcpConnectionState.REGISTERED)
			    {
			    	// Auto-flush applies only to println, printf and format, so a plain write
			    	// needs the explicit flush that follows.
			    	PrintWriter output = new PrintWriter(clientSocket.getOutputStream(), true);
			    	output.write(dataToSend);
			    	output.flush();
			    	// A PrintWriter keeps write errors to itself: checkError reports them.
			    	if (output.checkError())
			    		throw new IOException("Writing to the socket failed.");
			    	
			    	log("sendMessage", "send", context);
			    	messageSentResult.setAction("ACC.MobileGUI.ACTION_TCP_MESSAGE_SENT_SUCC");
				}
			    else
			    {
			    	// Throwing here sends the not-ready case into the IOException branch, so it
			    	// produces a FAIL broadcast and a reconnect like a failed write.
			    	throw new IOException("Socket is null, not opened or app not registered.");
			    }
						
			} 
			catch(UnknownHostException e) 
			{
				// UnknownHostException is a subclass of IOException, so this catch must stay
				// before the general one.
				log("sendMessage", "UnknownHostException while connecting to server. Primary: " + isPrimary, e, context);
				
				messageSentResult.setAction("ACC.MobileGUI.ACTION_TCP_MESSAGE_SENT_FAIL");
				messageSentResult.putExtra("bundleTcpSendFailReason", eMessageEvent.messageSentFailedUnknownHost);
				error = true;
			}
			catch(IOException e) 
			{
				log("sendMessage", "An error occurred while sending data to server. Primary: " + isPrimary, e, context);
				
				messageSentResult.setAction("ACC.MobileGUI.ACTION_TCP_MESSAGE_SENT_FAIL");
				messageSentResult.putExtra("bundleTcpSendFailReason", eMessageEvent.messageSentFailedIOError);
				error = true;
			}
			finally
			{
				// A failed send restarts the destination connection from the current preferences,
				// even when the cause was only that it was not yet registered.
				if(error && destinationConnection != null)
					destinationConnection.restartExecutor(context);
			}
			
			// Reset the sending status
			NewSettingsActivity.setIsSending(this, false, null);	
			
			// Broadcast the send result
			getApplicationContext().sendBroadcast(messageSentResult);			
		}
	}
	
	/**
	 * Implements runnable responsible for blocking reading of data received from the server,
	 * as well as firing the broadcast intents.
	 * 
	 *
	 */
	class TcpHandleInputRunnable implements Runnable
	{
		/**
		 * The same socket the reconnect runnable holds; it is closed here on a read failure, so
		 * the next reconnect tick sees isClosed and builds a new one.
		 */
		private Socket _clientSocket;
		private boolean _isPrimary;
		private BufferedReader _input;
		/**
		 * Checked only between reads; a blocked read returns only on data, end of stream or a
		 * closed socket.
		 */
		private boolean _shouldStop;
		
		public void stopHandleInputRunnable()
		{
			this._shouldStop = true;
		}
		
		/**
		 * Creates a new {@link TcpHandleInputRunnable} and sets it's input reader.
		 * 
		 * @param clientSocket
		 */
		public TcpHandleInputRunnable(Socket clientSocket, boolean isPrimary)
		{
			_clientSocket = clientSocket;
			_isPrimary = isPrimary;
			_shouldStop = false;
			
			try
			{
				Log.i("HandleInputRunnable()", "Communication Thread");
				// If this fails, _input stays null and run exits at once without reading.
				this._input = new BufferedReader(new InputStreamReader(_clientSocket.getInputStream()));
			}
			catch(IOException e)
			{
				log("HandleInputRunnable()", "Error in constructor getting input stream" , e, getApplicationContext());
			}
			
		}
		
		@Override
		public void run()
		{
			// DOTALL lets a message span lines, and the reluctant quantifier ends each match at
			// the first closing tag, so two messages sent back to back are matched separately.
			Pattern messagePattern = Pattern.compile("<TCPMessage>.*?</TCPMessage>", Pattern.DOTALL);
			
			try
			{
				StringBuilder buffer = new StringBuilder();
				
				while(_shouldStop == false && this._input != null)
				{
					boolean messageComplete = false;
					// A read returns up to 1024 chars and can split a message anywhere, which is
					// why text is accumulated in buffer.
					char[] cbuf = new char[1024];
					int charsRead = this._input.read(cbuf, 0, cbuf.length);
					
					// Stream closed by the server: the socket is closed below, so the connection is made anew
					if(charsRead == -1)
						throw new IOException("Stream closed by the server.");
					
					buffer.append(cbuf, 0, charsRead);
					
					// The whole buffer is scanned again after every read, so a message completed
					// by this read is found even if it started in an earlier one.
					final Matcher m = messagePattern.matcher(buffer.toString());
					messageComplete = m.find();
					
					// Each complete message in the buffer is handed on; what follows the last one stays
					// for the next read.
					int end = 0;
					while(messageComplete)
					{
						final String tcpMessage = m.group();
						// Tracks the end of the last complete match; text after it is kept for the
						// next read.
						end = m.end();
						
						// Processing is posted to the main looper, so XML parsing, startService
						// and broadcasts run on the main thread while this thread returns to
						// reading.
						Handler handler = new Handler(Looper.getMainLooper());

						handler.post(
							new Runnable() 
							{
								public void run()
								{
									Log.i("HandleInputRunnable()", "Message received: " + tcpMessage);
									
									//Check if it is a Alive XML-Message, and 
									//check if Endpoint is online.
									XMLDataSet xmlAliveDataSet = XMLConverter.StringToXmlDataSet(tcpMessage, true);
									
									// Messages that fail conversion are dropped and only written
									// to the Android log.
									if(xmlAliveDataSet == null)
									{
										Log.i("HandleInputRunnable()", "Error converting received message: " + tcpMessage + " Message can not be processed.");
									}
									else if(xmlAliveDataSet.getTCPMessageType() == eTcpXmlMessageType.Alive)
									{
										// Alive replies go back through startService to
										// onStartCommand, which calls handleAliveMessage on the
										// matching connection.
										Intent intent = new Intent(getApplicationContext(), TCPCommunicationHandlerService.class);
										intent.putExtra("bundleTcpMessagePrimary", _isPrimary);
										// onStartCommand only tests this extra for non-null; its
										// value is not otherwise used there.
										intent.putExtra(eTcpXmlMessageType.Alive.name(), xmlAliveDataSet.getSubscriberAddress());
										getApplicationContext().startService(intent);
									}
									else
									{
										//Broadcast received message to other Android components
										Intent intent = new Intent("ACC.MobileGUI.ACTION_TCP_MESSAGE_RECEIVED");
										intent.putExtra("bundleTcpXmlString", tcpMessage);
										intent.putExtra("bundleTcpMessagePrimary", _isPrimary);
										sendBroadcast(intent);
									}
								}
							}
						);
						messageComplete = m.find();
					}
					// Example: a buffer "<TCPMessage>a</TCPMessage><TCPMes" gives one match ending
					// at 26, so deleting 0 to 26 leaves "<TCPMes" to be completed by the next
					// read.
					buffer.delete(0, end);
				}
			} 
			catch(Exception e)
			{
				// Any exception, including the end-of-stream one thrown above, ends this thread; a
				// new reader is started only after the reconnect runnable opens a new socket.
				log("HandleInputRunnable", "Exception while reading from stream.", e, getApplicationContext());
				
				if(_clientSocket != null)
				{
					try
					{
						_clientSocket.close();
					}
					catch(IOException e1)
					{
						log("HandleInputRunnable", " Exception while closing socket." , e1, getApplicationContext());
					}
				}
			}
		}
	}
	
	/**
	 * This runnable is executed regularly (using a {@link ScheduledExecutorService}) in order to re-establish the TCP connection
	 * to the ACC server when necessary.
	 *
	 */
	class TcpReconnectRunnable implements Runnable
	{
		/**
		 * Replaced by every connect attempt; handleSendMessageIntent reads it through
		 * getClientSocket.
		 */
		private Socket _clientSocket;
		private String _serverAddress;
		private int _serverPort;
		private Timer _aliveMessageReceivedTimer;
		private TimerTask _aliveMessageReceivedTask;
		private Timer _aliveMessageSendTimer;
		private TimerTask _aliveMessageSendTask;
		/**
		 * Changed only through setConnectionState, so every change updates the notification,
		 * preferences and widget.
		 */
		private TcpConnectionState _connectionState;
		private boolean _isPrimary;
		private TcpHandleInputRunnable _handleInputRunnable;
		private Thread _handleInputThread;

		/**
		 * In milliseconds; the first alive goes out one interval after construction and then every
		 * 60 s.
		 */
		private final int ALIVE_MESSAGE_INTERVAL = 60000;
		/**
		 * Milliseconds the server has to answer an alive before the connection is marked FAILED
		 * and closed.
		 */
		private final int ALIVE_MESSAGE_TIMEOUT = 5000;
		
		public Socket getClientSocket()
		{
			return _clientSocket;
		}
		
		/**
		 * Creates a new TcpReconnectRunnable and specifies the server's address and port.
		 * 
		 * @param serverAddress
		 * @param serverPort
		 * @param isPrimary
		 */
		public TcpReconnectRunnable(String serverAddress, int serverPort, boolean isPrimary)
		{
			_serverAddress = serverAddress;
			_serverPort = serverPort;
			_isPrimary = isPrimary;
			
			setConnectionState(TcpConnectionState.DISCONNECTED);
			
			// The send timer starts with the runnable, before any socket exists; ticks without a
			// connected socket are skipped in sendAliveMessage.
			startSendingAliveMessages();
		}

		/**
		 * This runs periodically in order to keep a stable connection to the server.
		 */
		@Override
		public void run()
		{
			boolean connected = false;
			// A socket is built only when it is missing, closed or unconnected; a healthy socket
			// makes this tick do nothing here.
			if(_clientSocket == null || _clientSocket.isClosed()  || !_clientSocket.isConnected())
			{
				setConnectionState(TcpConnectionState.CONNECTING);
			
				createSocketConnection();
			}
			
			// A failed connect leaves isConnected false, so nothing more happens until the next
			// tick.
			connected = _clientSocket != null && _clientSocket.isConnected();			
			// Every tick with a live socket that is not REGISTERED restarts the reader and sends
			// another alive. Example: connect at 0 s, the reply is lost, the timeout at 5 s closes
			// the socket, and the tick at 15 s reconnects.
			if(connected && _connectionState != TcpConnectionState.REGISTERED)
			{
				// The reader is started before the alive is sent so that the reply can be read.
				startCommunicationThread();
				setConnectionState(TcpConnectionState.CONNECTED);
				
				log("CyclicReconnectRunnable", "Connection successful for " + _serverAddress + "; " + _serverPort + " Primary: " + _isPrimary, getApplicationContext());
				sendAliveMessage();
			}

		}
		
		/**
		 * Updates the connection state and notifies the state.
		 * 
		 * @param state
		 */
		private void setConnectionState(TcpConnectionState state)
		{
			// Notifies only on a real change, so repeated ticks in the same state post nothing.
			if(_connectionState != state)
			{
				_connectionState = state;
				notifyConnectionState(getApplicationContext(), state);
			}
		}
		
		public TcpConnectionState getConnectionState()
		{
			return _connectionState;
		}
		
		public void refreshConnectionState()
		{
			// Re-posts the unchanged state; this is used when the permanent-notification
			// preference changes.
			if(_connectionState != null)
				notifyConnectionState(getApplicationContext(), _connectionState);
		}
		
		/**
		 * The alive timer starts sending alive messages at a fixed rate.
		 */
		private void startSendingAliveMessages()
		{
			// A new Timer is needed each time because a cancelled Timer cannot be scheduled again.
			_aliveMessageSendTimer = new Timer();
			_aliveMessageSendTask = new TimerTask() {
				@Override
				public void run() {
					sendAliveMessage();
				}
			};
			try
			{
				// Fixed rate with the same delay and period, so ticks follow 60, 120, 180 s… after
				// construction.
				_aliveMessageSendTimer.scheduleAtFixedRate(_aliveMessageSendTask, ALIVE_MESSAGE_INTERVAL, ALIVE_MESSAGE_INTERVAL);
				log("startSendingAliveMessages", "Start sending alive messages with interval " + ALIVE_MESSAGE_INTERVAL + ". Primary: " + _isPrimary, getApplicationContext());
			}
			catch(IllegalStateException e)
			{
				log("startSendingAliveMessages", "Exception while setting up timer for sending alive messages. Primary: " + _isPrimary, e, getApplicationContext());
			}
		}
		
		/**
		 * Stops the alive message timer
		 */
		private void stopSendingAliveMessages()
		{
			if(_aliveMessageSendTimer != null)
				_aliveMessageSendTimer.cancel();
			
			if(_aliveMessageSendTask != null)
				_aliveMessageSendTask.cancel();
			
			log("stopSendingAliveMessages", "No more alive messages will be sent. Primary: " + _isPrimary, getApplicationContext());
		}
		
		/**
		 * Sends a single alive message to the server, if the socket is connected.
		 */
		private synchronized void sendAliveMessage()
		{
			boolean isConnected = true;
			
			// isConnected stays true after a close, so a closed socket passes this check, its
			// write fails and the catch marks it FAILED.
			if(_clientSocket == null || !_clientSocket.isConnected())
			{
				isConnected = false;
			}
			
			if(isConnected)
			{
				Context context = getApplicationContext();
				
				log("sendAliveMessage", "Sending alive message. Primary: " + _isPrimary, context);
				
				// The alive payload is the app's basic data set with its type set to Alive.
				XMLDataSet subscribeDataSet = XMLDataSet.CreateBasicXMLDataSet(context);
				subscribeDataSet.setMessageType(eTcpXmlMessageType.Alive);
				String dataToSend = XMLConverter.XmlDataSetToString(subscribeDataSet);	
				
			    try
				{
			    	PrintWriter output = new PrintWriter(_clientSocket.getOutputStream(), true);
			    	output.write(dataToSend);
			    	output.flush();
			    	if (output.checkError())
			    		throw new IOException("Writing to the socket failed.");
			    	
			    	log("sendAliveMessage", "Alive message sent successfully. Primary: " + _isPrimary, getApplicationContext());
					// The reply timeout is armed only after a successful write.
					startAliveMessageReceivedTimer();
				}
				catch(IOException e)
				{
					log("sendAliveMessage", "Sending alive message failed, shutting down connection. Primary: " + _isPrimary, e, getApplicationContext());
					// disconnect leaves the executor scheduled, so the next tick reconnects.
					setConnectionState(TcpConnectionState.FAILED);
					disconnect();
				}
			}
			else
				log("sendAliveMessage", "Skip sending alive message, connection not established. Primary: " + _isPrimary, getApplicationContext());
			
		}
		
		public void handleAliveMessage()
		{
			// Called on the main thread from onStartCommand; an alive reply sets REGISTERED even
			// when no timeout is pending.
			log("handleAliveMessage", "Alive message received. Alive timer stopped. Primary: " + _isPrimary, getApplicationContext());
			stopAliveMessageReceivedTimer();
			setConnectionState(TcpConnectionState.REGISTERED);
		}
		
		/**
		 * Starts a timer in order to shutdown the TCP connection if no response to the alive message is received.
		 */
		public void startAliveMessageReceivedTimer()
		{
			// Cancelling first keeps at most one timeout pending per connection.
			stopAliveMessageReceivedTimer();
			
			_aliveMessageReceivedTimer = new Timer();
			_aliveMessageReceivedTask = new TimerTask() 
			{
				@Override
				public void run()
				{			
					log("AliveMessageReceivedTask", "Alive timer elapsed, shutting down connection. Primary: " + _isPrimary, getApplicationContext());
					
					// Runs on this timer's own thread, in parallel with the executor and the
					// reader.
					setConnectionState(TcpConnectionState.FAILED);
					disconnect();
				}
			};
			try
			{
				_aliveMessageReceivedTimer.schedule(_aliveMessageReceivedTask, ALIVE_MESSAGE_TIMEOUT);
				log("AliveMessageReceivedTask", "Alive timer started with timeout " + ALIVE_MESSAGE_TIMEOUT + ". Primary: " + _isPrimary, getApplicationContext());
			}
			catch(IllegalStateException e)
			{
				log("AliveMessageReceivedTask", "Exception while starting alive timer. Primary: " + _isPrimary, e, getApplicationContext());
			}
		}
		
		/**
		 * Stops the ALIVE message timer
		 */
		private void stopAliveMessageReceivedTimer()
		{
			if(_aliveMessageReceivedTask != null)
				_aliveMessageReceivedTask.cancel();
			
			if(_aliveMessageReceivedTimer != null)
				_aliveMessageReceivedTimer.cancel();
		}

		/**
		 * Initializes a new {@link TcpHandleInputRunnable}.
		 */
		public void startCommunicationThread()
		{
			// The previous reader is stopped first, so each new socket gets one fresh reader.
			stopCommunicationThread();
			
			_handleInputRunnable = new TcpHandleInputRunnable(_clientSocket, _isPrimary);
			_handleInputThread = new Thread(_handleInputRunnable);
			_handleInputThread.start();
		}
		
		public void stopCommunicationThread()
		{
			try
			{
				if(_handleInputRunnable != null)
					_handleInputRunnable.stopHandleInputRunnable();
				
				// The join waits at most 1 s; a reader still blocked in read keeps running after
				// it returns.
				if(_handleInputThread != null)
					_handleInputThread.join(1000);
			}
			catch(InterruptedException e)
			{
				log("stopCommunicationThread",  "Error stopping CommunicationThread. Primary: " + _isPrimary, e, getApplicationContext());
			}
		}
		
		/**
		 * Creates the socket connection to the server.
		 */
		private void createSocketConnection()
		{
			try
			{
				// The unconnected socket is stored before connect, so a close from another thread
				// can end a connect that is still in progress.
				_clientSocket = new Socket();
				// Connect times out after 5000 ms; a host that cannot be resolved also fails here
				// and lands in the catch.
				_clientSocket.connect(new InetSocketAddress(_serverAddress, _serverPort), 5000);
			}
			catch (Exception e)
			{
				log("CyclicReconnectRunnable", "Connection failed for " + _serverAddress + "; " + _serverPort + " Primary: " + _isPrimary, e, getApplicationContext());
				setConnectionState(TcpConnectionState.FAILED);
				disconnect();
			}
		}

		/**
		 * Closes all open connections and other resources.
		 */
		public void close()
		{
			// Unlike disconnect, close also stops the alive send timer; it is used when the whole
			// runnable is discarded.
			stopSendingAliveMessages();
			
			stopAliveMessageReceivedTimer();
			
			// Closed first, so the reader blocked on it and a connect in progress end at once.
			closeSocket();
			
			stopCommunicationThread();
		}
		
		/**
		 * Closes the connection to the ACC-Server, retaining the ACC-Server address and port.
		 */
		public void disconnect()
		{
			// Keeps the send timer and the executor alive, so the connection is rebuilt on the
			// next tick.
			stopAliveMessageReceivedTimer();
			
			closeSocket();
			
			stopCommunicationThread();
		}
		
		/**
		 * The reference is kept after closing, so run sees isClosed and replaces the socket.
		 */
		private void closeSocket()
		{
			// Close _clientSocket
			if(_clientSocket != null)
			{
				try
				{
					_clientSocket.close();
				}
				catch (IOException e)
				{
					log("CyclicReconnectRunnable-closeSocket()", "Exception while closing socket.", e, getApplicationContext());
				}
			}
		}
		
		/**
		 * Updates the notification for the currently active connection with the current state
		 * and updates the notification for the TCP-Widget.
		 * 
		 * @param context
		 * @param state
		 */
		public void notifyConnectionState(Context context, TcpConnectionState state)
		{
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
			SharedPreferences.Editor editor = prefs.edit();
			
			// Defaults to a permanent notification when the preference was never set.
			boolean isPermanentNotification = prefs.getBoolean("pref_tcp_permanent_notification", true); 
			String message = context.getResources().getString(R.string.tcpConnectionState);
			String status = "";
			
			switch(state)
			{
				case DISCONNECTED:
					status = context.getResources().getString(R.string.tcpConnectionStateDisconnected);
					break;
				case FAILED:
					status = context.getResources().getString(R.string.tcpConnectionStateFailed);
					break;
				case CONNECTING:
					status = context.getResources().getString(R.string.tcpConnectionStateConnecting);
					break;
				case CONNECTED:
					status = context.getResources().getString(R.string.tcpConnectionStateConnected);
					break;
				case REGISTERED:
					status = context.getResources().getString(R.string.tcpConnectionStateRegistered);
					break;
			}
			
			// A separate id per connection keeps the primary and secondary notifications apart.
			int notifyId = 0;
			String serverLabel = "";
			if(_isPrimary)
			{
				notifyId = UserInformer.PRIMARY_CONNECTION_STATE;
				serverLabel = context.getResources().getString(R.string.tcpACCPrimaryServer);
				// The state text is stored so the settings screen and widget can show it.
				editor.putString("pref_tcp_primary_accserver_state", status);
			}
			else
			{
				notifyId = UserInformer.SECONDARY_CONNECTION_STATE;
				serverLabel = context.getResources().getString(R.string.tcpACCSecondaryServer);
				editor.putString("pref_tcp_secondary_accserver_state", status);
			}
			
			editor.apply();
			
			String details = serverLabel + ": " + status;
			
			Intent startActivity;
			// Tapping the notification opens the message list once registered and the settings
			// screen in every other state.
			if(state == TcpConnectionState.REGISTERED)
			{
				startActivity = new Intent(context, MessageListActivity.class);
			}
			else
			{
				startActivity = new Intent(context, NewSettingsActivity.class);
			}
			
			startActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			UserInformer.notifyUserOngoing(context, message, details, System.currentTimeMillis(), R.drawable.status_bar_infomeldung, 
					startActivity, notifyId, isPermanentNotification); 
			
			//Update Widget
			Intent intent = new Intent();
			// Sent after the state text is stored with apply, which updates the in-memory
			// preferences at once, so the widget reads the new value.
			intent.setAction("ACC.MobileGUI.ACTION_TCP_CONNECTION_WIDGET_UPDATE");
			getApplicationContext().sendBroadcast(intent);
		}
		
		/**
		 * Hides the notification for the currently active connection
		 * 
		 * @param context
		 */
		public void cancelNotifyConnectionState(Context context)
		{
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
			SharedPreferences.Editor editor = prefs.edit();
			
			int notifyId = 0;
			if(_isPrimary)
			{
				notifyId = UserInformer.PRIMARY_CONNECTION_STATE;
				// Stores the disconnected text so the settings screen and widget don't keep
				// showing the old state.
				editor.putString("pref_tcp_primary_accserver_state", context.getResources().getString(R.string.tcpConnectionStateDisconnected));
			}
			else
			{
				notifyId = UserInformer.SECONDARY_CONNECTION_STATE;
				editor.putString("pref_tcp_secondary_accserver_state", context.getResources().getString(R.string.tcpConnectionStateDisconnected));
			}
			
			editor.apply();
			UserInformer.cancelNotifyUserOngoing(context, notifyId);
		}
		
		/**
		 * Writes a error message to the log file.
		 * 
		 * @param methodName name of the method, from which the log message is sent. 
		 * @param message logged message
		 * @param e
		 * @param context
		 */
		private void log(String methodName, String message, Throwable e, Context context)
		{
			// These overloads shadow the outer ones inside this class, so log calls here are
			// SEVERE and tagged TcpReconnectRunnable.
			ACCLogger logger = ACCLogger.GetInstance(context);
			logger.Log(eLogSeverity.SEVERE, "TcpReconnectRunnable", methodName, message, e);
		}
		
		/**
		 * Writes a error message to the log file.
		 * 
		 * @param methodName name of the method, from which the log message is sent. 
		 * @param message logged message
		 * @param context
		 */
		private void log(String methodName, String message, Context context)
		{
			ACCLogger logger = ACCLogger.GetInstance(context);
			logger.Log(eLogSeverity.SEVERE, "TcpReconnectRunnable", methodName, message);
		}
	}
	
	/**
	 * Represents a connection to the ACC-Server.
	 * Encapsulates the {@link TcpReconnectRunnable} and the {@link ScheduledExecutorService} executing it.
	 * 
	 *
	 */
	class TcpServerConnection
	{
		/**
		 * Loaded by refreshServerAddressAndPort; null or empty and -1 mean not configured.
		 */
		private String _serverAddress;
		private int _serverPort;
		
		private boolean _isPrimary;
		/**
		 * Period in milliseconds between reconnect runs.
		 */
		private final int RECONNECT_INTERVAL = 15000;
		
		private TcpReconnectRunnable _reconnectRunnable;
		private ScheduledExecutorService _connectionExecutor;
		
		public TcpServerConnection(boolean isPrimary)
		{
			_isPrimary = isPrimary;
		}
		
		public Socket getClientSocket()
		{
			// Null before the first runnable is created; after a stop, the old runnable's closed
			// socket is returned.
			if(_reconnectRunnable != null)
				return _reconnectRunnable.getClientSocket();
			else
				return null;
		}
		
		public TcpConnectionState getConnectionState()
		{
			if(_reconnectRunnable != null)
				return _reconnectRunnable.getConnectionState();
			else
				return null;
		}
		
		/**
		 * Checks the address, port and app number options to decide, whether the service needs to reconnect to the client.
		 * @return
		 */
		private boolean needToOpenConnection()
		{
			// Example: a secondary connection with pref_use_redundant_acc false gives false even
			// with a valid address, port and app number.
			boolean result = true;

			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
			boolean useRedundantACC = prefs.getBoolean("pref_use_redundant_acc", false);
			String appNumber = prefs.getString("pref_app_number", null);
			
			// An empty or missing address, or the port default of -1, prevents connecting.
			result &= ((_serverAddress != null && !_serverAddress.equals("")) && _serverPort != -1);
			result &= (useRedundantACC || _isPrimary);
			result &= !(appNumber == null || appNumber.equals(""));
			
			return result;
		}
		
		/**
		 * Passes a received alive message to the reconnect runnable.
		 */
		public void handleAliveMessage()
		{
			if(_reconnectRunnable != null)
				_reconnectRunnable.handleAliveMessage();
		}
		
		/**
		 * Cancels the connection state notification for this connection.
		 */
		private void cancelNotifyConnectionState()
		{
			if(_reconnectRunnable != null)
				_reconnectRunnable.cancelNotifyConnectionState(getApplicationContext());
		}
		
		/**
		 * Stops the reconnect runnable awaiting the currently running execution is finished.
		 */
		public void stopExecutor(Context context)
		{
			try
			{
				// Stop executor
				if(_reconnectRunnable != null)
					_reconnectRunnable.close();
				
				if(_connectionExecutor != null)
				{
					_connectionExecutor.shutdown();
					// shutdown stops further periodic runs, and the wait for a run in progress is
					// capped at 15 s.
					_connectionExecutor.awaitTermination(15000, TimeUnit.MILLISECONDS);
				}
				
				if(_reconnectRunnable != null)
					_reconnectRunnable.cancelNotifyConnectionState(context);
			}
			catch(InterruptedException e)
			{
				log("stopExecutor", "Error stopping TCP connection. Primary: " + _isPrimary, e, context);
			}
		}
		
		/**
		 * Starts or restarts (if already running) the reconnect runnable.
		 * @param context
		 */
		public void restartExecutor(Context context)
		{
			// Preferences are read before stopping, so the new runnable uses the current address
			// and port.
			refreshServerAddressAndPort(context);
			
			stopExecutor(context);
			
			if(needToOpenConnection())
			{
				// Create thread that will handle server communication
				_reconnectRunnable = new TcpReconnectRunnable(_serverAddress, _serverPort, _isPrimary);
				
				// Create executor that will regularly execute _reconnectRunnable
				_connectionExecutor = Executors.newSingleThreadScheduledExecutor();
				// Initial delay 0 makes the first connect attempt right away, then one every 15 s.
				_connectionExecutor.scheduleAtFixedRate(_reconnectRunnable, 0 , RECONNECT_INTERVAL, TimeUnit.MILLISECONDS);
			}
			else 
			{
				log("restartExecutor", "TCP connection will not be restarted, because of the chosen configuration. Primary: " + _isPrimary, context);
				// Clears the notification of the previous runnable, if any; when none was ever
				// created, nothing is shown to clear.
				cancelNotifyConnectionState();
			}
		}
		
		public void refreshServerAddressAndPort(Context context)
		{
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
			
			if(_isPrimary)
			{
				_serverAddress = prefs.getString("pref_tcp_primary_accserver_address", null);
	
				// getIntPref falls back to -1, which needToOpenConnection treats as unset.
				_serverPort = NewSettingsActivity.getIntPref(context, "pref_tcp_primary_accserver_port", -1);
			}
			else
			{
				_serverAddress = prefs.getString("pref_tcp_secondary_accserver_address", null);
	
				_serverPort = NewSettingsActivity.getIntPref(context, "pref_tcp_secondary_accserver_port", -1);
			}
		}
		
		public void refreshNotification()
		{
			// Forces the current state to be posted again even though it has not changed.
			if(_reconnectRunnable != null)
				_reconnectRunnable.refreshConnectionState();
		}
	}
	
	/**
	 * This enum represents the connection state to the server and is used for the user notification.
	 */
	public enum TcpConnectionState 
	{
		/**
		 * Only REGISTERED, reached after an alive reply, allows handleSendMessageIntent to write.
		 */
		CONNECTING, FAILED, CONNECTED, REGISTERED, DISCONNECTED
	}
	
	/**
	 * Writes a log message to the log file.
	 * @param context
	 * @param message
	 */
	private void log(String methodName, String message, Throwable e, Context context)
	{
		// WARNING severity; used by the service, the reader threads and TcpServerConnection, while
		// TcpReconnectRunnable uses its own SEVERE overloads.
		ACCLogger logger = ACCLogger.GetInstance(context);
		logger.Log(eLogSeverity.WARNING, "TCPCommunicationHandlerService", methodName, message, e);
	}
	
	private void log(String methodName, String message, Context context)
	{
		ACCLogger logger = ACCLogger.GetInstance(context);
		logger.Log(eLogSeverity.WARNING, "TCPCommunicationHandlerService", methodName, message);
	}
}
