/*
 * Drives a Bluetooth LE fitness bracelet over a text protocol. Commands are "AT" lines ending in
 * CR LF, written to one characteristic; replies and unsolicited "NT+" lines arrive as
 * notifications on another. Connecting starts a send queue thread. sendDeviceStatus,
 * startReceiver, updateBraceletConfig and the heart-rate reply handler add numbered actions to it,
 * and the send methods below build and write each command. characteristicReadProcessData parses
 * every reply and calls taskFinished on the queue when a command is answered. A history sync
 * begins with an "AT+DATA" reply, gathers a header and binary pages across many notifications in
 * shared fields, decodes 6-byte records into step, sleep and heart-rate lists, and passes them to
 * the listener after the last page.
 */
package es.zenravia.daga.model.BluetoothLeDevices;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.Vibrator;
import android.util.Log;

import es.zenravia.daga.DagaApplication;
import es.zenravia.daga.R;
import es.zenravia.daga.constants.AppConstants;
import es.zenravia.daga.fragments.devices.FragmentBraceletExercise;
import es.zenravia.daga.model.BluetoothLeDevices.queues.BraceletPurifitSendQueue;
import es.zenravia.daga.model.DGSettingList;
import es.zenravia.daga.model.DGUser;
import es.zenravia.daga.model.records.DGHeartRateRecord;
import es.zenravia.daga.model.records.DGSleepRecord;
import es.zenravia.daga.model.records.DGStepsRecord;
import es.zenravia.daga.service.BluetoothLeService;
import es.zenravia.daga.service.NotificationReceiverService;
import es.zenravia.daga.utils.HexUtils;

import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.UUID;

public class DGBleDeviceBraceletAT500 extends DGBleDevice
{
	private static final String TAG = DGBleDeviceBraceletAT500.class.getSimpleName();
	
    /**
     * Advertised names accepted by isPurifitBraceletDevice, compared without regard to case.
     */
    private static final String DEVICE_NAME = "B521A";
    private static final String DEVICE_NAME_2 = "AT-500HR";
	/**
	 * GATT service that holds both the write and the notify characteristic once connected;
	 * UUID_SERVICE_TO_SCAN is used only to filter the scan.
	 */
	private static final String UUID_SERVICE = "0000190a-0000-1000-8000-00805f9b34fb";
	public static final String UUID_SERVICE_TO_SCAN = "0000fee7-0000-1000-8000-00805f9b34fb";
	public static final String UUID_WRITE_CHARACTERISTIC = "00000001-0000-1000-8000-00805f9b34fb";
	public static final String UUID_NOTIFY_CHARACTERISTIC_READ = "00000002-0000-1000-8000-00805f9b34fb";
	
	/**
	 * The device is registered in the local database as soon as it is constructed, and
	 * dbDeviceData is replaced by the object addDevice returns, so later records refer to the
	 * stored entry.
	 */
	public DGBleDeviceBraceletAT500(BluetoothDevice device)
	{
		mBluetoothDevice = device;
		
    	// Guardamos el dato del dispositivo en la base de datos.
    	dbDeviceData.setName(device.getName());
    	dbDeviceData.setUuid(device.getAddress());
    	dbDeviceData.setType(getDeviceType());
    	dbDeviceData = DagaApplication.getInstance().getDbManager().addDevice(dbDeviceData);
	}

    // A queue for sending and receiving tasks
    static BraceletPurifitSendQueue sendingThread;
	
	@Override
	public void connectGatt(Context context, boolean firstTime)
	{
		Log.d(TAG, "[connection] CONNECT: " + mBluetoothDevice.getAddress());
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			// From API 23 the LE transport is requested explicitly; autoConnect is false, so this
			// is a direct connection attempt rather than a background one.
			mBluetoothGatt = mBluetoothDevice.connectGatt(context, false, mGattCallback, BluetoothDevice.TRANSPORT_LE);
		}
		else
		{
			mBluetoothGatt = mBluetoothDevice.connectGatt(context, false, mGattCallback);
		}
		
		// Se fuerza a que la conexion de alta prioridad.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
		{
			// High priority is requested right after the connect call, on the GATT object just
			// returned.
			mBluetoothGatt.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH);
		}
		mContext = context;
		mFirstTime = firstTime;

		// Every connect creates and starts a new queue thread. The field is static, so all
		// instances share whichever queue the latest connect made, and every queued action and
		// taskFinished call in this class goes to it.
		sendingThread = new BraceletPurifitSendQueue(this);
		sendingThread.start();
	}
	
	@Override
	public void disconnectGatt()
	{
		// The queue is told to finish and its thread is interrupted before the inherited
		// disconnect runs; the static field keeps pointing at the stopped queue afterwards.
		if (sendingThread != null) {
            sendingThread.queueFinished();
            sendingThread.interrupt();
        }
		
		super.disconnectGatt();
	}
	
	@Override
	public void startReceiver(String keyEvent, Intent intent)
	{
		Log.d(TAG, "startReceiver: " + keyEvent);
		// With no GATT connection nothing is queued, so a request made while disconnected is
		// dropped rather than deferred.
		if (mBluetoothGatt == null) return;
		switch(keyEvent)
		{
			case "steps":
				// Today's step count is asked for first, and a full history sync is queued behind
				// it.
				sendingThread.addToQueue(ACTION_QUERY_SEND_DAY_STEPS);
				sendingThread.addToQueue(ACTION_GET_ACTIVITY_DATA);
				break;
				
			case "heartRate":
				sendingThread.addToQueue(ACTION_START_CURRENT_HEART_RATE);
				break;
				
			case "startExercise":
				sendingThread.addToQueue(ACTION_START_EXERCISE);
				break;
				
			case "endExercise":
				sendingThread.addToQueue(ACTION_END_EXERCISE);
				break;
				
			case "updatePurifitConfig":
				// A configuration change is not a single action: updateBraceletConfig queues one
				// action for each setting that is stored.
				updateBraceletConfig();
				break;

			case "findPurifitBracelet":
				sendingThread.addToQueue(ACTION_FIND_BRACELET);
				break;

			case "purifitMessageReceived":
				// The notification type is kept for sendPushNotificationArrived to read; if the
				// intent lacks the extra, nothing is stored or queued.
				if (intent.hasExtra("messageType")) {
					mLastMessageTypeReceived = intent.getIntExtra("messageType", -1);
					sendingThread.addToQueue(ACTION_MESSAGE_RECEIVED);
				}
				break;
			default:
				break;
		}
	}
	
	public static boolean isPurifitBraceletDevice(String deviceName)
	{
		// equalsIgnoreCase returns false for a null argument, so a device with no name is never
		// accepted.
		if (DEVICE_NAME.equalsIgnoreCase(deviceName) || DEVICE_NAME_2.equalsIgnoreCase(deviceName))
		{
			return true;
		}
		
		return false;
	}

	public static UUID[] getUUIDs()
	{
		// Only the advertised service is used as a scan filter; the service looked up after
		// connecting is UUID_SERVICE.
		return new UUID[]{UUID.fromString(UUID_SERVICE_TO_SCAN)};
	}
	
	@Override
	public void sendDeviceStatus()
	{
		// Broadcast de status para la UI.
		Intent i = new Intent("es.zenravia.daga.BROADCAST_ACTION_GATT_STATUS_BRACELET");
		i.putExtra("status", mDeviceStatus);
		i.putExtra("deviceAddress", mBluetoothDevice.getAddress());
		sendBroadcast(i);

		// Se informa al servicio de una nueva conexion.
		BluetoothLeService.getInstance().deviceOnConnectionChanged(getDeviceType(), mDeviceStatus, true);

		// Se informa a las notificaciones.
		if (mDeviceStatus == STATE_CONNECTED) {
			Intent purifitConnected = new Intent();
			purifitConnected.setAction("es.zenravia.daga.PURIFIT_BRACELET_CONNECTED");
			sendBroadcast(purifitConnected);
		}

		// On READY the initial set-up is posted 500 ms later on the application's handler thread,
		// so it runs after the current connection step has ended. The queued order is date and
		// time, height, weight, kilometre units, the stored settings, and then a history sync.
		if (mDeviceStatus == STATE_READY)
		{
			// Iniciamos el flujo de tareas, aun estamos en la tarea de conexion.
			Handler h = new Handler(DagaApplication.getInstance().getHandlerThread().getLooper());
			h.postDelayed(new Runnable()
			{
				@Override
				public void run()
				{
					// The connection can close during the 500 ms delay; if the GATT is gone by
					// then, nothing is queued.
					if (mBluetoothGatt != null)
					{
						// Configuracion del sistema.
						sendingThread.addToQueue(ACTION_CONFIGURE_DATE_TIME);
						sendingThread.addToQueue(ACTION_CONFIGURE_USER_HEIGHT);
						sendingThread.addToQueue(ACTION_CONFIGURE_USER_WEIGHT);

						// Configuracion de la pulsera.
						sendingThread.addToQueue(ACTION_SETTINGS_DISTANCE_UNIT_KM);
						updateBraceletConfig();

						sendingThread.addToQueue(ACTION_GET_ACTIVITY_DATA);
					}
				}
			}, 500);
		}
	}
	
	@Override
	public void enableDeviceNotification()
	{
		if (mBluetoothGatt == null) return;
		// Both the service and the notify characteristic must be found; otherwise a broadcast
		// reports the device as not supported and notifications stay off.
		BluetoothGattService rxService = mBluetoothGatt.getService(UUID.fromString(UUID_SERVICE));
		if (rxService == null)
		{
			Log.e(TAG, "Rx service not found!");
			broadcastUpdate("es.zenravia.daga.BROADCAST_ACTION_DEVICE_DOES_NOT_SUPPORT_DAGA");
			return;
		}
		
		BluetoothGattCharacteristic rxChar = rxService.getCharacteristic(UUID.fromString(UUID_NOTIFY_CHARACTERISTIC_READ));
		if (rxChar == null)
		{
			Log.e(TAG, "Tx charateristic not found!");
			broadcastUpdate("es.zenravia.daga.BROADCAST_ACTION_DEVICE_DOES_NOT_SUPPORT_DAGA");
			return;
		}
		
		// Enabling notification locally is not enough for the peripheral to send; each descriptor
		// of the characteristic also gets ENABLE_NOTIFICATION_VALUE written through the inherited
		// write.
		mBluetoothGatt.setCharacteristicNotification(rxChar, true);
		
        List<BluetoothGattDescriptor> descriptors = rxChar.getDescriptors();
        for (BluetoothGattDescriptor descriptor : descriptors)
        {
        	if (descriptor != null)
        	{
        		descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        		write(descriptor);
        	}
        }
	}
	
	@Override
	public void sendMessage(byte[] message)
	{
		if (mBluetoothGatt == null)
		{
			Log.e(TAG, "sendMessage: mBluetoothGatt is null");
			return;
		}
		
		BluetoothGattService rxService = mBluetoothGatt.getService(UUID.fromString(UUID_SERVICE));
		if (rxService == null)
		{
			Log.e(TAG, "Rx service not found!");
			return;
		}
		
		BluetoothGattCharacteristic rxChar = rxService.getCharacteristic(UUID.fromString(UUID_WRITE_CHARACTERISTIC));
		if (rxChar == null)
		{
			Log.e(TAG, "Rx charateristic not found!");
			return;
		}
		
		// The default write type asks the peripheral for a write response; splitting a long
		// command into pieces is left to the inherited dividePacketsAndSendMessage.
		dividePacketsAndSendMessage(rxChar, message, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
	}
	
	private void broadcastUpdate(final String action)
	{
		final Intent intent = new Intent(action);
		sendBroadcast(intent);
	}
	
	/**
	 * Action codes placed on the send queue. Some actions carry an alarm number as an extra
	 * argument, such as the alarm actions in updateBraceletConfig.
	 */
	public final static int ACTION_TEST_INSTRUCTION				= 0;
	public final static int ACTION_QUERY_SEND_DAY_STEPS			= 1;
	public final static int ACTION_GET_ACTIVITY_DATA			= 2;
	public final static int ACTION_START_CURRENT_HEART_RATE		= 3;
	public final static int ACTION_END_CURRENT_HEART_RATE		= 4;
	public final static int ACTION_START_EXERCISE				= 5;
	public final static int ACTION_END_EXERCISE					= 6;
	public final static int ACTION_START_AUTO_STEPS				= 7;
	public final static int ACTION_END_AUTO_STEPS				= 8;
	public final static int ACTION_CONFIGURE_USER_HEIGHT		= 9;
	public final static int ACTION_CONFIGURE_USER_WEIGHT		= 10;
	public final static int ACTION_CONFIGURE_DATE_TIME			= 11;
	public final static int ACTION_FIND_BRACELET				= 12;
	public final static int ACTION_SETTINGS_FIND_PHONE_ON		= 13;
	public final static int ACTION_SETTINGS_FIND_PHONE_OFF		= 14;
	public final static int ACTION_SETTINGS_ANTI_THEFT_ON		= 15;
	public final static int ACTION_SETTINGS_ANTI_THEFT_OFF		= 16;
	public final static int ACTION_SETTINGS_MONITOR_HEART_RATE_ON	= 17;
	public final static int ACTION_SETTINGS_MONITOR_HEART_RATE_OFF	= 18;
	public final static int ACTION_SETTINGS_SHOW_HOUR_WHEN_RISING_ARM_ON	= 19;
	public final static int ACTION_SETTINGS_SHOW_HOUR_WHEN_RISING_ARM_OFF	= 20;
	public final static int ACTION_MESSAGE_RECEIVED				= 21;
	public final static int ACTION_SETTINGS_UPDATE_TARGET_STEPS	= 22;
	public final static int ACTION_SETTINGS_DISTANCE_UNIT_KM	= 29;
	public final static int ACTION_SETTINGS_DISTANCE_UNIT_MILES	= 30;
	public final static int ACTION_SETTINGS_SEDENTARY			= 31;
	public final static int ACTION_SET_ALARM					= 32;
	public final static int ACTION_DISABLE_ALARM				= 33;
	
	@Override
	protected void characteristicReadProcessData(BluetoothGattCharacteristic characteristic)
	{
		if (characteristic.getUuid().equals(UUID.fromString(UUID_NOTIFY_CHARACTERISTIC_READ)))
		{
			byte [] value = characteristic.getValue();
			// Bytes are decoded with the platform default charset, and each branch below tests a
			// text prefix. Binary history pages take their raw bytes from value instead of from
			// this string.
			final String message = new String(value);
			Log.d(TAG, "characteristicReadProcessData - RECEIVED (byte format): " + HexUtils.getStringToPrint(value));
			Log.d(TAG, "characteristicReadProcessData - RECEIVED (string format): " + message);
			
			// Branch order matters: the first matching prefix wins, so "AT+RUN:" and "AT+DATA:"
			// replies never reach the acknowledgement list at the end. For "AT+RUN:", "OK" reports
			// that exercise mode started, while a number is parsed and only logged. The task is
			// finished in both cases.
			if (message.startsWith("AT+RUN:"))
			{
				// Los datos resividos corresponden a los pasos en un dia.
				String extractedMessage = message.substring(message.indexOf(":") + 1, message.indexOf("\r\n"));
				if ("OK".equals(extractedMessage)) {
					// El modo de ejercicio se inicio correctamente.
					Intent intent = new Intent("es.zenravia.daga.bracelet.BROADCAST_ACTION_EXERCISE_STARTED");
					BluetoothLeService.getInstance().sendBroadcast(intent);
				}
				else {
					try {
						int steps = Integer.valueOf(extractedMessage);
						Log.e(TAG, "---> Day steps: " + steps);
					}
					catch (Exception e) {
						e.printStackTrace();
					}
				}
				Log.d(TAG, "### Task finished ###");
				sendingThread.taskFinished();
			}
			else if (message.startsWith("AT+TOPACE:")) {
				// The payload is cut out but never used; this reply only closes the queued task.
				String extractedMessage = message.substring(message.indexOf(":") + 1, message.indexOf("\r\n"));
				Log.d(TAG, "### Task finished ###");
				sendingThread.taskFinished();
			}
			else if (message.startsWith("AT+PACE:")) {
				// Los datos resividos corresponden a los pasos en un dia.
				String extractedMessage = message.substring(message.indexOf(":") + 1, message.indexOf("\r\n"));
				try {
					int steps = Integer.valueOf(extractedMessage);
					Log.e(TAG, "---> Day steps: " + steps);
				}
				catch (Exception e) {
					e.printStackTrace();
				}
				Log.d(TAG, "### Task finished ###");
				sendingThread.taskFinished();
			}
			else if (message.startsWith("AT+HEART:")) {
				// Los datos resividos corresponden al ritmo cardiaco actual.
				String extractedMessage = message.substring(message.indexOf(":") + 1, message.indexOf("\r\n"));
				try {
					// "ERR" is broadcast as 0 bpm, and "OK" only acknowledges that measuring
					// began. Any other text must be a number, which is saved, broadcast and
					// followed by a queued stop command. The task is finished in all three cases,
					// and also when the number fails to parse.
					if ("ERR".equalsIgnoreCase(extractedMessage)) {
						// Reportamos el error.
						Intent intent = new Intent("es.zenravia.daga.bracelet.HEART_RATE_ACTION_RESULTS");
						intent.putExtra("heartRate", 0);
						BluetoothLeService.getInstance().sendBroadcast(intent);
					}
					else if (!"OK".equalsIgnoreCase(extractedMessage)) {
						int bpm = Integer.valueOf(extractedMessage);
						Log.e(TAG, "---> Received Heart Rate: " + bpm);
						// Guardamos en la base de datos local.
						List<DGHeartRateRecord> dbRecords = new ArrayList<>();
						DGHeartRateRecord record = new DGHeartRateRecord();
						record.setHeartRate(bpm);
						record.setDate(Calendar.getInstance().getTimeInMillis());
						record.setUser(DagaApplication.getInstance().getToken());
						dbRecords.add(record);
						listener.onBraceletHeartRateDataReady(dbDeviceData, dbRecords);
						// Se envia el resultado.
						Intent intent = new Intent("es.zenravia.daga.bracelet.HEART_RATE_ACTION_RESULTS");
						intent.putExtra("heartRate", bpm);
						BluetoothLeService.getInstance().sendBroadcast(intent);
						// Se detiene la medicion del ritmo cardiaco.
						sendingThread.addToQueue(ACTION_END_CURRENT_HEART_RATE);
					}
				}
				catch (Exception e) {
					e.printStackTrace();
				}
				Log.d(TAG, "### Task finished ###");
				sendingThread.taskFinished();
			}
			else if (message.startsWith("AT+DATA:")) {
				// Inicio de información.
				Intent intentStatus = new Intent("es.zenravia.daga.BROADCAST_ACTION_GATT_STATUS_BRACELET_START_SYNC");
				sendBroadcast(intentStatus);
				// resetHeaderData clears isReceivingData, so the flag must be set after it. The
				// header text begins with this line and is completed by later notifications.
				resetHeaderData();
				isReceivingData = true;
				receivedString = message;
			}
			else if (isReceivingData) {
				//Los datos resibidos no corresponden a una respuesta ya conocida, los datos corresponden
				//a información guardada en la pulsera hasta el momento.
				Intent intentStatus = new Intent("es.zenravia.daga.BROADCAST_ACTION_GATT_STATUS_BRACELET_START_SYNC");
				// While a transfer is open, every notification not matched by the earlier "AT+"
				// prefixes lands here. That includes "NT+" lines and plain acknowledgements,
				// because their branches come later in the chain.
				sendBroadcast(intentStatus);

				// The page arrives in two phases: header text until a notification carries CR LF,
				// then raw data bytes.
				if (!isHeaderStringComplete)
				{
					//Se está recibiendo el encabezado de la transmisión.
					receivedString += message;

					// The CR LF test looks only at the notification just appended, not at the text
					// gathered before it.
					if (message.contains("\r\n")) // The string is complete.
					{
						// El encabezado está completo.
						isHeaderStringComplete = true;

						// Esta encabezado está compuesto por 7 números separados por coma de la siguiente forma:
						// [Tipo de dato (int)], [Packg Tamaño Información (int)], [Pckg Tamaño en bytes (int)],
						// [Número Paquete (int)], [Total de Paquetes (int)], [Crc paquete], [Encriptado]
						String infoExtracted = receivedString.substring(receivedString.indexOf(":") + 1,
								receivedString.indexOf("\r\n"));

						// Se termina si el encabezado es incorrecto o no hay paquetes.
						boolean finishNow = true;
						// Example: the header "0,12,14,1,2,0,0" gives data type 0, 12 information
						// bytes in a 14-byte page, and package 1 of 2; the CRC and encryption
						// fields are stored but not used by this class.
						String [] components = infoExtracted.split(",");
						if (components.length != 7)
						{
							// El encabezado no cuenta con la información correcta.
							Log.e(TAG, "Header not correct");
						}
						else
						{
							boolean headerValid = false;
							try
							{
								header_dataType = Integer.valueOf(components[0]);
								header_currentPackageInfoLength = Integer.valueOf(components[1]);
								header_currentPackageTotalLength = Integer.valueOf(components[2]);
								header_currentPackageNumber = Integer.valueOf(components[3]);
								header_totalPackages = Integer.valueOf(components[4]);
								header_packageCRC = Integer.valueOf(components[5]);
								header_packageEencrypted = Integer.valueOf(components[6]);

								// A header is valid when it has exactly seven integers, a
								// non-negative information length no larger than the page length,
								// and a non-negative package count.
								headerValid = header_currentPackageInfoLength >= 0
										&& header_currentPackageTotalLength >= header_currentPackageInfoLength
										&& header_totalPackages >= 0;
							}
							catch (NumberFormatException e)
							{
								headerValid = false;
							}

							if (!headerValid)
							{
								Log.e(TAG, "Header not correct");
							}
							else if (header_totalPackages != 0)
							{
								// Only a valid header with one or more packages keeps the transfer
								// open. A malformed header, or one announcing zero packages, ends
								// the sync at once with whatever the per-type lists already hold.
								finishNow = false;
							}
						}

						if (finishNow)
						{
							finishReadingDataAndSend();
							return;
						}
					}
				}
				else
				{
					//Se reciben los bytes como tal de la información.
					for (byte v : value)
					{
						// The bytes of each notification are appended in arrival order. The next
						// page's "AT+DATA" reply runs resetHeaderData and empties this buffer,
						// while the per-type lists survive until finishReadingDataAndSend.
						receivedBytes.add(v);
					}

					// Bytes past header_currentPackageTotalLength are kept but ignored; only the
					// first header_currentPackageInfoLength bytes are decoded, in 6-byte groups.
					// For example, with lengths 12 and 14, two records are decoded once 14 bytes
					// have arrived.
					if (receivedBytes.size() >= header_currentPackageTotalLength)
					{
						//Se termino de resibir el paquete, ya se puede analizar.
						List<Byte> data = receivedBytes.subList(0, header_currentPackageInfoLength);
						List<int[]> listData = splitData(data, 6);

						// 6个1组
						List<ParserData> temp = new ArrayList<>();

						for (int[] itemData : listData)
						{
							ParserData parserData = parseData(itemData, false);
							// A group made only of 0xFF bytes returns null and is dropped.
							if (parserData != null) temp.add(parserData);
						}

						// Types 0, 3 and 7 are buffered for steps, sleep and heart rate. Type 8 is
						// only logged, and any other type is decoded and discarded.
						switch (header_dataType)
						{
							case 0x00:
								// 0x00 运动
								mStepsData.addAll(temp);
								break;
							case 0x03:
								// 0x03 睡眠
								mSleepData.addAll(temp);
								break;
							case 0x07:
								// 0x07 心率
								mHeartRateData.addAll(temp);
								break;
							case 0x08:
								// 0x08 血压
								for (ParserData item : temp)
								{
									Log.e(TAG, "--- " + "BloodPressureData" + " ---");
									Log.e(TAG, "DATA_BLOOD_PRESSURE" + " dbp = " + item.value + ",sdp = " + item.value1);
								}
								break;
							default:
								break;
						}

						// Example: after package 1 of 2, page 2 is requested; after package 2 of 2
						// the next number is 3, which is greater than 2, so the sync finishes.
						int nextPackage = header_currentPackageNumber + 1;
						if (nextPackage > header_totalPackages) {
							// Se termino de recibir la información.
							finishReadingDataAndSend();
						}
						else {
							// Se continua recibiendo la información.
							sendRequestData(nextPackage);
						}
					}
				}
			}
			else if (message.startsWith("NT+HEART")) {
				// Los datos resividos corresponden al ritmo cardiaco actual (Ejercicio).
				String extractedMessage = message.substring(message.indexOf(":") + 1, message.indexOf("\r\n"));
				try {
					// Unsolicited "NT+" lines never call taskFinished, so they never close a
					// queued command; they only broadcast live exercise values.
					int bpm = Integer.valueOf(extractedMessage);
					Intent intent = new Intent("es.zenravia.daga.bracelet.BROADCAST_ACTION_EXERCISE_HEART_RATE");
					intent.putExtra("heartRate", bpm);
					BluetoothLeService.getInstance().sendBroadcast(intent);
				}
				catch (Exception e) {
					e.printStackTrace();
				}
			}
			else if (message.startsWith("NT+TOPACE")) {
				// Los datos resividos corresponden a los pasos en un ejercicio.
				String extractedMessage = message.substring(message.indexOf(":") + 1, message.indexOf("\r\n"));
				try {
					int steps = Integer.valueOf(extractedMessage);
					Intent intent = new Intent("es.zenravia.daga.bracelet.BROADCAST_ACTION_EXERCISE_STEPS");
					intent.putExtra("steps", steps);
					BluetoothLeService.getInstance().sendBroadcast(intent);
				}
				catch (Exception e) {
					e.printStackTrace();
				}
			}
			else if (message.startsWith("NT+BEEP")) {
				// La pulsera disparo la localización
				try {
					// A locate request from the bracelet plays the alarm sound and vibrates the
					// phone for 2000 ms.
					MediaPlayer mPlayer = MediaPlayer.create(DagaApplication.getInstance().getApplicationContext(), R.raw.alarm_sound);
					mPlayer.start();
					Vibrator vibrator = (Vibrator)DagaApplication.getInstance().getApplicationContext().getSystemService(Context.VIBRATOR_SERVICE);
					vibrator.vibrate(2000);
				}
				catch (Exception e) {
					e.printStackTrace();
				}
			}
			else if (message.startsWith("NT+RUN")) {
				// Los datos resividos corresponden al estado del modo de ejercicio.
				String extractedMessage = message.substring(message.indexOf(":") + 1, message.indexOf("\r\n"));
				try {
					int status = Integer.valueOf(extractedMessage);
					// Only status 0 is acted on, by broadcasting that exercise mode stopped; other
					// values are parsed and ignored.
					if (status == 0) {
						// El modo de ejercicio se detuvo.
						Intent intent = new Intent("es.zenravia.daga.bracelet.BROADCAST_ACTION_EXERCISE_STOPPED");
						BluetoothLeService.getInstance().sendBroadcast(intent);
					}
				}
				catch (Exception e) {
					e.printStackTrace();
				}
			}
			else if (message.startsWith("OK") ||
					message.startsWith("AT+HEIGHT") ||
					message.startsWith("AT+WEIGHT") ||
					message.startsWith("AT+DT") ||
					message.startsWith("AT+PUSH") ||
					message.startsWith("AT+DEST") ||
					message.startsWith("AT+FINDPHONE") ||
					message.startsWith("AT+ANTI_LOST") ||
					message.startsWith("AT+HRMONITOR") ||
					message.startsWith("AT+FINDBT") ||
					message.startsWith("AT+HANDSUP") ||
					message.startsWith("AT+BOND") ||
					message.startsWith("AT+VER") ||
					message.startsWith("AT+RUN") ||
					message.startsWith("AT+BATT") ||
					message.startsWith("AT+UNITS") ||
					message.startsWith("AT+ACT") ||
					message.startsWith("AT+SIT") ||
					message.startsWith("AT+ALARM"))
			{
				// Comandos de configuración.
				Log.d(TAG, "### Task finished ###");
				// An acknowledgement that reaches this list closes the current task. A
				// notification that matches no branch, with no transfer open, is ignored and
				// finishes nothing.
				sendingThread.taskFinished();
			}
		}
	}

	// Manage the receiving bytes.
	List<Byte> receivedBytes = new ArrayList<>();
	/**
	 * Becomes true once the current page's header line is complete; from then on, notifications
	 * are treated as raw data bytes.
	 */
	boolean isHeaderStringComplete = false;
	/**
	 * Set by an "AT+DATA" reply and cleared by resetHeaderData; while true it routes unmatched
	 * notifications into the transfer.
	 */
	boolean isReceivingData = false;
	String receivedString = "";

	// Guardamos la información de encabezado.
	int header_dataType;
	int header_currentPackageInfoLength;
	int header_currentPackageTotalLength;
	int header_currentPackageNumber;
	int header_totalPackages;
	int header_packageCRC;
	int header_packageEencrypted;

	/**
	 * -1 means no message type is pending. startReceiver sets it, and sendPushNotificationArrived
	 * consumes and clears it.
	 */
	int mLastMessageTypeReceived = -1;

	/**
	 * Clears only per-page state; the per-type lists are left alone, so records from earlier pages
	 * accumulate across the sync.
	 */
	private void resetHeaderData()
	{
		// Reseteamos la información recibida del encabezado.
		receivedBytes = new ArrayList<>();
		isHeaderStringComplete = false;
		isReceivingData = false;
		receivedString = "";

		header_dataType = 0;
		header_currentPackageInfoLength = 0;
		header_currentPackageTotalLength = 0;
		header_currentPackageNumber = 0;
		header_totalPackages = 0;
		header_packageCRC = 0;
		header_packageEencrypted = 0;
	}

	// Datos auxiliares para manejar la sincronización.
	List<ParserData> mStepsData = new ArrayList<>();
	List<ParserData> mSleepData = new ArrayList<>();
	List<ParserData> mHeartRateData = new ArrayList<>();

	/**
	 * New lists are assigned rather than cleared, because the old ones were just handed to the
	 * send methods, which sort them in place.
	 */
	private void resetTotalData() {
		// Se debe limpiar la información para la siguiente sincronización.
		mStepsData = new ArrayList<>();
		mSleepData = new ArrayList<>();
		mHeartRateData = new ArrayList<>();
	}

	/**
	 * Runs both after the last page and when a header ends the sync early, so an empty or rejected
	 * sync still calls taskFinished and still sends the end-of-sync broadcast. Data is delivered
	 * before the state is reset.
	 */
	private void finishReadingDataAndSend()
	{
		// Se guarda y da procesamiento a la información.
		sendStepsData(mStepsData);
		sendHeartRateData(mHeartRateData);
		sendSleepData(mSleepData);

		// Se reinicializa el objeto.
		resetHeaderData();
		resetTotalData();
		Log.d(TAG, "### Task finished ###");
		sendingThread.taskFinished();

		// Broadcast de fin de sincronización.
		Intent intentStatus = new Intent("es.zenravia.daga.BROADCAST_ACTION_GATT_STATUS_BRACELET_END_SYNC");
		sendBroadcast(intentStatus);
	}

	/**
	 * The argument is scaled by 1000, so it counts seconds rather than milliseconds. It is then
	 * shifted back by the zone's offset at that instant, DST included only where it applies, and
	 * moved forward 40 years. Example: an input of 0 in a zone one hour ahead in winter gives
	 * -3,600,000 ms before the years are added.
	 */
	private Date getRightTime(long millis)
	{
		// This instance is used only for its time zone.
		Calendar calendar = Calendar.getInstance();

		final long UNIX_TIME = 1000L;

		long time = (millis * UNIX_TIME - calendar.getTimeZone().getOffset(millis * UNIX_TIME));
		Calendar date = Calendar.getInstance();
		date.setTimeInMillis(time);
		// Calendar.add moves the year field, so the 40-year shift follows the calendar, leap days
		// included, rather than a fixed count of milliseconds.
		date.add(Calendar.YEAR, 40);

		return date.getTime();
	}

	public static final int SPORTS_TYPE_WALK = 2;
	public static final int SPORTS_TYPE_RUN = 3;

	/**
	 * One decoded 6-byte record: two status bits, a 30-bit time, a 16-bit value, and a second
	 * value filled only on the blood-pressure path.
	 */
	public static class ParserData
	{
		public int flag; // 状态
		public long time;   // 时间
		public int value;
		public int value1;
	}

	public static List<int[]> splitData(List<Byte> list, int line)
	{
		List<int[]> packageData = new ArrayList<>();
		int[] arrValue = null;

		for (int i = 0; i < list.size(); ++i)
		{
			int c = i % line;

			if (c == 0)
			{
				arrValue = new int[line];
				packageData.add(arrValue);
			}

			arrValue[c] = list.get(i) & 0xFF;
		}

		return packageData;
	}

	/**
	 * Sleep stage codes. In this class only SLEEP_TYPE_LIGHT_SLEEP is compared, in sendSleepData.
	 */
	public int SLEEP_TYPE_UNKNOWN = 13;
	public int SLEEP_TYPE_DEEP_SLEEP = 12;
	public int SLEEP_TYPE_LIGHT_SLEEP = 11;
	public int SLEEP_TYPE_SLEEP_BREAK = 1;
	public int SLEEP_TYPE_SLEEP_NODE = 0;

	/**
	 * With isBloodPressure true, the all-0xFF check is skipped and two more bytes are read, so the
	 * array needs at least 8 elements; this class always passes false with 6-element arrays.
	 */
	public static ParserData parseData(int[] data, boolean isBloodPressure)
	{
		// Check whether data are valid or not (skipped for blood pressure)
		if (!isBloodPressure)
		{
			boolean isConsume = true;
			for (int value : data) {
				if (value != 0xFF) {
					isConsume = false;
					break;
				}
			}

			if (isConsume) return null;
		}

		// Parse data
		int flag = (data[0] >> 6) & 0b11; // 1100 0000 >> 6 = 0000 0011
		// Because time is int type (Each element is an unsigned byte)
		int time = 0;

		int i;
		// The body also advances i, so two passes read bytes 0-1 and then 2-3 into one big-endian
		// 32-bit value and leave i at 4.
		for (i = 0; i < 4; ++i) {
			time <<= 16;
			time |= ((data[i++] << 8) | data[i]);
		}

		// Masking removes the two flag bits. Example: {0x40,0x00,0x01,0x00,0x00,0x32} gives flag
		// 1, time 256 and value 50.
		time &= 0x3FFFFFFF;

		// Bytes 4 and 5 form a 16-bit value. For heart-rate records the high byte is blood oxygen
		// and the low byte is the rate, which is how sendHeartRateData splits it.
		int value = data[i++]; // Blood oxygen value
		value <<= 8;
		value |= data[i++]; // Heart rate

		int secondValue = 0;
		if (isBloodPressure) {
			secondValue = data[i++];
			secondValue <<= 8;
			secondValue |= data[i++];
		}

		ParserData parserData = new ParserData();
		parserData.flag = flag;
		parserData.time = time;
		parserData.value = value;
		parserData.value1 = secondValue;
		return parserData;
	}

	private void sendStepsData(List<ParserData> stepsData) {
		List<DGStepsRecord> records = new ArrayList<>();
		DGUser user = DagaApplication.getInstance().getUserData();
		// Sorting by time puts records from the same half-hour next to each other, which the merge
		// below relies on.
		Collections.sort(stepsData, new Comparator<ParserData>() {
			@Override
			public int compare(ParserData lhs, ParserData rhs) {
				return ((Long)lhs.time).compareTo(rhs.time);
			}
		});
		double totalDistance = 0;
		double totalCalories = 0;
		int totalSteps = 0;
		for (ParserData parserData : stepsData) {
			final Date realDate = getRightTime(parserData.time);
			// Each record's time is moved back 35 seconds before bucketing.
			realDate.setTime(realDate.getTime() - (35 * 1000L));

			Log.e(TAG, "--- " + "SportsData" + " ---");
			Log.e(TAG, "Flag: " + parserData.flag);
			Log.e(TAG, "Time: " + realDate);
			Log.e(TAG, "Data: " + parserData.value);

			int step = parserData.value;
			// Entries with zero steps are skipped entirely and add neither a record nor anything
			// to the totals.
			if (step > 0) {
				float walkDistance = FragmentBraceletExercise.getDistanceByStep(step, user.getCms(), 1);
				double calorie = FragmentBraceletExercise.getCalorie(user.getKg(), walkDistance);

				// Obtener distancia en kilometros.
				double kilometers = (walkDistance / 1000.0f);
				totalDistance += kilometers;

				long date = realDate.getTime();

				// getMinutes gives the local minute, and subtracting its remainder modulo 30
				// rounds down to the half-hour while keeping the seconds. For example, 10:47:25
				// becomes 10:30:25.
				long minutes = realDate.getMinutes() % 30;

				date = date - (minutes * 60 * 1000);
				totalSteps += step;
				totalCalories += calorie;

				// A step is merged into the previous record only when the bucketed times are
				// exactly equal, seconds included; otherwise a new record starts.
				if (records.isEmpty() || records.get(records.size() - 1).getDate() != date) {
					DGStepsRecord record = new DGStepsRecord();
					record.setSteps(step);
					record.setCalories(calorie);
					record.setDistance(kilometers);
					record.setDate(date);
					record.setUser(user.getToken());
					records.add(record);
				}
				else {
					DGStepsRecord preRecord = records.get(records.size() - 1);
					preRecord.setSteps(preRecord.getSteps() + step);
					preRecord.setCalories(preRecord.getCalories() + calorie);
					preRecord.setDistance(preRecord.getDistance() + kilometers);
				}
			}
		}

		// Guardamos la información en base de datos si hay información.
		if (records.size() > 0) {
			// The totals cover every positive entry, and the listener is called only if at least
			// one record was built.
			listener.onStepsDataReady(dbDeviceData, records, totalSteps, totalCalories, totalDistance);
		}
	}

	private void sendSleepData(List<ParserData> sleepData) {
		List<DGSleepRecord> records = new ArrayList<>();
		DGUser user = DagaApplication.getInstance().getUserData();
		Collections.sort(sleepData, new Comparator<ParserData>() {
			@Override
			public int compare(ParserData lhs, ParserData rhs) {
				return ((Long)lhs.time).compareTo(rhs.time);
			}
		});

		// 最近10分钟来一次睡眠
		for (ParserData parserData : sleepData) {
			final Date realDate = getRightTime(parserData.time);
			// Sleep times are moved back 10 seconds before bucketing.
			realDate.setTime(realDate.getTime() - (10 * 1000L));

			Log.e(TAG, "--- " + "SleepData" + " ---");
			Log.e(TAG, "Flag: " + parserData.flag);
			Log.e(TAG, "Time: " + realDate);
			Log.e(TAG, "Sleep deepness: " + parserData.value);

			// Records with flag 0 or 3 are dropped before any record is built.
			if (parserData.flag == 0) continue;
			if (parserData.flag == 3) continue;

			long date = realDate.getTime();

			// Rounds down to a 10-minute bucket, e.g. 23:17:40 becomes 23:10:40. Sleep records are
			// never merged: each one lasts 10, and its deepness is 1 only when the value equals
			// SLEEP_TYPE_LIGHT_SLEEP.
			long minutes = realDate.getMinutes() % 10;

			date = date - (minutes * 60 * 1000);

			DGSleepRecord record = new DGSleepRecord();
			record.setDeepness(parserData.value == SLEEP_TYPE_LIGHT_SLEEP ? 1 : 0);
			record.setDuration(10);
			record.setDate(date);
			record.setUser(user != null ? user.getToken() : null);
			records.add(record);
		}

		if (records.size() > 0) {
			listener.onPurifitBraceletSleepDataReady(dbDeviceData, records);
		}
	}

	private void sendHeartRateData(List<ParserData> heartRateData) {
		List<DGHeartRateRecord> records = new ArrayList<>();
		DGUser user = DagaApplication.getInstance().getUserData();
		// 最近10分钟来一次心率
		Collections.sort(heartRateData, new Comparator<ParserData>() {
			@Override
			public int compare(ParserData lhs, ParserData rhs) {
				return ((Long)lhs.time).compareTo(rhs.time);
			}
		});
		for (ParserData heartData : heartRateData) {
			Log.e(TAG, "--- " + "HeartRateData" + " ---");
			Log.e(TAG, "Flag: " + heartData.flag);
			Log.e(TAG, "Time: " + getRightTime(heartData.time));
			// The low byte holds the heart rate and the high byte the blood oxygen; only the rate
			// is stored, and oxygen is only logged.
			Log.e(TAG, "Heart rate: " + (heartData.value & 0xFF));
			Log.e(TAG, "Blood Oxygen: " + (heartData.value >> 8));

			// Guardamos el dato.
			Date rDate = getRightTime(heartData.time);

			Calendar calendar = Calendar.getInstance();
			calendar.setTime(rDate);
			// Zeroing seconds and milliseconds truncates each reading to its minute; no time
			// offset is applied here, unlike steps and sleep.
			calendar.set(Calendar.SECOND, 0);
			calendar.set(Calendar.MILLISECOND, 0);

			DGHeartRateRecord record = new DGHeartRateRecord();
			record.setHeartRate(heartData.value & 0xFF);
			record.setDate(calendar.getTimeInMillis());
			record.setUser(user != null ? user.getToken() : null);
			records.add(record);
		}

		if (records.size() > 0) {
			listener.onBraceletHeartRateDataReady(dbDeviceData, records);
		}
	}

	public void sendTestInstruction()
	{
		// Every command is ASCII text ending in CR LF; its reply is matched by prefix in
		// characteristicReadProcessData.
		String command = "AT\r\n";
		Log.d(TAG, "----------");
		Log.d(TAG, "SEND: " + command);
		sendMessage(command.getBytes());
	}

	public void sendQueryDaySteps()
	{
		String command = "AT+PACE\r\n";
		Log.d(TAG, "----------");
		Log.d(TAG, "SEND: " + command);
		sendMessage(command.getBytes());
	}

	public void sendRequestData(int page)
	{
		// Each page request also reschedules the sync reminder notifications.
		DagaApplication.getInstance().scheduleBraceletSyncReminderNotifications();

		// The page number is sent in decimal, e.g. "AT+DATA=2\r\n"; the reply starts a new header
		// through the "AT+DATA:" branch.
		String command = "AT+DATA=" + page + "\r\n";
		Log.d(TAG, "----------");
		Log.d(TAG, "SEND: " + command);
		sendMessage(command.getBytes());
	}

	public void sendCurrentHeartRate(boolean isStart)
	{
		if (isStart)
		{
			// The start broadcast goes out before the command is written, and only when starting.
			Intent intent = new Intent("es.zenravia.daga.bracelet.BROADCAST_ACTION_PURIFIT_BRACELET_STARTED_HEART_RATE");
			sendBroadcast(intent);
		}

		String pack = isStart ? "1" : "0";
		String command = "AT+HEART=" + pack + "\r\n";
		Log.d(TAG, "----------");
		Log.d(TAG, "SEND: " + command);
		sendMessage(command.getBytes());
	}

	public void sendStartOrFinishExercise(boolean isStart)
	{
		String pack = isStart ? "1" : "0";
		String command = "AT+RUN=" + pack + "\r\n";
		Log.d(TAG, "----------");
		Log.d(TAG, "SEND: " + command);
		sendMessage(command.getBytes());
	}

	public void sendStartOrFinishAutoSteps(boolean isStart)
	{
		String pack = isStart ? "1" : "0";
		String command = "AT+TOPACE=" + pack + "\r\n";
		Log.d(TAG, "----------");
		Log.d(TAG, "SEND: " + command);
		sendMessage(command.getBytes());
	}

	public void sendUserHeight()
	{
		try {
			// The current user is preferred, with the stored user as a fallback. Any failure,
			// including having no user at all, is logged and nothing is sent.
			DGUser user = DagaApplication.getInstance().getActualUser();
			if (user == null) user = DagaApplication.getInstance().getUserData();

			// Padded to three digits, e.g. 95 becomes "095".
			String height = String.valueOf(user.getCms());
			while (height.length() < 3) height = "0" + height;

			String command = "AT+HEIGHT=" + height + "\r\n";
			Log.d(TAG, "----------");
			Log.d(TAG, "SEND: " + command);
			sendMessage(command.getBytes());
		}
		catch (Exception e){
			Log.e(TAG, "Unable to send user height to PurifitBracelet");
			e.printStackTrace();
		}
	}

	public void sendUserWeight()
	{
		DGUser user = DagaApplication.getInstance().getUserData();
		if (user != null) {
			// The weight is truncated and then padded, e.g. 72.8 becomes "072". With no user,
			// nothing is sent.
			String weight = String.valueOf((int)user.getKg());
			while (weight.length() < 3) weight = "0" + weight;

			String command = "AT+WEIGHT=" + weight + "\r\n";
			Log.d(TAG, "----------");
			Log.d(TAG, "SEND: " + command);
			sendMessage(command.getBytes());
		}
	}

	public void sendCurrentDatetime()
	{
		Calendar calendar = Calendar.getInstance();
		// Twelve digits, year through minute, in the phone's local time zone.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmm");
		String datetime = sdf.format(calendar.getTime());
		String command = "AT+DT=" + datetime + "\r\n";
		Log.d(TAG, "----------");
		Log.d(TAG, "SEND: " + command);
		sendMessage(command.getBytes());
	}

	public void sendSettingFindPhone(boolean state)
	{
		String command = "AT+FINDPHONE=" + (state ? "1" : "0") + "\r\n";
		Log.d(TAG, "----------");
		Log.d(TAG, "SEND: " + command);
		sendMessage(command.getBytes());
	}

	public void sendSettingAntiTheft(boolean state)
	{
		String command = "AT+ANTI_LOST=" + (state ? "1" : "0") + "\r\n";
		Log.d(TAG, "----------");
		Log.d(TAG, "SEND: " + command);
		sendMessage(command.getBytes());
	}

	public void sendSettingDistanceUnit(int state)
	{
		String command = "AT+UNITS=" + state + "\r\n";
		Log.d(TAG, "----------");
		Log.d(TAG, "SEND: " + command);
		sendMessage(command.getBytes());
	}

	public void sendSettingMonitorHeartRate(boolean state)
	{
		String command = "AT+HRMONITOR=" + (state ? "1" : "0") + "\r\n";
		Log.d(TAG, "----------");
		Log.d(TAG, "SEND: " + command);
		sendMessage(command.getBytes());
	}

	public void sendFindDevice()
	{
		String command = "AT+FINDBT\r\n";
		Log.d(TAG, "----------");
		Log.d(TAG, "SEND: " + command);
		sendMessage(command.getBytes());
	}

	public void sendSettingShowHourWhenRisingArm(boolean state)
	{
		DGSettingList actualSettings = DagaApplication.getInstance().getUserData().getSettingList();
		// Codes: 0 off, 1 on with no arm setting stored, 2 on with the setting false, 3 on with
		// the setting true.
		int num = 0;
		if (state)
		{
			// Valor por defecto.
			num = 1;
			Boolean bracelet = actualSettings.getBooleanSetting("purifit_braceletRightArm");
			if (bracelet != null) num = bracelet ? 3 : 2;
		}

		String command = "AT+HANDSUP=" + num + "\r\n";
		Log.d(TAG, "----------");
		Log.d(TAG, "SEND: " + command);
		sendMessage(command.getBytes());
	}

	public void sendPushNotificationArrived()
	{
		// Sends only when startReceiver left a pending type. Otherwise taskFinished is called
		// here, because no command goes out and no reply would arrive to close the task.
		if (mLastMessageTypeReceived != -1) {
			Log.d(NotificationReceiverService.TAG, "sendPushNotificationArrived");
			String command = "AT+PUSH=0,,0," + mLastMessageTypeReceived + "\r\n";
			Log.d(TAG, "----------");
			Log.d(TAG, "SEND: " + command);
			sendMessage(command.getBytes());

			// Reseteamos la variable.
			mLastMessageTypeReceived = -1;
		}
		else
		{
			Log.d(TAG, "### Task finished ###");
			sendingThread.taskFinished();
		}
	}

	public void sendUpdateTargetSteps()
	{
		DGUser user = DagaApplication.getInstance().getUserData();
		Float steps = user.getSettingList().getFloatSetting("steps");
		if (steps != null)
		{
			// Padded to five digits, e.g. 8000 becomes "08000"; a longer number is sent unchanged.
			String stringSteps = String.valueOf(steps.intValue());
			while (stringSteps.length() < 5) stringSteps = "0" + stringSteps;

			String command = "AT+DEST=" + stringSteps + "\r\n";
			Log.d(TAG, "----------");
			Log.d(TAG, "SEND: " + command);
			sendMessage(command.getBytes());
		}
	}

	public void sendUpdateSedentary()
	{
		try {
			DGUser user = DagaApplication.getInstance().getUserData();
			DGSettingList actualSettings = user.getSettingList();
			Boolean enabled = actualSettings.getBooleanSetting("purifit_sedentaryEnabled");
			Integer period = actualSettings.getIntSetting("purifit_sedentaryPeriod");
			String startTime = actualSettings.getStringSetting("purifit_sedentaryStartTime");
			String endTime = actualSettings.getStringSetting("purifit_sedentaryEndTime");
			// Colons are stripped, so "09:00" becomes "0900". A missing time or enabled setting
			// throws, and the exception is caught, so nothing is sent.
			startTime = startTime.replace(":", "");
			endTime = endTime.replace(":", "");
			String sEnable = enabled ? "1" : "0";

			if (period != null) {
				// The period is padded to three digits, e.g. 60 becomes "060"; with no stored
				// period nothing is sent.
				String stringPeriod = String.valueOf(period);
				while (stringPeriod.length() < 3) stringPeriod = "0" + stringPeriod;

				String command = "AT+SIT=" + stringPeriod + "," + startTime + "," + endTime + "," + sEnable + "\r\n";
				Log.d(TAG, "----------");
				Log.d(TAG, "SEND: " + command);
				sendMessage(command.getBytes());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void sendSetAlarm(int alarm)
	{
		// al2 -> AT+ALARM2=1,00,1111111,0000
		// al1 -> AT+ALARM=1,00,1111111,0000
		try {
			DGUser user = DagaApplication.getInstance().getUserData();
			DGSettingList actualSettings = user.getSettingList();

			String days, time;

			// 2 selects alarm 2; any other value selects alarm 1 and its settings.
			if (alarm != 2) {
				days = actualSettings.getStringSetting("purifit_alarm1_days");
				time = actualSettings.getStringSetting("purifit_alarm1_time");
			}
			else {
				days = actualSettings.getStringSetting("purifit_alarm2_days");
				time = actualSettings.getStringSetting("purifit_alarm2_time");
			}

			time = time.replace(":", "");

			// A "1" is appended to the days field, so a seven-character days string gives eight
			// characters, the same width as the "00000000" field in sendDisableAlarm.
			String command = "AT+ALARM" + ((alarm == 2) ? "2" : "") + "=1,00," + days + "1," + time + "\r\n";
			Log.d(TAG, "SEND: " + command);
			try {
				// Encoded explicitly as UTF-8; if the charset lookup throws, the platform default
				// encoding is used instead.
				byte [] sendData = command.getBytes(Charset.forName("UTF-8"));
				Log.d(TAG, "[Sent in UTF]: " + HexUtils.getStringToPrint(sendData));
				sendMessage(sendData);
			}
			catch (Exception e) {
				Log.d(TAG, "[Sent in default Encoding]: ");
				sendMessage(command.getBytes());
				e.printStackTrace();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void sendDisableAlarm(int alarm)
	{
		// The disable command writes enable 0 with fixed placeholder fields, for alarm 2 or, for
		// any other number, alarm 1.
		String command = "AT+ALARM" + ((alarm == 2) ? "2" : "") + "=0,00,00000000,0000\r\n";
		Log.d(TAG, "SEND: " + command);
		try {
			byte [] sendData = command.getBytes(Charset.forName("UTF-8"));
			Log.d(TAG, "[Sent in UTF]: " + HexUtils.getStringToPrint(sendData));
			sendMessage(sendData);
		}
		catch (Exception e) {
			Log.d(TAG, "[Sent in default Encoding]: ");
			sendMessage(command.getBytes());
			e.printStackTrace();
		}
	}

	private void updateBraceletConfig()
	{
		DGSettingList actualSettings = null;
		if (DagaApplication.getInstance().getUserData() != null)
		{
			actualSettings = DagaApplication.getInstance().getUserData().getSettingList();
		}

		// With no user or no setting list, nothing is queued.
		if (actualSettings == null) return;

		// Información de la pulsera
		Boolean bSettingFindMobile = actualSettings.getBooleanSetting("purifit_findPhone");
		// Each setting is queued only when it is stored; a null value leaves the bracelet's
		// setting unchanged.
		if (bSettingFindMobile != null)
		{
			sendingThread.addToQueue(bSettingFindMobile ? ACTION_SETTINGS_FIND_PHONE_ON : ACTION_SETTINGS_FIND_PHONE_OFF);
		}

		Boolean bSettingAntiTheft = actualSettings.getBooleanSetting("purifit_antiTheft");
		if (bSettingAntiTheft != null)
		{
			sendingThread.addToQueue(bSettingAntiTheft ? ACTION_SETTINGS_ANTI_THEFT_ON : ACTION_SETTINGS_ANTI_THEFT_OFF);
		}

		Boolean bSettingMonitorHeartRate = actualSettings.getBooleanSetting("purifit_monitorHeartRate");
		if (bSettingMonitorHeartRate != null)
		{
			sendingThread.addToQueue(bSettingMonitorHeartRate ? ACTION_SETTINGS_MONITOR_HEART_RATE_ON : ACTION_SETTINGS_MONITOR_HEART_RATE_OFF);
        }

		Boolean bSettingShowHourWhenRisingArm = actualSettings.getBooleanSetting("purifit_showHourWhenRisingArm");
		if (bSettingShowHourWhenRisingArm != null)
		{
			sendingThread.addToQueue(bSettingShowHourWhenRisingArm ? ACTION_SETTINGS_SHOW_HOUR_WHEN_RISING_ARM_ON : ACTION_SETTINGS_SHOW_HOUR_WHEN_RISING_ARM_OFF);
		}

		// Aqui se actualiza el objetivo de los pasos.
		Float tempSteps = actualSettings.getFloatSetting("steps");
		if (tempSteps != null) {
			sendingThread.addToQueue(ACTION_SETTINGS_UPDATE_TARGET_STEPS);
		}

		// Se agregan las configuracines de la cola si existen en la base de datos.
		// Configuración de sedentarismo.
		if (actualSettings.getBooleanSetting("purifit_sedentaryEnabled") != null) {
			sendingThread.addToQueue(ACTION_SETTINGS_SEDENTARY);
		}

		// Configuración de alarma 1.
		String purifit_alarm1_time = actualSettings.getStringSetting("purifit_alarm1_time");
		// For each alarm, a missing time queues nothing, an empty time queues a disable, and any
		// other time queues a set; the alarm number travels with the action.
		if (purifit_alarm1_time != null) {
			if (purifit_alarm1_time.isEmpty()) {
				sendingThread.addToQueue(ACTION_DISABLE_ALARM, 1);
			}
			else {
				sendingThread.addToQueue(ACTION_SET_ALARM, 1);
			}
		}

		// Configuración de alarma 2.
		String purifit_alarm2_time = actualSettings.getStringSetting("purifit_alarm2_time");
		if (purifit_alarm2_time != null) {
			if (purifit_alarm2_time.isEmpty()) {
				sendingThread.addToQueue(ACTION_DISABLE_ALARM, 2);
			}
			else {
				sendingThread.addToQueue(ACTION_SET_ALARM, 2);
			}
		}
	}

	/**
	 * Return the device type.
	 */
	@Override
	public int getDeviceType()
	{
		// Used when the device is registered in the constructor and when connection changes are
		// reported to the service.
		return AppConstants.DEVICE_BRACELET_ALL;
	}
}
