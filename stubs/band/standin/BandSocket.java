package standin;

import android.bluetooth.BluetoothSocket;

import java.io.IOException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBluetoothSocket;

/**
 * Part of the band stand-in: Robolectric's RFCOMM socket, which on connect reaches the
 * first-generation Band at the socket's address, or is refused where no such band answers.
 * robolectric.properties names it as a shadow.
 */
@Implements(BluetoothSocket.class)
public class BandSocket extends ShadowBluetoothSocket {

	@RealObject
	private BluetoothSocket socket;

	@Implementation
	@Override
	protected void connect() throws IOException {
		Band band = Band.at(socket.getRemoteDevice().getAddress());
		if (band == null || !band.answersSocket()) {
			throw new IOException("connection refused");
		}
		super.connect();
		band.acceptSocket(socket, getOutputStreamSink(), getInputStreamFeeder());
	}
}
