/*
 * Holds one sensor reading, turns it into a 17-byte big-endian binary record and back, and renders
 * it as a JSON message with a "common" block and an array of five observations. postDataPayload
 * sends either a DataPayload or a ready JSONObject as an HTTP POST with a Basic authorization
 * header and returns the response body as text. main walks the whole path: sample payload, binary
 * round trip, printed JSON, then a post to the endpoint given as the first argument or to the
 * built-in default.
 */
package inc.n5sensors.n5opex.sensorUp;

import android.util.Base64;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SensorUp
{
	/**
	 * Default endpoint for main; the user and password constants are joined as "user:password",
	 * Base64-encoded and sent in the authorization header of every post.
	 */
	private static final String URL_ENDPOINT_SENSORUP = "https://sensorthings.example/s/Observations/";
	private static final String USERNAME_SENSORUP = "main";
	private static final String PASSWORD_SENSORUP = "YOUR_PASSWORD_HERE";

	/**
	 * Fixed readings that getSampleDataPayload copies into a new payload for main.
	 */
	private static final byte SAMPLE_SENSOR_NUMBER = 5;
	private static final float SAMPLE_RESISTANCE_VALUE = 615.2f;
	private static final float SAMPLE_TEMPERATURE = 22.9f;
	private static final float SAMPLE_HUMIDITY = 82.1f;
	private static final short SAMPLE_PM10 = 12;
	private static final short SAMPLE_PM25 = 8;

	/**
	 * One byte, three 4-byte floats and two 2-byte shorts: 1 + 12 + 4 = 17 bytes, exactly what
	 * toBytes writes.
	 */
	private static final int PAYLOAD_SIZE = 1 + 4 + 4 + 4 + 2 + 2;

	/**
	 * Only the first six fields travel in binary form; macAddr, lon and lat are read only by the
	 * JSON builders.
	 */
	public static class DataPayload
	{
		public byte sensorNumber;
		public float resistanceValue;
		public float temperature;
		public float humidity;
		public short pm10;
		public short pm25;
		public String macAddr;
		public double lon;
		public double lat;


		/**
		 * ByteBuffer writes big-endian by default; the field order here must match fromBytes
		 * exactly, or every field after a mismatch is misread.
		 */
		public byte[] toBytes()
		{
			ByteBuffer byteBuffer = ByteBuffer.allocate( PAYLOAD_SIZE );
			byteBuffer.put( this.sensorNumber );
			byteBuffer.putFloat( this.resistanceValue );
			byteBuffer.putFloat( this.temperature );
			byteBuffer.putFloat( this.humidity );
			byteBuffer.putShort( this.pm10 );
			byteBuffer.putShort( this.pm25 );
			return byteBuffer.array();
		}

		/**
		 * Reads the fields in the order toBytes wrote them. An array shorter than 17 bytes throws
		 * BufferUnderflowException, and extra trailing bytes are ignored. macAddr stays null and
		 * lon and lat stay 0.0.
		 */
		public static DataPayload fromBytes( byte[] bytes )
		{
			ByteBuffer byteBuffer = ByteBuffer.wrap( bytes );
			DataPayload dataPayload = new DataPayload();
			dataPayload.sensorNumber = byteBuffer.get();
			dataPayload.resistanceValue = byteBuffer.getFloat();
			dataPayload.temperature = byteBuffer.getFloat();
			dataPayload.humidity = byteBuffer.getFloat();
			dataPayload.pm10 = byteBuffer.getShort();
			dataPayload.pm25 = byteBuffer.getShort();
			return dataPayload;
		}

/**
 * The Thing name is "N5 " followed by macAddr. Coordinates are listed longitude first, the GeoJSON
 * point order. The common block holds the Thing and the point once, while each of the five
 * observations carries its own value, observed property, sensor name and unit symbol.
 */
public JSONObject toStatelessSensorThingsMessage() throws JSONException
{
	JSONObject root = new JSONObject();

	JSONObject common = new JSONObject()
			.put( "Datastream", new JSONObject()
					.put( "Thing", "N5 " + macAddr ) )
			.put( "FeatureOfInterest", new JSONObject()
					.put( "feature", new JSONObject()
							.put( "type", "Point" )
							.put( "coordinates", new JSONArray()
									.put( lon )
									.put( lat )

							)

					)
			);

	JSONArray observations = new JSONArray()
			.put( new JSONObject()
					.put( "result", temperature )
					.put( "Datastream", new JSONObject()
							.put( "ObservedProperty", "temperature" )
							.put( "Sensor", "n5-temperature-sensor" )
							.put( "unitOfMeasurement", new JSONObject()
									.put( "symbol", "C" )
							)
					)
			)
			.put( new JSONObject()
					.put( "result", humidity )
					.put( "Datastream", new JSONObject()
							.put( "ObservedProperty", "humidity" )
							.put( "Sensor", "n5-humidity-sensor" )
							.put( "unitOfMeasurement", new JSONObject()
									.put( "symbol", "%" )
							)
					)
			)
			.put( new JSONObject()
					.put( "result", pm10 )
					.put( "Datastream", new JSONObject()
							.put( "ObservedProperty", "pm10" )
							.put( "Sensor", "n5-pm10-sensor" )
							.put( "unitOfMeasurement", new JSONObject()
									.put( "symbol", "ug/m3" )
							)
					)
			)
			.put( new JSONObject()
					.put( "result", pm25 )
					.put( "Datastream", new JSONObject()
							.put( "ObservedProperty", "pm25" )
							.put( "Sensor", "n5-pm25-sensor" )
							.put( "unitOfMeasurement", new JSONObject()
									.put( "symbol", "ug/m3" )
							)
					)
			)
			.put( new JSONObject()
					.put( "result", resistanceValue )
					.put( "Datastream", new JSONObject()
							.put( "ObservedProperty", "n5-raw-resistance" )
							.put( "Sensor", "n5-gas-sensor" )
							.put( "unitOfMeasurement", new JSONObject()
									.put( "symbol", "Ω" )
							)
					)
			);

	root.put( "common", common );
	root.put( "Observations", observations );

	return root;
}

		/**
		 * Builds the same structure as toStatelessSensorThingsMessage; the only difference is the
		 * observed property name of the resistance entry, "resistence" instead of
		 * "n5-raw-resistance".
		 */
		public JSONObject toStatelessCompMessage() throws JSONException
		{
			JSONObject root = new JSONObject();

			JSONObject common = new JSONObject()
					.put( "Datastream", new JSONObject()
							.put( "Thing", "N5 " + macAddr ) )
					.put( "FeatureOfInterest", new JSONObject()
							.put( "feature", new JSONObject()
									.put( "type", "Point" )
									.put( "coordinates", new JSONArray()
											.put( lon )
											.put( lat )

									)

							)
					);

			JSONArray observations = new JSONArray()
					.put( new JSONObject()
							.put( "result", temperature )
							.put( "Datastream", new JSONObject()
									.put( "ObservedProperty", "temperature" )
									.put( "Sensor", "n5-temperature-sensor" )
									.put( "unitOfMeasurement", new JSONObject()
											.put( "symbol", "C" )
									)
							)
					)
					.put( new JSONObject()
					.put( "result", humidity )
					.put( "Datastream", new JSONObject()
							.put( "ObservedProperty", "humidity" )
							.put( "Sensor", "n5-humidity-sensor" )
							.put( "unitOfMeasurement", new JSONObject()
									.put( "symbol", "%" )
							)
					)
			)
					.put( new JSONObject()
							.put( "result", pm10 )
							.put( "Datastream", new JSONObject()
									.put( "ObservedProperty", "pm10" )
									.put( "Sensor", "n5-pm10-sensor" )
									.put( "unitOfMeasurement", new JSONObject()
											.put( "symbol", "ug/m3" )
									)
							)
					)
					.put( new JSONObject()
							.put( "result", pm25 )
							.put( "Datastream", new JSONObject()
									.put( "ObservedProperty", "pm25" )
									.put( "Sensor", "n5-pm25-sensor" )
									.put( "unitOfMeasurement", new JSONObject()
											.put( "symbol", "ug/m3" )
									)
							)
					)
					.put( new JSONObject()
							.put( "result", resistanceValue )
							.put( "Datastream", new JSONObject()
									.put( "ObservedProperty", "resistence" )
									.put( "Sensor", "n5-gas-sensor" )
									.put( "unitOfMeasurement", new JSONObject()
											.put( "symbol", "Ω" )
									)
							)
					);

			root.put( "common", common );
			root.put( "Observations", observations );

			return root;
		}

	}

	/**
	 * After fromBytes only the six binary fields are set, so macAddr, lon and lat keep their
	 * defaults in the printed and posted message.
	 */
	public static void main( String[] args ) throws Exception
	{
		DataPayload dataPayload = getSampleDataPayload();
		byte[] bytes = dataPayload.toBytes();
		dataPayload = DataPayload.fromBytes( bytes );
		JSONObject message = dataPayload.toStatelessSensorThingsMessage();

		System.out.println("-------");
		System.out.println( "Message" );
		// toString(2) pretty-prints with a two-space indent, for reading only; the post sends the
		// compact form.
		System.out.println( message.toString( 2 ) );


		String responseString = postDataPayload( args.length > 0 ? args[0] : URL_ENDPOINT_SENSORUP, dataPayload );
		System.out.println("--------");
		System.out.println( "Response" );
		System.out.println( responseString );
	}


	/**
	 * Because doOutput is set, HttpURLConnection sends the request as a POST. The body is written
	 * and its stream closed before getInputStream, which completes the request and reads the
	 * reply; an error status makes getInputStream throw IOException. The finally block disconnects
	 * on every path, including failures.
	 */
	public static String postDataPayload( String endPoint, DataPayload dataPayload ) throws IOException
	{
		// NO_WRAP keeps the encoded credentials on one line, since a line break inside a header
		// value would corrupt the header. getBytes uses the platform default charset.
		String usernameAndPasswordAsBase64String = "Basic " + Base64.encodeToString( ( USERNAME_SENSORUP + ":" + PASSWORD_SENSORUP ).getBytes(), Base64.NO_WRAP );

		URL url = new URL( endPoint );
		HttpURLConnection con = (HttpURLConnection)url.openConnection();

		try {

			con.setDoOutput(true);
			con.setRequestProperty("Content-Type", "application/json");
			con.setRequestProperty("authorization", usernameAndPasswordAsBase64String);

			try( OutputStream out = new BufferedOutputStream( con.getOutputStream() ) ) {
				JSONObject body = dataPayload.toStatelessSensorThingsMessage();
				byte[] input = body.toString().getBytes( StandardCharsets.UTF_8 );
				out.write(input);
			} catch ( JSONException e ) {
				// a payload that cannot be serialized is not sent, and the caller gets the error
				throw new IOException( e );
			}

			try( BufferedReader br = new BufferedReader( new InputStreamReader( con.getInputStream() ) ) ) {
				// The reply is read line by line and rejoined with "\n", so any "\r\n" endings
				// become "\n" and a trailing newline is dropped.
				return br.lines().collect( Collectors.joining( "\n" ) );
			}

		}
		finally {
			con.disconnect();
		}
	}

	/**
	 * Posts an already built JSONObject, for example the output of toStatelessCompMessage. There
	 * is no JSONException path here, because toString does not throw. The request, response and
	 * disconnect steps are the same as in the DataPayload overload.
	 */
	public static String postDataPayload( String endPoint, JSONObject dataPayload ) throws IOException
	{
		String usernameAndPasswordAsBase64String = "Basic " + Base64.encodeToString( ( USERNAME_SENSORUP + ":" + PASSWORD_SENSORUP ).getBytes(), Base64.NO_WRAP );

		URL url = new URL( endPoint );
		HttpURLConnection con = (HttpURLConnection)url.openConnection();

		try {

			con.setDoOutput(true);
			con.setRequestProperty("Content-Type", "application/json");
			con.setRequestProperty("authorization", usernameAndPasswordAsBase64String);

			try( OutputStream out = new BufferedOutputStream( con.getOutputStream() ) ) {
				byte[] input = dataPayload.toString().getBytes( StandardCharsets.UTF_8 );
				out.write(input);
			}

			try( BufferedReader br = new BufferedReader( new InputStreamReader( con.getInputStream() ) ) ) {
				return br.lines().collect( Collectors.joining( "\n" ) );
			}

		}
		finally {
			con.disconnect();
		}
	}


	/**
	 * Leaves macAddr null and lon and lat at 0.0, so the JSON built from it has a Thing name with
	 * no address and a point at 0, 0.
	 */
	public static DataPayload getSampleDataPayload()
	{
		DataPayload dataPayload = new DataPayload();

		dataPayload.sensorNumber = SAMPLE_SENSOR_NUMBER;
		dataPayload.resistanceValue = SAMPLE_RESISTANCE_VALUE;
		dataPayload.temperature = SAMPLE_TEMPERATURE;
		dataPayload.humidity = SAMPLE_HUMIDITY;
		dataPayload.pm10 = SAMPLE_PM10;
		dataPayload.pm25 = SAMPLE_PM25;

		return dataPayload;
	}


}
