// Stand-in MIDI port: prints sent messages as hex on System.out and reads hex lines from System.in.
package standin;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import javax.sound.midi.InvalidMidiDataException;
import javax.sound.midi.MidiDevice;
import javax.sound.midi.MidiMessage;
import javax.sound.midi.Receiver;
import javax.sound.midi.ShortMessage;
import javax.sound.midi.SysexMessage;
import javax.sound.midi.Transmitter;

/**
 * Acts as a MIDI device whose receivers print each sent message as one line of uppercase hex bytes
 * on System.out, and whose transmitters pass on messages parsed from hex lines read from
 * System.in. The first open starts a single daemon reader thread, which drops input lines while
 * the port is closed. A line starting F0 becomes a system exclusive message; any other line must
 * be a short message of matching length.
 */
public class StandInMidiPort implements MidiDevice {
	static final class PortInfo extends MidiDevice.Info {
		PortInfo() {
			super("Stand-in MIDI port", "DoMidi", "Prints to stdout, reads from stdin", "1.0");
		}
	}

	private final MidiDevice.Info info = new PortInfo();
	private final List<Receiver> receivers = new CopyOnWriteArrayList<>();
	private final List<Transmitter> transmitters = new CopyOnWriteArrayList<>();
	private volatile boolean open;
	private Thread reader;

	public MidiDevice.Info getDeviceInfo() {
		return info;
	}

	public synchronized void open() {
		open = true;
		if (reader == null) {
			reader = new Thread(this::readInput, "Stand-in MIDI port input");
			reader.setDaemon(true);
			reader.start();
		}
	}

	public synchronized void close() {
		open = false;
		for (Receiver receiver : receivers) {
			receiver.close();
		}
		for (Transmitter transmitter : transmitters) {
			transmitter.close();
		}
	}

	public boolean isOpen() {
		return open;
	}

	public long getMicrosecondPosition() {
		return -1;
	}

	public int getMaxReceivers() {
		return -1;
	}

	public int getMaxTransmitters() {
		return -1;
	}

	public Receiver getReceiver() {
		Receiver receiver = new PortReceiver();
		receivers.add(receiver);
		return receiver;
	}

	public List<Receiver> getReceivers() {
		return new ArrayList<>(receivers);
	}

	public Transmitter getTransmitter() {
		Transmitter transmitter = new PortTransmitter();
		transmitters.add(transmitter);
		return transmitter;
	}

	public List<Transmitter> getTransmitters() {
		return new ArrayList<>(transmitters);
	}

	private void readInput() {
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		try {
			String line;
			while ((line = in.readLine()) != null) {
				line = line.trim();
				if (line.isEmpty() || !open) {
					continue;
				}
				MidiMessage message;
				try {
					message = parse(line);
				} catch (Exception e) {
					System.err.println("Stand-in MIDI port: ignored line: " + line);
					continue;
				}
				for (Transmitter transmitter : transmitters) {
					Receiver receiver = transmitter.getReceiver();
					if (receiver != null) {
						receiver.send(message, -1);
					}
				}
			}
		} catch (Exception e) {
			System.err.println("Stand-in MIDI port: input stopped: " + e);
		}
	}

	private static MidiMessage parse(String line) throws InvalidMidiDataException {
		String[] parts = line.split("\\s+");
		byte[] data = new byte[parts.length];
		for (int i = 0; i < parts.length; i++) {
			int value = Integer.parseInt(parts[i], 16);
			if (value < 0 || value > 255) {
				throw new InvalidMidiDataException("not a byte: " + parts[i]);
			}
			data[i] = (byte) value;
		}
		if ((data[0] & 0xFF) == 0xF0) {
			return new SysexMessage(data, data.length);
		}
		if (data.length > 3) {
			throw new InvalidMidiDataException("too many bytes");
		}
		ShortMessage message = new ShortMessage(data[0] & 0xFF, data.length > 1 ? data[1] : 0, data.length > 2 ? data[2] : 0);
		if (message.getLength() != data.length) {
			throw new InvalidMidiDataException("wrong length");
		}
		return message;
	}

	private class PortReceiver implements Receiver {
		public void send(MidiMessage message, long timeStamp) {
			byte[] bytes = message.getMessage();
			StringBuilder line = new StringBuilder();
			for (int i = 0; i < message.getLength(); i++) {
				if (i > 0) {
					line.append(' ');
				}
				line.append(String.format("%02X", bytes[i] & 0xFF));
			}
			System.out.println(line);
			System.out.flush();
		}

		public void close() {
			receivers.remove(this);
		}
	}

	private class PortTransmitter implements Transmitter {
		private volatile Receiver receiver;

		public void setReceiver(Receiver receiver) {
			this.receiver = receiver;
		}

		public Receiver getReceiver() {
			return receiver;
		}

		public void close() {
			transmitters.remove(this);
		}
	}
}
