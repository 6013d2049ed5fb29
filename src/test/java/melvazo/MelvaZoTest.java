/*
 * Starts the program's main on a background thread, captures standard output, and talks to it over
 * MQTT: commands go out on PiCommander, and replies on PiCommanderStatus land in a queue that
 * tests read in arrival order. Tests run in name order and share the output buffer, the queue and
 * the pin states, so each one depends on what earlier tests left behind. Pin states are read and
 * set directly through the default GPIO provider.
 */
package melvazo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.pi4j.io.gpio.GpioFactory;
import com.pi4j.io.gpio.PinState;
import com.pi4j.io.gpio.RaspiPin;
import com.pi4j.io.gpio.SimulatedGpioProvider;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/*
 * Runs MelvaZo.main once against the broker on this machine, on Pi4J's
 * simulated platform, and drives it over MQTT; EXIT comes last.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MelvaZoTest {

	/**
	 * Receives all of System.out, so tests can search it for the ready, usage and goodbye texts.
	 */
	private static final ByteArrayOutputStream out = new ByteArrayOutputStream();
	/**
	 * Filled by the MQTT callback thread.
	 */
	private static final BlockingQueue<String> statuses = new LinkedBlockingQueue<String>();
	private static MqttClient client;
	private static FutureTask<Void> main;

	@BeforeClass
	public static void start() throws Exception {
		// Redirected before main starts, or its earliest output would be missed.
		System.setOut(new PrintStream(out, true));
		// The null result makes get() in test7 wait for main to return and rethrow anything it
		// threw.
		main = new FutureTask<Void>(() -> MelvaZo.main(new String[] { "127.0.0.1" }), null);
		new Thread(main).start();
		client = new MqttClient("tcp://127.0.0.1:1883", "MelvaZoTest", new MemoryPersistence());
		client.connect();
		// Subscribed before any command is sent, so no reply is lost.
		client.subscribe("PiCommanderStatus", (topic, message) -> statuses.add(new String(message.getPayload())));
	}

	private static void send(String command) throws Exception {
		// QoS 0 and not retained, so the broker never replays a command to a later subscriber.
		client.publish("PiCommander", command.getBytes(), 0, false);
	}

	private static String nextStatus() throws Exception {
		// Returns null after 10 s, so a missing reply fails the assertion instead of hanging.
		return statuses.poll(10, TimeUnit.SECONDS);
	}

	// sends a command to pin GPIO 1, then checks the status published and the pin's state
	private static void command(String command, String status, PinState state) throws Exception {
		send(command);
		assertEquals(status, nextStatus());
		assertEquals(state, GpioFactory.getDefaultProvider().getState(RaspiPin.GPIO_01));
	}

	@Test
	public void test1Start() throws Exception {
		// Up to 100 waits of 100 ms, about 10 s.
		for (int i = 0; i < 100 && !out.toString().contains("Ready..."); i++) {
			Thread.sleep(100);
		}
		assertTrue(out.toString().contains("Ready..."));
	}

	@Test
	public void test2On() throws Exception {
		command("GPIO 1,ON", "GPIO 1,ON", PinState.HIGH);
	}

	@Test
	public void test3Status() throws Exception {
		command("GPIO 1,STATUS", "GPIO 1,ON", PinState.HIGH);
	}

	@Test
	public void test4Off() throws Exception {
		command("GPIO 1,OFF", "GPIO 1,OFF", PinState.LOW);
	}

	@Test
	public void test5Listen() throws Exception {
		send("GPIO 2,LISTEN");
		assertEquals("GPIO 2,OFF", nextStatus());
		((SimulatedGpioProvider) GpioFactory.getDefaultProvider()).setState(RaspiPin.GPIO_02, PinState.HIGH);
		assertEquals("GPIO 2,ON", nextStatus());
	}

	@Test
	public void test5ListenAndCommandsAtOnceAllReplied() throws Exception {
		// the listened pin GPIO 2 changes while commands arrive, so both publish at the same time
		for (int i = 0; i < 10; i++) {
			((SimulatedGpioProvider) GpioFactory.getDefaultProvider()).setState(RaspiPin.GPIO_02, i % 2 == 0 ? PinState.LOW : PinState.HIGH);
			send("GPIO 1,STATUS");
		}
		// GPIO 2 was HIGH after test5Listen, so LOW, HIGH, … changes it 10 times; those 10 changes
		// plus 10 STATUS replies make 20.
		for (int i = 0; i < 20; i++) {
			assertNotNull(nextStatus());
		}
		// GPIO 1 is still off from test4.
		command("GPIO 1,STATUS", "GPIO 1,OFF", PinState.LOW);
	}

	@Test
	public void test6BadInputPrintsUsageAndPublishesNothing() throws Exception {
		send("GPIO 1");
		send("GPIO 1,ON,x");
		send("GPIO 99,ON");
		// the status of a good command that follows is the next one published
		send("GPIO 1,STATUS");
		assertEquals("GPIO 1,OFF", nextStatus());
		// Three occurrences split the output into four pieces, which gives 3. This holds only if
		// text follows the last occurrence, because split drops trailing empty pieces.
		assertEquals(3, out.toString().split("Usage: GPIO n,ON/OFF/STATUS/LISTEN").length - 1);
	}

	@Test
	public void test7Exit() throws Exception {
		send("EXIT,x");
		// main returns, without an error from the GPIO shutdown
		main.get(10, TimeUnit.SECONDS);
		assertTrue(out.toString().contains("Bye..."));
		client.disconnect();
	}
}
