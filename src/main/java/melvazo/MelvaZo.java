/*
 * Bridges MQTT commands to Raspberry Pi GPIO pins through Pi4J. main connects one long-lived
 * client, subscribes to the command topic, then polls a volatile exit flag every 250 ms until an
 * EXIT message or a connection failure sets it, after which it disconnects and shuts the GPIO
 * controller down. Each "pin,action" message is parsed in the callback handler, which provisions
 * the pin on first use through getPin and caches it in a shared map. It applies ON, OFF or LISTEN,
 * then publishes "name,ON/OFF" to the status topic through a short-lived second client.
 */
package melvazo;

import com.pi4j.io.gpio.GpioController;
import com.pi4j.io.gpio.GpioFactory;
import com.pi4j.io.gpio.GpioPinDigitalMultipurpose;
import com.pi4j.io.gpio.Pin;
import com.pi4j.io.gpio.PinMode;
import com.pi4j.io.gpio.RaspiPin;
import com.pi4j.io.gpio.event.GpioPinDigitalStateChangeEvent;
import com.pi4j.io.gpio.event.GpioPinListenerDigital;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

public class MelvaZo {

	private static final String USAGE = "Usage: GPIO n,ON/OFF/STATUS/LISTEN";
	private static final String TOPIC = "PiCommander";
	private static final String TOPIC_STATUS = "PiCommanderStatus";
	private static String broker_host = "localhost";
	private static String broker_port = "1883";
	private static String broker = "tcp://" + broker_host + ":" + broker_port;
	private static final String clientId = "MelvaZo";
	private static MqttConnectOptions mqttConnectOptions;
	private static MqttClient mqttClient;
	/**
	 * Volatile because the MQTT callback thread writes it while main's loop reads it.
	 */
	private static volatile boolean exit = false;
	private static final Map<String, GpioPinDigitalMultipurpose> pins = new HashMap<String, GpioPinDigitalMultipurpose>();

	public static void main(String[] args) {

		// create gpio controller
		final GpioController gpio = GpioFactory.getInstance();

		// Only exactly one argument overrides the host; the port always stays 1883.
		if (args.length == 1) {
			broker_host = args[0];
			broker = "tcp://" + broker_host + ":" + broker_port;
		}

		// MQTT init
		mqttConnectOptions = new MqttConnectOptions();
		mqttConnectOptions.setCleanSession(true);
		try {
			// MQTT connect with callback handler
			mqttClient = new MqttClient(broker, clientId,
					new MemoryPersistence());
			mqttClient.setCallback(new MqttCallbackHandler(gpio));
			mqttClient.connect(mqttConnectOptions);
			// Subscribe
			mqttClient.subscribe(TOPIC);
		} catch (MqttException me) {
			System.out.println(me.toString());
			// Setting the flag skips the wait loop, so the program goes straight to cleanup.
			exit = true;
		}

		System.out.println("Ready...");

		while (!exit) {
			delay(250);
		}

		// exit
		System.out.println("Bye...");
		if (mqttClient != null) {
			try {
				mqttClient.disconnect();
			} catch (MqttException me) {
				System.out.println(me.toString());
			}
		}
		gpio.shutdown();
	}

	private static void delay(int ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			System.out.println(e.toString());
		}
	}

	/*
	 * MQTT callback handler
	 */
	private static class MqttCallbackHandler implements MqttCallback {
		private final GpioController gpio;

		public MqttCallbackHandler(GpioController gpio) {
			this.gpio = gpio;
		}

		@Override
		public void connectionLost(Throwable throwable) {
		}

		@Override
		public void messageArrived(String topic, MqttMessage mqttMessage)
				throws Exception {
			// read and print message
			String message = new String(mqttMessage.getPayload());
			System.out.println(message);
			// check message
			String[] messageArray = message.split(",");
			// Exactly two comma-separated fields are required, e.g. "GPIO 1,ON". Since split drops
			// trailing empty strings, "EXIT," yields one field and is rejected; EXIT needs any
			// second field, e.g. "EXIT,x".
			if (messageArray.length != 2) {
				System.out.println(USAGE);
				return;
			}
			// check exit message
			if (messageArray[0].equals("EXIT")) {
				exit = true;
				return;
			}
			// check pin name
			GpioPinDigitalMultipurpose pin = getPin(messageArray[0], gpio);
			// Names that RaspiPin does not know produce null here.
			if (pin == null) {
				System.out.println(USAGE);
				return;
			}
			// process message
			switch (messageArray[1]) {
			case "ON":
				pin.high();
				break;
			case "OFF":
				pin.low();
				break;
			case "LISTEN":
				processListener(pin);
				break;
			}
			// get status
			String status = pin.isHigh() ? "ON" : "OFF";
			// create and initialise MQTT client
			MqttClient statusClient = new MqttClient(broker,
					MqttClient.generateClientId(), new MemoryPersistence());
			MqttConnectOptions connOpts = new MqttConnectOptions();
			connOpts.setCleanSession(true);
			// connect to the broker and publish the status
			statusClient.connect(connOpts);
			MqttMessage response = new MqttMessage((pin.getName() + "," + status)
					.getBytes());
			response.setQos(0);
			statusClient.publish(TOPIC_STATUS, response);
			statusClient.disconnect();
			statusClient.close();
		}

		@Override
		public void deliveryComplete(IMqttDeliveryToken iMqttDeliveryToken) {
		}
	}

	/*
	 * Get a pin from the control pins hash or create a new one if it doesn't
	 * exist
	 */
	private static GpioPinDigitalMultipurpose getPin(String pinName,
			final GpioController gpio) {
		GpioPinDigitalMultipurpose result = pins.get(pinName);
		if (result == null) {
			// Unknown names give null, so nothing is provisioned; a new pin always starts as an
			// output.
			Pin pin = RaspiPin.getPinByName(pinName);
			if (pin != null) {
				result = gpio.provisionDigitalMultipurposePin(pin,
						PinMode.DIGITAL_OUTPUT);
				pins.put(result.getName(), result);
			}
		}
		return result;
	}

	/*
	 * Process the 'LISTEN' command
	 */
	private static void processListener(final GpioPinDigitalMultipurpose pin) {
		// After this, ON and OFF no longer drive the pin unless its mode is changed back, since
		// LISTEN never restores output mode.
		pin.setMode(PinMode.DIGITAL_INPUT);
		// Clearing first keeps repeated LISTEN commands from stacking listeners that would each
		// publish the same change.
		pin.removeAllListeners();
		// register listener to handle input state changes
		pin.addListener(new GpioPinListenerDigital() {
			@Override
			public void handleGpioPinDigitalStateChangeEvent(
					GpioPinDigitalStateChangeEvent event) {
				// Reads the pin's current level rather than the event's state, so a quick second
				// change may be reported twice with the same value.
				String status = pin.isHigh() ? "ON" : "OFF";
				try {
					MqttClient statusClient = new MqttClient(broker,
							MqttClient.generateClientId(), new MemoryPersistence());
					MqttConnectOptions connOpts = new MqttConnectOptions();
					connOpts.setCleanSession(true);
					statusClient.connect(connOpts);
					MqttMessage response = new MqttMessage(
							(pin.getName() + "," + status).getBytes());
					response.setQos(0);
					statusClient.publish(TOPIC_STATUS, response);
					statusClient.disconnect();
					statusClient.close();
				} catch (Exception exception) {
					System.out.println("=======:" + exception.toString());
				}
			}
		});
	}

}
