package standin;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothSocket;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;

import org.robolectric.shadows.ShadowBluetoothGatt;

/**
 * Stand-in for the motion-sensing band, a device these machines lack, on Robolectric's Bluetooth.
 * A first-generation band answers the RFCOMM socket the phone opens to its address (see
 * BandSocket); a second-generation band accepts connectGatt and offers its service with a notify
 * and a write characteristic. It reads the command lines the phone writes and answers from its own
 * state with packets of '$', a type byte and the payload: "?BAT" gives a battery packet, "?SYSTEM"
 * a system packet with the modes last set by "%OPR=" and its magnetometer status, and while the
 * last "%OPR=" gave a data rate it streams sensor packets of its orientation and acceleration at
 * that rate. A button press and a warning go out when asked. While the phone scans, advertise()
 * shows the band to the scan callbacks, with byte 15 of the scan record 1 while its button is held.
 * It can drop the link on its own, lose the header byte of a sensor packet, or, as a device that is
 * no band, offer another service.
 */
public class Band {

	public static final int FIRST_GENERATION = 1;
	public static final int SECOND_GENERATION = 2;

	private static final UUID SERVICE = UUID.fromString("14839AC4-7D7E-415C-9A42-167340CF2339");
	private static final UUID NOTIFY = UUID.fromString("0734594A-A8E7-4B1A-A6B1-CD5243059A57");
	private static final UUID WRITE = UUID.fromString("8B00ACE7-EB0B-49B0-BBE9-9AEE0A26E1A3");
	private static final UUID BATTERY_SERVICE = UUID.fromString("0000180F-0000-1000-8000-00805F9B34FB");
	private static final int RSSI = -60;

	private static final Map<String, Band> bands = new ConcurrentHashMap<>();

	public final String address;
	public final int generation;
	public final BluetoothDevice device;
	/** The command lines the band has read, in order. */
	public final List<String> received = new CopyOnWriteArrayList<String>();

	public volatile boolean refusesSocket = false;
	public volatile boolean buttonHeld = false;
	public volatile boolean offersBandService = true;
	/** The next sensor packet loses its first byte, the '$' header, on the link. */
	public volatile boolean dropNextByte = false;
	public volatile int battery = 80;
	public volatile int charging = 0;
	public volatile int magnetometerStatus = 0;
	public volatile int hardwareVersion = 3;
	public volatile int firmwareVersion = 15;
	/** Quaternion w, x, y, z. */
	public volatile float[] orientation = {1, 0, 0, 0};
	/** In g. */
	public volatile float[] acceleration = {0, 0, 1};

	private volatile int powerMode;
	private volatile int opMode;
	private volatile int dataPerSecond;
	private volatile long nextSensorPacket;
	private volatile boolean dropping;
	private final BlockingQueue<byte[]> events = new LinkedBlockingQueue<>();

	public Band(String address, int generation) {
		this.address = address;
		this.generation = generation;
		device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
		shadowOf(device).setName("CavyBand " + address.substring(address.length() - 5));
		if (generation == FIRST_GENERATION) {
			shadowOf(device).setType(BluetoothDevice.DEVICE_TYPE_DUAL);
		} else {
			shadowOf(device).setType(BluetoothDevice.DEVICE_TYPE_LE);
			shadowOf(device).setGattConnectionInterceptor(this::onGattConnection);
		}
		bands.put(address, this);
	}

	static Band at(String address) {
		return bands.get(address);
	}

	/** Shows the band to every LE scan the phone is running. */
	public void advertise() {
		byte[] scanRecord = new byte[31];
		scanRecord[15] = (byte) (buttonHeld ? 1 : 0);
		for (BluetoothAdapter.LeScanCallback callback : new ArrayList<>(shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks())) {
			callback.onLeScan(device, RSSI, scanRecord);
		}
	}

	/** The band drops the link on its own, as when it goes out of range. */
	public void dropLink() {
		dropping = true;
	}

	public void pressButton() {
		events.add(packet(0xD1));
	}

	public void warn(int lowBattery, int temperature, int other, int willReset) {
		events.add(packet(0xE1, lowBattery, temperature, other, willReset));
	}

	boolean answersSocket() {
		return generation == FIRST_GENERATION && !refusesSocket;
	}

	/** A first-generation connection: the band reads what the phone writes to the socket and writes back into it. */
	void acceptSocket(final BluetoothSocket socket, final PipedInputStream fromPhone, final PipedOutputStream toPhone) {
		serve(new Link() {
			public boolean open() {
				return socket.isConnected();
			}

			public String read() throws IOException {
				byte[] bytes = new byte[fromPhone.available()];
				int n = bytes.length > 0 ? fromPhone.read(bytes) : 0;
				return new String(bytes, 0, Math.max(n, 0));
			}

			public void send(byte[] packet) throws IOException {
				toPhone.write(packet);
				toPhone.flush();
			}

			public void drop() {
				// the phone finds the link broken once this band's thread has ended
			}
		});
	}

	/** A second-generation connection: the band offers its service, then connects. */
	private void onGattConnection(final BluetoothGatt gatt) {
		final ShadowBluetoothGatt shadow = shadowOf(gatt);
		BluetoothGattService service = new BluetoothGattService(offersBandService ? SERVICE : BATTERY_SERVICE,
				BluetoothGattService.SERVICE_TYPE_PRIMARY);
		final BluetoothGattCharacteristic notify = new BluetoothGattCharacteristic(NOTIFY,
				BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
		BluetoothGattCharacteristic write = new BluetoothGattCharacteristic(WRITE,
				BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE);
		service.addCharacteristic(notify);
		service.addCharacteristic(write);
		shadow.addDiscoverableService(service);
		shadow.allowCharacteristicNotification(notify);

		final BluetoothGattCallback phone = shadow.getGattCallback();
		final StringBuilder inbox = new StringBuilder();
		shadow.setGattCallback(new BluetoothGattCallback() {
			@Override
			public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
				phone.onConnectionStateChange(g, status, newState);
			}

			@Override
			public void onServicesDiscovered(BluetoothGatt g, int status) {
				phone.onServicesDiscovered(g, status);
			}

			@Override
			public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
				synchronized (inbox) {
					inbox.append(new String(characteristic.getValue()));
				}
				phone.onCharacteristicWrite(g, characteristic, status);
			}
		});

		// The phone holds the connection object only once connectGatt returns, so the band connects after.
		new Handler(Looper.getMainLooper()).post(() -> {
			shadow.notifyConnection(address);
			serve(new Link() {
				public boolean open() {
					return shadow.isConnected();
				}

				public String read() {
					synchronized (inbox) {
						String text = inbox.toString();
						inbox.setLength(0);
						return text;
					}
				}

				public void send(byte[] packet) {
					if (shadow.isConnected()) {
						notify.setValue(packet);
						phone.onCharacteristicChanged(gatt, notify);
					}
				}

				public void drop() {
					shadow.notifyDisconnection(address);
				}
			});
		});
	}

	private interface Link {
		boolean open();

		String read() throws IOException;

		void send(byte[] packet) throws IOException;

		void drop();
	}

	/**
	 * The band's own loop for one connection: commands in, answers, events and sensor packets out.
	 * A new connection streams nothing until its own "%OPR=" gives a rate.
	 */
	private void serve(final Link link) {
		dataPerSecond = 0;
		dropping = false;
		Thread thread = new Thread("band " + address) {
			@Override
			public void run() {
				StringBuilder line = new StringBuilder();
				try {
					while (true) {
						boolean open = link.open() && !dropping;
						for (char c : link.read().toCharArray()) {
							if (c == '\n') {
								handle(line.toString(), link);
								line.setLength(0);
							} else {
								line.append(c);
							}
						}
						if (!open) {
							if (dropping) {
								link.drop();
							}
							return;
						}
						for (byte[] event; (event = events.poll()) != null; ) {
							link.send(event);
						}
						long now = System.nanoTime();
						if (dataPerSecond > 0 && now >= nextSensorPacket) {
							byte[] packet = sensorPacket();
							link.send(dropNextByte ? Arrays.copyOfRange(packet, 1, packet.length) : packet);
							dropNextByte = false;
							nextSensorPacket = now + 1000000000L / dataPerSecond;
						}
						Thread.sleep(5);
					}
				} catch (IOException | InterruptedException e) {
					// the phone closed its end
				}
			}
		};
		thread.setDaemon(true);
		thread.start();
	}

	private void handle(String command, Link link) throws IOException {
		received.add(command);
		if (command.equals("?BAT")) {
			link.send(packet(0xB1, battery, 0, 0, charging));
		} else if (command.equals("?SYSTEM")) {
			link.send(packet(0xC1, powerMode, opMode, hardwareVersion, firmwareVersion, magnetometerStatus));
		} else if (command.startsWith("%OPR=")) {
			String[] values = command.substring(5).split(",");
			powerMode = Integer.parseInt(values[0]);
			opMode = Integer.parseInt(values[1]);
			dataPerSecond = values.length > 2 ? Integer.parseInt(values[2]) : 0;
			// the first sensor packet at the new rate comes one period later
			nextSensorPacket = System.nanoTime() + (dataPerSecond > 0 ? 1000000000L / dataPerSecond : 0);
		}
	}

	/** Quaternion, then (first generation) heading, roll and pitch in 1/16 degree, then acceleration in mg. */
	private byte[] sensorPacket() {
		float[] q = orientation;
		float[] a = acceleration;
		float w = q[0], x = q[1], y = q[2], z = q[3];
		float length = (float) Math.sqrt(w * w + x * x + y * y + z * z);
		w /= length;
		x /= length;
		y /= length;
		z /= length;
		byte[] packet = packet(0xA1);
		int at = put(packet, 2, Math.round(w * 16384), Math.round(x * 16384), Math.round(y * 16384), Math.round(z * 16384));
		if (generation == FIRST_GENERATION) {
			double heading = -Math.toDegrees(Math.atan2(2 * (w * z + x * y), 1 - 2 * (y * y + z * z)));
			double roll = -Math.toDegrees(Math.atan2(2 * (w * x + y * z), 1 - 2 * (x * x + y * y)));
			double pitch = Math.toDegrees(Math.asin(2 * (w * y - z * x)));
			at = put(packet, at, (int) Math.round(heading * 16), (int) Math.round(roll * 16), (int) Math.round(pitch * 16));
		}
		put(packet, at, Math.round(a[0] * 1000), Math.round(a[1] * 1000), Math.round(a[2] * 1000));
		return packet;
	}

	/** Writes big-endian 16-bit values from index at; returns the index after them. */
	private static int put(byte[] packet, int at, int... values) {
		for (int value : values) {
			packet[at++] = (byte) (value >> 8);
			packet[at++] = (byte) value;
		}
		return at;
	}

	private byte[] packet(int type, int... payload) {
		byte[] packet = new byte[generation == FIRST_GENERATION ? 23 : 20];
		packet[0] = '$';
		packet[1] = (byte) type;
		for (int i = 0; i < payload.length; i++) {
			packet[2 + i] = (byte) payload[i];
		}
		return packet;
	}
}
