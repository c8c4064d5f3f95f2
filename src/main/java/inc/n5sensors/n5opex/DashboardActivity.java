/*
 * Shows live readings from a BLE sensor shield on a grid of up to twelve sensor tiles, plus the
 * shield's hardware and firmware info. The activity does not talk to the radio directly: it
 * listens for broadcast intents and updates views from their byte-array payloads. Sensor packets
 * go through dataHandler, which decodes a fixed little-endian record and then colours, labels and
 * fills the tile for that sensor on the UI thread. Info strings arrive either as their own
 * broadcasts or, through dataReady, as characteristics matched by instance id. The receiver is
 * registered in onCreate, unregistered in onStop and registered again in onRestart.
 */
package inc.n5sensors.n5opex;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PorterDuff;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.widget.ImageView;
import android.widget.TextView;

import inc.n5sensors.n5opex.bluetooth.RBLGattAttributes;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * DashboardActivity.class
 * This class is responsible of Activity which allows handling with N5 Sensors BLE Radio shield and displays Sensors data.
 */
public class DashboardActivity extends AppCompatActivity {


    // Broadcast actions and extras
    public static final String ACTION_GATT_CONNECTED = "com.example.bluetooth.le.ACTION_GATT_CONNECTED";
    public static final String ACTION_GATT_DISCONNECTED =
            "com.example.bluetooth.le.ACTION_GATT_DISCONNECTED";
    public static final String ACTION_GATT_SERVICES_DISCOVERED =
            "com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED";
    public static final String ACTION_NAME_AVAILABLE =
            "com.example.bluetooth.le.ACTION_NAME_AVAILABLE";
    public static final String ACTION_DATA_AVAILABLE =
            "com.example.bluetooth.le.ACTION_DATA_AVAILABLE";
    public static final String ACTION_HWNAME_AVAILABLE =
            "com.example.bluetooth.le.ACTION_HWNAME_AVAILABLE";
    public static final String ACTION_HWREV_AVAILABLE =
            "com.example.bluetooth.le.ACTION_HWREV_AVAILABLE";
    public static final String ACTION_FWREV_AVAILABLE =
            "com.example.bluetooth.le.ACTION_FWREV_AVAILABLE";
    public static final String ACTION_SENSORCODE_AVAILABLE =
            "com.example.bluetooth.le.ACTION_SENSORCODE_AVAILABLE";
    /**
     * Sent by this activity once its views are set up, unlike the other actions, which this
     * activity receives.
     */
    public static final String ACTION_DASHBOARD_ACTIVITY_STARTED =
            "com.n5sensors.opex.ACTIVITY_STARTED";
    /**
     * Key of the byte-array payload carried by the data, info and name broadcasts.
     */
    public static final String EXTRA_DATA =
            "com.example.bluetooth.le.EXTRA_DATA";

    // Sensor data offsets
    private static final int SENSOR_NUM_OFFSET = 0;
    /**
     * Byte layout of one sensor packet: byte 0 is the tile index, bytes 1-2 the sensor code, then
     * four 4-byte floats for value (3-6), raw value (7-10), upper limit (11-14) and lower limit
     * (15-18).
     */
    private static final int SENSOR_CODE_OFFSET = 1;
    private static final int SENSOR_VALUE_OFFSET = 3;
    private static final int SENSOR_RAW_VALUE_OFFSET = 7;
    private static final int SENSOR_MAX_LIMIT_OFFSET = 11;
    private static final int SENSOR_MIN_LIMIT_OFFSET = 15;
    private static final int FLOAT_SIZE = 4;
    private static final int SENSOR_CODE_SIZE = 2;
    // BLE_InfoServiceUUIDs

    public static final int HW_NAME_SERVICE = 0;
    /**
     * Positions in bleInfoUUIDS; dataReady matches a characteristic's position against these cases
     * to pick the view it updates.
     */
    public static final int HW_REV_SERVICE = 1;
    public static final int FW_REV_SERVICE = 2;
    public static final int SENSOR_CODE_SERVICE = 3;

    // Dashboard Variables
    public String HW_Name;
    /**
     * Latest info labels, stored with their prefix, e.g. "HW_Rev. - " followed by the decoded
     * payload.
     */
    public String HW_Rev;
    public String FW_Rev;
    public String N5_Sensor_Code;
    // Notification variables
    public static final String CHANNEL_ID = "n5ServicesChannel";
    // General variables
    private final String TAG = this.getClass().getSimpleName();
    BluetoothDevice mBluetoothDevice;
    boolean mIsConnected;
    private BluetoothGatt mBluetoothGatt;
    private int mConnectionState = STATE_DISCONNECTED;
    private BluetoothAdapter mBluetoothAdapter;
     StringBuilder log;
    private static final int STATE_DISCONNECTED = 0;
    private static final int STATE_CONNECTING = 1;
    private static final int STATE_CONNECTED = 2;
    String mDeviceAddress;
    private Map<UUID, BluetoothGattCharacteristic> mGattMap = new HashMap<>();
    /**
     * Sizes every per-tile array and is the exclusive upper bound for the sensor index in a
     * packet.
     */
    public static int NUMBER_OF_SENSORS = 12;
    N5SensorData n5SensorData[];
    N5SensorData.DataNotUpdatingListener dataNotUpdatingListeners[];
    /**
     * Parallel arrays indexed by sensor number, so index 3 holds the code label, value, unit and
     * background of the fourth tile.
     */
    TextView[] text_sensorCode;
    TextView[] text_sensorValue;
    TextView[] text_sensorUnit;
    ImageView[] image_background;
    TextView text_deviceInfo_hw_name;
    TextView text_deviceInfo_hw_rev;
    TextView text_deviceInfo_fw_rev;
    TextView text_deviceInfo_sensor_code;
    TextView text_device_addr;
    TextView text_logs;
     String[] bleInfoUUIDS;
    /**
     * All floats in a packet are little-endian.
     */
    private final ByteOrder BYTE_ORDER = ByteOrder.LITTLE_ENDIAN;
    private boolean receivingData = false;
    IntentFilter intentFilter;

   // Handling different broadcasted intents
    private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // Dispatches on the intent action; the services-discovered action is in the filter but
            // no branch does anything with it.
            if (ACTION_GATT_CONNECTED.equals(action)) {
                mIsConnected = true;
            } else if (ACTION_GATT_DISCONNECTED.equals(action)) {
                mIsConnected = false;
            } else if (ACTION_GATT_SERVICES_DISCOVERED.equals(action)) {
            } else if (ACTION_DATA_AVAILABLE.equals(action)) {
                // The whole packet is handed on; dataHandler does all parsing and range checks.
                dataHandler(intent.getByteArrayExtra(EXTRA_DATA));
            }
            else if (ACTION_HWNAME_AVAILABLE.equals(action)) {
                // Payload bytes are decoded with the platform default charset and prefixed before
                // being shown.
                HW_Name = "HW_Name - " + new String(intent.getByteArrayExtra(EXTRA_DATA));
                changeTextViewText(text_deviceInfo_hw_name,HW_Name);

            } else if (ACTION_HWREV_AVAILABLE.equals(action)) {
                HW_Rev= "HW_Rev. - " + new String(intent.getByteArrayExtra(EXTRA_DATA));
                changeTextViewText(text_deviceInfo_hw_rev,HW_Rev);

            }  else if (ACTION_FWREV_AVAILABLE.equals(action)) {
                FW_Rev ="FW_Rev. - " + new String(intent.getByteArrayExtra(EXTRA_DATA));
                changeTextViewText(text_deviceInfo_fw_rev,FW_Rev);

            }else if (ACTION_SENSORCODE_AVAILABLE.equals(action)) {
                N5_Sensor_Code ="N5 Sensor Code - " + new String(intent.getByteArrayExtra(EXTRA_DATA));
                changeTextViewText(text_deviceInfo_sensor_code,N5_Sensor_Code);

            }   else if (ACTION_NAME_AVAILABLE.equals(action)) {
                // Overwrites the device address that onCreate shows with the received name text.
                changeTextViewText(text_device_addr,new String(intent.getByteArrayExtra(EXTRA_DATA)));

            }

        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        createNotificationChannel();
        n5SensorData = new N5SensorData[NUMBER_OF_SENSORS];
        intentFilter = new IntentFilter();
        intentFilter.addAction(ACTION_GATT_CONNECTED);
        intentFilter.addAction(ACTION_GATT_DISCONNECTED);
        intentFilter.addAction(ACTION_GATT_SERVICES_DISCOVERED);
        intentFilter.addAction(ACTION_DATA_AVAILABLE);
        intentFilter.addAction(ACTION_HWNAME_AVAILABLE);
        intentFilter.addAction(ACTION_HWREV_AVAILABLE);
        intentFilter.addAction(ACTION_FWREV_AVAILABLE);
        intentFilter.addAction(ACTION_SENSORCODE_AVAILABLE);
        intentFilter.addAction(ACTION_NAME_AVAILABLE);

        // The receiver is removed in onStop and added again in onRestart with this same filter, so
        // the two must stay paired.
        registerReceiver(mGattUpdateReceiver, intentFilter);
        setContentView(R.layout.dashboard);
        text_sensorCode = new TextView[NUMBER_OF_SENSORS];
        text_sensorValue = new TextView[NUMBER_OF_SENSORS];
        text_sensorUnit = new TextView[NUMBER_OF_SENSORS];
        image_background = new ImageView[NUMBER_OF_SENSORS];

        text_deviceInfo_hw_name  = findViewById(R.id.textView_deviceInfo_hw_name);
        text_deviceInfo_hw_rev  = findViewById(R.id.textView_deviceInfo_hw_rev);
        text_deviceInfo_fw_rev  = findViewById(R.id.textView_deviceInfo_fw_rev);
        text_deviceInfo_sensor_code  = findViewById(R.id.textView_deviceInfo_sensor_code);
        text_device_addr = findViewById(R.id.textViewDiviceAddr);
        // The address comes from the launching intent through MainFragment's helper and is shown
        // until a name broadcast replaces it.
        mDeviceAddress = MainFragment.getIntentDataAddress(getIntent());
        changeTextViewText(text_device_addr,mDeviceAddress);
        text_logs = findViewById(R.id.textView_logs);
         log = new StringBuilder();
        // Setting proper ID of each TextView (Sensor's code and sensor's Value)
        for (int i = 0; i < NUMBER_OF_SENSORS; i++) {

            // Views are found by resource name with a 1-based suffix, e.g. i = 0 looks up
            // "text_sensorCode1"; a missing name gives id 0, for which findViewById returns null,
            // and dataHandler checks the value view for null before updating a tile.
            int id = getResources().getIdentifier("text_sensorCode" + (i + 1), "id", getPackageName());
            text_sensorCode[i] = findViewById(id);
            id = getResources().getIdentifier("text_value" + (i + 1), "id", getPackageName());
            text_sensorValue[i] = findViewById(id);
            id = getResources().getIdentifier("text_unit" + (i + 1), "id", getPackageName());
            text_sensorUnit[i] = findViewById(id);
            id = getResources().getIdentifier("imageView" + (i + 1), "id", getPackageName());
            image_background[i] = findViewById(id);
        }
        // create the n5SensorData entries that are still empty

        for (int i = 0; i < NUMBER_OF_SENSORS; i++) {
            // The array was created a few lines above, so each slot is null here and gets a fresh
            // N5SensorData.
            if (n5SensorData[i] == null)
            {
                n5SensorData[i] = new N5SensorData();
            }
        }

        // Broadcast last, after every view field is set, so whoever reacts to it can already
        // trigger view updates.
        sendBroadcast(new Intent(ACTION_DASHBOARD_ACTIVITY_STARTED));
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

    }


    // Create notification channel
     void createNotificationChannel() {
        // Create the NotificationChannel, but only on API 26+ because
        // the NotificationChannel class is new and not in the support library
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = "N5 Service Channel";
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, name, importance);

            // Register the channel with the system; you can't change the importance
            // or other notification behaviors after this
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }
    }

     /**
      * Resolves the service, then the characteristic, from UUID strings and returns the
      * characteristic's instance id; both lookups must find their target, and a malformed string
      * makes UUID.fromString throw.
      */
     int getInstanceId(String serviceUUID, String characteristicUUID)
    {
      return mBluetoothGatt.getService(UUID.fromString(serviceUUID)).getCharacteristic(UUID.fromString(characteristicUUID)).getInstanceId();
    }

     /**
      * Posts the change with runOnUiThread, so callers can be on any thread; the parameters are
      * final so the Runnable can capture them.
      */
     void changeTextViewText(final TextView fTextView, final String fText) {
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                fTextView.setText(fText);
            }
        });
    }

    // Handle data that has came from the N5 BLE Radio Shield
    private void dataHandler(byte[] data)
    {
        if (data == null || data.length < SENSOR_MIN_LIMIT_OFFSET)
        {
            return;
        }
        // Masking makes the byte unsigned, so 0x80 reads as 128 and fails the bound check below
        // instead of becoming a negative index.
        final int sensorNum =  data[SENSOR_NUM_OFFSET] & 0xFF;
        // With twelve tiles, indices 0 to 11 are shown; e.g. 12 is dropped.
        if (sensorNum >= text_sensorValue.length)
        {
            return;
        }
        // Each field is copied into its own array so every ByteBuffer starts at position 0 of the
        // float it decodes.
        final byte[] sensorCode = Arrays.copyOfRange(data,SENSOR_CODE_OFFSET,SENSOR_CODE_OFFSET+SENSOR_CODE_SIZE);
        ByteBuffer buffer = ByteBuffer.wrap(Arrays.copyOfRange(data,SENSOR_VALUE_OFFSET,SENSOR_VALUE_OFFSET+FLOAT_SIZE));
        // For example bytes 00 00 80 3F decode to 1.0 in little-endian order.
        final float value = buffer.order(BYTE_ORDER).getFloat();
        ByteBuffer buffer2 = ByteBuffer.wrap(Arrays.copyOfRange(data,SENSOR_RAW_VALUE_OFFSET,SENSOR_RAW_VALUE_OFFSET+FLOAT_SIZE));
        // raw value is read but not displayed
        buffer2.order(BYTE_ORDER).getFloat();
        ByteBuffer buffer3  = ByteBuffer.wrap(Arrays.copyOfRange(data,SENSOR_MAX_LIMIT_OFFSET,SENSOR_MAX_LIMIT_OFFSET+FLOAT_SIZE));
        final float maxLimit = buffer3.order(BYTE_ORDER).getFloat();
        ByteBuffer buffer4 = ByteBuffer.wrap(Arrays.copyOfRange(data,SENSOR_MIN_LIMIT_OFFSET,SENSOR_MIN_LIMIT_OFFSET+FLOAT_SIZE));
        final float minLimit = buffer4.order(BYTE_ORDER).getFloat();


        // Tiles without a value view in the layout are skipped; the UI work is posted because
        // views may only be touched on the UI thread.
        if (text_sensorValue[sensorNum] != null) {
            runOnUiThread(new Runnable() {

                @Override
                public void run() {

                    text_sensorValue[sensorNum].setText(String.valueOf(value));

                    // Both limits are inclusive: with max 50 and min 10, a value of 50 or 10 turns
                    // the tile red, while 10.5 clears it.
                    if (value >= maxLimit || value <= minLimit)
                    {
                        // ADD mode blends red into the tile image instead of replacing it.
                        image_background[sensorNum].setColorFilter(ContextCompat.getColor(getApplicationContext(),R.color.Red),PorterDuff.Mode.ADD);
                    }
                    else
                    {
                        // Clearing the filter restores the normal background once the value is
                        // back inside the limits.
                        image_background[sensorNum].setColorFilter(null);


                    }


                    // Labels are set only for codes whose first byte is 0xFF, with the second byte
                    // picking name and unit; for any other code, or a second byte with no case,
                    // the tile keeps whatever label and unit it showed before.
                    if ((sensorCode[0]&0xFF) == 0xFF) {
                        switch (sensorCode[1]&0xFF) {

                            case 0x00:
                                text_sensorCode[sensorNum].setText("Temperature (Celsius)");
                                text_sensorUnit[sensorNum].setText("°C");
                                break;

                            case 0x01:
                                text_sensorCode[sensorNum].setText("Relative Humidity");
                                text_sensorUnit[sensorNum].setText("%");
                                break;
                            case 0x02:
                                text_sensorCode[sensorNum].setText("Particulate Matter 10µm");
                                text_sensorUnit[sensorNum].setText("µg/m³");
                                break;
                            case 0x03:
                                text_sensorCode[sensorNum].setText("Particulate Matter 2.5µm");
                                text_sensorUnit[sensorNum].setText("µg/m³");
                                break;
                            case 0x04:
                                text_sensorCode[sensorNum].setText("Chlorine");
                                text_sensorUnit[sensorNum].setText("ppm");
                                break;
                            case 0x05:
                                text_sensorCode[sensorNum].setText("Hydrogen Cyanide");
                                text_sensorUnit[sensorNum].setText("ppm");
                                break;
                            case 0x06:
                                text_sensorCode[sensorNum].setText("Hydrogen");
                                text_sensorUnit[sensorNum].setText("ppm");
                                break;
                            case 0x07:
                                text_sensorCode[sensorNum].setText("Sulfur Dioxide");
                                text_sensorUnit[sensorNum].setText("ppm");
                                break;
                            case 0x08:
                                text_sensorCode[sensorNum].setText("VOC");
                                text_sensorUnit[sensorNum].setText("ppm");
                                break;
                            case 0x09:
                                text_sensorCode[sensorNum].setText("Nitrogen Dioxide");
                                text_sensorUnit[sensorNum].setText("ppm");
                                break;
                            case 0x0A:
                                text_sensorCode[sensorNum].setText("Oxygen");
                                text_sensorUnit[sensorNum].setText("ppm");
                                break;
                            case 0x0B:
                                text_sensorCode[sensorNum].setText("Temperature (Fahrenheit)");
                                text_sensorUnit[sensorNum].setText("°F");
                                break;
                            case 0x0C:
                                text_sensorCode[sensorNum].setText("Unknown Chemical");
                                text_sensorUnit[sensorNum].setText("ppm");
                                break;
                            case 0x0D:
                                text_sensorCode[sensorNum].setText("LEL");
                                text_sensorUnit[sensorNum].setText("%");
                                break;
                            case 0x0E:
                                text_sensorCode[sensorNum].setText("LEL");
                                text_sensorUnit[sensorNum].setText("ppm");
                                break;
                            case 0x0F:
                                text_sensorCode[sensorNum].setText("LEL");
                                text_sensorUnit[sensorNum].setText("ppm");
                                break;
                            case 0xFF:
                                text_sensorCode[sensorNum].setText("Resistance");
                                text_sensorUnit[sensorNum].setText("Ω");
                                break;



                        }


                    }

                }
            });
        }
    }

     /**
      * Finds which info characteristic this is by comparing its instance id with that of each UUID
      * in bleInfoUUIDS under the shield info service, then shows its value with the matching
      * prefix.
      */
     void dataReady(BluetoothGattCharacteristic characteristic)
    {

        for (int i = 0; i < bleInfoUUIDS.length ; i++)
        {

            // Instance ids are compared instead of UUIDs; the loop does not stop at a match, so
            // every entry is checked.
            if (characteristic.getInstanceId() == getInstanceId(RBLGattAttributes.BLE_SHIELD_INFO_SERVICE,bleInfoUUIDS[i]))
            {

                // The loop index is the position in bleInfoUUIDS, so that array's order must match
                // the four *_SERVICE constants.
                switch (i)
                {
                    case HW_NAME_SERVICE:
                    {
                        String text = "HW_Name - " + new String (characteristic.getValue());
                        changeTextViewText(text_deviceInfo_hw_name,text);
                    }
                    break;
                    case HW_REV_SERVICE:
                    {
                        String text = "HW_Rev. - " + new String (characteristic.getValue());
                        changeTextViewText(text_deviceInfo_hw_rev,text);

                    }break;
                    case FW_REV_SERVICE:
                    {
                        String text ="FW_Rev. - " +  new String (characteristic.getValue());
                        changeTextViewText(text_deviceInfo_fw_rev,text);
                    }break;
                    case SENSOR_CODE_SERVICE:
                    {
                        String text ="N5 Sensor Code - " +  new String (characteristic.getValue());
                        changeTextViewText(text_deviceInfo_sensor_code ,text);

                    }break;
                }

            }

        }

    }


    /**
     * Explicit intent for starting this activity; the caller still has to put in the device
     * address that onCreate reads.
     */
    public static Intent newIntent(Context packageContext) {
        return new Intent(packageContext, DashboardActivity.class );
    }

    @Override
    protected void onStop()
    {
        // unregisterReceiver throws IllegalArgumentException if the receiver is not registered;
        // the exception is caught so onStop still reaches super.onStop.
        try {
            unregisterReceiver(mGattUpdateReceiver);
        }
        catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
        super.onStop();

    }

    @Override
    public void onRestart()
    {
        super.onRestart();
        // Re-registers with the filter built in onCreate, balancing the unregister in onStop.
        registerReceiver(mGattUpdateReceiver, intentFilter);

    }

}
